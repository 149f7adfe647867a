/*
 * Plays one sound resource through a MIDP Player, picking the MIME type from the path. state is 0
 * when stopped, 1 when paused and 2 when playing, and the static enabled flag disables every
 * control at once. A preloaded sound keeps its player until dispose. Otherwise play loads a player
 * when none is held, and the listener releases it on end of media or stop, so the next play
 * reloads it.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private Player player;
    private CharSource path;
    private int state;
    private int loopMode;
    private boolean preload;
    private static String WAV_MIME = "audio/x-wav";
    private static String MIDI_MIME = "audio/midi";
    private static String MP3_MIME = "audio/mp3";

    /**
     * Shared by all instances. When it is false, play, stop, pause and resume return at once.
     */
    static boolean enabled = true;

    public SoundPlayer(String path, boolean preload) {
        this.path = CharSource.obtain();
        this.preload = preload;
        this.path.setString(path);
        if (this.preload) {
            loadPlayer();
        }
    }

    /**
     * Extensions are tested in order .wav, .mid, .mp3, so "x.mid.wav" counts as wav. An unknown
     * extension or a failed createPlayer leaves player null, and then the stream is closed.
     */
    private void loadPlayer() {
        InputStream stream = Application.getResourceAsStream(path.toString());
        if (stream == null) {
            Application.resourceNotFoundException(path.toString());
            return;
        }
        String mime = null;
        if (path.indexOf(".wav") != -1) {
            mime = WAV_MIME;
        } else if (path.indexOf(".mid") != -1) {
            mime = MIDI_MIME;
        } else if (path.indexOf(".mp3") != -1) {
            mime = MP3_MIME;
        }
        if (mime != null) {
            try {
                player = Manager.createPlayer(stream, mime);
                if (player != null) {
                    player.realize();
                    player.prefetch();
                    player.addPlayerListener(this);
                }
            } catch (Exception ignored) {
            }
        }
        // No player took the stream.
        if (player == null) {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
    }

    public final void dispose() {
        releasePlayer();
        if (path != null) {
            path.release();
            path = null;
        }
    }

    public final void play() {
        // A player still held, playing or not yet released, is used again.
        if (!preload && player == null) {
            loadPlayer();
        }
        // A sound that is already playing is not restarted.
        if (!enabled || player == null || state == 2) {
            return;
        }
        // A loop count of 1 plays the sound once. state changes only if start does not throw.
        player.setLoopCount(1);
        try {
            player.start();
            state = 2;
            loopMode = 0;
        } catch (Exception ignored) {
        }
    }

    public final void stop() {
        if (!enabled || player == null || state == 0) {
            return;
        }
        try {
            player.stop();
            state = 0;
        } catch (Exception ignored) {
        }
    }

    public final void pause() {
        if (!enabled || state != 2 || player == null) {
            return;
        }
        try {
            player.stop();
            // Pausing stops the player but keeps its position in state 1 so resume can continue.
            state = 1;
        } catch (Exception ignored) {
        }
    }

    public final void resume() {
        if (!enabled || state != 1) {
            return;
        }
        // Loop mode 1 restarts the sound with a loop count of -1, which in MMAPI repeats it
        // without end.
        if (loopMode == 1) {
            if (!preload) {
                loadPlayer();
            }
            if (!enabled || player == null || state == 2) {
                return;
            }
            player.setLoopCount(-1);
            try {
                player.start();
                state = 2;
                loopMode = 1;
            } catch (Exception ignored) {
            }
        } else {
            play();
        }
    }

    /**
     * On end of media, a looping sound keeps state 2. A non-preloaded player is released on both
     * end and stop, so resume or play reloads it.
     */
    public final void playerUpdate(Player player, String event, Object value) {
        if (event.equals("endOfMedia")) {
            if (loopMode == 0) {
                state = 0;
            }
            if (!preload) {
                releasePlayer();
            }
        } else if (event.equals("stopped")) {
            if (!preload) {
                releasePlayer();
            }
        }
    }
}
