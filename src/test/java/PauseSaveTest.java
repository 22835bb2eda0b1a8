/*
 * Plays a two-player mode 0 game with loaded die rolls, pausing at the roll, the moves and the
 * question to check that Resume restores each exact state. It then answers one question right and
 * one wrong, quits through the pause menu and restarts. Continue must then bring back the players,
 * the score, the loss and whose turn it is.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseSaveTest {
    private static GameScreen.PlayerSlot player(int i) {
        return GameScreen.players[i];
    }

    // back opens the pause menu, Resume returns to the same moment
    private static void pauseAndResume() {
        // These three values are taken before pausing and compared after Resume.
        int screen = GameScreen.screenState;
        int card = GameScreen.cardState;
        String layout = GameScreen.laidOutText;
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the pause menu", () -> !GameScreen.gameRunning && GameScreen.menuStack[0] == 2);
        // The pause menu lists 11, Resume, then the main menu's Options and Help, 2 and 4, then
        // 12, Quit game.
        assertEquals("[11, 2, 4, 12]", java.util.Arrays.toString(java.util.Arrays.copyOf(GameScreen.visibleItems, 4)));
        // Opening Options and backing out before Resume checks that visiting a submenu leaves the
        // paused turn as it was.
        GameHost.choose(2);
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.choose(11);
        GameHost.waitFor("the game", () -> GameScreen.gameRunning);
        assertEquals(screen, GameScreen.screenState);
        assertEquals(card, GameScreen.cardState);
        assertEquals(layout, GameScreen.laidOutText);
    }

    @Test
    public void pauseResumeQuitAndContinueAfterARestart() throws Exception {
        GameHost.startWithFiles();
        GameHost.toMainMenu(false);
        // without a saved game Continue is hidden
        assertEquals(1, GameScreen.visibleItems[0]);
        GameHost.newGame(0, 2);
        pauseAndResume();
        // loadDie fixes the next roll, here 2, before FIRE throws it.
        GameHost.loadDie(2);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        pauseAndResume();
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the question", () -> GameScreen.screenState == 4 && GameScreen.cardState == 2);
        pauseAndResume();
        GameHost.answer(true);
        GameHost.loadDie(1);
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        GameHost.key(GameHost.FIRE);
        // The wrong answer ends the turn, so player 1 is next; the one right answer left player 0
        // with 50.
        GameHost.answer(false);
        GameHost.waitFor("the next player", () -> GameScreen.screenState == 128);
        assertEquals(1, GameScreen.currentPlayerIndex);
        int score = player(0).score;
        assertEquals(50, score);

        // Quit game asks, then ends the game; the save of this turn stays
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the pause menu", () -> !GameScreen.gameRunning && GameScreen.menuStack[0] == 2);
        GameHost.choose(12);
        assertEquals("Quit game?", GameScreen.confirmText);
        // The left soft key answers yes to Quit game?.
        GameHost.key(GameHost.SOFT_LEFT);
        GameHost.waitFor("the main menu", () -> !GameScreen.inGame && GameScreen.menuStack[0] == 0);

        // after a restart Continue resumes it: the same players, scores and turn
        GameHost.exitAndRestart();
        GameHost.toMainMenu(false);
        // With the save kept, item 0, Continue, heads the menu under the cursor, so FIRE resumes.
        assertEquals(0, GameScreen.visibleItems[0]);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the game", () -> GameScreen.inGame && GameScreen.screenState == 128);
        assertEquals(0, GameScreen.gameMode);
        assertEquals(2, GameScreen.activePlayers);
        assertEquals(1, GameScreen.currentPlayerIndex);
        assertEquals(score, player(0).score);
        assertEquals(1, player(0).losses);
        assertTrue(GameScreen.messageText.contains(player(1).name));
    }
}
