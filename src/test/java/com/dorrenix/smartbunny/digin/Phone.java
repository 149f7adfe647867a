package com.dorrenix.smartbunny.digin;

import com.dorrenix.minifc.miniawt.Application;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.InputMethodImpl;

import unnamed.Label;

/**
 * The game started headless in MicroEmulator, once a JVM (a fresh in-memory record store), with a
 * player's presses and keys.
 */
public final class Phone {
    private static boolean started;

    public static synchronized BoardScene start() throws Exception {
        if (!started) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", DiginMidlet.class.getName()});
            started = true;
        }
        return board();
    }

    /** Starts the MIDlet anew in the same emulator, as its launcher does. */
    public static BoardScene restart() throws Exception {
        BoardScene old = board();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 100 && board() == old; i++)
            Thread.sleep(50);
        return board();
    }

    public static BoardScene board() throws Exception {
        for (int i = 0; i < 100; i++) {
            Object current = Display.getDisplay(Application.instance).getCurrent();
            if (current instanceof BoardScene)
                return (BoardScene) current;
            Thread.sleep(50);
        }
        throw new AssertionError("the board is not shown");
    }

    public static void press(int x, int y) {
        ((InputMethodImpl) DeviceFactory.getDevice().getInputMethod()).pointerPressed(x, y);
    }

    /** Presses the middle of a label, as a player's finger would, and lets the game take it. */
    public static void press(BoardScene board, String name) throws Exception {
        Label l = board.findLabel(name);
        press(l.x + l.clip.left + l.width / 2, l.y + l.clip.top + l.height / 2);
        Thread.sleep(150);
    }

    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    /** Waits until no move, fade or fall is under way. */
    public static void waitIdle(BoardScene board) throws Exception {
        Field phase = BoardScene.class.getDeclaredField("phase");
        phase.setAccessible(true);
        for (int idle = 0, i = 0; idle < 3 && i < 400; i++) {
            Thread.sleep(25);
            synchronized (board) {
                idle = phase.getInt(board) == 0 ? idle + 1 : 0;
            }
        }
    }
}
