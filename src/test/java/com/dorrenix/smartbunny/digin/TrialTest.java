/*
 * Drives the game through the emulated phone to check the trial limit: ten arrow moves end the
 * trial with an expiry message, the limit still holds after a restart, and confirming the message
 * stops the game.
 */
package com.dorrenix.smartbunny.digin;

import static com.dorrenix.smartbunny.digin.Phone.press;
import static com.dorrenix.smartbunny.digin.Phone.text;
import static com.dorrenix.smartbunny.digin.Phone.waitIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {
    private static final String EXPIRED = "Trial Expired. Thank You.";

    @Test
    public void trialEndsAfterTheTenthMoveEvenAfterARestart() throws Exception {
        BoardScene board = Phone.start();
        waitIdle(board);
        press(board, "btnRow3");
        // No message is up before any of the ten moves, so the expiry comes only after the tenth;
        // waitIdle lets each move finish before the next check.
        for (int move = 1; move <= 10; move++) {
            assertFalse(board.messageBox.visible);
            press(board, "btnArrowL");
            waitIdle(board);
        }
        assertTrue(board.messageBox.visible);
        assertEquals(EXPIRED, text(board, "txtMessage"));
        // the message box takes every press: the board's buttons don't act
        press(board, "btnRow6");
        waitIdle(board);
        assertTrue(board.findLabel("btnArrowL").visible);

        // The restarted scene is a new object, yet a single move brings the expiry message back,
        // so the used moves outlast the restart.
        BoardScene restarted = Phone.restart();
        assertNotSame(board, restarted);
        waitIdle(restarted);
        press(restarted, "btnRow3");
        press(restarted, "btnArrowR");
        waitIdle(restarted);
        assertTrue(restarted.messageBox.visible);
        assertEquals(EXPIRED, text(restarted, "txtMessage"));

        // Confirming leaves the scene not running and no DiginMidlet current in the emulator.
        press(restarted, "btnMessageOk");
        assertFalse(restarted.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DiginMidlet);
    }
}
