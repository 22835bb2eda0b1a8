/*
 * Starts the MIDlet in MicroEmulator's headless host and steers it only through key presses and
 * GameScreen's static fields, polling until each expected state appears. launch waits for a new,
 * shown screen. key queues presses under keyLock and waits for the queue to drain. loadDie and the
 * menu and move helpers build on key and waitFor, and tests call start or startWithFiles and then
 * toMainMenu before choosing anything.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Runs the game's MIDlet in MicroEmulator's Headless host on a thread of the test's JVM
 * (--appclassloader system, so GameScreen here is the MIDlet's class) and drives it with keys.
 * Each test class runs in a JVM of its own (Surefire reuseForks=false).
 */
final class GameHost {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with record stores in memory. */
    static void start() {
        launch("--rms", "memory");
    }

    /**
     * Starts the MIDlet with record stores in files under a home folder of this JVM's own, so that
     * they last until restart().
     */
    static void startWithFiles() throws Exception {
        // Created once per JVM and kept in a system property, so later starts reuse the same
        // folder and its record stores; user.home points there too.
        if (System.getProperty("game.home") == null) {
            File home = Files.createTempDirectory("game-home").toFile();
            System.setProperty("game.home", home.getPath());
            System.setProperty("user.home", home.getPath());
        }
        launch("--rms", "file");
    }

    /** Stops the running game as if the phone were switched off, then starts it again. */
    static void restart() throws Exception {
        Thread old = GameScreen.gameThread;
        // The game thread is cleared before the join; the old loop is expected to end on seeing
        // that, and the join gives it up to 10 s.
        GameScreen.gameThread = null;
        old.join(10000);
        startWithFiles();
    }

    /** Ends the MIDlet as the phone does (destroyApp), then starts it again. */
    static void exitAndRestart() throws Exception {
        Thread old = GameScreen.gameThread;
        GameScreen.midlet.exit();
        old.join(10000);
        startWithFiles();
    }

    private static void launch(String... rms) {
        System.setProperty("java.awt.headless", "true");
        // Remembered so the wait below passes only once a different screen exists.
        Object old = GameScreen.instance;
        // as in a JVM of its own: no game screen is left from an earlier start
        GameScreen.screenState = 0;
        String[] args = {"--appclassloader", "system", rms[0], rms[1], "GameMidlet"};
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
        host.setDaemon(true);
        host.start();
        // shown: the host's showNotify, which clears the key queue, has run
        waitFor("the game to start", () -> GameScreen.instance != old && GameScreen.instance != null
                && GameScreen.instance.isShown());
    }

    /** Answers the "Enable sound?" box, leaves the intro and waits for the main menu. */
    static void toMainMenu(boolean sound) {
        waitFor("the sound box", () -> GameScreen.confirmVisible && GameScreen.inSplash);
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the intro", () -> !GameScreen.confirmVisible && GameScreen.introStarted);
        key(FIRE);
        waitFor("the main menu", () -> !GameScreen.inSplash && GameScreen.menuDepth == 0);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 5 ms for up to 20 s; the failure reports the screen and card state and where
        // the game thread is stuck.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                Thread game = GameScreen.gameThread;
                throw new AssertionError("timed out waiting for " + what + " (screen " + GameScreen.screenState
                        + ", card state " + GameScreen.cardState + "); the game thread is at "
                        + (game == null ? "its end" : java.util.Arrays.toString(game.getStackTrace())));
            }
            sleep(5);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One press and release of each key; waits until the game has taken them from its queue. */
    static void key(int... codes) {
        for (int code : codes) {
            awaitKeyMoment();
            // a game waiting on keyLock wakes only once both are queued
            synchronized (GameScreen.keyLock) {
                GameScreen.instance.keyPressed(code);
                GameScreen.instance.keyReleased(code);
            }
            // Returning only once the queue is empty keeps the next key from being queued before
            // this one is handled.
            waitFor("key " + code, () -> GameScreen.keyQueueLength == 0);
        }
    }

    /**
     * The game empties its key queue with no lock, so a key queued just as it does that is lost.
     * Waits up to 100 ms for a moment away from that: while the game paints or waits.
     */
    private static void awaitKeyMoment() {
        long end = System.currentTimeMillis() + 100;
        while (System.currentTimeMillis() < end) {
            Thread game = GameScreen.gameThread;
            // No thread, a paint still running, or the thread sleeping or waiting each count as a
            // moment away from the queue being emptied. After 100 ms the key is queued regardless.
            if (game == null || !GameScreen.paintDone || game.getState() == Thread.State.TIMED_WAITING
                    || game.getState() == Thread.State.WAITING) {
                return;
            }
            Thread.yield();
        }
    }

    /** Opens the pause menu, quits the game and waits for the main menu. */
    static void quitGame() {
        key(SOFT_RIGHT);
        // The pause menu shows as menuStack[0] == 2 with the game stopped; item 12 quits, and
        // SOFT_LEFT answers yes to the confirm box.
        waitFor("the pause menu", () -> !GameScreen.gameRunning && GameScreen.menuStack[0] == 2);
        choose(12);
        key(SOFT_LEFT);
        waitFor("the main menu", () -> !GameScreen.inGame && GameScreen.menuStack[0] == 0);
    }

    /** From the main menu: New game, the mode, the number of players, Start game. */
    static void newGame(int mode, int playerCount) {
        choose(1);
        choose(16 + mode);
        key(DOWN);
        // Each RIGHT raises the player count one step until it reaches playerCount.
        while (GameScreen.activePlayers < playerCount) {
            key(RIGHT);
        }
        key(UP, FIRE);
        waitFor("the first turn", () -> GameScreen.inGame && GameScreen.screenState == 128);
    }

    /**
     * Loads the die: gives the game a random source whose next throws, one after another, come
     * out as the rolls given (each throw takes two numbers: the roll and the question's level).
     */
    static void loadDie(int... rolls) {
        for (long seed = 0; ; seed++) {
            Random random = new Random(seed);
            boolean fits = true;
            for (int roll : rolls) {
                // Each throw uses two ints: the first, as |n| % 6 + 1, is the roll, and the second
                // is skipped. loadDie(3, 1) therefore needs a seed whose first int gives 3 and
                // third gives 1, about one seed in 36.
                fits &= Math.abs(random.nextInt()) % 6 + 1 == roll;
                random.nextInt();
            }
            if (fits) {
                // A fresh Random with the same seed is installed, so the game's next throws repeat
                // the checked sequence as long as nothing else draws from GameScreen.random first.
                GameScreen.random = new Random(seed);
                return;
            }
        }
    }

    /** On the question card: turns it, chooses the right answer or another one, answers. */
    static void answer(boolean right) {
        waitFor("the question", () -> GameScreen.screenState == 4 && GameScreen.cardState == 2);
        key(FIRE);
        waitFor("the answers", () -> GameScreen.cardState == 4);
        // A wrong answer takes the row after the right one, wrapping, so right row 3 of 4 gives
        // row 0.
        int row = right ? GameScreen.correctAnswerRow : (GameScreen.correctAnswerRow + 1) % GameScreen.answerCount;
        while (GameScreen.selectedRow != row) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** The index of the move to this square among the marked ones, or -1. */
    static int move(int column, int square) {
        for (int i = 0; i < GameScreen.moveCount; i++) {
            if (GameScreen.moveTargets[2 * i] == column && GameScreen.moveTargets[2 * i + 1] == square) {
                return i;
            }
        }
        return -1;
    }

    /** Cycles the suggested move to this square and selects it. */
    static void moveTo(int column, int square) {
        int target = move(column, square);
        // There are at most moveCount presses, so the loop ends even when no move reaches the
        // square and target is -1.
        for (int i = 0; i < GameScreen.moveCount && GameScreen.moveOrder[GameScreen.selectedMove] != target; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** The text of a menu item. */
    static String itemText(int item) {
        // The fourth short of the item's four-short record at 378 + 4 * item is the string index
        // of its text.
        return GameScreen.strings[GameScreen.dataShorts[378 + item * 4 + 3]];
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void choose(int item) {
        for (int i = 0; i < 8 && GameScreen.visibleItems[GameScreen.cursor] != item; i++) {
            key(DOWN);
        }
        key(FIRE);
    }
}
