/*
 * Checks the board the game first shows once idle. It has 56 cells laid out as 7 rows of 8, and
 * each draws one of the named fruit layers. No group of three or more like fruits is left, and at
 * most 11 fruits are in use. Row and column buttons sit 2 pixels inside their cells, and the
 * starting score and 25 moves are shown.
 */
package com.dorrenix.smartbunny.digin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import unnamed.CharSource;
import unnamed.Label;
import unnamed.Layer;

public class BoardStartTest {
    @Test
    public void startsOnTheLoadedBoard() throws Exception {
        BoardScene board = Phone.start();
        Phone.waitIdle(board);
        synchronized (board) {
            Hashtable fruits = new Hashtable();
            for (int i = 0; i < 23; i++) {
                CharSource name = CharSource.obtain("fruit_" + i);
                // Keyed by what lookup gives for each name, so a cell's layer must be one of the
                // 23 fruits.
                fruits.put(board.lookup(name), name.toString());
            }
            Hashtable used = new Hashtable();
            Layer[][] grid = new Layer[7][8];
            for (int i = 0; i < 56; i++) {
                Label cell = board.findLabel("sptObj" + i);
                // Cell i is row i >> 3, column i & 7: cell 19 shares its x with sptObj3 and its y
                // with sptObj16.
                assertEquals(board.findLabel("sptObj" + (i & 7)).x, cell.x);
                assertEquals(board.findLabel("sptObj" + (i & ~7)).y, cell.y);
                assertNotNull(fruits.get(cell.normalLayer));
                used.put(cell.normalLayer, cell);
                grid[i >> 3][i & 7] = cell.normalLayer;
            }
            // the first board's own groups of three have cleared
            for (int i = 0; i < 56; i++)
                assertTrue(group(grid, i >> 3, i & 7, grid[i >> 3][i & 7]) < 3);
            assertTrue(used.size() <= 11);
            for (int i = 0; i < 8; i++) {
                // Rows and columns share one loop; there are only 7 rows, so at i = 7 the row
                // check repeats row 6.
                Label row = board.findLabel("btnRow" + Math.min(i, 6));
                Label column = board.findLabel("btnCol" + i);
                assertEquals(board.findLabel("sptObj" + Math.min(i, 6) * 8).y + 2, row.y);
                assertEquals(board.findLabel("sptObj" + i).x + 2, column.x);
                assertTrue(row.visible && column.visible);
            }
            assertEquals("Score:" + board.app.score, board.scoreText.getText().toString());
            assertEquals("Moves Left:25", board.findLabel("txtAction").getText().toString());
            assertTrue(board.active);
        }
    }

    /**
     * Counts the like cells joined to r, c by edges, nulling each so it counts once; a later start
     * on a nulled cell counts 0.
     */
    private static int group(Layer[][] grid, int r, int c, Layer fruit) {
        if (r < 0 || r > 6 || c < 0 || c > 7 || fruit == null || grid[r][c] != fruit)
            return 0;
        grid[r][c] = null;
        return 1 + group(grid, r - 1, c, fruit) + group(grid, r + 1, c, fruit) + group(grid, r, c - 1, fruit)
                + group(grid, r, c + 1, fruit);
    }
}
