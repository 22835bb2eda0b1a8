import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoseTest {
    private static GameScreen.PlayerSlot player(int i) {
        return GameScreen.players[i];
    }

    private static void question(boolean right) {
        GameHost.key(GameHost.FIRE);
        GameHost.answer(right);
    }

    @Test
    public void playersWhoseLivesRunOutAreOutAndTheStandingsFollow() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.newGame(2, 2);
        player(0).lives = 1;
        player(1).lives = 2;
        // the last life lost: the player is out, the other goes on
        question(false);
        GameHost.waitFor("the end message", () -> GameScreen.screenState == 138);
        assertTrue(player(0).active);
        assertEquals(0, player(0).lives);
        assertTrue(GameScreen.messageText.contains(player(0).name + "\u001b:\nis out.\nScore: 0"));
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the next player", () -> GameScreen.screenState == 128);
        assertEquals(1, GameScreen.currentPlayerIndex);
        question(true);
        GameHost.waitFor("the next question", () -> GameScreen.screenState == 128 && player(1).score == 1);
        assertEquals(1, GameScreen.currentPlayerIndex);
        question(false);
        GameHost.waitFor("the next question", () -> GameScreen.screenState == 128 && player(1).lives == 1);
        question(false);
        GameHost.waitFor("the end message", () -> GameScreen.screenState == 138);
        assertTrue(GameScreen.messageText.contains("is out.\nScore: 1"));

        // several players: the standings, highest score first
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the standings", () -> GameScreen.screenState == 142);
        String standings = GameScreen.messageText;
        assertTrue(standings.startsWith("\u0016Results"));
        assertTrue(standings.indexOf(player(1).name) < standings.indexOf(player(0).name));
        assertTrue(standings.contains("1. \u001b" + (10 + player(1).colorIndex) + ":" + player(1).name));
        // no score reached the table, so the game ends; it removed its save
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the main menu", () -> !GameScreen.inGame && GameScreen.menuDepth == 0);
        assertEquals(1, GameScreen.visibleItems[0]);
    }
}
