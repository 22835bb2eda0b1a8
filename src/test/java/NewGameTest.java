/*
 * Walks the new-game path: the mode list, the player set-up with its count row and colour choice,
 * multi-tap name entry, and starting a game. The game starts once for the class, with its files,
 * so each test leaves state that later ones see. For example, the names typed in
 * nameEntryWithMultiTapLetters are the ones the start test captures and reads back after a
 * restart. Every test backs out to the root first, so menu position does not carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// by name: the colours are those of a fresh start until the start test, which comes last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        GameHost.startWithFiles();
        GameHost.toMainMenu(false);
    }

    @Before
    public void backToTheRoot() {
        while (GameScreen.menuDepth > 0) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
    }

    private static void type(char... keys) {
        // Each character goes in as one key press, so '4' presses the key whose code is that
        // character.
        for (char key : keys) {
            GameHost.key(key);
        }
    }

    // OK ends the name entry; the name is set once the row is no longer being edited
    private static void ok() {
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the name entry to end", () -> !GameScreen.textEntryActive && GameScreen.editingPlayer < 0);
    }

    private static String name(int player) {
        return GameScreen.players[player].name;
    }

    private static int colour(int player) {
        return GameScreen.players[player].colorIndex;
    }

    // New game, a mode, then in the set-up the count row set to two players
    private static void setUpTwoPlayers(int mode) {
        GameHost.choose(1);
        // Mode items are numbered from 16: mode 0 is item 16, mode 1 item 17, mode 2 item 18. DOWN
        // then moves from the first row to the count row.
        GameHost.choose(16 + mode);
        GameHost.key(GameHost.DOWN);
        // Stepping toward 2 from either side works whatever count an earlier test left.
        while (GameScreen.activePlayers != 2) {
            GameHost.key(GameScreen.activePlayers < 2 ? GameHost.RIGHT : GameHost.LEFT);
        }
    }

    @Test
    public void modesEachOpenThePlayerSetUp() {
        GameHost.choose(1);
        assertEquals(1, GameScreen.menuStack[1]);
        assertEquals(3, GameScreen.itemCount);
        // Item 17 gives game mode 1 and opens the set-up, which is menu 7 of menu type 2.
        assertEquals("Timed", GameHost.itemText(GameScreen.visibleItems[1]));
        GameHost.choose(17);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(7, GameScreen.menuStack[2]);
        assertEquals(2, GameScreen.menuType);
    }

    @Test
    public void playerCountAndFreeColours() {
        GameHost.choose(1);
        GameHost.choose(16);
        GameHost.key(GameHost.DOWN);
        assertEquals(1, GameScreen.cursorIndex);
        // Seven presses each way show the count stops at 6 and at 1 rather than wrapping.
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
        // on a player row, left and right skip the other player's colour and the locked 6 to 8
        GameHost.key(GameHost.DOWN);
        assertEquals(0, colour(0));
        assertEquals(1, colour(1));
        // With player 1 on colour 1, RIGHT takes player 0 from 0 past 1 to 2. LEFT then goes from
        // 2 past 1 to 0 and wraps past the locked 8, 7 and 6 to 5. RIGHT from 5 skips 6 to 8 and
        // wraps to 0.
        GameHost.key(GameHost.RIGHT);
        assertEquals(2, colour(0));
        GameHost.key(GameHost.LEFT, GameHost.LEFT);
        assertEquals(5, colour(0));
        GameHost.key(GameHost.RIGHT);
        assertEquals(0, colour(0));
    }

    @Test
    public void nameEntryWithMultiTapLetters() {
        setUpTwoPlayers(0);
        // DOWN moves from the count row to player 0's row, where FIRE opens the entry with the
        // current name already in the buffer.
        GameHost.key(GameHost.DOWN, GameHost.FIRE);
        assertTrue(GameScreen.textEntryActive);
        assertEquals(name(0), GameScreen.inputBuffer);
        while (GameScreen.inputBuffer.length() > 0) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
        // a second press of the key cycles its letters, another key or right ends the letter
        type('4', '4', '4', '6', '6');
        assertEquals("IN", GameScreen.inputBuffer);
        GameHost.key(GameHost.RIGHT);
        // RIGHT closed the N, so this 6 starts a new letter, M, and the first 2 closes it; two
        // presses of 2 give B, making INMB.
        type('6', '2', '2');
        assertEquals("INMB", GameScreen.inputBuffer);
        // the right soft key deletes, select is OK
        GameHost.key(GameHost.SOFT_RIGHT);
        // One deletion leaves INM, which OK stores as player 0's name.
        ok();
        assertEquals("INM", name(0));

        // at most 8 letters: a ninth replaces the last
        GameHost.key(GameHost.DOWN, GameHost.FIRE);
        while (GameScreen.inputBuffer.length() > 0) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
        // Alternating 2 and 3 closes each letter at the next press, giving ADADADAD, eight
        // letters; the 8 then turns the last one into T.
        type('2', '3', '2', '3', '2', '3', '2', '3', '8');
        ok();
        assertEquals("ADADADAT", name(1));
        // an empty name keeps the old one
        GameHost.key(GameHost.FIRE);
        for (int i = 0; i < 8; i++) {
            GameHost.key(GameHost.SOFT_RIGHT);
        }
        assertEquals("", GameScreen.inputBuffer);
        ok();
        assertEquals("ADADADAT", name(1));
    }

    @Test
    public void startGameKeepsThePlayersAndDropsTheSavedGame() throws Exception {
        setUpTwoPlayers(1);
        String[] names = {name(0), name(1)};
        int[] colours = {colour(0), colour(1)};
        // UP from the count row reaches the first row, where FIRE starts the game.
        GameHost.key(GameHost.UP, GameHost.FIRE);
        GameHost.waitFor("the first turn", () -> GameScreen.inGame && GameScreen.screenState == 128);
        assertEquals(1, GameScreen.gameMode);
        assertEquals(2, GameScreen.activePlayers);
        assertEquals(0, GameScreen.currentPlayerIndex);

        // names and colours come back at the next start; the game was saved
        GameHost.quitGame();
        GameHost.exitAndRestart();
        GameHost.toMainMenu(false);
        assertEquals(names[0], name(0));
        assertEquals(names[1], name(1));
        assertEquals(colours[0], colour(0));
        assertEquals(colours[1], colour(1));
        // Item 0 at the top means Continue is offered, so the game that was just quit is still
        // saved.
        assertEquals(0, GameScreen.visibleItems[0]);
        // a new game drops it: this player's new colour is not overwritten by the saved one
        GameHost.choose(1);
        GameHost.choose(18);
        // DOWN twice reaches player 0's row and RIGHT changes its colour; the new game is expected
        // to start with one player and keep that colour.
        GameHost.key(GameHost.DOWN, GameHost.DOWN, GameHost.RIGHT);
        int colour = colour(0);
        GameHost.key(GameHost.UP, GameHost.UP, GameHost.FIRE);
        GameHost.waitFor("the new game", () -> GameScreen.inGame && GameScreen.screenState == 128);
        assertEquals(2, GameScreen.gameMode);
        assertEquals(1, GameScreen.activePlayers);
        assertEquals(colour, colour(0));
        GameHost.quitGame();
    }
}
