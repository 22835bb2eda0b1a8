/*
 * Checks the lose path in mode 2: a player whose lives run out is out with their score shown, and
 * play moves on to the others. Once all are out, the standings list the highest score first. In
 * the timed mode, mode 1, each player who goes out is entered in the high-score table at that
 * moment.
 */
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

    // a turn of the timed mode that ends in a wrong answer, the player's last life
    private static void lastTimedQuestion() {
        // A loaded 1 and the move to column 0, square 1 bring up a question, which is then
        // answered wrong.
        GameHost.loadDie(1);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        GameHost.moveTo(0, 1);
        GameHost.answer(false);
        GameHost.waitFor("the end message", () -> GameScreen.screenState == 138);
        GameHost.key(GameHost.FIRE);
    }

    private static int entries(int score) {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            count += GameScreen.recordScores[i] == score ? 1 : 0;
        }
        return count;
    }

    @Test
    public void playersWhoseLivesRunOutAreOutAndTheStandingsFollow() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.newGame(2, 2);
        // Lives are set directly after the game starts, so one or two wrong answers end each
        // player.
        player(0).lives = 1;
        player(1).lives = 2;
        // the last life lost: the player is out, the other goes on
        question(false);
        GameHost.waitFor("the end message", () -> GameScreen.screenState == 138);
        assertTrue(player(0).outOfPlay);
        assertEquals(0, player(0).lives);
        assertTrue(GameScreen.messageText.contains(player(0).name + "\u001b:\nis out.\nScore: 0"));
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the next player", () -> GameScreen.screenState == 128);
        assertEquals(1, GameScreen.currentPlayerIndex);
        question(true);
        // In this mode the test expects a right answer to be worth 1 point.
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
        // The winner's line starts with "1." and an escape carrying 10 plus their colour index
        // before the name.
        assertTrue(standings.contains("1. \u001b" + (10 + player(1).colorIndex) + ":" + player(1).name));
        // no score reached the table, so the game ends; it removed its save
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the main menu", () -> !GameScreen.inGame && GameScreen.menuDepth == 0);
        // New game is the first item again, so Continue stays hidden once the save is removed.
        assertEquals(1, GameScreen.visibleItems[0]);

        // the timed mode: a player who is out enters the table then, and only then
        GameHost.newGame(1, 2);
        player(0).lives = 1;
        player(1).lives = 1;
        player(0).score = 90000;
        player(1).score = 80000;
        lastTimedQuestion();
        GameHost.waitFor("the next player", () -> GameScreen.screenState == 128);
        // After the first player goes out only their 90000 is in the table; 80000 enters when the
        // second player goes out.
        assertEquals(1, entries(90000));
        assertEquals(0, entries(80000));
        lastTimedQuestion();
        GameHost.waitFor("the standings", () -> GameScreen.screenState == 142);
        assertEquals(1, entries(90000));
        assertEquals(1, entries(80000));
    }
}
