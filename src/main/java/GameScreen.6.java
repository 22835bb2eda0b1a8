import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] imagePixels;
    public static int imageWidth;
    public static int imageHeight;
    public static int imageColorType;
    public static boolean imageHasAlpha;
    public static final byte[] CHUNK_IHDR = "IHDR".getBytes();
    public static final byte[] CHUNK_PLTE = "PLTE".getBytes();
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static boolean imageDecoded = false;
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] compressedData = new byte[233474];
    public static int compressedLength;
    public static int decodedLength;
    public static byte[] decodedData = new byte[233474];
    public static int readPosition;
    public static int stateTimer = 0;
    public static int stateStep = 0;
    public static int loadPercent = 100;
    public static int animStep;
    public static int pendingState = -1;
    public static int startTime;
    public static int frameCounter;
    public static int elapsedTime;
    public static boolean paused2;
    public static boolean needsRepaint;
    public static int[] quadValues = new int[4];
    public static byte[] packData;
    public static byte[] packIndex;
    public static DataInputStream resourceStream;
    public static String[] strings = new String[2805];
    public static Graphics graphics;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataStream;
    public static int regionLeft;
    public static int regionTop;
    public static int regionRight;
    public static int regionBottom;
    public static int regionWidth;
    public static int regionHeight;
    public static int regionCenterX;
    public static int regionCenterY;
    public static int animFrame;
    public static int lastDrawTime;
    public static int[] cellMaxLevel;
    public static int cursorX2;
    public static int cursorY;
    /**
     * 18 cells × 6 choices, indexed cx*18 + cy*6 + choice. true marks a choice already used.
     */
    public static boolean[] cellFlags;
    /**
     * Current choice per cell, indexed cx*3 + cy. A negative value makes resetCell skip
     * cleanupCell.
     */
    public static int[] cellChoice;
    /**
     * 18 cells × 5 entries of the current choice, indexed cx*15 + cy*5 + entry.
     */
    public static boolean[] cellFlags2;
    /**
     * Rank per option slot, as set by shuffleOrder. Slots beyond columns hold -1.
     */
    public static int[] cellTimes;
    public static int firstIndex;
    public static int columns;
    public static int[] cellIndexTable;
    public static int bitIndex;
    public static int currentRow;
    public static int currentQuestion;

    // State of all player seats.
    public static PlayerSlot[] players;

    // Candidate moves and the best move recommendation for the current player.
    public static int[] cellPositions;
    public static int cellCount;
    public static int bestMove;

    // The order in which moves are sorted and the current animation state for
    // the player's score and bonus.
    public static int[] cellOrder;
    public static int animCurrent;
    public static int animTarget;
    public static int animStartTick;
    public static int animationIndex;
    public static int animSpeed;
    public static int effectDelay;
    public static boolean effectsOn;
    public static int screenState;
    public static int gameMode;
    public static int currentPlayerIndex;
    public static int levelIndex;
    public static int difficulty2;
    public static short[] sineTable;

    // Per-player state kept for each seat.
    static final class PlayerSlot {
        public boolean active;
        public boolean selected;
        public boolean finished;
        public boolean skipped;
        public int lives;
        public int colorIndex;
        public int ownedMask;
        public int level;
        public int cellCol;
        public int score;
        public int wins;
        public int rank;
        public int kills;
        public int losses;
        public int[] slotLevels;
        public int[] slotValues;
        public String name;
    }

    // Picks a random unused entry from the given cell's current set, then counts
    // and shuffles its options.
    private static void pickCell(int cx, int cy) {
        bitIndex = cx;
        currentRow = cy;

        // When every entry of the current set is used, mark the set done and choose another.
        boolean allUsed = true;
        for (int b = 0; b < 5 && allUsed; b++)
            if (!cellFlags2[(cx * 3 * 5) + (cy * 5) + b])
                allUsed = false;
        // Once all five entries are used, the current choice is marked used and resetCell picks a
        // new one and clears the entry flags. Either way, the search below always finds a free
        // entry.
        if (allUsed) {
            cellFlags[(cx * 3 * 6) + (cy * 6) + cellChoice[(cx * 3) + cy]] = true;
            resetCell(cx, cy);
        }

        // Pick a random entry that hasn't been used.
        int letter;
        for (;;) {
            letter = randomNonNegative() % 5;
            if (!cellFlags2[(cx * 3 * 5) + (cy * 5) + letter])
                break;
        }
        currentQuestion = letter;

        // Count the non-empty options of this entry and shuffle them.
        for (int b = 0; b < 4; b++)
            cellTimes[b] = b;
        columns = 0;
        // Each entry takes 5 consecutive strings from the odd cellIndexTable slot onward. Its
        // options start one string past the entry's base, and counting stops at the first empty
        // one, so columns ends up 0..4. cellTimes is still the identity here, so options are read
        // in order.
        for (columns = 0; (columns < 4) && (strings[cellIndexTable[(((bitIndex * 3 * 6) + (currentRow * 6)) + cellChoice[(bitIndex * 3) + currentRow]) * 2 + 1] + (5 * currentQuestion) + cellTimes[columns] + 1].length() > 0); columns++)
            ;
        shuffleOrder();
        cellFlags2[(cx * 3 * 5) + (cy * 5) + letter] = true;
        // The board is written after every pick, so the used flags persist in the record store.
        saveBoard();
    }

    private static boolean loadBoard() {
        byte board_rms[];
        // Record layout, in the same order saveBoard writes it: 18 ints of 6-bit masks for
        // cellFlags, 18 ints for cellChoice, then 18 ints of 5-bit masks for cellFlags2.
        if ((board_rms = readRecordStore("q")) != null) {
            try {
                byteIn = new ByteArrayInputStream(board_rms);
                dataStream = new DataInputStream(byteIn);
                for (int b = 0; b < 18; b++) {
                    int j = dataStream.readInt();
                    for (int b2 = 0; b2 < 6; b2++) {
                        cellFlags[(b * 6) + b2] = (j & (1 << b2)) != 0;
                    }
                }
                for (int b = 0; b < 18; b++)
                    cellChoice[b] = dataStream.readInt();
                for (int b = 0; b < 18; b++) {
                    int j = dataStream.readInt();
                    for (int b2 = 0; b2 < 5; b2++) {
                        cellFlags2[(b * 5) + b2] = (j & (1 << b2)) != 0;
                    }
                }
                byteIn = null;
                dataStream = null;
            } catch (Exception exception) {
            }
            // An existing record counts as loaded even if reading stops early. Entries after that
            // point keep their earlier values.
            return true;
        }
        return false;
    }

    private static void saveBoard() {
        try {
            saveBuffer = new ByteArrayOutputStream();
            // This replaces and then nulls the shared dataOut, so it must not run while players
            // are being written through dataOut.
            dataOut = new DataOutputStream(saveBuffer);
            for (int b = 0; b < 18; b++) {
                int n = 0;
                for (int b2 = 0; b2 < 6; b2++) {
                    if (cellFlags[(b * 6) + b2]) {
                        n |= 1 << b2;
                    }
                }
                dataOut.writeInt(n);
            }
            for (int b = 0; b < 18; b++)
                dataOut.writeInt(cellChoice[b]);
            for (int b = 0; b < 18; b++) {
                int j = 0;
                for (int b2 = 0; b2 < 5; b2++)
                    if (cellFlags2[(b * 5) + b2])
                        j |= 1 << b2;
                dataOut.writeInt(j);
            }
            byte abyte0[] = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            writeRecordStore("q", abyte0);
        } catch (Exception exception1) {
        }
    }

    private static void releaseCell(int i, int j, int k) {
        int l = cellIndexTable[((i * 3 * 6) + (j * 6) + k) * 2];
        loadStrings(l);
        System.gc();
    }

    private static void cleanupCell(int i, int j, int k) {
        System.gc();
    }

    private static void resetCell(int cx, int cy) {
        int i;
        if ((i = cellChoice[(cx * 3) + cy]) >= 0)
            cleanupCell(cx, cy, i);
        boolean allUsed = true;
        for (int b = 0; b < 6 && allUsed; b++)
            if (!cellFlags[(cx * 3 * 6) + (cy * 6) + b])
                allUsed = false;
        // When all six choices have been used, the cycle starts over.
        if (allUsed) {
            for (int b = 0; b < 6; b++)
                cellFlags[(cx * 3 * 6) + (cy * 6) + b] = false;
        }
        int j;
        for (;;) {
            // Ends because at least one of the six choices is free here. Once all six were
            // cleared, the choice just used can be drawn again.
            j = randomNonNegative() % 6;
            if (!cellFlags[(cx * 3 * 6) + (cy * 6) + j])
                break;
        }
        // The even cellIndexTable slot for this cell and choice names the string block to load.
        // The odd slot is the base string index read by pickCell.
        releaseCell(cx, cy, j);
        cellChoice[(cx * 3) + cy] = j;
        for (int k = 0; k < 5; k++)
            cellFlags2[(cx * 3 * 5) + (cy * 5) + k] = false;
    }

    private static void shuffleOrder() {
        cellTimes[0] = cellTimes[1] = cellTimes[2] = cellTimes[3] = -1;
        for (int b = 0; b < columns; b++) {
            // Gives each of the first columns slots a distinct random rank 0..columns-1 by filling
            // the l-th still-empty slot. With columns 3 and l = 1 on the first pass, slot 1 gets
            // rank 0 and becomes firstIndex. Slots from columns on stay -1, and with columns 0
            // firstIndex is left unchanged.
            int l = randomNonNegative() % (columns - b);
            int i1 = 0;
            for (int i2 = 0; i2 < columns; i2++)
                if (cellTimes[i2] < 0) {
                    if (i1 == l) {
                        cellTimes[i2] = b;
                        if (b == 0)
                            firstIndex = i2;
                        // Ends the inner loop once a slot is filled.
                        i2 = columns;
                    } else {
                        i1++;
                    }
                }
        }
    }

    /**
     * colorIndex and name are kept. The slot arrays must already exist; initPlayers creates them.
     */
    private static void resetPlayer(PlayerSlot n) {
        n.active = false;
        n.selected = false;
        n.finished = false;
        n.skipped = false;
        n.lives = 5;
        n.ownedMask = 0;
        n.level = 0;
        n.cellCol = 0;
        n.score = 0;
        n.wins = 0;
        n.rank = 0;
        n.kills = 0;
        n.losses = 0;
        for (int b = 0; b < 6; b++) {
            n.slotLevels[b] = 0;
            n.slotValues[b] = 0;
        }
    }

    /**
     * Writes into the shared dataOut, which the caller must have opened. Field order must match
     * loadPlayer. slotLevels, slotValues and name are not written.
     */
    private static void savePlayer(PlayerSlot playerSlot) {
        try {
            dataOut.writeBoolean(playerSlot.active);
            dataOut.writeBoolean(playerSlot.selected);
            dataOut.writeBoolean(playerSlot.finished);
            dataOut.writeBoolean(playerSlot.skipped);
            dataOut.writeInt(playerSlot.lives);
            dataOut.writeInt(playerSlot.colorIndex);
            dataOut.writeInt(playerSlot.ownedMask);
            dataOut.writeInt(playerSlot.level);
            dataOut.writeInt(playerSlot.cellCol);
            dataOut.writeInt(playerSlot.score);
            dataOut.writeInt(playerSlot.wins);
            dataOut.writeInt(playerSlot.rank);
            dataOut.writeInt(playerSlot.kills);
            dataOut.writeInt(playerSlot.losses);
        } catch (Exception exception) {
        }
    }

    /**
     * Reads from the shared dataStream in the order savePlayer writes. If a read fails, the
     * remaining fields keep their previous values.
     */
    private static void loadPlayer(PlayerSlot playerSlot) {
        try {
            playerSlot.active = dataStream.readBoolean();
            playerSlot.selected = dataStream.readBoolean();
            playerSlot.finished = dataStream.readBoolean();
            playerSlot.skipped = dataStream.readBoolean();
            playerSlot.lives = dataStream.readInt();
            playerSlot.colorIndex = dataStream.readInt();
            playerSlot.ownedMask = dataStream.readInt();
            playerSlot.level = dataStream.readInt();
            playerSlot.cellCol = dataStream.readInt();
            playerSlot.score = dataStream.readInt();
            playerSlot.wins = dataStream.readInt();
            playerSlot.rank = dataStream.readInt();
            playerSlot.kills = dataStream.readInt();
            playerSlot.losses = dataStream.readInt();
        } catch (Exception exception) {
        }
    }

    private static void initPlayers() {
        players = new PlayerSlot[6];
        for (int b = 0; b < 6; b++) {
            players[b] = new PlayerSlot();
            players[b].slotLevels = new int[6];
            players[b].slotValues = new int[6];
            // The six seats take colors 0..5 of the nine that colorForLevel knows.
            players[b].colorIndex = b % 9;
            players[b].name = null;
        }
        // Holds (column, slot) pairs for up to 12 moves.
        cellPositions = new int[6 * 4];
        cellOrder = new int[6 * 4];
    }

    private static void resetFirstPlayers(int count) {
        for (int i = 0; i < count; i++)
            resetPlayer(players[i]);
        cellCount = 0;
    }

    private static void addMove(int colIn, int levelIn) {
        // The column wraps by one step only: -1 becomes 5 and 6 becomes 0. buildMoves passes only
        // the seat's column plus or minus one. cellPositions has room for 12 moves and cellCount
        // is not checked.
        int col = (colIn < 0) ? 5 : colIn;
        if (col > 5)
            col = 0;
        cellPositions[cellCount * 2] = col;
        cellPositions[(cellCount * 2) + 1] = levelIn;
        cellCount++;
    }

    private static void chooseBestMove() {
        sortMoves(cellOrder, cellCount, 0);
        bestMove = 0;
        int bestCount = 0;
        for (int k = 0; k < cellCount; k++) {
            int m = cellOrder[k];
            int slotIndex = cellPositions[(m * 2) + 1];
            int col = cellPositions[(m * 2)];
            int score = 0;
            if (((gameMode == 1) ||
                    (slotIndex == 6)) &&
                    ((players[currentPlayerIndex].ownedMask & (1 << cellMaxLevel[(col * 12) + slotIndex])) == 0)) {
                score += 20;
            }
            if (slotIndex == 9)
                score += 3;
            // A masked value of 63 means all six owned bits 0..5 are set.
            if (((players[currentPlayerIndex].ownedMask & 0x3f) == 63) &&
                    (slotIndex < players[currentPlayerIndex].level)) {
                score += 5;
            }
            if (((players[currentPlayerIndex].level == 0) &&
                    (col == 3))) {
                score += 2;
            }
            if ((col == ((players[currentPlayerIndex].cellCol - 1) + 6) % 6) ||
                    ((slotIndex > 5) && (slotIndex < players[currentPlayerIndex].level))) {
                score++;
            }
            // The strict comparison keeps the earliest move in sorted order on ties, and if every
            // score is 0, bestMove stays 0. bestMove indexes cellOrder, not cellPositions.
            if (score > bestCount) {
                bestCount = score;
                bestMove = k;
            }
        }
    }

    private static void buildMoves(int ply, int roll) {
        int col = players[ply].cellCol;
        int slotIndex = players[ply].level;
        cellCount = 0;
        // This stay-in-place move is offered once, because finished is set right after.
        if ((slotIndex == 6) && (!players[currentPlayerIndex].selected) && (!players[currentPlayerIndex].finished)) {
            addMove(col, slotIndex);
            players[currentPlayerIndex].finished = true;
        }
        if (slotIndex == 0) {
            for (int i = 0; i < 6; i++)
                addMove(i, roll);
        } else if (slotIndex < 6) {
            // A roll larger than the level crosses slot 0 and offers the remainder in every other
            // column. Level 2 with roll 5 gives slot 3 in the five other columns.
            if (roll > slotIndex) {
                for (int i = 0; i < 6; i++)
                    if (i != col)
                        addMove(i, roll - slotIndex);
            } else {
                addMove(col, slotIndex - roll);
            }
            // Passing slot 6 forks: the same column continues above 6, and the previous column is
            // entered from the top. Level 4 with roll 4 gives slot 8 here and slot 10 in the
            // previous column.
            if (roll + slotIndex > 6) {
                addMove(col, slotIndex + roll);
                addMove(col - 1, 12 - ((slotIndex + roll) - 6));
            } else {
                addMove(col, slotIndex + roll);
            }
        } else {
            // Past slot 6, i is how far a backward move reaches into the previous column and j is
            // how far a forward move passes slot 12. With level 10 and roll 5, i = 1 gives slot 11
            // of the previous column and slot 5 stays in this one. j = 3 then gives slots 9 and 3
            // of the next column.
            int i = 6 - (slotIndex - roll);
            int j = (slotIndex + roll) - 12;
            if (i > 0)
                addMove(col - 1, 12 - i);
            addMove(col, slotIndex - roll);
            if (j < 0) {
                addMove(col, 12 + j);
            } else if (j == 0) {
                addMove(col + 1, 6);
            } else if (j > 0) {
                addMove(col + 1, 6 + j);
                addMove(col + 1, 6 - j);
            }
        }
        // cellCount is read again on each pass, so moves added here are scanned too. They land on
        // slot 6, so they never add more moves. A move landing on slot 9 also offers slot 6 of the
        // column three away; for example, column 4 links to column 1.
        for (int k = 0; k < cellCount; k++)
            if (cellPositions[(k * 2) + 1] == 9) {
                switch (cellPositions[k * 2]) {
                    case 0:
                        addMove(3, 6);
                    break;

                    case 1:
                        addMove(4, 6);
                    break;

                    case 2:
                        addMove(5, 6);
                    break;

                    case 3:
                        addMove(0, 6);
                    break;

                    case 4:
                        addMove(1, 6);
                    break;

                    case 5:
                        addMove(2, 6);
                    break;

                    default:
                    break;
                }
            }
        chooseBestMove();
    }

    private static void drawMoves(boolean solveMode) {
        int k = 0;
        for (int i = 0; i < cellCount; i++) {
            int j = countItemsOfType(cellPositions[i * 2],
                    cellPositions[(i * 2) + 1]);
            int moveHeight = (j * 12) - 4;
            if (moveHeight < 0)
                moveHeight = 0;
            // Moves with nothing on them are drawn only in solveMode.
            if ((solveMode && (j == 0)) || (j != 0)) {
                projectAngles(cellPositions[i * 2],
                        cellPositions[(i * 2) + 1]);
                int bobOffset = 0;
                if (((cellPositions[i * 2] ==
                        players[currentPlayerIndex].cellCol) || (players[currentPlayerIndex].level == 0)) &&
                        (cellPositions[(i * 2) + 1] == players[currentPlayerIndex].level))
                    bobOffset = absValue((sineTable[(frameCounter >> 1) & 0x1ff] * 12) >> 10);
                // i is a move index, while bestMove indexes cellOrder, hence the lookup.
                if (i != cellOrder[bestMove]) {
                    // The offsets of 120 and 160 center the projected point on the 240×320 screen.
                    drawTile(60, cursorX2 + animFrame + 120, (cursorY + lastDrawTime + 160) - moveHeight - bobOffset, 3, 0);
                } else {
                    // Keeps the best move's stack height so the marker drawn below sits above its
                    // tiles.
                    k = moveHeight;
                    // Uses tile 60 when paused2 is set and 59 otherwise.
                    drawTile(59 + (1 -
                                    (paused2 ? 1 : 0)), cursorX2 + animFrame + 120,
                            (cursorY + lastDrawTime + 160) - moveHeight - bobOffset, 3, 0);
                }
            }
        }
        // Outside solveMode, a marker bobs above the best move at half the tile bob rate.
        if (!solveMode) {
            projectAngles(cellPositions[cellOrder[bestMove] * 2],
                    cellPositions[(cellOrder[bestMove] * 2) + 1]);
            drawTile(41, cursorX2 + animFrame + 120, cursorY + lastDrawTime + 160 - 22 - ((sineTable[(frameCounter >> 2) & 0x1ff] * 11) >> 10) -
                            k, 33, 0);
        }
    }

    private static int colorForLevel(int i) {
        switch (i) {
            case 0:
                return 0x1cbfff;

            case 1:
                return 0xaa7d4b;

            case 2:
                return 0xb95a;

            case 3:
                return 0xfd30a0;

            case 4:
                return 0xff7418;

            case 5:
                return 0xfff353;

            case 6:
                return 0xaf5f33;

            case 7:
                return 0xebfeff;

            case 8:
                return 0xefe77b;
        }
        // Values outside 0..8 return -1. Graphics.setColor ignores the top byte, so that draws
        // white.
        return -1;
    }

    private static int compareMove(int[] order, int index, int mode) {
        switch (mode) {
            case 1:
            {
                projectAngles(players[order[index]].cellCol,
                        players[order[index]].level);
                // Orders seats by screen y. The current seat gets +5, so at an equal y it comes
                // after the others.
                int i = order[index] == currentPlayerIndex ? 5 : 0;
                return (cursorY * 100) + i;
            }

            case 2:
                // Negated so the ascending sort puts the highest score first.
                return -players[order[index]].score;

            case 0:
            {
                // Mode 0 overwrites cursorX2 and cursorY, which hold projectAngles' result, so
                // anything drawn afterwards must be projected again.
                projectAngles(players[currentPlayerIndex].cellCol,
                        players[currentPlayerIndex].level);
                int i = cursorX2;
                int j = cursorY;
                projectAngles(cellPositions[order[index] * 2],
                        cellPositions[(order[index] * 2) + 1]);
                int k = 1;
                cursorX2 -= i;
                cursorY -= j;
                if ((cursorX2 < 0) && (cursorY < 0)) {
                    cursorX2 = -cursorX2;
                    cursorY = -cursorY;
                    k = 3;
                } else if (cursorX2 < 0) {
                    k = 4;
                    i = -cursorX2;
                    cursorX2 = cursorY;
                    cursorY = i;
                } else if (cursorY < 0) {
                    k = 2;
                    i = cursorX2;
                    cursorX2 = -cursorY;
                    cursorY = i;
                }
                if ((cursorX2 == 0) && (cursorY == 0))
                    return 0;
                else
                    return (k * 10000) + ((cursorX2 * 1000) / (cursorX2 +
                                    cursorY));
            }

            default:
                return 0;
        }
    }

    private static void sortMoves(int[] order, int count, int mode) {
        for (int i = 0; i < count; i++)
            order[i] = i;
        boolean sorted = false;
        // Bubble sort with a strict comparison, so equal keys keep their index order. Keys are
        // recomputed for every comparison, which in mode 0 costs two projections per call.
        do {
            sorted = true;
            for (int j = 0; j < count - 1; j++) {
                int k = compareMove(order, j, mode);
                int l;
                if ((l = compareMove(order, j + 1, mode)) < k) {
                    int i1 = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = i1;
                    sorted = false;
                }
            }
        } while (!sorted);
    }

    /**
     * The target is relative to animCurrent, not to the value shown mid-animation. speed is in
     * units per 1000 ticks of elapsedTime.
     */
    private static void startAnimation(int add, int speed) {
        animTarget = animCurrent + add;
        animStartTick = elapsedTime;
        animSpeed = speed;
    }

    private static void drawStatus() {
        animStep = 0;
        String sc1 = "";
        if (animationIndex > 0)
            sc1 = replacePlaceholder(
                    strings[104], ""
                            + animationIndex, 1);
        String s;
        switch (screenState) {
            case 2:
            case 3:
            case 4:
            {
                if ((gameMode != 2) &&
                        (animationIndex > 0)) {
                    int i = getStringWidth(1024, sc1);
                    int k = difficulty2 == 0 ? 50 : 50;
                    if (animCurrent != animTarget) {
                        // Counts down from 50 at animSpeed/animationIndex per 1000 ticks and stops
                        // at 0. animationIndex is above 0 here, so the divisor is never zero.
                        k = 50 - (((elapsedTime - animStartTick) * (animSpeed / animationIndex)) /
                                1000);
                        if (k < 0)
                            k = 0;
                    }
                    s = replacePlaceholder(strings[102], ""
                            + k, 1);
                    graphics.setColor(colorForLevel(players[currentPlayerIndex].colorIndex));
                    drawText(1024, s, 234 - i, 6, 24);
                }
                int j = cellMaxLevel[(cellPositions[cellOrder[bestMove] * 2] * 12) +
                        cellPositions[(cellOrder[bestMove] * 2) + 1]];
                // Values above 9 are shown as 7. Values 6 and 7 get their own strings, while 8 and
                // 9 show no text.
                if (j > 9)
                    j = 7;
                int l = 16 - (getFontHeight(1024) >> 1);
                if (screenState != 4) {
                    for (int i1 = 0; i1 < 240; i1 += 32)
                        drawTile(40, i1, 320, 36, 0);

                    int k1 = -1;
                    if (j < 6) {
                        graphics.setColor(paletteColor(j));
                        k1 = 63 + j;
                    } else if (j == 6) {
                        graphics.setColor(0xffffff);
                        k1 = 78;
                    } else if (j == 7) {
                        graphics.setColor(0xffffff);
                        k1 = 77;
                    }
                    int l1 = 6 + getTileWidth(63 + j) + 6;
                    if (k1 >= 0)
                        drawText(1024,
                                strings[k1], l1,
                                320 - l - getFontHeight(1024),
                                20);
                    if (((gameMode != 1) && (cellPositions[(cellOrder[bestMove] * 2) + 1] != 6)) ||
                            (j >= 6) ||
                            ((players[currentPlayerIndex].ownedMask & (1 << j)) != 0))
                        drawTile(63 + j, 6, 320 - l -
                                (getFontHeight(1024) >> 1), 6, 0);
                    if (((gameMode == 1) || (cellPositions[(cellOrder[bestMove] * 2) + 1] == 6)) &&
                            (j < 6)) {
                        if ((players[currentPlayerIndex].ownedMask & (1 << j)) == 0)
                            drawTile(122 + j, 18, 320 - l -
                                    (getFontHeight(1024) >> 1), 3, 0);
                    }
                }
                if (animationIndex > 0) {
                    drawTile(34 + levelIndex -
                            1, 234, 6 + getFontHeight(1024), 24, 0);
                }
            }
            // falls through to draw the player's name and score as well
            case 1:
                graphics.setColor(colorForLevel(players[currentPlayerIndex].colorIndex));
                drawText(1024, (new StringBuffer()).append(players[currentPlayerIndex].name).toString(), 6, 6,
                        20);
                int j1 = animCurrent;
                if (animCurrent != animTarget) {
                    // Only rising counts are interpolated. If the target is below animCurrent, the
                    // shown value jumps straight to the target.
                    j1 = (((elapsedTime - animStartTick) *
                            animSpeed) / 1000) + animCurrent;
                    if (j1 >= animTarget) {
                        j1 = animTarget;
                    }
                }
                String s1 = replacePlaceholder(
                        strings[103], ""
                                + j1, 1);
                if (gameMode == 2) {
                    drawText(1024, s1, 234, 6, 24);
                    graphics.setColor(paletteColor(bitIndex));
                    drawText(1024,
                            strings[63 + bitIndex], 6, 6 +
                                    getFontHeight(1024),
                            20);
                    break;
                }
                drawText(1024, s1, 6, 6 + getFontHeight(1024),
                        20);
                if (animationIndex > 0) {
                    drawText(1024, sc1, 234, 6, 24);
                }
                // Owned icons are packed left to right, 12 pixels apart, skipping unowned bits.
                int l1 = 0;
                for (int i1 = 0; i1 < 6; i1++)
                    if ((players[currentPlayerIndex].ownedMask & (1 << i1)) != 0) {
                        drawTile(116 + i1, 6 + l1, 6 + getFontHeight(1024) * 2, 20, 0);
                        l1 += 12;
                    }

                break;

            default:
                break;
        }
    }

    private static void drawBackground() {
        fillGradientRect(0, 0, 240, 320, 0xff0d1c,
                0x4b0900, 256);
        drawTile(1, 120, (319 - getFontHeight(1024)) >> 1,
                3, 0);
    }

    private static void drawMessage(String s) {
        wrapLines(12, 1024, s, 210,
                305 - (7 + getFontHeight(1024)), true, false);
    }

    private static void showScoreMessage() {
        effectDelay = 0;
        effectsOn = true;
        String sc = strings[83];
        // strings[83] is used only when all six bits are owned and lives remain; otherwise
        // strings[84] shows the score.
        if (((players[currentPlayerIndex].ownedMask & 0x3f) != 63) ||
                (players[currentPlayerIndex].lives <= 0))
            sc = replacePlaceholder(strings[84], ""
                    + players[currentPlayerIndex].score, 2);
        drawMessage(replacePlaceholder(replacePlaceholder(sc,
                players[currentPlayerIndex].name, 1), "" + (players[currentPlayerIndex].colorIndex + 10), 3));
    }

    private static void showEndMessage() {
        effectDelay = 0;
        effectsOn = true;
        String sc = strings[81];
        if (gameMode == 2)
            sc = replacePlaceholder(strings[82], ""
                    + (players[currentPlayerIndex].rank + 1), 4);
        sc = replacePlaceholder(sc,
                players[currentPlayerIndex].name, 1);
        if ((gameMode == 1) || (gameMode == 2))
            sc = replacePlaceholder(replacePlaceholder(sc, strings[79], 2), "2", 3);
        else
            sc = replacePlaceholder(replacePlaceholder(sc, "", 2), "1", 3);
        drawMessage(replacePlaceholder(sc,
                "" + (players[currentPlayerIndex].colorIndex + 10), 5));
    }

}
