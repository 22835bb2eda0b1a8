import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Main canvas: game loop, menu handling and menu drawing.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intData;
    public static int dataPosition;
    public static int dataLength;
    /**
     * PNG chunk type names.
     */
    public static final byte[] chunkTypeTrns = "tRNS".getBytes();
    public static final byte[] chunkTypeIend = "IEND".getBytes();
    public static final byte[] chunkTypeIdat = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] resourceData = new byte[233474];
    public static int resourceLength;
    public static int[] itemFlags = new int[220];
    public static int loadProgress = 0;
    public static int loadTotal = 100;
    public static Object[] objects;
    public static Font boldSmallFont = Font.getFont(64, 1, 8);
    public static int textStyle;
    public static int soundId = -1;
    public static int loopSoundId = -1;
    public static Graphics cachedGraphics = null;
    public static int drawOffset = 0;
    public static int screenHeight = 320;
    public static int startTime;
    public static int currentTime;
    public static int elapsedTime;
    public static boolean selectionChanged;
    public static int lastInputTime;
    public static int screenX;
    public static int screenY;
    public static int screenW;
    public static int screenH;
    public static int screenMode;
    // [0] sound on, [1] vibration on, [2] volume
    public static byte[] options;
    // menu definitions: item records start at 378, menu records at 287, menu index at 363
    public static short[] gameData;
    public static int[] tableData;
    public static boolean ready;
    public static byte savedVolume;
    public static boolean skipDrawing;
    public static int displayMode;
    public static String[] texts = new String[2805];
    public static boolean[] boolFlags = new boolean[20];
    public static int tick = 0;
    public static boolean paintPending;
    public static Graphics graphics;
    public static boolean paintComplete;
    public static boolean inGame;
    public static boolean gameRunning;
    public static boolean suspended;
    public static boolean paused;
    public static boolean repaintNeeded;
    public static AppController dialogScreen;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastWaitTime;
    public static Object keyLock = new Object();
    public static boolean menuIdle;
    public static boolean resumeRequested;
    public static boolean inSplash;
    public static boolean confirmVisible;
    public static boolean splashLoaded;
    public static boolean menuShown;
    public static int confirmItem;
    public static String confirmText;
    public static int[] menuStack = new int[5];
    public static int[] cursorStack = new int[5];
    public static int[] visibleItems = new int[8];
    public static int menuDepth;
    public static int cursor;
    public static int itemCount;
    public static int menuType;
    public static int menuTitle;
    public static int scrollTop;
    public static int pendingMenu;
    public static int pendingPauseMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int highlightY;
    public static int confirmScroll;
    public static int activeState;
    public static int messageId;
    public static int lineHeight;
    public static int confirmLines;
    public static int confirmPages;
    public static int maxTextScroll;
    public static int messageStyle;
    public static int messageWidth;
    public static int messageHeight;
    public static String messageText;
    public static boolean messageModal;
    public static boolean forceRepaint;
    public static int animationFrame;
    public static int animationTimer;
    public static int fadeLevel;
    public static int splashFrame;
    public static int splashTimer;
    public static int splashStep;
    public static short[] sineTable;

    public final void run() {
        ready = false;
        activeState = -1;
        // Starts true so the first wait for a painted frame cannot hang before any paint has
        // happened.
        paintComplete = true;
        loadData();
        initScreen();
        inGame = false;
        gameRunning = false;
        suspended = false;
        repaintNeeded = false;
        forceRepaint = false;
        skipDrawing = false;
        paused = false;
        openStartMenu();
        refresh();
        // Every stage checks gameThread again, because shutdown() clears it from another thread.
        // Once it is null, no update or paint starts.
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            menuIdle = false;
            do {
                if (!paused) {
                    pollInput();
                    updateTimers();
                    if (gameThread == null) {
                        return;
                    }
                    if (forceRepaint) {
                        repaintNeeded = true;
                    } else if (gameRunning) {
                        // A false result means the game has ended. Keys are cleared so input from
                        // the game does not act on the start menu.
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            onGameStopped();
                            clearKeys();
                            inGame = false;
                            gameRunning = false;
                            repaintNeeded = false;
                            openStartMenu();
                            refresh();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        gameRunning = true;
                        if (!inGame) {
                            clearConfirmText();
                            clearKeys();
                            inGame = true;
                            startGame();
                        } else if (messageText != null) {
                            showMessage(messageId, messageStyle, messageText, messageWidth, messageHeight, false, messageModal);
                        }
                        refresh();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (repaintNeeded) {
                        instance.repaintScreen();
                        // wait until the frame has been painted
                        do {
                            paintPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        } while (!paintComplete || paintPending);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {}
                    }
                    // menuIdle is cleared at the top of each frame and set only by drawMenu for a
                    // plain menu. Splash, confirmation box and game frames never count as idle.
                    boolean idle = !gameRunning & menuIdle;
                    boolean timedOut = false;
                    // lastWaitTime is set here only when a wait throws, so an interrupted wait
                    // stops the menu from sleeping again for ten seconds.
                    if (lastWaitTime + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    // an idle menu sleeps until woken or for up to ten seconds
                    if (idle & timedOut) {
                        synchronized (keyLock) {
                            try {
                                keyLock.wait(10000L);
                            } catch (Exception ex) {
                                lastWaitTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveSettings();
    }

    private static void quitApp() {
        dialogScreen.exit();
    }

    private static void returnToMenu() {
        stopSound();
        gameRunning = false;
        openStartMenu();
    }

    private static void resetMenus() {
        inSplash = true;
        pendingMenu = -1;
        splashLoaded = false;
        menuShown = false;
        menuTitle = -1;
        pendingPauseMenu = -1;
        highlightY = -1;
        confirmVisible = false;
    }

    private static void openStartMenu() {
        if (inSplash) {
            loadSection(1);
            playMusic(1);
            options[0] = 0;
            // Item 9's command turns sound back on with the saved volume. Sound stays off
            // (options[0] = 0) until that item runs, either through the box or directly if it
            // needs no confirmation.
            confirmIfNeeded(9);
            return;
        }
        resumeRequested = false;
        resetMenuStack();
        if (inGame) {
            // pause menu
            if (pendingPauseMenu != -1) {
                pushMenu(pendingPauseMenu);
                pendingPauseMenu = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        playMusic(2);
        if (!menuShown) {
            menuShown = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearConfirmText() {
        confirmText = null;
    }

    private static boolean updateMenu() {
        if (inSplash) {
            if (!confirmVisible) {
                if (!splashLoaded) {
                    loadSplash();
                    splashLoaded = true;
                }
                updateSplash();
            }
            repaintNeeded = true;
            return true;
        }
        if (resumeRequested) {
            return false;
        }
        // keep the cursor inside the visible rows
        while (scrollTop > cursor) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= cursor) {
            scrollTop++;
        }
        if (menuType == 0) {
            int rowHeight = fontHeight(1024);
            // The list area starts at 77 + fontHeight(0)/2 on menu 0 and at 2*fontHeight(0)
            // otherwise. It ends fontHeight(0) above row 319. With fontHeight(0) = 16 on menu 0,
            // the top is 85 and the area is 218 high.
            highlightY = (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) + (cursor - scrollTop) * rowHeight;
            int listHeight;
            if ((listHeight = itemCount * rowHeight) < 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                // A list shorter than the area is centred. With 4 rows of 16 in 218 pixels, the
                // rows shift down by (218 - 64) >> 1 = 77.
                highlightY += 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) - listHeight >> 1;
            }
        } else {
            highlightY = -1;
        }
        if (confirmVisible) {
            highlightY = -1;
        }
        repaintNeeded = true;
        return true;
    }

    // Shows the confirmation box for items that need one; returns true when the item may run now.
    private static boolean confirmIfNeeded(int item) {
        // An item record is four shorts: type, argument, state, text id. For command items the
        // argument set to 1 means the item must be confirmed first.
        short needsConfirm = gameData[378 + (item * 4 + 1)];
        if (!confirmVisible && needsConfirm == 1) {
            confirmVisible = true;
            confirmItem = item;
            confirmText = formatText(texts[4], texts[gameData[378 + (item * 4 + 3)]], 1);
            // confirmVisible is already true here, so the text area always starts at twice
            // fontHeight(0), the same layout drawMenu uses for the box.
            wrapText(1024, confirmText, 226, 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1), false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short itemType = gameData[378 + item * 4];
        short itemArg = gameData[378 + (item * 4 + 1)];
        if (itemType == 1 && action == 1) {
            pushMenu(itemArg);
        }
        if (itemType == 4 && action == 1) {
            // on/off option
            options[itemArg] = (byte) (1 - options[itemArg]);
            saveSettings();
            if (itemArg == 0) {
                stopSound();
            }
            // Vibrates only when vibration has just been turned on.
            if (itemArg == 1 && options[1] != 0) {
                vibrate(200);
            }
        }
        if (itemType == 5) {
            // slider option
            if (action == 1) {
                // Select (action 1) toggles through the value 100. Action 2 steps up and action 3
                // steps down.
                changeSetting(itemArg, 100);
            }
            if (action == 2) {
                changeSetting(itemArg, 1);
            }
            if (action == 3) {
                changeSetting(itemArg, -1);
            }
            if (itemArg == 0 && options[itemArg] == 0) {
                stopSound();
            }
            saveSettings();
        }
        if (itemType == 2 && action == 1 && confirmIfNeeded(item)) {
            runCommand(item);
        }
        if (itemType == 3 && action == 1 && confirmIfNeeded(item)) {
            runSpecialItem(item);
        }
    }

    private static void runCommand(int command) {
        if (command == 11) {
            resumeRequested = true;
        }
        if (command == 5) {
            quitApp();
        }
        if (command == 13) {
            popMenu();
        }
        if (command == 14) {
            // Runs the confirmed item while confirmVisible is still true, so confirmIfNeeded lets
            // it through instead of opening the box again. Clearing the flag first would
            // re-prompt.
            activateItem(confirmItem, 1);
            confirmVisible = false;
        }
        if (command == 15) {
            confirmVisible = false;
        }
        if (command == 7) {
            startNewGame();
        }
        if (command == 9) {
            options[2] = savedVolume;
            if (options[2] == 0) {
                // A saved volume of 0 would leave sound on but silent, so 64 is used instead.
                options[2] = 64;
            }
            options[0] = 1;
            setVolume(options[2]);
            resumeMusic();
        }
    }

    private static void handleMenuKey(int key) {
        if (resumeRequested) {
            return;
        }
        if (confirmVisible) {
            if (isKey(key, 196623)) {
                activateItem(14, 1);
            }
            if (isKey(key, 43)) {
                activateItem(15, 1);
            }
            // confirmScroll stays between 0 and confirmPages - 1.
            if (isKey(key, 131083) && --confirmScroll < 0) {
                confirmScroll = 0;
            }
            if (isKey(key, 131085) && ++confirmScroll >= confirmPages - 1) {
                confirmScroll = confirmPages - 1;
            }
            return;
        }
        if (inSplash) {
            // The splash can only be left after loadSplash has run.
            if (splashLoaded && isKey(key, 262164)) {
                inSplash = false;
                openStartMenu();
                refresh();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int direction = 0;
                    if (isKey(key, 131083)) {
                        direction = -1;
                    }
                    if (isKey(key, 131085)) {
                        direction = 1;
                    }
                    // move the cursor, wrapping around and skipping disabled items
                    while (direction != 0) {
                        selectionChanged = true;
                        lastInputTime = currentTime;
                        cursor += direction;
                        if (cursor < 0) {
                            cursor = itemCount - 1;
                        }
                        if (cursor >= itemCount) {
                            cursor = 0;
                        }
                        short itemState;
                        // Only items in state 0 can take the cursor. State 1 is drawn greyed out
                        // and skipped, and state 2 never reaches visibleItems.
                        if ((itemState = gameData[378 + (visibleItems[cursor] * 4 + 2)]) == 0) {
                            direction = 0;
                        }
                    }
                    int selected = visibleItems[cursor];
                    // The cursor move has already happened above, so up and down work even when no
                    // action key is pressed.
                    if (!isKey(key, 196623) && !isKey(key, 131096) && !isKey(key, 131098)) {
                        break;
                    }
                    int action = 1;
                    if (!isKey(key, 196623)) {
                        if (isKey(key, 131096)) {
                            action = 2;
                        } else if (isKey(key, 131098)) {
                            action = 3;
                        }
                    }
                    activateItem(selected, action);
                    break;
                }
            case 1:
                if (isKey(key, 131085)) {
                    textScroll++;
                }
                if (isKey(key, 131083)) {
                    textScroll--;
                }
                if (textScroll > maxTextScroll) {
                    textScroll = maxTextScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                // Custom menus handle their own keys, including back, so this case returns before
                // the shared back handling.
                handleCustomMenuKey(key, menuStack[menuDepth]);
                if (isKey(key, 131083) || isKey(key, 131085)) {
                    selectionChanged = true;
                    lastInputTime = currentTime;
                }
                return;
            default:
                break;
        }
        // The back key pops one level. At the root it runs item 11 (resume) in a game, or item 5
        // (quit) otherwise.
        if (isKey(key, 43)) {
            if (menuDepth == 0) {
                if (inGame) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(13, 1);
        }
    }

    private static void resetMenuStack() {
        // -1 means an empty stack, so the next pushMenu saves no cursor and fills slot 0.
        menuDepth = -1;
    }

    private static void loadMenu() {
        int menuId = menuStack[menuDepth];
        short menuOffset = gameData[363 + menuId];
        menuType = gameData[287 + menuOffset];
        menuTitle = gameData[287 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        visibleRows = (319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) / fontHeight(1024);
        if (menuType == 0) {
            // list menu: collect the items that are not hidden
            int firstEnabled = -1;
            // Menu record: type, title, then the slot count followed by item ids. Slots holding -1
            // and items in state 2 are left out. visibleItems holds 8, so at most 8 items can be
            // listed.
            for (int slot = 3; slot < gameData[287 + (menuOffset + 2)] + 3; slot++) {
                short itemId;
                if ((itemId = gameData[287 + (menuOffset + slot)]) != -1 && gameData[378 + (itemId * 4 + 2)] != 2) {
                    visibleItems[itemCount] = itemId;
                    if (firstEnabled == -1 && gameData[378 + (itemId * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // A cursor restored from the stack moves to the first enabled item if its own item is
            // not enabled.
            if (gameData[378 + (visibleItems[cursor] * 4 + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            // text page
            String text = "";
            short textSource = gameData[287 + (menuOffset + 2)];
            short textId = gameData[287 + (menuOffset + 3)];
            switch (textSource) {
                case 1:
                    text = texts[textId];
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[56]).toString();
                    }
                    break;
                case 2:
                    // Dynamic ids of 256 or more leave the page empty.
                    if (textId < 256) {
                        text = dynamicText(textId);
                    }
                    break;
                default:
                    break;
            }
            wrapText(1024, text, 226, 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1), false);
            textScroll = 0;
            // A text page counts as one item.
            itemCount++;
            return;
        }
        if (menuType == 2) {
            loadCustomMenu(menuId);
        }
    }

    private static void pushMenu(int menuId) {
        // The current level's cursor is saved before going deeper, so popMenu can restore it.
        // menuStack holds 5 levels.
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        cursor = 0;
        loadMenu();
    }

    private static void popMenu() {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        loadMenu();
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (skipDrawing) {
            return;
        }
        // Parsed as (320 - (319 - h)) >> 1 = (h + 1) >> 1. For a row height of 16 the arrows are 8
        // high with their base at y 312.
        int arrowSize = 320 - (319 - fontHeight(1024)) >> 1;
        int arrowY = 320 - arrowSize;
        int halfWidth = arrowSize;
        // shadow first, then the arrows one pixel up and right
        graphics.setColor(0);
        if (up) {
            // ORing in 0xff000000 turns the current RGB colour into a fully opaque ARGB value for
            // DirectGraphics.
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - halfWidth, arrowY - 1, 120, arrowY - arrowSize - 1, 120 + halfWidth, arrowY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - halfWidth, arrowY + 1, 120, arrowY + arrowSize + 1, 120 + halfWidth, arrowY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        arrowY--;
        graphics.setColor(11187917);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - halfWidth, arrowY - 1, 121, arrowY - arrowSize - 1, 121 + halfWidth, arrowY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - halfWidth, arrowY + 1, 121, arrowY + arrowSize + 1, 121 + halfWidth, arrowY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (skipDrawing) {
            return;
        }
        int centerY = y + (fontHeight(1024) >> 1);
        int halfHeight = fontHeight(1024) >> 1;
        int halfWidth = width >> 1;
        int leftX = 120 - halfWidth;
        int rightX = 120 + halfWidth;
        // Arrow width is forced odd: a half height of 8 gives 9.
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        int clamped = 0;
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clamped = 1;
        }
        if (rightX + arrowWidth >= 240) {
            rightX = 240 - arrowWidth;
            clamped = 1;
        }
        // Arrows pushed inside the 240-pixel width are drawn only while selectionChanged is set.
        if (clamped == 0 || selectionChanged) {
            graphics.setColor(11187917);
            if (left) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
            if (right) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        if (skipDrawing) {
            return;
        }
        textStyle = 0;
        graphics.setColor(12833001);
        if (leftText != -1) {
            // Anchors 20 and 24 are the sums TOP|LEFT and TOP|RIGHT of the Graphics constants.
            drawString(1024, texts[leftText], 3, 319 - fontHeight(1024), 20);
        }
        if (rightText != -1) {
            drawString(1024, texts[rightText], 237, 319 - fontHeight(1024), 24);
        }
    }

    private static void drawMenuTitle() {
        textStyle = 0;
        graphics.setColor(11187917);
        drawString(1024, texts[menuTitle], 120, fontHeight(0) >> 2, 17);
    }

    private static void drawMenu() {
        setClip(0, 0, 240, 320);
        if (confirmVisible) {
            drawBackground();
            int textHeight = confirmLines * fontHeight(1024);
            int textY = menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
            // In this branch confirmVisible is true, so every top offset here is twice
            // fontHeight(0).
            if (textHeight < 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                textY = (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                        + (319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1) - (textHeight >> 1);
            }
            graphics.setColor(11184810);
            drawWrappedText(1024, 7, textY, confirmScroll * lineHeight);
            boolean canScrollUp = false;
            if (confirmScroll > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (confirmScroll < confirmPages - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(2, 3);
            return;
        }
        if (inSplash) {
            drawSplash();
            drawSoftKeys(53, -1);
            return;
        }
        // Only a plain menu marks the loop idle, letting run() sleep until woken.
        menuIdle = true;
        drawBackground();
        int y = menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
        int leftKey = -1;
        int column = 0;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // Below the root, the right soft key shows text 6, matching the back key, which pops
        // there.
        if (menuDepth > 0) {
            rightKey = 6;
        } else if (inGame) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (menuType) {
            case 0:
                {
                    int listHeight;
                    if ((listHeight = itemCount * fontHeight(1024)) < 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                        y = (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                                + (319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1)
                                - (listHeight >> 1);
                    }
                    for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                        int dataIndex = visibleItems[row] * 4;
                        short itemType = gameData[378 + dataIndex];
                        short itemArg = gameData[378 + (dataIndex + 1)];
                        short itemState = gameData[378 + (dataIndex + 2)];
                        short itemText = gameData[378 + (dataIndex + 3)];
                        String label = texts[itemText];
                        int color = 11187917;
                        if (itemType == 4) {
                            String prefix = new StringBuffer().append(label).append(" : ").toString();
                            if (options[itemArg] == 1) {
                                label = new StringBuffer().append(prefix).append(texts[10]).toString();
                            } else {
                                label = new StringBuffer().append(prefix).append(texts[11]).toString();
                            }
                        }
                        int textX = 120;
                        if (itemType == 5) {
                            label = new StringBuffer().append(label).append(" : ").toString();
                            int labelWidth;
                            int sliderX;
                            // Label plus slider are centred on x 120, and the label is drawn
                            // centred on textX. With a label of 80 and a slider of 60, the pair
                            // starts at 50, the slider at 130 and the label centre at 90.
                            textX = (sliderX = 120 - ((labelWidth = stringWidth(1024, label)) + sliderWidth() >> 1) + labelWidth) - (labelWidth >> 1);
                            // Setting 0 is shown through options[2], the same slot changeSetting
                            // changes.
                            if (itemArg == 0) {
                                drawSlider(sliderX, y, sliderWidth(), fontHeight(1024), options[2]);
                            } else {
                                drawSlider(sliderX, y, sliderWidth(), fontHeight(1024), options[itemArg]);
                            }
                        }
                        if (itemState == 1) {
                            color = 5592405;
                        } else if (row == cursor) {
                            // pulsing highlight colour
                            color = blendColor(4983040, 16777215, sineTable[(currentTime << 8) / 1000 & 0x1ff] + 1024 >> 3);
                            if (itemType == 4) {
                                leftKey = 7;
                            } else if (itemType == 5) {
                                if (itemArg == 0) {
                                    int isOn = 0;
                                    if (options[2] != 0) {
                                        isOn = 1;
                                    }
                                    // The label shows texts[10] when the option is 1. So the soft
                                    // key shows texts[11] while on and texts[10] while off, the
                                    // opposite of the label.
                                    leftKey = isOn + 10;
                                } else {
                                    int isOn = 0;
                                    if (options[itemArg] != 0) {
                                        isOn = 1;
                                    }
                                    leftKey = isOn + 10;
                                }
                            } else {
                                leftKey = 5;
                            }
                        }
                        textStyle = 0;
                        graphics.setColor(color);
                        drawString(1024, label, textX, y, 17);
                        if ((itemType == 5 || itemType == 6) && row == cursor) {
                            // Width is taken from the raw item text, because the slider label
                            // above already has " : " appended. (dataIndex >> 2) * 4 equals
                            // dataIndex.
                            int labelWidth = stringWidth(1024,
                                    new StringBuffer().append(texts[gameData[378 + ((dataIndex >> 2) * 4 + 3)]])
                                    .append(itemType == 5 ? " : " : "").toString());
                            int extraWidth = 1;
                            if (itemType == 5) {
                                extraWidth = sliderWidth();
                            }
                            drawSideArrows(true, true, labelWidth + extraWidth + 2 + 3, y);
                        }
                        y += fontHeight(1024);
                    }
                    if (scrollTop > 0) {
                        canScrollUp = true;
                    }
                    // The down arrow shows while rows remain below the last visible one.
                    if (scrollTop < itemCount - visibleRows) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(leftKey, rightKey);
                    return;
                }
            case 1:
                graphics.setColor(11187917);
                drawWrappedText(1024, 7, menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1, textScroll);
                if (textScroll > 0) {
                    canScrollUp = true;
                }
                if (textScroll < maxTextScroll) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawCustomMenu(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    // Setting 0 is the volume: 100 toggles it, otherwise it steps by 8 and wraps around.
    private static void changeSetting(int setting, int delta) {
        // Only setting 0 is handled. For any other setting this does nothing.
        if (setting == 0) {
            if (delta == 100) {
                if (options[2] > 0) {
                    options[2] = 0;
                } else {
                    options[2] = 64;
                }
            } else if (delta > 0) {
                // Volume runs 0, 8, ... 64. Going up from 64 gives 72, which wraps to 0. Going
                // down from 0 gives -8, which wraps to 64.
                if ((options[2] += 8) > 64) {
                    options[2] = 0;
                }
            } else if ((options[2] -= 8) < 0) {
                options[2] = 64;
            }
            // The sound flag follows the volume: zero volume turns sound off.
            if (options[2] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
                resumeMusic();
            }
            setVolume(options[2]);
            return;
        }
    }

    private static int sliderWidth() {
        return 60;
    }
}
