/*
 * Drives the menus by key presses through GameHost and checks GameScreen's static fields: cursor
 * wrap, entering and leaving a submenu, the exit question, scrolling of the help and about pages,
 * and the default high-score tables of all three modes. The game starts once for the class, so all
 * tests share one running game. Each test first backs out to the root, so they can run in any
 * order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void startAtTheMainMenu() {
        GameHost.start();
        // False answers no to the sound question, as OptionsTest notes, so these tests run with
        // sound off.
        GameHost.toMainMenu(false);
    }

    @Before
    public void backToTheRoot() {
        // The depth is tested before each press because at depth 0 the right soft key opens the
        // Exit? question instead of going back.
        while (GameScreen.menuDepth > 0) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
    }

    @Test
    public void cursorWrapsSubmenusOpenAndBackAsksExit() {
        // Reaching item 0 relies on DOWN wrapping past the last item; without the wrap this loop
        // would never end.
        while (GameScreen.cursor != 0) {
            GameHost.key(GameHost.DOWN);
        }
        GameHost.key(GameHost.UP);
        assertEquals("Exit", GameHost.itemText(GameScreen.visibleItems[GameScreen.cursor]));
        GameHost.key(GameHost.DOWN);
        assertEquals(0, GameScreen.cursor);

        // Item 2, Options, opens menu 4 with three rows, the sound, vibration and hide-answers
        // rows that OptionsTest steps through.
        GameHost.choose(2);
        assertEquals(1, GameScreen.menuDepth);
        assertEquals(4, GameScreen.menuStack[1]);
        assertEquals(3, GameScreen.itemCount);
        GameHost.key(GameHost.SOFT_RIGHT);
        assertEquals(0, GameScreen.menuDepth);
        // the cursor comes back to Options
        assertEquals(2, GameScreen.visibleItems[GameScreen.cursor]);

        // At the root the first press asks Exit? and the second answers no, so the game thread
        // stays.
        GameHost.key(GameHost.SOFT_RIGHT);
        assertTrue(GameScreen.confirmVisible);
        assertEquals("Exit?", GameScreen.confirmText);
        GameHost.key(GameHost.SOFT_RIGHT);
        assertFalse(GameScreen.confirmVisible);
        assertEquals(0, GameScreen.menuDepth);
        assertNotNull(GameScreen.gameThread);
    }

    @Test
    public void helpScrollsWithinItsLengthAndAboutFits() {
        GameHost.choose(4);
        assertEquals(6, GameScreen.menuStack[1]);
        assertEquals(1, GameScreen.menuType);
        int last = GameScreen.maxTextScroll;
        assertTrue("the help page is longer than the screen", last > 0);
        // Three presses beyond the page length show the scroll stops at maxTextScroll instead of
        // wrapping like the cursor.
        for (int i = 0; i < last + 3; i++) {
            GameHost.key(GameHost.DOWN);
        }
        assertEquals(last, GameScreen.textScroll);
        GameHost.key(GameHost.UP);
        assertEquals(last - 1, GameScreen.textScroll);
        for (int i = 0; i < last + 3; i++) {
            GameHost.key(GameHost.UP);
        }
        assertEquals(0, GameScreen.textScroll);
        GameHost.key(GameHost.SOFT_RIGHT);

        GameHost.choose(6);
        assertEquals(3, GameScreen.menuStack[1]);
        assertTrue(GameScreen.laidOutText.endsWith("Version 1.0"));
        assertEquals(0, GameScreen.maxTextScroll);
        GameHost.key(GameHost.DOWN);
        assertEquals(0, GameScreen.textScroll);
    }

    @Test
    public void highScoresShowEachModesDefaultTable() {
        GameHost.choose(3);
        assertEquals(5, GameScreen.menuStack[1]);
        // The table opens on mode 0 with no key; RIGHT steps 0 to 1 to 2, a third RIGHT wraps 2 to
        // 0 and LEFT wraps 0 back to 2.
        int[] order = {0, 1, 2, 0, 2};
        int[] keys = {0, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.LEFT};
        for (int step = 0; step < order.length; step++) {
            if (keys[step] != 0) {
                GameHost.key(keys[step]);
            }
            int mode = order[step];
            assertEquals(mode, GameScreen.recordsMode);
            for (int row = 0; row < 10; row++) {
                assertEquals("Zed", GameScreen.recordNames[row]);
                assertEquals(expectedDefault(mode, row), GameScreen.recordScores[row]);
                // Entries 10 to 19 of recordScores must hold 1 to 10 in every mode.
                assertEquals(row + 1, GameScreen.recordScores[10 + row]);
            }
        }
        // the ten rows fit on the screen, so there is nothing to scroll
        GameHost.key(GameHost.DOWN);
        assertEquals(0, GameScreen.recordsScroll);
    }

    // the default scores of mode 0 fall by 500 a row, then by 1000; mode 1 by 1000; mode 2 by 1
    // from 15, skipping 14
    private static int expectedDefault(int mode, int row) {
        if (mode == 0) {
            // Row 6 gives 10000 - 3000 = 7000 and row 7 gives 13000 - 7000 = 6000, so row 9 ends
            // at 4000.
            return row < 7 ? 10000 - 500 * row : 13000 - 1000 * row;
        }
        if (mode == 1) {
            return 14000 - 1000 * row;
        }
        // Row 1 gives 13, so the rows read 15, 13, 12 and so on down to 5.
        return row == 0 ? 15 : 14 - row;
    }
}
