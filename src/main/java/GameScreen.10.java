import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] rgbData;
    public static int readPos;
    public static int readLength;
    /**
     * PNG chunk type names.
     */
    public static final byte[] CHUNK_TRNS = "tRNS".getBytes();
    public static final byte[] CHUNK_IEND = "IEND".getBytes();
    public static final byte[] CHUNK_IDAT = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] resourceData = new byte[233474];
    public static int resourceOffset;
    public static int resourceSize;
    public static byte[] imageBuffer = new byte[233474];
    public static Image[] images = new Image[222];
    public static int imageCount;
    public static int loadedImages = 0;
    public static byte[] soundData;
    public static Player player;
    public static Object[] soundCache;
    public static boolean soundOn = false;
    public static Font font = Font.getFont(0, 0, 8);
    public static int secondaryColor;
    public static int currentSound = -1;
    public static int pendingAction = 0;
    public static int screenHeight = 320;
    public static int startTime;
    public static int currentTime;
    public static int lastFrameTime;
    public static int frameTime;
    public static boolean paused;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static short[] config;
    public static int[] keyMap;
    public static boolean keyDown;
    public static boolean keyReleased;
    public static String[] texts = new String[2805];
    public static boolean[] actionFlags = new boolean[111];
    public static int lastKeyCode = 0;
    public static boolean fullRepaint;
    public static Graphics graphics;
    public static Graphics offscreenGraphics;
    public static boolean running = false;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean resourcesLoaded;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean lightEnabled;
    public static boolean needsRepaint;
    public static GameMidlet midlet;
    public static Thread thread;
    public static GameScreen instance;
    public static int gameState;
    public static boolean stateChanged;
    public static boolean startRequested;
    public static boolean headerHidden;
    public static int menuState;
    public static int[] menuStack = new int[5];
    public static int menuDepth;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuTop;
    public static int menuScroll;
    public static int menuItemHeight;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int textScroll;
    public static int textLines;
    public static int textPage;
    public static int textPageCount;
    public static int popupType;
    public static int popupTime;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int transitionTime;
    public static int transitionType;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int[] pathData;
    public static int mapWidth;
    public static int mapHeight;
    public static int spotHighlightTime;
    public static int routeLength;
    public static int routeProgress;
    public static int routeStart;
    public static int highlightedSpot;
    public static int travelTime;
    public static boolean freeCursor;
    public static int cursorX;
    public static int cursorY;
    public static int screenX;
    public static int screenY;
    public static int[] levelBuffer;
    public static int previousX;
    public static int previousY;
    public static int markerX;
    public static int markerY;
    public static int[] mapData;
    public static int markerFrame;
    public static Profile[] profiles;
    public static int[] spotCoords;
    public static int spotCount;
    public static int selectedSpot;
    public static int[] spotOrder;
    public static int activeEvent;
    public static int phase;
    public static int phaseTime;
    public static int selectedRow;
    public static boolean phaseSucceeded;
    public static int targetTopColor;
    public static int targetBottomColor;
    public static int flashStart;
    public static int screen;
    public static int difficulty;
    public static int currentProfile;
    public static int profileCount;
    public static int[] scores;
    public static int[] levelResults;
    public static int lastTickTime;
    public static int spinnerFrame;
    public static short[] levelTable;
    public static boolean suspended;
    public static int[] unlockTable;
    public static byte[] unlockFlags;
    public static byte[] savedGame;
    public static int introStep;
    public static int introStart;
    public static int nextSparkTime;
    public static int lastSparkTime;

    private static int getSettingItemFont(int index) {
        if ((index & 1) == 0) {
            // Even and odd indexes differ only in the bits above 16; the low part is
            // getFontHeight(1024) either way.
            return 0x580000 | getFontHeight(1024);
        }
        return 0x3e0000 | getFontHeight(1024);
    }

    private static int getSettingItemColor(int index) {
        if (index == 1) {
            return 16777215;
        }
        // The char cast makes this 0xFFFF (65535), not -1.
        return (char) -1;
    }

    private static String getStoreName() {
        return "Zed";
    }

    private static int getRankThreshold(int mode, int rank) {
        if (mode == 0) {
            if (rank < 7) {
                // Mode 0: ranks 0 to 6 give 10000 down to 7000 in steps of 500, then steps of 1000
                // (rank 7 gives 6000). Mode 2: rank 0 gives 15 and rank 1 gives 13, skipping 14.
                return 10000 - rank * 500;
            }
            return 13000 - rank * 1000;
        }
        if (mode == 1) {
            return 14000 - rank * 1000;
        }
        if (mode == 2) {
            if (rank == 0) {
                return 15;
            }
            return 14 - rank;
        }
        return 10 - rank;
    }

    private static int noSelection() {
        return -1;
    }

    private static void drawListItem(int type, int index, int x, int y) {
        if (type == 10) {
            drawScoreItem(index, x, y);
            return;
        }
        if (type == 11) {
            drawSettingItem(index, x, y);
            return;
        }
        if (type == 12) {
            drawProfileItem(index, x, y);
            return;
        }
        if (type == 3) {
            drawMenuItem(index, x, y);
        }
    }

    private static int getItemFont(int type, int index) {
        if (type == 10) {
            return getScoreItemFont(index);
        }
        if (type == 11) {
            return getSettingItemFont(index);
        }
        if (type == 12) {
            return getProfileItemFont(index);
        }
        if (type == 3) {
            return getMenuItemFont(index);
        }
        return 0;
    }

    private static int getItemColor(int type, int index) {
        if (type == 1) {
            return 0;
        }
        if (type == 2) {
            // Item indexes are one-based against selectedRow.
            if (index - 1 == selectedRow) {
                return 16777215;
            }
            return 0;
        }
        if (type == 3) {
            if (index == 1) {
                return 16777215;
            }
            if (index == 2) {
                // blinks between two colours
                if (phaseTime % 200 < 100) {
                    return 16773275;
                }
                return 11187917;
            }
            if (index == 3) {
                int fade = 0;
                if (phaseTime >= 2000) {
                    // The weight climbs by 256 over the 1000 ms after the first 2000, e.g.
                    // phaseTime 2500 gives 128, an even mix.
                    fade = (phaseTime - 2000 << 8) / 1000;
                }
                int weight = fade;
                int targetColor = -5960946;
                // Same weight, but blending from black toward -5960946, so secondaryColor fades in
                // alongside the main colour; 2816 is that colour's green byte held in place as
                // 0x0B00.
                secondaryColor = (0 + (targetColor & 0xff00ff) * weight & ~0xff00ff | 0 + 2816 * weight & 0xff0000) >> 8;
                // Packed-channel blend: red and blue travel together under 0xff00ff and green
                // alone, each scaled by a 0..256 weight and shifted down 8. 11141325 and 46592 are
                // the two parts of 11187917, so at weight 0 this returns 11187917 unchanged.
                return (11141325 * (256 - weight) + (targetColor & 0xff00ff) * weight & ~0xff00ff
                        | 46592 * (256 - weight) + 2816 * weight & 0xff0000) >> 8;
            }
            if (index == 4) {
                secondaryColor = 0;
                return 11187917;
            }
            return 11187917;
        }
        if (type == 10) {
            return getScoreItemColor(index);
        }
        if (type == 11) {
            return getSettingItemColor(index);
        }
        if (type == 12) {
            return getProfileItemColor(index);
        }
        if (index == 1) {
            return 16777215;
        }
        if (index == 20) {
            return 16715035;
        }
        if (index == 21) {
            return 16715035;
        }
        if (index == 22) {
            return 16715035;
        }
        return 11187917;
    }

    private static int getItemFlags(int type, int index) {
        if (type == 1) {
            return 0;
        }
        if (type == 2) {
            if (index - 1 == selectedRow) {
                return 1024;
            }
            return 0;
        }
        if (type == 3) {
            return 1024;
        }
        if (type == 10) {
            return 0;
        }
        if (type == 11) {
            return 0;
        }
        return 0;
    }

    private static void updateTick() {
        // If the clock has gone backwards, rewind lastTickTime so the check below fires on this
        // same call instead of stalling until the clock catches up.
        if (lastTickTime > currentTime) {
            lastTickTime = currentTime - 1000;
        }
        // At most one tick per call, spaced more than 100 ms apart; missed ticks are not replayed.
        if (currentTime - lastTickTime > 100) {
            tick();
            lastTickTime = currentTime;
        }
    }

    private static void drawLoadingScreen() {
        int[] offsets = new int[6];
        offsets[0] = -2;
        offsets[2] = 2;
        offsets[3] = 2;
        offsets[5] = -2;
        int[] offsetsX = offsets;
        int[] offsetsY = {1, 2, 1, -1, -2, -1};
        int[] segmentColors = {16777215, 16767965, 16758715, 16749464, 16740214, 16730964};
        graphics.setColor(16715036);
        graphics.fillRect(0, 0, 240, 320);
        // six rotating pie segments
        for (int segment = 0; segment < 6; segment++) {
            int dy = -offsetsY[segment];
            int dx = -offsetsX[segment];
            graphics.setColor(segmentColors[(segment + spinnerFrame) % 6]);
            graphics.fillArc(75 + dx, 115 + dy, 90, 90, segment * 60, 60);
        }
        // The text is drawn first in black one pixel down and left, then in colour, as a shadow.
        graphics.setColor(0);
        drawString(0, texts[19], 119, 212, 17);
        graphics.setColor(11187917);
        drawString(0, texts[19], 120, 211, 17);
        spinnerFrame++;
    }

    private static void initGame() {
        lastTickTime = 0;
        spinnerFrame = 0;
        introStep = 0;
        resetProfiles();
        levelTable = loadShorts(10, true);
        profileCount = 1;
        scores = new int[9];
        unlockTable = loadInts(0, 1214, 36, (int[]) null);
        levelResults = new int[10];
        unlockFlags = loadBytes(0, 1250, 36, (byte[]) null);
        loadMap();
        loadResources(0);
        try {
            byte[] names;
            // Record "n" holds six pairs of UTF name and rank byte. Without it each profile gets
            // texts[40] followed by its number, 1 to 6. A failed read keeps the names read so far.
            if ((names = loadRecord("n")) == null) {
                for (int index = 0; index < 6; index++) {
                    profiles[index].name = new StringBuffer().append(texts[40]).append(index + 1).toString();
                }
            } else {
                byteIn = new ByteArrayInputStream(names);
                dataIn = new DataInputStream(byteIn);
                for (int index = 0; index < 6; index++) {
                    profiles[index].name = dataIn.readUTF();
                    profiles[index].rank = dataIn.readByte();
                }
                byteIn = null;
                dataIn = null;
            }
        } catch (Exception e) {}
        savedGame = loadRecord("s");
        // config[380] is 2 when no saved game exists and 0 when one does; saveGame and
        // deleteSavedGame keep this in step.
        config[380] = (short) (savedGame == null ? 2 : 0);
        mapData = loadInts(0, 350, 864, (int[]) null);
        pathData = loadInts(0, 62, 288, (int[]) null);
    }

    private static void startLevel() {
        suspended = false;
        loadResources(3);
        freeResources(2);
        enterMode(1);
        resetCamera();
        createPlayers(profileCount);
        resetTimers();
        updateRoute();
        resetSpots();
        initEffects();
        activeEvent = -1;
        initRoute();
        // The saved game is applied after all the resets above, and the state is saved at once on
        // entering screen 128.
        if (savedGame != null) {
            loadSavedGame();
        }
        setScreen(128);
        saveGame();
        System.gc();
    }

    private static void endLevel() {
        leaveMode(1);
        clearSpots();
        clearEffects();
        levelBuffer = null;
        System.gc();
    }

    private static void pauseGame() {
        suspended = true;
    }

    private static void loadSavedGame() {
        try {
            byteIn = new ByteArrayInputStream(savedGame);
            dataIn = new DataInputStream(byteIn);
            // Layout written by saveGame: difficulty, profile count, profile index, screen, then
            // one block per profile. The first two bytes are skipped because onMenuAction already
            // took them from savedGame[0] and savedGame[1].
            dataIn.readByte();
            dataIn.readByte();
            currentProfile = dataIn.readByte();
            screen = dataIn.readByte();
            // Reads as many profiles as profileCount, which must already equal the stored count.
            for (int index = 0; index < profileCount; index++) {
                readProfile(profiles[index]);
            }
            byteIn = null;
            dataIn = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void saveGame() {
        int profileIndex = currentProfile;
        // On screen 138 the save goes to the active profile, and at difficulty 0 the save is
        // deleted instead.
        if (screen == 138) {
            profileIndex = getActiveProfile();
            if (difficulty == 0) {
                profileIndex = -1;
            }
        }
        if (profileIndex != -1) {
            if (savedGame != null) {
                savedGame = null;
            }
            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                dataOut.writeByte((byte) difficulty);
                dataOut.writeByte((byte) profileCount);
                dataOut.writeByte((byte) profileIndex);
                dataOut.writeByte((byte) screen);
                for (int index = 0; index < profileCount; index++) {
                    writeProfile(profiles[index]);
                }
                // savedGame was cleared above, so if writing fails it stays null while the stored
                // record and config[380] keep their old state.
                savedGame = byteOut.toByteArray();
                byteOut = null;
                dataOut = null;
                saveRecord("s", savedGame);
                config[380] = 0;
                return;
            } catch (Exception e) {}
            return;
        }
        deleteSavedGame();
    }

    private static void deleteSavedGame() {
        config[380] = 2;
        deleteRecord("s");
        if (savedGame != null) {
            savedGame = null;
        }
    }

    private static void handleKey(int keyCode) {
        boolean fire = isAction(keyCode, 196616);
        boolean back = isAction(keyCode, 43);
        boolean left = isAction(keyCode, 131072);
        boolean right = isAction(keyCode, 131074);
        boolean down = isAction(keyCode, 131076);
        boolean up = isAction(keyCode, 131078);
        // On screens with bit 0x80 set, left and right scroll the menu before any per-screen
        // handling.
        if ((screen & 0x80) != 0) {
            if (left) {
                scrollMenu(-1);
            }
            if (right) {
                scrollMenu(1);
            }
        }
        switch (screen) {
            case 2:
                if (right || down) {
                    freeCursor = false;
                    // Wraps in both directions; adding spotCount before the modulo keeps the
                    // result non-negative. spotCount must not be zero here.
                    selectedSpot = (selectedSpot + 1) % spotCount;
                }
                if (left || up) {
                    freeCursor = false;
                    selectedSpot = (selectedSpot + spotCount - 1) % spotCount;
                }
                if (fire) {
                    int targetY = spotCoords[spotOrder[selectedSpot] * 2 + 1];
                    int targetX = spotCoords[spotOrder[selectedSpot] * 2];
                    // Arrival is reset only when the chosen spot differs from where the profile
                    // stands.
                    if (profiles[currentProfile].mapY != targetY || profiles[currentProfile].mapX != targetX) {
                        profiles[currentProfile].arrived = false;
                    }
                    // Keep the old position before it is overwritten. mapToScreen returns through
                    // screenX and screenY, so each result is read before the next call.
                    previousX = profiles[currentProfile].mapX;
                    previousY = profiles[currentProfile].mapY;
                    profiles[currentProfile].mapY = targetY;
                    profiles[currentProfile].mapX = targetX;
                    mapToScreen(previousX, previousY);
                    // Positions become percentages of the 240x320 screen. Crossing the full
                    // diagonal (100, 100) gives about 141 / 3 + 350 = 397; picking the current
                    // spot gives the minimum of 350.
                    int fromX = screenX * 100 / 240;
                    int fromY = screenY * 100 / 320;
                    mapToScreen(targetX, targetY);
                    int toX = screenX * 100 / 240;
                    int toY = screenY * 100 / 320;
                    // travel time grows with the distance on screen
                    travelTime = sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)) / 3 + 350;
                    updateRoute();
                    onSelect();
                }
                break;
            case 3:
                if (fire) {
                    onSelect();
                }
                break;
            case 4:
                handleGameKey(keyCode);
                break;
            case 21:
                if (fire) {
                    onSelect();
                }
                if (left) {
                    previousPage();
                }
                if (right) {
                    nextPage();
                }
                // Back on this screen returns early so goBack below does not run as well.
                if (back) {
                    if (profileCount > 1) {
                        setScreen(142);
                        return;
                    }
                    setScreen(141);
                    return;
                }
                break;
            case 141:
                if (back) {
                    setScreen(140);
                    return;
                }
                if (fire) {
                    onSelect();
                }
                break;
            default:
                if (fire) {
                    onSelect();
                }
                break;
        }
        // Gameplay screen 4 handles back itself in handleGameKey.
        if (back && screen != 4) {
            goBack();
        }
    }

    private static boolean updateFrame() {
        if (suspended) {
            // A suspended game also skips updateTimers, so no game time passes until it resumes.
            return false;
        }
        updateTimers(frameTime);
        updateInput();
        needsRepaint = true;
        switch (screen) {
            case 2:
                {
                    boolean upLeft = isKeyDown(99);
                    boolean upRight = isKeyDown(101);
                    boolean downLeft = isKeyDown(105);
                    boolean downRight = isKeyDown(107);
                    if (!freeCursor && (upLeft || upRight || downLeft || downRight)) {
                        freeCursor = true;
                        mapToScreen(spotCoords[spotOrder[selectedSpot] * 2], spotCoords[spotOrder[selectedSpot] * 2 + 1]);
                        // The free cursor is kept in 8.8 fixed point and starts on the selected
                        // spot, so switching to it does not jump the view.
                        cursorX = screenX << 8;
                        cursorY = screenY << 8;
                    }
                    if (freeCursor) {
                        if (upLeft || downLeft) {
                            // Horizontal speed is 1270/8, about 159 units or 0.62 px per ms;
                            // vertical uses >> 4 and moves half as fast. A 50 ms frame moves 31 px
                            // across or 15 px down.
                            cursorX -= 1270 * frameTime >> 3;
                        }
                        if (upRight || downRight) {
                            cursorX += 1270 * frameTime >> 3;
                        }
                        if (upLeft || upRight) {
                            cursorY -= 1270 * frameTime >> 4;
                        }
                        if (downLeft || downRight) {
                            cursorY += 1270 * frameTime >> 4;
                        }
                    }
                    if (freeCursor) {
                        cursorX = clampX(cursorX, 8);
                        cursorY = clampY(cursorY, 8);
                        scrollToPoint(cursorX >> 8, cursorY >> 8, true);
                        break;
                    }
                    scrollToSpot(spotCoords[spotOrder[selectedSpot] * 2], spotCoords[spotOrder[selectedSpot] * 2 + 1], false);
                    break;
                }
            case 3:
                break;
            case 4:
                updateGameplay();
                break;
            default:
                scrollToSpot(profiles[currentProfile].mapX, profiles[currentProfile].mapY, false);
                break;
        }
        return true;
    }

    private static void drawGame() {
        int topColor = 16715036;
        int bottomColor = 4917504;
        if ((screen & 0x80) != 0) {
            drawPopupScreen();
            return;
        }
        if (screen == 4) {
            int blend = 256;
            if (phase == 1) {
                // Phase 1 fades toward the target colours over 1000 ms; phase 8 and a successful
                // phase 13 fade back, clamped at 0; a failed phase 13 shows the base colours at
                // once.
                blend = (phaseTime << 8) / 1000;
            } else if (phase == 13 && phaseSucceeded || phase == 8) {
                if ((blend = 256 - (phaseTime << 8) / 1000) < 0) {
                    blend = 0;
                }
            } else if (phase == 13) {
                blend = 0;
            }
            // Past 256 the weights would leave their range, so once the fade-in is over the
            // targets are used directly.
            if (blend > 256) {
                topColor = targetTopColor;
                bottomColor = targetBottomColor;
            } else {
                // 3328 and 2304 are the green bytes of 16715036 and 4917504 (0x0D00 and 0x0900),
                // split off for the same packed blend; blend 0 keeps the base colours and 256
                // gives the targets.
                topColor = ((topColor & 0xff00ff) * (256 - blend) + (targetTopColor & 0xff00ff) * blend & ~0xff00ff
                        | 3328 * (256 - blend) + (targetTopColor & 0xff00) * blend & 0xff0000) >> 8;
                bottomColor = ((bottomColor & 0xff00ff) * (256 - blend) + (targetBottomColor & 0xff00ff) * blend & ~0xff00ff
                        | 2304 * (256 - blend) + (targetBottomColor & 0xff00) * blend & 0xff0000) >> 8;
            }
            // For 1000 ms after flashStart the top colour starts at white (16711935 and 65280 are
            // the two parts of 0xFFFFFF) and fades to the blended colour.
            if (phaseTime - flashStart < 1000) {
                topColor = (16711935 * (256 - (phaseTime - flashStart << 8) / 1000) + (topColor & 0xff00ff) * ((phaseTime - flashStart << 8) / 1000) & ~0xff00ff
                        | 65280 * (256 - (phaseTime - flashStart << 8) / 1000) + (topColor & 0xff00) * ((phaseTime - flashStart << 8) / 1000) & 0xff0000)
                        >> 8;
            }
        }
        fillGradient(0, 0, 240, 320, topColor, bottomColor, 256);
        // Difficulty 2 has no map layer; only gameplay is drawn over the gradient.
        if (difficulty == 2) {
            if (screen == 4) {
                drawGameplay();
            }
        } else {
            drawMap();
            if (screen == 4) {
                drawGameplay();
            }
            if (screen == 2) {
                // Spots are drawn in two passes, below and above the profile markers.
                drawSpots(true);
            }
            boolean highlight = false;
            if (screen != 128 && highlightedSpot >= 0) {
                highlight = true;
            }
            drawProfiles(highlight);
            if (screen == 2) {
                drawSpots(false);
            }
        }
        if (screen == 21) {
            drawScoreBoard();
        }
        drawSoftKeys();
        if (screen != 4 && screen != 21) {
            // Anchor 40 pins the image's bottom-right corner to the screen corner.
            drawImage(20, 238, 318, 40, 0);
        }
    }

    private static void onMenuAction(int action) {
        if (action == 12) {
            startRequested = true;
            pauseGame();
        }
        if (action == 0) {
            // Needs savedGame to be non-null; difficulty and profile count come from its first two
            // bytes before continueGame runs.
            difficulty = savedGame[0];
            profileCount = savedGame[1];
            continueGame();
            startRequested = true;
        }
        if (action == 16) {
            difficulty = 0;
            openMenu(7);
        }
        if (action == 17) {
            difficulty = 1;
            openMenu(7);
        }
        if (action == 18) {
            difficulty = 2;
            openMenu(7);
        }
    }

    private static void drawMenuBackground() {
        drawMenuBackground(true);
    }

    private static void drawMenuBackground(boolean drawTitle) {
        fillGradient(0, 0, 240, 320, 16715036, 4917504, 256);
        if (!headerHidden) {
            // Before resources are loaded, the root menu shows the splash images and no header.
            if (!resourcesLoaded && menuStack[menuDepth] == 0) {
                // Anchor 3 centres the image on the point and 17 is top-centre, as in MIDP
                // Graphics.
                drawImage(1, 120, 160, 3, 0);
                drawImage(0, 120, getFontHeight(0) >> 2, 17, 0);
                return;
            }
            // Font height plus two quarter heights, less one: a 16 px font gives 23, and the
            // divider is drawn on that row.
            int headerHeight = getFontHeight(0) + 2 * (getFontHeight(0) >> 2) - 1;
            fillGradient(0, 0, 240, headerHeight, 16715036, 4917504, 32);
            graphics.setColor(2688256);
            graphics.drawLine(0, headerHeight, 239, headerHeight);
            if (drawTitle) {
                drawTitle();
            }
        }
    }

    private static void openDialog(int type) {
        if (type == 7) {
            openSettings();
            return;
        }
        if (type == 5) {
            openScoreBoard();
        }
    }

    private static void drawDialog(int type) {
        if (type == 7) {
            drawSettings();
            return;
        }
        if (type == 5) {
            drawScoreBoard();
        }
    }

    private static void drawSettingsScreen() {
        drawMenuBackground();
        drawSettings();
    }

    private static void dialogKey(int keyCode, int type) {
        if (type == 7) {
            settingsKey(keyCode);
            return;
        }
        if (type == 5) {
            scoreBoardKey(keyCode);
        }
    }

    private static void startIntro() {
        playSound(0, 128, 1);
        showTextBox(-1, 1024, texts[51], 221, 320, true, false);
        introStart = currentTime;
        // Matches the 6000 ms start of the spark window in drawIntro.
        nextSparkTime = 6000;
        lastSparkTime = -1;
    }

    private static void checkIntroTimeout() {
        if (currentTime - introStart >= 10000) {
            // Once 10 s have passed since introStart, a synthetic key press is fed to keyPressed.
            instance.keyPressed(config[15] - 50);
        }
    }

    private static void drawIntro() {
        int elapsed = currentTime - introStart;
        // The while loop lets a slow frame catch up on every burst that fell due, but only inside
        // the 6000 to 6700 ms window; each burst adds four sparks.
        while (elapsed >= 6000 && elapsed < 6700 && nextSparkTime <= elapsed) {
            for (int spark = 0; spark < 4; spark++) {
                nextRandom();
                nextRandom();
                addSpark(1, nextRandom() % 240, nextRandom() % 320);
            }
            // The next burst comes 100 plus (hash(nextSparkTime) >> 1) % 200 ms later.
            nextSparkTime += 100 + (hash(nextSparkTime) >> 1) % 200;
            lastSparkTime = elapsed;
        }
        int topColor = 16715036;
        if (elapsed - lastSparkTime >= 1000) {
            // -1 marks no flash; each burst restarts a 1000 ms fade from white.
            lastSparkTime = -1;
        }
        if (lastSparkTime >= 0) {
            // flash that fades back to the background colour
            topColor = (16711935 * (256 - (elapsed - lastSparkTime << 8) / 1000) + (topColor & 0xff00ff) * ((elapsed - lastSparkTime << 8) / 1000) & ~0xff00ff
                    | 65280 * (256 - (elapsed - lastSparkTime << 8) / 1000) + 3328 * ((elapsed - lastSparkTime << 8) / 1000) & 0xff0000) >> 8;
        }
        fillGradient(0, 0, 240, 320, topColor, 4917504, 256);
        // Four frames of 1500 ms each, then image 19 is held until 9000 ms.
        if (elapsed < 1500) {
            drawImage(15, 120, 160, 3, 0);
        } else if (elapsed < 3000) {
            drawImage(16, 120, 160, 3, 0);
        } else if (elapsed < 4500) {
            drawImage(17, 120, 160, 3, 0);
        } else if (elapsed < 6000) {
            drawImage(18, 120, 160, 3, 0);
        } else if (elapsed < 9000) {
            drawImage(19, 120, 160, 3, 0);
        } else {
            int logoY;
            // With d = elapsed - 9000 the logo falls by d*d*233/500000, passing the bottom edge
            // about 770 ms after 9000 ms. Even near d = 3000 the product stays just below 2^31.
            if ((logoY = elapsed < 12000 ? 44 + (elapsed - 9000) * (elapsed - 9000) * 233 / 500000 : 320) < 320) {
                drawImage(19, 120, logoY, 17, 0);
            }
        }
        updateSparks(frameTime);
        drawSparks();
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        thread = new Thread(this);
    }
}
