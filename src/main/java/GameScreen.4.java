import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intTable;
    public static int   currentState;
    public static int   nextState;
    public static int   frameCounter;
    public static int   tickCount;
    public static int   maxValue = 100;
    public static Object[] objects;
    /**
     * Proportional bold medium, proportional bold large and system plain small, using the MIDP
     * Font face, style and size constants.
     */
    public static Font  boldFont = Font.getFont(64, 1, 0);
    public static Font  largeBoldFont = Font.getFont(64, 1, 16);
    public static Font  smallFont = Font.getFont(0, 0, 8);
    public static int   clipY = 0;
    public static int   screenWidth = 240;
    public static int   screenHeight = 320;
    public static int   cameraX3;
    public static int   cameraY3;
    public static boolean paused2;
    public static boolean animating;
    public static boolean isSaving;
    public static boolean[] flags = new boolean[111];
    public static boolean[] boolFlags = new boolean[20];
    public static boolean fadingOut;
    public static Graphics graphics;
    public static boolean inMenu = false;
    public static boolean needsRedraw;
    public static ByteArrayOutputStream saveBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream loadBuffer;
    public static DataInputStream dataIn;
    public static boolean   gameOver;
    public static boolean   autoRepeat;
    public static boolean   hidden;
    public static boolean   inGame;
    public static Thread  gameThread;
    public static GameScreen   instance;
    public static int     stageIndex;
    public static int     currentTable;
    public static int[]   layerIndex;
    public static String[]  labels;
    public static String   label;
    /**
     * Fixed capacities with no bounds checks: lineRuns takes 6 shorts per run plus 1 per font or
     * colour switch, columnStart one top per line plus the final bottom, glyphRuns 4 per image,
     * boxRuns 3 per box. Overflow throws ArrayIndexOutOfBoundsException.
     */
    public static short[]   lineRuns = new short[600];
    public static short[]   columnStart = new short[100];
    public static short[]   glyphRuns = new short[120];
    public static short[]   boxRuns = new short[100];
    public static int   colCount;
    public static int  boardLeft;
    public static int  animFrame;
    public static int  boardRight;
    public static int  boardBottom;
    public static int  boardOffset;
    public static int  finalY;
    public static int  fireRate;
    public static int  layoutMode;
    public static int  clipLine;
    public static int    bulletCount;
    public static int    carouselTotal;
    public static int bonus;
    public static int coins;
    public static int   firstVisible;
    public static int  layoutWidth;
    public static int   cameraX2;
    public static String    pendingMessage;
    public static boolean       hasSave;
    public static int   cameraY2;
    public static int currentLine;
    public static boolean       layoutDone;
    public static String    inputBuffer;
    public static boolean       inSplash;
    public static int      listScroll;
    public static int      cursorIndex2;
    public static int      lastKeyTick;
    public static int      cycleIndex;
    public static byte[]    keyOffsets;
    public static byte[]    keyChars;
    public static boolean autoSave;

    /**
     * Eight cells, one lit per 8 units of value, so value runs 0..64: value 32 lights 32*8>>6 = 4
     * cells. Cell pitch is width/8 in 8.8 fixed point, and each cell is drawn 1 px narrower to
     * leave a gap: width 80 gives a 10 px pitch and 9 px cells.
     */
    private static void drawBars(int x, int y, int width, int height, int value) {
    int cellWidth = (width << 8) / 8;
    for (int i = 0; i < 8; i++) {
        if (value * 8 >> 6 > i) {
            graphics.setColor(0xFFFFFFFF);
        } else {
            graphics.setColor(0xFF444444);
        }
        graphics.fillRect(x + i * (cellWidth >> 8), y + 1, (cellWidth >> 8) - 1, height - 2);
    }
    }

    /**
     * Rows are five columns of 10 ints in layerIndex (score, rank, level, time, key) and two
     * columns of 10 strings in labels (name, extra), sorted by descending score. Returns the row
     * written, or -1 when no row was written.
     */
    private static int addScore(int table, String name, int score, int level, int key, String extra) {
    if (currentTable != table || layerIndex == null) {
        loadRecords(table);
    }
    int inserted = -1;
    int pos = 0;
    while (pos < 10) {
        // An equal score goes below the existing one, so earlier entries win ties.
        if (score <= layerIndex[pos]) {
            pos++;
            continue;
        }
        // Key 0 always takes a new row: rows pos..8 move down one and row 9 is dropped.
        if (key == 0) {
            for (int i = 8; i >= pos; i--) {
                for (int j = 0; j < 5; j++) {
                    layerIndex[i + 1 + 10 * j] = layerIndex[i + 10 * j];
                }
                for (int j = 0; j < 2; j++) {
                    labels[i + 1 + 10 * j] = labels[i + 10 * j];
                }
            }
        } else {
            int found = -1;
            // A nonzero key keeps at most one row; if several match, the last one counts.
            for (int i = 0; i < 10; i++) {
                if (layerIndex[i + 40] == key) {
                    found = i;
                }
            }
            if (found == -1) {
                for (int i = 8; i >= pos; i--) {
                    for (int j = 0; j < 5; j++) {
                        layerIndex[i + 1 + 10 * j] = layerIndex[i + 10 * j];
                    }
                    for (int j = 0; j < 2; j++) {
                        labels[i + 1 + 10 * j] = labels[i + 10 * j];
                    }
                }
            } else {
                // The same key already sits higher, so the new score is not stored.
                if (found < pos) {
                    break;
                }
                // Only rows from pos to the old row move, so the old row is overwritten and row 9
                // stays; found == pos overwrites in place.
                if (found > pos) {
                    for (int i = found - 1; i >= pos; i--) {
                        for (int j = 0; j < 5; j++) {
                            layerIndex[i + 1 + 10 * j] = layerIndex[i + 10 * j];
                        }
                        for (int j = 0; j < 2; j++) {
                            labels[i + 1 + 10 * j] = labels[i + 10 * j];
                        }
                    }
                }
            }
        }
        layerIndex[pos] = score;
        // Placeholder; the rank pass below rewrites every rank.
        layerIndex[pos + 10] = pos;
        layerIndex[pos + 20] = level;
        layerIndex[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
        layerIndex[pos + 40] = key;
        labels[pos] = name;
        labels[pos + 10] = extra == null ? "" : extra;
        inserted = pos;
        break;
    }
    if (inserted < 0) {
        return -1;
    }
    // Competition ranking: scores 500, 300, 300, 200 with nonzero keys get ranks 1, 2, 2, 4. Rows
    // with key 0 never share a rank.
    int rank = 1;
    int prevScore = -1;
    for (int i = 0; i < 10; i++) {
        if (layerIndex[i] == prevScore && layerIndex[i + 40] != 0) {
            layerIndex[i + 10] = rank;
        } else {
            layerIndex[i + 10] = i + 1;
            rank = i + 1;
            prevScore = layerIndex[i];
        }
    }
    saveRecords();
    return inserted;
    }

    /**
     * The store name is "420" plus the table number. Read order must match saveRecords: 50 ints,
     * then 20 UTF strings. With no stored record the table is reset to defaults and written, and
     * false is returned.
     */
    private static boolean loadRecords(int table) {
    if (layerIndex == null) {
        layerIndex = new int[50];
        labels = new String[20];
    }
    currentTable = table;
    byte[] data;
    if ((data = readRecordStore(new StringBuffer("420").append(currentTable).toString())) != null) {
        try {
            loadBuffer = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(loadBuffer);
            for (int i = 0; i < layerIndex.length; i++) {
                layerIndex[i] = dataIn.readInt();
            }
            for (int i = 0; i < labels.length; i++) {
                labels[i] = dataIn.readUTF();
            }
            loadBuffer = null;
            dataIn = null;
            return true;
        } catch (Exception e) {
        }
        return true;
    }
    resetTable(table);
    return false;
    }

    private static boolean saveRecords() {
    if (currentTable < 0) {
        return false;
    }
    boolean saved = false;
    try {
        saveBuffer = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(saveBuffer);
        for (int i = 0; i < layerIndex.length; i++) {
            dataOut.writeInt(layerIndex[i]);
        }
        // Every label must be non-null: writeUTF throws on null, nothing is written and false is
        // returned.
        for (int i = 0; i < labels.length; i++) {
            dataOut.writeUTF(labels[i]);
        }
        byte[] bytes = saveBuffer.toByteArray();
        saveBuffer = null;
        dataOut = null;
        return writeRecordStore(new StringBuffer("420").append(currentTable).toString(), bytes);
    } catch (Exception e) {
    }
    return saved;
    }

    private static void resetAll() {
    // resetTable switches currentTable, so the previous value is put back.
    int savedTable = currentTable;
    for (int i = 0; i < 3; i++) {
        resetTable(i);
    }
    currentTable = savedTable;
    }

    private static void resetTable(int table) {
    if (layerIndex == null) {
        layerIndex = new int[50];
        labels = new String[20];
    }
    currentTable = table;
    for (int i = 0; i < 10; i++) {
        layerIndex[i + 10] = i + 1;
        layerIndex[i] = timeLimitFor(table, i);
        layerIndex[i + 20] = noSelection();
        labels[i] = vendorTag();
        // Key 0 keeps default rows from sharing ranks or matching a key in addScore.
        layerIndex[i + 40] = 0;
        layerIndex[i + 30] = (int) (System.currentTimeMillis() / 1000L);
        labels[i + 10] = "";
    }
    saveRecords();
    }

    private static String buildScoreText(int table) {
    if (currentTable != table) {
        loadRecords(table);
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 10; i++) {
        buffer.append('\u0014');
        buffer.append(layerIndex[i + 10]);
        buffer.append(' ');
        buffer.append(labels[i]);
        buffer.append('\u0015');
        buffer.append(layerIndex[i]);
    }
    return buffer.toString();
    }

    private static void layoutText(int font, String text, int width, int height, boolean flag) {
    // wrap=true starts the layout centred.
    wrapLines(-1, font, text, width - 2, height, flag, true);
    bulletCount = height / charHeightOf(font);
    if (bulletCount < 1) {
        bulletCount = 1;
    }
    carouselTotal = boardBottom;
    bonus = 1;
    // Counts pages into bonus: when the lines since currentLine reach the height, the next page
    // starts on the line that crossed the bottom.
    for (int i = 1; i < boardBottom; i++) {
        if (columnStart[i] - columnStart[currentLine] >= boardOffset) {
            currentLine = i - 1;
            bonus++;
        }
    }
    // The furthest line the view can start on with the text end still inside the height: line tops
    // 0, 20, 40, 60, 80, bottom 100 and height 60 give line 2.
    coins = animFrame - 1;
    }

    // Lays the text out into lineRuns (6 shorts per word: start, length, x, y, width, height;
    // negative entries switch font or colour), glyphRuns (4 shorts per image) and boxRuns.
    private static void wrapLines(int mode, int font, String text, int width, int span, boolean store, boolean wrap) {
    currentLine = 0;
    boardBottom = 0;
    int startTime = (int) System.currentTimeMillis();
    layoutDone = false;
    if (store) {
        layoutMode = mode;
        firstVisible = font;
        layoutWidth = width;
        cameraX2 = span;
        pendingMessage = text;
        hasSave = wrap;
    }
    // drawLines resolves fonts, colours and images through fireRate, so it must match the mode
    // used for layout.
    fireRate = mode;
    label = null;
    label = text;
    boardOffset = span;
    colCount = 0;
    animFrame = 0;
    cameraY2 = 0;
    clipLine = -1;
    int runCount = 0;
    int pos = 0;
    int xStart = 0;
    int lineY = 0;
    int fontH = charHeightOf(font);
    int spaceWidth = getStringWidth(font, " ");
    int lineHeight = 0;
    // Alignment 0 is left, 1 right, 2 centred; see the flush below.
    int alignMode = wrap ? 2 : 0;
    columnStart[0] = 0;
    int lineStarts = 1;
    int xCursor = 0;
    int availWidth = width;
    int glyphCount = 0;
    int spareA = 0;
    int spareB = 0;
    int baseX = 0;
    int baseAvail = width;
    int lineLimit = -1;
    int glyphMark = 0;
    int glyphAdjust = 0;
    int lastWidth = 0;
    int runMark = 0;
    int flushPending = 0;
    int runAdjust = 0;
    int lineBase = 0;
    int lineEndX = 0;
    int nextAlign = alignMode;
    int length = text.length();
    boardRight = 0;
    int boxOpen = 0;
    short boxStartIndex = 0;
    short boxStartY = 0;
    while (pos < length) {
        // Unless gameOver and autoRepeat both hold, long layouts refresh the loading screen every
        // 250 ms.
        if ((!gameOver || !autoRepeat && gameOver) && (int) (System.currentTimeMillis() - startTime) > 250) {
            showLoadingScreen();
            startTime = (int) System.currentTimeMillis();
        }
        char ch = text.charAt(pos);
        pos++;
        int breakHere = 0;
        int forceBreak = 0;
        switch (ch) {
        case '\n':
            // A newline ends wrapping beside a floating image: the break lands at the image's
            // bottom and full width returns.
            if (lineY < lineLimit - lineHeight) {
                lineY = lineLimit - lineHeight;
            }
            lineLimit = -1;
            breakHere = 1;
            forceBreak = 1;
            break;

        case '\u0013': // '\023'
        case '\u0019': // '\031'
        case '\u001B': // '\033'
        case '\u001C': // '\034'
            // A tag is the control character, decimal digits, then ':'; without the ':' charAt
            // throws.
            int tagStart = pos - 1;
            int tagValue = 0;
            for (; text.charAt(pos) != ':'; pos++) {
                tagValue = tagValue * 10 + (text.charAt(pos) - 48);
            }
            pos++;
            if (ch == '\u0019' || ch == '\u001C') {
                int packed = effectParam(mode, tagValue);
                // effectParam packs width in the high 16 bits and height in the low 16.
                int width2 = packed >> 16 & 0xffff;
                int height2 = packed & 0xffff;
                if (ch == '\u0019') {
                    xStart = xCursor;
                    // An inline image that overflows is re-read on the next line, unless it is
                    // wider than the whole width, in which case it is placed here anyway.
                    if ((xCursor += width2) > availWidth && width >= width2) {
                        pos = tagStart;
                        breakHere = 1;
                        break;
                    }
                    glyphRuns[glyphCount++] = (short)tagValue;
                    glyphRuns[glyphCount++] = (short)xStart;
                    glyphRuns[glyphCount++] = (short)lineY;
                    glyphRuns[glyphCount++] = (short)height2;
                    if (lineHeight < height2) {
                        lineHeight = height2;
                    }
                    lineEndX = xCursor;
                    if (pos == length) {
                        breakHere = 1;
                    }
                    break;
                }
                // A floating image is placed only at a line start; otherwise the line breaks and
                // the tag is re-read.
                if (xCursor == 0) {
                    switch (alignMode) {
                    case 0: // '\0'
                        xStart = 0;
                        // Left float: text continues to the right of the image.
                        baseX = width2;
                        xCursor = width2;
                        break;

                    case 1: // '\001'
                        {
                            // Right float: text width ends where the image begins.
                            int shifted = width - width2;
                            xStart = shifted;
                            baseAvail = shifted;
                            availWidth = shifted;
                            break;
                        }

                    // A centred image stands alone; extra line tops every fontH pixels let
                    // scrolling step through its height.
                    case 2: // '\002'
                        xStart = (width - width2) / 2;
                        lineHeight = height2;
                        breakHere = 1;
                        forceBreak = 1;
                        for (int shifted = fontH; shifted < height2; shifted += fontH) {
                            columnStart[lineStarts] = (short)(lineY + shifted);
                            lineStarts++;
                        }
                        break;

                    }
                    lineBase = xCursor;
                    // Text keeps the image's indent until lineY passes 2 px below the image.
                    lineLimit = lineY + height2 + 2;
                    glyphRuns[glyphCount++] = (short)tagValue;
                    glyphRuns[glyphCount++] = (short)xStart;
                    glyphRuns[glyphCount++] = (short)lineY;
                    glyphRuns[glyphCount++] = (short)height2;
                    glyphMark = glyphCount;
                    glyphAdjust = glyphCount;
                    break;
                }
                breakHere = 1;
                forceBreak = 1;
                pos = tagStart;
                break;
            }
            if (ch == '\u001B') {
                // Colour switches are stored as -(value + 16384), font switches as -(value + 1);
                // drawLines splits them at 16383, so font values must stay below 16383 and colour
                // values at most 16384 to fit a short.
                lineRuns[runCount++] = (short)(-(tagValue + 1 + 16383));
                break;
            }
            lineRuns[runCount++] = (short)(-(tagValue + 1));
            spaceWidth = getStringWidth(font = paletteScale(mode, tagValue), " ");
            fontH = charHeightOf(font);
            if (xCursor == lineBase) {
                // A font switch at line start sets the line height to the new font.
                lineHeight = fontH;
            }
            break;

        case '\024': // '\024'
        case '\025': // '\025'
        case '\026': // '\026'
            flushPending = 1;
            // \024, \025 and \026 select alignment 0, 1 and 2; the pending part of the line is
            // aligned with the old mode first.
            nextAlign = ch - 20;
            if (wrap && alignMode == 1 && nextAlign == 0 && xCursor > lineBase) {
                breakHere = 1;
            }
            if (alignMode == 2 && nextAlign != 2 && xCursor > lineBase) {
                breakHere = 1;
            }
            break;

        case '\030': // '\030'
            // \030 toggles a box; closing stores the first line index, top y and height plus 2 px.
            if (boxOpen != 0) {
                boxRuns[boardRight++] = (short)boxStartIndex;
                boxRuns[boardRight++] = (short)boxStartY;
                boxRuns[boardRight++] = (short)((lineY - boxStartY + lineHeight) + 2);
                boxOpen = 0;
                break;
            }
            boxStartIndex = (short)(lineStarts - 1);
            boxStartY = (short)lineY;
            boxOpen = 1;
            break;

        case ' ': // ' '
            // No space at line start; runs of spaces collapse into one.
            if (xCursor > lineBase) {
                xCursor += spaceWidth;
            }
            for (; pos < length && text.charAt(pos) == ' '; pos++) {
            }
            break;

        default:
            pos--;
            int wordStart = pos;
            // A run takes as many space-separated words as fit and ends at any other delimiter;
            // lastSpace marks the last point that still fitted.
            int lastSpace = -1;
            int avail = availWidth - xCursor;
            int softBreak = 0;
            int maxWidth = baseAvail - baseX;
            do {
                if (pos > length) {
                    break;
                }
                int code = pos != length ? text.charAt(pos) : -1;
                if (code == 32 || code == 10 || code == 9 || code >= 19 && code <= 28 || code == -1) {
                    int w;
                    if ((w = getStringWidth(font, text.substring(wordStart, pos))) > avail) {
                        if (lastSpace >= 0) {
                            pos = lastSpace;
                            // Break after this run when the words that did not fit would fill less
                            // than a fresh line.
                            if (code == 32 && w - lastWidth < maxWidth) {
                                softBreak = 1;
                            }
                        } else if (avail < maxWidth && w < maxWidth) {
                            pos = wordStart;
                            breakHere = 1;
                        } else {
                            // A word wider than any line is cut at the last character that fits;
                            // if not even one fits on a fresh line, one character is still taken
                            // so the scan always advances.
                            pos = wordStart + 1;
                            int w2;
                            for (w2 = w = getStringWidth(font, text.substring(wordStart, pos)); w2 < avail; w2 = getStringWidth(font, text.substring(wordStart, pos))) {
                                pos++;
                                w = w2;
                            }
                            lastWidth = w;
                            if (wordStart == --pos) {
                                if (w2 < maxWidth) {
                                    breakHere = 1;
                                } else {
                                    pos++;
                                    lastWidth = getStringWidth(font, text.substring(wordStart, pos));
                                }
                            }
                        }
                        break;
                    }
                    lastSpace = pos;
                    lastWidth = w;
                    if (code != 32) {
                        // Trailing spaces before a non-space delimiter are left out of the width.
                        for (; text.charAt(pos - 1) == ' '; pos--) {
                        }
                        int w4 = 0;
                        if (pos > wordStart) {
                            w4 = getStringWidth(font, text.substring(wordStart, pos));
                        }
                        lastWidth = w4;
                        break;
                    }
                }
                pos++;
            } while (true);
            if (breakHere == 0) {
                xStart = xCursor;
                lineEndX = xCursor += lastWidth;
                // Run layout: text start, length, x, y, width, height. Shorts limit text length to
                // 32767.
                lineRuns[runCount++] = (short)wordStart;
                lineRuns[runCount++] = (short)(pos - wordStart);
                lineRuns[runCount++] = (short)xStart;
                lineRuns[runCount++] = (short)lineY;
                lineRuns[runCount++] = (short)lastWidth;
                lineRuns[runCount++] = (short)fontH;
                if (softBreak != 0) {
                    breakHere = 1;
                }
                if (lineHeight < fontH) {
                    lineHeight = fontH;
                }
            }
            break;
        }
        if (pos == length) {
            breakHere = 1;
        }
        if (flushPending != 0 || breakHere != 0) {
            if (cameraY2 < xCursor) {
                cameraY2 = xCursor;
            }
            if (alignMode != 0) {
                // Right alignment shifts by the free width, centring by half rounded up: 51 free
                // pixels give 26.
                int shift = availWidth - lineEndX;
                if (alignMode == 2) {
                    shift = (shift + 1) / 2;
                }

                // Switch entries are one short long and are stepped over singly.
                while (runAdjust < runCount) {
                    if (lineRuns[runAdjust] >= 0) {
                        lineRuns[runAdjust + 2] += shift;
                        runAdjust += 6;
                        continue;
                    }
                    runAdjust++;
                }

                for (; glyphAdjust < glyphCount; glyphAdjust += 4) {
                    glyphRuns[glyphAdjust + 1] += shift;
                }

                if (alignMode == 1) {
                    cameraY2 = availWidth;
                    xCursor = lineBase;
                    // After a right-aligned block, later text on this line must end where the
                    // block begins.
                    availWidth = lineBase + shift;
                } else if (nextAlign == 1) {
                    xCursor = lineEndX;
                } else {
                    xCursor = lineBase;
                    availWidth -= lineEndX;
                }
            } else {
                runAdjust = runCount;
                glyphAdjust = glyphCount;
            }
            lineBase = xCursor;
            flushPending = 0;
            alignMode = nextAlign;
        }
        if (breakHere != 0) {
            // centre every run of the finished line vertically
            while (runMark < runCount) {
                if (lineRuns[runMark] >= 0) {
                    // Line height 20 and run height 14 move the run down 3.
                    lineRuns[runMark + 3] += (lineHeight - lineRuns[runMark + 5]) / 2;
                    runMark += 6;
                    continue;
                }
                runMark++;
            }

            for (; glyphMark < glyphCount; glyphMark += 4) {
                glyphRuns[glyphMark + 2] += (lineHeight - glyphRuns[glyphMark + 3]) / 2;
            }

            lineY += lineHeight;
            if (forceBreak != 0) {
                lineY += 0;
            }
            lineHeight = fontH;
            // Past the floating image the full width returns; otherwise the indent beside it
            // stays.
            if (lineY > lineLimit) {
                xCursor = 0;
                availWidth = width;
                baseX = 0;
                baseAvail = width;
            } else {
                xCursor = baseX;
                availWidth = baseAvail;
            }
            lineBase = xCursor;
            lineEndX = xCursor;
            columnStart[lineStarts] = (short)lineY;
            lineStarts++;
        }
    }
    // Line tops continue until the floating image's bottom is covered, so scrolling reaches it.
    while (lineY <= lineLimit) {
        lineY += fontH;
        columnStart[lineStarts] = (short)lineY;
        lineStarts++;
    }

    finalY = lineY;
    colCount = runCount;
    boardLeft = glyphCount;
    boardBottom = lineStarts;
    // animFrame ends one past the first line from which the rest fits within span; 1 when
    // everything fits.
    while (lineStarts > 1) {
        lineStarts--;
        if (columnStart[boardBottom - 1] - columnStart[lineStarts - 1] > span) {
            lineStarts++;
            break;
        }
    }

    animFrame = lineStarts;
    layoutDone = true;
    isSaving = false;
    }

    /**
     * x is the font passed to drawText; y is added to run x positions and dx to run y positions;
     * lineIdx is the line shown at the top.
     */
    private static void drawLines(int x, int y, int dx, int lineIdx) {
    if (!layoutDone) {
        return;
    }
    int color = graphics.getColor();
    int baseX = x;
    int pos = 0;
    int spare = 0;
    short lineBase = columnStart[lineIdx];
    int limit = clipLine >= 0 ? columnStart[clipLine] : boardOffset + 1;
    while (pos < colCount) {
        // Switches apply even above the view, so font and colour are right when visible runs
        // begin; value 0 restores the starting font or colour.
        if (lineRuns[pos] < 0) {
            int code;
            if ((code = -lineRuns[pos] - 1) < 16383) {
                x = code == 0 ? baseX : paletteScale(fireRate, code);
            } else {
                code -= 16383;
                graphics.setColor(code == 0 ? color : paletteColor(fireRate, code));
            }
            pos++;
            continue;
        }
        int rel;
        if ((rel = lineRuns[pos + 3] - lineBase) >= limit) {
            break;
        }
        // Text runs are drawn only when wholly inside; runs are in y order, so one reaching past
        // the bottom ends the pass.
        if (rel >= 0 && rel <= boardOffset - lineRuns[pos + 5]) {
            int drawY = rel + dx;
            int drawX = y + lineRuns[pos + 2];
            short start = lineRuns[pos];
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            drawText(x, label.substring(start, start + lineRuns[pos + 1]), drawX, drawY, 20);
        } else if (rel >= 0) {
            break;
        }
        pos += 6;
    }
    int rel2;
    for (int glyph = 0; glyph < boardLeft && (rel2 = glyphRuns[glyph + 2] - lineBase) < limit; glyph += 4) {
        // Images are drawn when any part is visible.
        if (rel2 >= -glyphRuns[glyph + 3] && rel2 < boardOffset) {
            int drawY2 = y + glyphRuns[glyph + 1];
            drawEffect(fireRate, glyphRuns[glyph], drawY2, rel2 + dx);
        } else if (rel2 >= 0) {
            break;
        }
    }
    graphics.setColor(color);
    }

    /**
     * Blocks the caller in its own update and paint loop until the confirm key sets autoSave or
     * gameThread is cleared, and returns the text either way. keyOffsets[idx]..keyOffsets[idx+1]
     * bounds key idx's letters in keyChars.
     */
    private static String editText(String title, String initial, int mode, int maxLength) {
    keyChars = readResourceBlock(0, 0, 51, (byte[])null);
    keyOffsets = readResourceBlock(0, 51, 11, (byte[])null);
    listScroll = maxLength;
    if (initial == null) {
        inputBuffer = "";
    } else {
        inputBuffer = initial;
    }
    cycleIndex = 0;
    inSplash = true;
    autoSave = false;
    cursorIndex2 = -1;
    lastKeyTick = cameraY3;
    boolean savedRepeat = autoRepeat;
    // Auto-repeat is off while editing and restored afterwards.
    autoRepeat = false;

    resetKeys();

    for(inGame = true; !autoSave && gameThread != null; inGame = false) {
        while(hidden) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}

            if (gameThread == null) {
                break;
            }
        }

        updateTiming();
        processKeys();
        if (gameThread == null) {
            break;
        }

        instance.requestPaint();

        // Waits until the requested paint is done and no fade is running.
        do {
            fadingOut = false;

            try {
                Thread.yield();
            } catch (Exception e) {}
        } while(!needsRedraw || fadingOut);
    }

    keyChars = null;
    keyOffsets = null;
    inSplash = false;
    autoRepeat = savedRepeat;
    return inputBuffer;
}

private static void handleKey(int key) {
    if (isKeyMapped(key, 46)) {
        // Key 46 ends cycling, so the next press adds a character even on the same key.
        cursorIndex2 = -1;
    } else {
        int idx;
        if ((idx = getDigitKey(key)) != -1) {
            // repeated presses of the same key within a second cycle through its letters
            if (cursorIndex2 == idx && cameraY3 - lastKeyTick < 1000) {
                // Wraps to the key's first letter; the previous letter is replaced, so the length
                // is unchanged.
                if (++cycleIndex == keyOffsets[idx + 1] - keyOffsets[idx]) {
                    cycleIndex = 0;
                }

                if (inputBuffer.length() > 0) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                }

                inputBuffer = new StringBuffer().append(inputBuffer).append((char)keyChars[keyOffsets[idx] + cycleIndex]).toString();
            } else if (cursorIndex2 != idx || cameraY3 - lastKeyTick >= 1000) {
                cycleIndex = 0;
                // At the maximum length the last character is replaced instead of appended.
                if (inputBuffer.length() == listScroll) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                }

                inputBuffer = new StringBuffer().append(inputBuffer).append((char)keyChars[keyOffsets[idx] + cycleIndex]).toString();
            }

            lastKeyTick = cameraY3;
            cursorIndex2 = idx;
        } else {
            if (isKeyMapped(key, 196623)) {
                autoSave = true;
                return;
            }

            // Key 43 deletes one character and also ends cycling.
            if (isKeyMapped(key, 43)) {
                if (inputBuffer.length() > 0) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                    cycleIndex = 0;
                    paused2 = true;
                }

                lastKeyTick = cameraY3;
                cursorIndex2 = -1;
            }
        }
    }
}
}
