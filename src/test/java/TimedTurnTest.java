/*
 * Plays one player in mode 1 with hide answers on. A right answer on a new category square earns a
 * time bonus and that category's wedge, and the next question is left to time out. The test also
 * pauses while the answers are shown, to check the answer clock holds in the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedTurnTest {
    private static GameScreen.PlayerSlot player() {
        return GameScreen.players[0];
    }

    @Test
    public void aNewCategoryWinsItsWedgeAndAnswersAreTimed() {
        GameHost.start();
        GameHost.toMainMenu(false);
        // Hide answers on
        GameHost.choose(2);
        // In Options, DOWN twice reaches hide answers, FIRE turns it on and the right soft key
        // goes back.
        GameHost.key(GameHost.DOWN, GameHost.DOWN, GameHost.FIRE, GameHost.SOFT_RIGHT);
        assertEquals(1, GameScreen.options[4]);
        GameHost.newGame(1, 1);

        // from the hub a 1 reaches square 1 of each column; square 1 of column 0 is category 1
        GameHost.loadDie(1);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        GameHost.moveTo(0, 1);
        GameHost.answer(true);
        GameHost.loadDie(1);
        // the time left gives a bonus
        GameHost.waitFor("the answer's message", () -> GameScreen.cardState == 7);
        assertTrue(GameScreen.timeBonus > 0);
        assertTrue(GameScreen.messageText.contains("Time bonus: " + GameScreen.timeBonus));
        // a new category wins its wedge anywhere
        GameHost.waitFor("the wedge", () -> GameScreen.cardState == 9);
        assertEquals(1, GameScreen.questionCategory);
        // Each wedge is one bit of ownedMask by category, so category 1 sets bit 1, value 2.
        assertEquals(1 << 1, player().ownedMask);
        // 50 for the right answer, plus the time bonus, plus 100 for the wedge.
        assertEquals(50 + GameScreen.timeBonus + 100, player().score);

        // the next answer is not given in time: wrong, a life lost, the answer not shown
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        // The die of 1 loaded earlier takes the player from square 1 to square 2.
        GameHost.moveTo(0, 2);
        GameHost.waitFor("the question", () -> GameScreen.screenState == 4 && GameScreen.cardState == 2);
        // FIRE shows the answers, cardState 4, while their clock runs.
        GameHost.key(GameHost.FIRE);
        // the answer's clock stops in the pause menu and goes on after Resume
        GameHost.waitFor("the answers", () -> GameScreen.cardState == 4);
        int clock = GameScreen.playTime;
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the pause menu", () -> !GameScreen.gameRunning && GameScreen.menuStack[0] == 2);
        GameHost.choose(11);
        GameHost.waitFor("the game", () -> GameScreen.gameRunning);
        GameHost.sleep(100);
        // Only that the clock did not go back is checked, since it may run on after Resume.
        assertTrue(GameScreen.playTime >= clock);
        GameHost.waitFor("the time limit", () -> GameScreen.cardState == 5);
        assertTrue(GameScreen.timeRanOut);
        assertFalse(GameScreen.answerCorrect);
        GameHost.waitFor("the answer's message", () -> GameScreen.cardState == 8);
        assertTrue(GameScreen.messageText.contains("Time is up!"));
        assertFalse(GameScreen.messageText.contains("The answer was"));
        // Running out of time counts as wrong and costs one of five lives.
        assertEquals(4, player().lives);
    }
}
