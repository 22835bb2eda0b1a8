import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    private static void type(char... keys) {
        for (char key : keys) {
            GameHost.key(key);
        }
    }

    private static String name(int player) {
        return GameScreen.players[player].name;
    }

    private static int colour(int player) {
        return GameScreen.players[player].colorIndex;
    }

    @Test
    public void modesPlayerSetUpNameEntryAndStart() throws Exception {
        GameHost.startWithFiles();
        GameHost.toMainMenu(false);
        // New game offers the three modes; a mode opens the player set-up
        GameHost.choose(1);
        assertEquals(1, GameScreen.menuStack[1]);
        assertEquals("[16, 17, 18]", java.util.Arrays.toString(java.util.Arrays.copyOf(GameScreen.visibleItems, 3)));
        GameHost.choose(17);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(7, GameScreen.menuStack[2]);
        assertEquals(2, GameScreen.menuType);

        // the count row: 1 to 6 players
        GameHost.key(GameHost.DOWN);
        assertEquals(1, GameScreen.cursorIndex);
        for (int i = 0; i < 7; i++) {
            GameHost.key(GameHost.RIGHT);
        }
        assertEquals(6, GameScreen.activePlayers);
        for (int i = 0; i < 7; i++) {
            GameHost.key(GameHost.LEFT);
        }
        assertEquals(1, GameScreen.activePlayers);
        GameHost.key(GameHost.RIGHT);
        assertEquals(2, GameScreen.activePlayers);

        // a player row: left and right skip the taken colour and the locked colours 6 to 8
        GameHost.key(GameHost.DOWN);
        assertEquals(0, colour(0));
        assertEquals(1, colour(1));
        GameHost.key(GameHost.RIGHT);
        assertEquals(2, colour(0));
        GameHost.key(GameHost.LEFT, GameHost.LEFT);
        assertEquals(5, colour(0));
        GameHost.key(GameHost.RIGHT);
        assertEquals(0, colour(0));

        // name entry: multi-tap letters, right ends a letter, the right soft key deletes
        String old = name(0);
        GameHost.key(GameHost.FIRE);
        assertTrue(GameScreen.overlayMode);
        assertEquals(old, GameScreen.inputBuffer);
        for (int i = 0; i < old.length(); i++) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
        type('4', '4', '4', '6', '6');
        assertEquals("IN", GameScreen.inputBuffer);
        GameHost.key(GameHost.RIGHT);
        type('6', '2', '2');
        assertEquals("INMB", GameScreen.inputBuffer);
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.key(GameHost.FIRE);
        assertFalse(GameScreen.overlayMode);
        assertEquals("INM", name(0));
        // at most 8 letters: a ninth replaces the last
        GameHost.key(GameHost.DOWN, GameHost.FIRE);
        for (int i = 0; i < name(1).length(); i++) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
        type('2', '3', '2', '3', '2', '3', '2', '3', '8');
        GameHost.key(GameHost.FIRE);
        assertEquals("ADADADAT", name(1));
        // an empty name keeps the old one
        GameHost.key(GameHost.FIRE);
        for (int i = 0; i < 8; i++) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
        assertEquals("", GameScreen.inputBuffer);
        GameHost.key(GameHost.FIRE);
        assertEquals("ADADADAT", name(1));

        // Start game: the game starts with these players in this mode
        GameHost.key(GameHost.DOWN, GameHost.FIRE);
        assertEquals(0, GameScreen.cursorIndex);
        GameHost.waitFor("the first turn", () -> GameScreen.inGame && GameScreen.screenState == 128);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(2, GameScreen.activePlayers);
        assertEquals(0, GameScreen.currentPlayerIndex);

        // names and colours come back at the next start; a new game drops the saved one
        GameHost.quitGame();
        GameHost.exitAndRestart();
        GameHost.toMainMenu(false);
        assertEquals("INM", name(0));
        assertEquals("ADADADAT", name(1));
        assertEquals(0, colour(0));
        assertEquals(1, colour(1));
        assertEquals(0, GameScreen.visibleItems[0]);
        GameHost.choose(1);
        GameHost.choose(18);
        GameHost.key(GameHost.DOWN, GameHost.DOWN, GameHost.RIGHT);
        assertEquals(1, colour(0));
        GameHost.key(GameHost.UP, GameHost.UP, GameHost.FIRE);
        GameHost.waitFor("the new game", () -> GameScreen.inGame && GameScreen.screenState == 128);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(1, GameScreen.activePlayers);
        // the saved game, where this player had colour 0, was not loaded
        assertEquals(1, colour(0));
    }
}
