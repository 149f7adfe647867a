/*
 * Plays sounds through SoundPlayer on the emulator and reads its private state and player fields
 * by reflection; state is 2 while playing, 1 when paused, and 0 once the sound has ended or been
 * stopped. The tests cover a WAV loaded on play, a preloaded MIDI, a missing resource, and pause,
 * resume and stop.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dorrenix.smartbunny.digin.Phone;

import java.io.*;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.Test;

public class SoundPlayerTest {
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int state(SoundPlayer s) throws Exception {
        return ((Integer) get(s, "state")).intValue();
    }

    /** The clip of MicroEmulator's player, once it runs. */
    static Clip running(SoundPlayer s) throws Exception {
        Clip c = (Clip) get(get(s, "player"), "clip");
        Phone.until(c::isRunning);
        return c;
    }

    @Test
    public void playsToTheEndWithAndWithoutPreload() throws Exception {
        Phone.start();
        // a WAV loaded when played, then a MIDI preloaded
        for (int pre = 0; pre < 2; pre++) {
            SoundPlayer s = new SoundPlayer(pre == 0 ? "/res/match.wav" : "/tone.mid", pre == 1);
            assertEquals(pre == 1, get(s, "player") != null);
            s.play();
            assertEquals(2, state(s));
            Player p = (Player) get(s, "player");
            assertEquals(pre == 0 ? "audio/x-wav" : "audio/midi", p.getContentType());
            Phone.until(() -> state(s) == 0);
            assertSame(pre == 0 ? null : p, get(s, "player"));
        }
        PrintStream err = System.err;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A missing resource is reported only on stderr, which is captured here and restored in
        // finally.
        System.setErr(new PrintStream(b, true));
        try {
            new SoundPlayer("/res/none.wav", true).play();
        } finally {
            System.setErr(err);
        }
        assertTrue(b.toString().contains("Resource not found: /res/none.wav"));
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        Phone.start();
        SoundPlayer s = new SoundPlayer("/res/match.wav", false);
        s.play();
        Clip c = running(s);
        Player p = (Player) get(s, "player");
        // MicroEmulator reports any stop as the end of media; a phone reports a pause as "stopped"
        p.removePlayerListener(s);
        // A second play while the sound is playing keeps the same player.
        s.play();
        assertSame(p, get(s, "player"));
        s.pause();
        assertEquals(1, state(s));
        assertFalse(c.isRunning());
        // Delivers the phone's pause report by hand; the player is then dropped, and resume starts
        // a new clip.
        s.playerUpdate(p, "stopped", null);
        assertNull(get(s, "player"));
        s.resume();
        assertEquals(2, state(s));
        c = running(s);
        s.stop();
        assertEquals(0, state(s));
        assertFalse(c.isRunning());
    }
}
