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
                fruits.put(board.lookup(name), name.toString());
            }
            Hashtable used = new Hashtable();
            for (int i = 0; i < 56; i++) {
                Label cell = board.findLabel("sptObj" + i);
                assertEquals(board.findLabel("sptObj" + (i & 7)).x, cell.x);
                assertEquals(board.findLabel("sptObj" + (i & ~7)).y, cell.y);
                assertNotNull(fruits.get(cell.normalLayer));
                used.put(cell.normalLayer, cell);
            }
            assertTrue(used.size() <= 11);
            for (int i = 0; i < 7; i++)
                assertTrue(board.findLabel("btnRow" + i).visible);
            for (int i = 0; i < 8; i++)
                assertTrue(board.findLabel("btnCol" + i).visible);
            assertEquals("Score:" + board.app.score, board.scoreText.getText().toString());
            assertEquals("Moves Left:25", board.findLabel("txtAction").getText().toString());
            assertTrue(board.active);
        }
    }
}
