package com.dorrenix.smartbunny.digin;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.smartbunny._gamebase.GameCanvas;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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
        until(() -> board() != old);
        return board();
    }

    public static BoardScene board() throws Exception {
        until(() -> Display.getDisplay(Application.instance).getCurrent() instanceof BoardScene);
        return (BoardScene) Display.getDisplay(Application.instance).getCurrent();
    }

    /**
     * Taps x, y and waits until the phone has handled it. As in the emulator's window, no release
     * follows a press that ended the MIDlet.
     */
    public static void press(int x, int y) throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        InputMethodImpl input = (InputMethodImpl) DeviceFactory.getDevice().getInputMethod();
        input.pointerPressed(x, y);
        handled(display, midlet);
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            input.pointerReleased(x, y);
            handled(display, midlet);
        }
    }

    /** Taps the middle of a label, as a player's finger would. */
    public static void press(BoardScene board, String name) throws Exception {
        Label l = board.findLabel(name);
        press(l.x + l.clip.left + l.width / 2, l.y + l.clip.top + l.height / 2);
    }

    /** Waits until the events sent so far to the MIDlet's display have run, or the MIDlet has ended. */
    private static void handled(Display display, MIDlet midlet) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        until(() -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Waits for what the phone does, however slow the machine; fails only if it never happens. */
    public static void until(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !done.call(); Thread.sleep(5))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the phone never got there");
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

    /** Presses a key and waits until a frame of the board has taken it. */
    public static void key(BoardScene board, int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        handled(Display.getDisplay(Application.instance), Application.instance);
        until(() -> {
            synchronized (board) {
                return board.lastKey == 0;
            }
        });
    }

    /** Waits until no move, fade or fall is under way: a press or a load sets the phase at once. */
    public static void waitIdle(BoardScene board) throws Exception {
        until(() -> ((Integer) field(board, "phase")).intValue() == 0);
    }
}
