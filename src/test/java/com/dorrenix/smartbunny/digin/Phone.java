package com.dorrenix.smartbunny.digin;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.smartbunny._gamebase.GameCanvas;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.InputMethodImpl;

import unnamed.Label;
import unnamed.Layer;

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
        InputMethodImpl input = (InputMethodImpl) DeviceFactory.getDevice().getInputMethod();
        input.pointerPressed(x, y);
        input.pointerReleased(x, y);
    }

    /** Taps the middle of a label, as a player's finger would, and waits until the phone has handled it. */
    public static void press(BoardScene board, String name) throws Exception {
        Label l = board.findLabel(name);
        press(l.x + l.clip.left + l.width / 2, l.y + l.clip.top + l.height / 2);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(Application.instance).callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
    }

    /** Fills the board from its bag so that no two neighbours match: cell r, c gets bag fruit (3r + c) % 11. */
    public static void arrange(BoardScene board) throws Exception {
        Vector bag = (Vector) field(board, "fruitBag");
        synchronized (board) {
            for (int i = 0; i < 56; i++)
                setCell(board, i >> 3, i & 7, (Layer) bag.elementAt((3 * (i >> 3) + (i & 7)) % 11));
        }
    }

    /** A private field of the board, read as a player can't: its phase, fruitBag or fruitPool. */
    public static Object field(BoardScene board, String name) throws Exception {
        Field f = BoardScene.class.getDeclaredField(name);
        f.setAccessible(true);
        synchronized (board) {
            return f.get(board);
        }
    }

    /** The sounds the canvas has played, by name. */
    public static Hashtable sounds(BoardScene board) throws Exception {
        Field f = GameCanvas.class.getDeclaredField("sounds");
        f.setAccessible(true);
        return (Hashtable) f.get(board);
    }

    public static Layer cell(BoardScene board, int row, int column) {
        return board.findLabel("sptObj" + (column + row * 8)).normalLayer;
    }

    public static void setCell(BoardScene board, int row, int column, Layer fruit) {
        board.findLabel("sptObj" + (column + row * 8)).setLayers(fruit, fruit, null);
    }

    public static String text(BoardScene board, String label) {
        return board.findLabel(label).getText().toString();
    }

    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    /** Waits until no move, fade or fall is under way. */
    public static void waitIdle(BoardScene board) throws Exception {
        for (int idle = 0, i = 0; idle < 3 && i < 400; i++) {
            Thread.sleep(25);
            idle = ((Integer) field(board, "phase")).intValue() == 0 ? idle + 1 : 0;
        }
    }
}
