/*
 * Gives player 0 of a one-player mode 1 game five wedges, then plays to the sixth wedge and the
 * centre to win. It checks the bonuses and the final score, the statistics and per-category pages,
 * the high-score entry and two unlocked colours. After a restart the table and colours must be
 * kept and the save gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest {
    private static GameScreen.PlayerSlot player() {
        return GameScreen.players[0];
    }

    private static void next(int screen) {
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("screen " + screen, () -> GameScreen.screenState == screen);
    }

    @Test
    public void sixWedgesThenTheCentreWinsAndEntersTheHighScores() throws Exception {
        GameHost.startWithFiles();
        GameHost.toMainMenu(false);
        GameHost.newGame(1, 1);
        String name = player().name;
        // five wedges won already; a 1 from square 5 of column 2 reaches its wedge square
        player().ownedMask = 63 & ~(1 << 2);
        player().cellCol = 2;
        // From square 5 of column 2 a roll of 1 reaches square 6, the wedge square that moveTo(2,
        // 6) picks.
        player().level = 5;
        GameHost.loadDie(1);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        GameHost.moveTo(2, 6);
        GameHost.answer(true);
        // with all six wedges the player is sent to the centre
        GameHost.waitFor("the six wedges", () -> GameScreen.screenState == 133);
        assertEquals(0x3f, player().ownedMask & 0x3f);
        assertTrue(GameScreen.messageText.contains("All six wedges!"));
        // A 6 is loaded so the roll reaches the centre, square 0, which moveTo(2, 0) picks.
        GameHost.loadDie(6);
        next(2);
        GameHost.moveTo(2, 0);
        GameHost.answer(true);
        GameHost.waitFor("the right answer", () -> GameScreen.cardState == 7);
        int answered = player().score;

        // the win: speed bonus by the turns taken, 1000 for each life left, the final score with
        // fireworks
        GameHost.waitFor("the speed bonus", () -> GameScreen.cardState == 10);
        // turnCount is 2 here, as the total below uses: 10000 - 200 = 9800.
        assertTrue(GameScreen.messageText.contains("Speed bonus: " + (10000 - 100 * player().turnCount)));
        GameHost.waitFor("the lives bonus", () -> GameScreen.cardState == 11);
        // Five lives left give 5 * 1000.
        assertTrue(GameScreen.messageText.contains("Lives bonus: 5000"));
        GameHost.waitFor("the hearts to go", () -> (GameScreen.displayedLives & 0xf) == 3);
        GameHost.waitFor("the final score", () -> GameScreen.cardState == 12);
        assertTrue(GameScreen.messageText.contains("Final score: " + player().score));
        int sparks = 0;
        for (int kind : GameScreen.particleKind) {
            sparks += kind;
        }
        assertEquals(20, sparks);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the end message", () -> GameScreen.screenState == 138);
        assertTrue(GameScreen.messageText.contains(name + "\u001b:\nwins the game!"));
        int score = player().score;
        // The final score is the last answer's score plus 9800 and 5000.
        assertEquals(answered + 10000 - 100 * 2 + 5000, score);

        // the player's statistics and right answers per category
        next(140);
        assertTrue(GameScreen.messageText.contains("Right answers: 2\nQuestions: 2\nSuccess: 100%"));
        // as if category 0 had one right and one wrong answer too
        player().categoryCorrect[0] = 1;
        player().categoryWrong[0] = 1;
        next(141);
        assertTrue(GameScreen.messageText.startsWith("\u0016Categories"));
        // On the categories page the counts become percentages: 2 right of 2 gives 100, 1 of 2
        // gives 50.
        assertEquals(100, player().categoryCorrect[2]);
        assertEquals(50, player().categoryCorrect[0]);
        // back to the statistics and on again: the same rates
        GameHost.key(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the statistics", () -> GameScreen.screenState == 140);
        next(141);
        // A second visit must give the same 50, not a rate worked again from the 50 already
        // stored.
        assertEquals(50, player().categoryCorrect[0]);
        // the score tops the table of the mode, shown in the player's colour
        next(21);
        assertEquals(1, GameScreen.recordsMode);
        assertEquals(name, GameScreen.recordNames[0]);
        assertEquals(score, GameScreen.recordScores[0]);
        assertEquals(player().colorIndex, GameScreen.recordColors[0]);
        // -1 marks a row with no player colour, as in the default rows below the new top score.
        assertEquals(-1, GameScreen.recordColors[1]);
        // colour 6 for all wedges at the centre, colour 7 for a first top-three place
        next(150);
        assertTrue(GameScreen.messageText.contains("New colour!\n\u001916:"));
        next(150);
        assertTrue(GameScreen.messageText.contains("New colour!\n\u001917:"));
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the main menu", () -> !GameScreen.inGame && GameScreen.menuDepth == 0);
        // the finished game removed its save
        assertEquals(1, GameScreen.visibleItems[0]);

        // the table and the unlocked colours are kept
        GameHost.exitAndRestart();
        GameHost.toMainMenu(false);
        // The kept option is 1 | 2 | 16 = 19.
        assertEquals(1 | 2 | 16, GameScreen.options[5]);
        GameHost.choose(3);
        // RIGHT moves the table from mode 0 to mode 1, the mode just won.
        GameHost.key(GameHost.RIGHT);
        assertEquals(name, GameScreen.recordNames[0]);
        assertEquals(score, GameScreen.recordScores[0]);
        GameHost.key(GameHost.SOFT_RIGHT);
        // in the set-up colours 6 and 7 can be chosen now, 8 stays locked
        GameHost.choose(1);
        GameHost.choose(16);
        // DOWN twice reaches player 0's row; LEFT from colour 0 now wraps to 7, not 5, since 6 and
        // 7 are unlocked and 8 is not.
        GameHost.key(GameHost.DOWN, GameHost.DOWN, GameHost.LEFT);
        assertEquals(7, player().colorIndex);
        GameHost.key(GameHost.LEFT);
        assertEquals(6, player().colorIndex);
        // RIGHT from 6 goes to 7, then past the locked 8 to 0.
        GameHost.key(GameHost.RIGHT, GameHost.RIGHT);
        assertEquals(0, player().colorIndex);
    }
}
