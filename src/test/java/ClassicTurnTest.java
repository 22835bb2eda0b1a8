/*
 * Plays the opening turns of a two-player game in mode 0 with loaded dice. It checks the move
 * list, move cycling and the free cursor, and a right answer on a wedge square with its points and
 * wedge. It also checks a roll-again square and a wrong answer that passes the turn. GameScreen's
 * static fields are read directly and all input goes through GameHost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicTurnTest {
    private static GameScreen.PlayerSlot player(int i) {
        return GameScreen.players[i];
    }

    // the question on the card and its right answer, as the question set and cell give them
    private static int questionBase() {
        // The block number is category * 18 + difficulty * 6 + set, and the entry after that
        // block's pair start is its first string. Category 2, difficulty 1, set 3 is block 45 and
        // entry 91, and question 2 adds 10 strings.
        return GameScreen.questionSetTable[(GameScreen.questionCategory * 18 + GameScreen.questionDifficulty * 6
                + GameScreen.currentQuestionSet[GameScreen.questionCategory * 3 + GameScreen.questionDifficulty]) * 2 + 1]
                + 5 * GameScreen.currentQuestion;
    }

    @Test
    public void aTurnOfTwoPlayers() {
        GameHost.start();
        GameHost.toMainMenu(false);
        GameHost.newGame(0, 2);
        // the "your turn" message of the first player
        assertEquals(0, GameScreen.currentPlayerIndex);
        assertTrue(GameScreen.messageText.contains(player(0).name + "\u001b:\nYour turn"));

        // the die: from the hub a 6 reaches square 6 of every column, and one move is suggested
        GameHost.loadDie(6);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        assertEquals(6, GameScreen.dieRoll);
        assertEquals(6, GameScreen.moveCount);
        for (int column = 0; column < 6; column++) {
            // The six moves are listed in column order, move i reaching square 6 of column i.
            assertEquals(column, GameHost.move(column, 6));
        }
        // the keys cycle through the moves, 1 3 7 9 move a free cursor over the board
        int suggested = GameScreen.selectedMove;
        GameHost.key(GameHost.DOWN);
        assertEquals((suggested + 1) % 6, GameScreen.selectedMove);
        GameHost.key(GameHost.UP, GameHost.UP);
        // Selection wraps modulo 6: two UPs from suggested + 1 land on suggested - 1, written as
        // (suggested + 5) % 6.
        assertEquals((suggested + 5) % 6, GameScreen.selectedMove);
        int x = GameScreen.mapCursorX;
        GameScreen.instance.keyPressed('1');
        // Holding 1 keeps moving the free cursor until its x is more than 1000 below its start.
        GameHost.waitFor("the free cursor", () -> GameScreen.freeCursor && GameScreen.mapCursorX < x - 1000);
        GameScreen.instance.keyReleased('1');
        // the view stays where the free cursor left it, and an ease starts there
        GameHost.waitFor("the release", () -> GameScreen.keyQueueLength == 0);
        GameHost.sleep(150);
        // After the release the ease starts from the current offset, so the view does not jump
        // back.
        assertEquals(GameScreen.cameraOffsetX, GameScreen.cameraStartX);
        assertEquals(GameScreen.cameraOffsetY, GameScreen.cameraStartY);
        GameHost.key(GameHost.DOWN);
        assertFalse(GameScreen.freeCursor);

        // select moves the piece to the wedge square of column 2: a question of category 2
        GameHost.moveTo(2, 6);
        GameHost.waitFor("the question", () -> GameScreen.screenState == 4 && GameScreen.cardState == 2);
        assertEquals(2, player(0).cellCol);
        assertEquals(6, player(0).level);
        assertEquals(2, GameScreen.questionCategory);
        assertEquals(GameScreen.drawnDifficulty, GameScreen.questionDifficulty);
        // the question shows on the card; select turns it to the answers
        assertEquals(GameScreen.strings[questionBase()], GameScreen.laidOutText);
        GameHost.key(GameHost.FIRE);
        GameHost.waitFor("the answers", () -> GameScreen.cardState == 4);
        assertTrue(GameScreen.laidOutText.contains(GameScreen.strings[questionBase() + 1]));

        // a right answer: points, the wedge of the square, and the turn stays
        while (GameScreen.selectedRow != GameScreen.correctAnswerRow) {
            GameHost.key(GameHost.DOWN);
        }
        GameHost.key(GameHost.FIRE);
        // Loaded before the game throws again, so the next two throws, after the wedge, come out 3
        // and then 1.
        GameHost.loadDie(3, 1);
        GameHost.waitFor("the wedge", () -> GameScreen.cardState == 9);
        // Bit 2 of the owned mask is the wedge of category 2.
        assertEquals(1 << 2, player(0).ownedMask);
        assertEquals(50 + 100, player(0).score);
        assertEquals(1, player(0).correctStreak);

        // the turn stays: a 3 from square 6 goes back along the spoke, or round the ring either
        // way to a roll-again square 9, each of which also offers the wedge square three columns on
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        assertEquals(0, GameScreen.currentPlayerIndex);
        assertEquals(5, GameScreen.moveCount);
        int[][] moves = {{1, 9}, {2, 3}, {2, 9}, {4, 6}, {5, 6}};
        for (int[] move : moves) {
            assertTrue(GameHost.move(move[0], move[1]) >= 0);
        }
        // The roll-again square gives the same player a second throw, which uses the loaded 1.
        GameHost.moveTo(2, 9);
        GameHost.waitFor("the second throw", () -> GameScreen.screenState == 1 && GameScreen.dieRoll == 1);
        assertEquals(0, GameScreen.currentPlayerIndex);
        GameHost.waitFor("the moves", () -> GameScreen.screenState == 2);
        GameHost.key(GameHost.FIRE);

        // a wrong answer: the right one is shown, the streak ends and the turn passes on
        GameHost.answer(false);
        // Read while the same question is still current, so it names the right answer the message
        // must show.
        String right = GameScreen.strings[questionBase() + 1];
        GameHost.waitFor("the answer's message", () -> GameScreen.cardState == 8);
        assertTrue(GameScreen.messageText.contains("Wrong!"));
        assertTrue(GameScreen.messageText.contains("The answer was:\n" + right));
        GameHost.waitFor("the next player", () -> GameScreen.screenState == 128);
        assertEquals(1, GameScreen.currentPlayerIndex);
        assertTrue(GameScreen.messageText.contains(player(1).name));
        assertEquals(0, player(0).correctStreak);
        assertEquals(150, player(0).score);
        // The wrong answer leaves lives at 5 but counts a loss.
        assertEquals(5, player(0).lives);
        assertNotEquals(0, player(0).losses);
    }
}
