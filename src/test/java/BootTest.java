/*
 * Boots the MIDlet with in-memory record stores, declines sound and leaves the intro. It then
 * checks the main menu: six items with Continue hidden, the string table and the three tile groups
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsToTheMainMenu() {
        GameHost.start();
        GameHost.waitFor("the sound box", () -> GameScreen.confirmVisible);
        assertEquals("Enable sound?", GameScreen.confirmText);
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the intro", () -> GameScreen.introStarted);
        assertTrue(GameScreen.inSplash);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the main menu", () -> !GameScreen.inSplash);

        assertEquals(0, GameScreen.menuDepth);
        assertEquals(0, GameScreen.menuStack[0]);
        // Continue stays hidden without a saved game
        assertEquals(6, GameScreen.itemCount);
        String[] shown = new String[6];
        for (int i = 0; i < 6; i++) {
            shown[i] = GameHost.itemText(GameScreen.visibleItems[i]);
        }
        assertEquals("[New game, High scores, Options, Help, About, Exit]", java.util.Arrays.toString(shown));
        // strings, the question blocks and the images of the three tile groups are loaded
        assertEquals("Main menu", GameScreen.strings[0]);
        // String 2800 is the last placeholder question DataBuilder writes, so a non-empty value
        // there shows the whole table was read.
        assertTrue(GameScreen.strings[2800].length() > 0);
        for (int group = 0; group < 3; group++) {
            assertNotNull(GameScreen.images[GameScreen.dataShorts[141 + group]]);
        }
        // dataShorts[145 + n] is tile n's first image slot, as writeTiles stores it, so this reads
        // tile 1's image.
        assertEquals(200, GameScreen.images[GameScreen.dataShorts[145 + 1]].getWidth());
    }
}
