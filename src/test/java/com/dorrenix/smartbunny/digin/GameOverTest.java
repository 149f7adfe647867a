/*
 * Brings the game to each of its two ends, a score of zero and no moves left. It checks the
 * message shown and that dismissing it starts a new board with 25 moves.
 */
package com.dorrenix.smartbunny.digin;

import static com.dorrenix.smartbunny.digin.Phone.press;
import static com.dorrenix.smartbunny.digin.Phone.text;
import static com.dorrenix.smartbunny.digin.Phone.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.Label;

public class GameOverTest {
    @Test
    public void scoreZeroLosesAndTheLastMoveEndsTheGameEachStartingANewOne() throws Exception {
        BoardScene board = Phone.start();
        waitIdle(board);
        Phone.arrange(board);
        synchronized (board) {
            // On the arranged board the coming move matches nothing, so its point cost takes the
            // score from 1 to 0.
            board.app.score = 1;
        }
        endAndRestart(board, "Oh no, you lost!");
        assertTrue(Phone.sounds(board).containsKey("lose"));

        Field moves = BoardScene.class.getDeclaredField("moveCount");
        moves.setAccessible(true);
        Phone.arrange(board);
        synchronized (board) {
            // A new board shows 25 moves left, so a count of 24 makes the coming move the last.
            moves.setInt(board, 24);
        }
        endAndRestart(board, "No more moves left. Game over!");
    }

    private static void endAndRestart(BoardScene board, String message) throws Exception {
        // Selects row 1 and slides it left, which is one move on the arranged board.
        press(board, "btnRow1");
        press(board, "btnArrowL");
        waitIdle(board);
        assertTrue(board.messageBox.visible);
        assertEquals(message, text(board, "txtMessage"));
        Label oldCell = board.findLabel("sptObj0");
        press(board, "btnMessageOk");
        waitIdle(board);
        assertFalse(board.messageBox.visible);
        assertNotSame(oldCell, board.findLabel("sptObj0"));
        assertEquals("Moves Left:25", text(board, "txtAction"));
        assertTrue(board.app.score >= 10);
    }
}
