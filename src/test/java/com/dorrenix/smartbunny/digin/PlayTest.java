/*
 * Plays single moves on the running game and checks the board after each. The moves cover line
 * selection and its arrows, a one-step slide that matches nothing, and the swap of two rows. They
 * also cover a group of three clearing, with the fruit above falling and refills, help taking
 * presses while open, and key 70 toggling the frame-rate display. Every test uses the one board
 * the emulator starts per JVM and first waits for it to be idle.
 */
package com.dorrenix.smartbunny.digin;

import static com.dorrenix.smartbunny.digin.Phone.arrange;
import static com.dorrenix.smartbunny.digin.Phone.cell;
import static com.dorrenix.smartbunny.digin.Phone.press;
import static com.dorrenix.smartbunny.digin.Phone.text;
import static com.dorrenix.smartbunny.digin.Phone.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import unnamed.ArrayUtil;
import unnamed.Label;
import unnamed.Layer;

public class PlayTest {
    private BoardScene board;

    @Before
    public void idleBoard() throws Exception {
        board = Phone.start();
        waitIdle(board);
    }

    @Test
    public void buttonsSelectAndUnselectLines() throws Exception {
        press(board, "btnCol2");
        Label v = board.findLabel("sptHighlightV0");
        assertTrue(v.visible);
        assertEquals(board.findLabel("sptObj2").x, v.x);
        assertTrue(board.findLabel("btnArrowU").visible && board.findLabel("btnArrowD").visible);
        assertFalse(board.findLabel("btnArrowL").visible);

        // A row press after a column moves the selection to the row; pressing the same row again,
        // below, unselects it.
        press(board, "btnRow1");
        assertTrue(board.findLabel("sptHighlightH0").visible);
        assertFalse(v.visible);
        assertTrue(board.findLabel("btnArrowL").visible && board.findLabel("btnArrowR").visible);
        assertEquals(board.findLabel("btnRow1").y, board.findLabel("btnArrowL").y);

        press(board, "btnRow1");
        assertFalse(board.findLabel("sptHighlightH0").visible);
        assertFalse(board.findLabel("btnArrowL").visible);
    }

    @Test
    public void arrowSlidesTheLineByOneAndANoMatchCostsAPoint() throws Exception {
        arrange(board);
        Layer[] row = new Layer[8];
        for (int c = 0; c < 8; c++)
            row[c] = cell(board, 3, c);
        int score = board.app.score;
        press(board, "btnRow3");
        press(board, "btnArrowR");
        waitIdle(board);
        // Sliding right puts old column c - 1 at c, wrapping: column 0 gets old column 7, as (0 +
        // 7) % 8 = 7.
        for (int c = 0; c < 8; c++)
            assertSame(row[(c + 7) % 8], cell(board, 3, c));
        assertEquals(score - 1, board.app.score);
        assertEquals("Score:" + (score - 1), board.scoreText.getText().toString());
        assertTrue(board.findLabel("btnArrowL").visible);
        assertTrue(Phone.sounds(board).containsKey("unmatch"));
    }

    @Test
    public void secondButtonSwapsTheTwoLines() throws Exception {
        arrange(board);
        Layer top = cell(board, 0, 4);
        Layer low = cell(board, 5, 4);
        // Drops the 11 characters of "Moves Left:" to leave the count.
        int moves = Integer.parseInt(text(board, "txtAction").substring(11));
        // A second row button swaps the two rows; column 4 is checked as a sample.
        press(board, "btnRow0");
        press(board, "btnRow5");
        waitIdle(board);
        assertSame(low, cell(board, 0, 4));
        assertSame(top, cell(board, 5, 4));
        assertEquals("Moves Left:" + (moves - 1), text(board, "txtAction"));
        assertFalse(board.findLabel("sptHighlightH0").visible || board.findLabel("btnArrowL").visible);
    }

    @Test
    public void groupsOfThreeClearTheFruitAboveFallsAndTheColumnRefills() throws Exception {
        arrange(board);
        // fruits that are never drawn onto the board, so that no refill joins them
        Vector pool = (Vector) Phone.field(board, "fruitPool");
        Layer group = (Layer) pool.elementAt(0);
        synchronized (board) {
            for (int r = 0; r < 7; r++)
                Phone.setCell(board, r, 0, r == 2 || r == 4 || r == 5 ? group : (Layer) pool.elementAt(1 + r));
        }
        // seeded so that the three refills of column 0 differ and make no group of their own
        Field seed = ArrayUtil.class.getDeclaredField("random");
        seed.setAccessible(true);
        ((Random) seed.get(null)).setSeed(1);
        int score = board.app.score;
        press(board, "btnRow2");
        press(board, "btnRow6");
        waitIdle(board);
        // After the clear, rows 0 to 3 fall by three: rows 0, 1 and 3 keep their fruit, and row 2
        // holds what row 6 had before the swap, giving sources 0, 1, 6 and 3.
        int[] from = {0, 1, 6, 3};
        for (int r = 3; r < 7; r++)
            assertSame(pool.elementAt(1 + from[r - 3]), cell(board, r, 0));
        // The three emptied top cells are refilled from the bag.
        Vector bag = (Vector) Phone.field(board, "fruitBag");
        for (int r = 0; r < 3; r++)
            assertTrue(bag.contains(cell(board, r, 0)));
        // Three cleared cells add 3 to the score.
        assertEquals(score + 3, board.app.score);
        assertEquals("Score:" + (score + 3), board.scoreText.getText().toString());
        assertTrue(Phone.sounds(board).containsKey("match"));
    }

    @Test
    public void helpOpensAndClosesAndTakesThePresses() throws Exception {
        press(board, "btnHelp");
        assertTrue(board.helpScene.visible);
        // With help open, the row press selects nothing.
        press(board, "btnRow2");
        assertFalse(board.findLabel("sptHighlightH0").visible);
        press(board, "btnHelpClose");
        assertFalse(board.helpScene.visible);
    }

    @Test
    public void shiftFTogglesTheFrameRate() throws Exception {
        // 70 is the character code of F; each call waits until a frame has taken the key, so the
        // second press toggles back.
        Phone.key(board, 70);
        assertTrue(board.showFps);
        Phone.key(board, 70);
        assertFalse(board.showFps);
    }
}
