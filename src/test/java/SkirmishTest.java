/*
 * Plays mode 2 with one player, where each turn goes straight to a question. A right answer scores
 * one point and a wrong one costs a life. The test rigs usedQuestions to steer which question and
 * which set come next, then restarts to show the deck is read back. usedQuestions holds five
 * entries per cell, usedQuestionSets six per cell.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkirmishTest {
    private static GameScreen.PlayerSlot player() {
        return GameScreen.players[0];
    }

    private static int cell() {
        // Three difficulties per category; category 2 at difficulty 1 is cell 7, so its question 3
        // is entry 7 * 5 + 3 = 38 of usedQuestions.
        return GameScreen.questionCategory * 3 + GameScreen.questionDifficulty;
    }

    // each question comes after the player's message
    private static void nextQuestion() {
        GameHost.waitFor("the player's message", () -> GameScreen.screenState == 128);
        assertTrue(GameScreen.messageText.contains("Question"));
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the next question", () -> GameScreen.screenState == 4);
    }

    @Test
    public void randomQuestionsOnePointEachFromADeckThatLasts() throws Exception {
        GameHost.startWithFiles();
        GameHost.toMainMenu(false);
        GameHost.newGame(2, 1);
        // no board and no die: select goes straight to a question
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the question", () -> GameScreen.screenState == 4);
        int first = cell() * 5 + GameScreen.currentQuestion;
        assertTrue("an asked question is marked as used", GameScreen.usedQuestions[first]);

        // one point for a right answer
        GameHost.answer(true);
        // the deck: with every question of each set used but the third, that one is asked
        for (int i = 0; i < 90; i++) {
            // Only question 2 of each cell stays unused, so whatever cell comes up must ask
            // question 2.
            GameScreen.usedQuestions[i] = i % 5 != 2;
        }
        nextQuestion();
        assertEquals(1, player().score);
        assertEquals(2, GameScreen.currentQuestion);
        // once a set is used up, the cell takes another set of questions
        GameHost.answer(true);
        for (int i = 0; i < 90; i++) {
            GameScreen.usedQuestions[i] = true;
        }
        // Copied before the next question so the set each cell gave up can be compared.
        int[] choices = GameScreen.currentQuestionSet.clone();
        nextQuestion();
        assertEquals(2, player().score);
        assertNotEquals(choices[cell()], GameScreen.currentQuestionSet[cell()]);
        // The set given up is marked in usedQuestionSets at cell * 6 plus its number.
        assertTrue(GameScreen.usedQuestionSets[cell() * 6 + choices[cell()]]);

        // a wrong answer costs a life
        GameHost.answer(false);
        nextQuestion();
        assertEquals(2, player().score);
        assertEquals(4, player().lives);

        // record "q" keeps the deck across restarts
        boolean[] used = GameScreen.usedQuestions.clone();
        boolean[] usedSets = GameScreen.usedQuestionSets.clone();
        choices = GameScreen.currentQuestionSet.clone();
        GameHost.quitGame();
        GameHost.exitAndRestart();
        GameHost.toMainMenu(false);
        GameHost.choose(1);
        // Item 18 is mode 2, and FIRE starts at once from the set-up.
        GameHost.choose(18);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the first turn", () -> GameScreen.inGame && GameScreen.screenState == 128);
        // A new game in the same mode keeps the deck instead of clearing it.
        assertArrayEquals(used, GameScreen.usedQuestions);
        assertArrayEquals(usedSets, GameScreen.usedQuestionSets);
        assertArrayEquals(choices, GameScreen.currentQuestionSet);
    }
}
