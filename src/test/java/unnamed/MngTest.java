/*
 * Builds a small MNG stream in memory, with header and control chunks followed by two
 * single-colour PNG frames, and checks that MngReader parses the header, termination and framing
 * values, returns each frame's image in turn and stops at MEND. The same bytes then feed
 * Layer.read, and a label paints the layer to check its frame delay and frame stepping.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dorrenix.smartbunny.digin.Phone;

import java.awt.image.BufferedImage;
import java.io.*;

import javax.imageio.ImageIO;

import org.junit.Test;

public class MngTest {
    ByteArrayOutputStream mng = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(mng);

    /**
     * Writes length, type, head bytes and big-endian words; the length counts only the head and
     * words.
     */
    void chunk(String type, byte[] head, int... words) throws IOException {
        out.writeInt(head.length + 4 * words.length);
        out.writeBytes(type);
        out.write(head);
        for (int w : words)
            out.writeInt(w);
        out.writeInt(0); // CRC, which MngReader does not check
    }

    /** A 2 by 2 paletted PNG of one colour, without its signature. */
    void png(int rgb) throws IOException {
        BufferedImage im = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED);
        im.setRGB(0, 0, 2, 2, new int[] {rgb, rgb, rgb, rgb}, 0, 2);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        // Skips the 8-byte PNG signature so that the image's chunks follow inline in the MNG
        // stream.
        out.write(b.toByteArray(), 8, b.size() - 8);
    }

    static int pixel(Bitmap b) {
        int[] p = new int[1];
        b.image.getRGB(p, 0, 1, 1, 1, 1, 1);
        return p[0] & 0xffffff;
    }

    @Test
    public void readsTwoFramesAndAnimatesALayer() throws Exception {
        Phone.start();
        // The MNG signature, ahead of the first chunk.
        out.write(new byte[] {-118, 77, 78, 71, 13, 10, 26, 10});
        // The MHDR words are frame width and height, ticks per second, layer count, frame count,
        // play time and simplicity profile, in that order.
        chunk("MHDR", new byte[0], 2, 2, 10, 3, 2, 4, 1);
        chunk("TERM", new byte[] {3, 1}, 5, 9);
        // mode 1, name "a", default delay changed to 2 ticks
        chunk("FRAM", new byte[] {1, 'a', 0, 2, 0, 0, 0}, 2);
        png(0xff0000);
        png(0x0000ff);
        chunk("MEND", new byte[0]);

        MngReader r = new MngReader(new ByteArrayInputStream(mng.toByteArray()));
        // The first nextChunk has read up to the first image, so frameState already holds the
        // MHDR, TERM and FRAM values.
        assertNotNull(r.nextChunk());
        FrameState s = r.frameState;
        assertArrayEquals(new int[] {2, 2, 10, 3, 2, 4, 1, 3, 1, 5, 9, 1, 2, 2},
                new int[] {s.frameWidth, s.frameHeight, s.ticksPerSecond, s.layerCount, s.frameCount, s.playTime,
                        s.simplicityProfile, s.termAction, s.afterTermAction, s.termDelay, s.iterationMax,
                        s.framingMode, s.changeDelay, s.interframeDelay});
        assertEquals("a", new String(s.frameName));
        assertEquals(0xff0000, pixel(r.getImage()));
        assertNotNull(r.nextChunk());
        assertEquals(0x0000ff, pixel(r.getImage()));
        assertNull(r.nextChunk());

        Layer layer = Layer.read(new MngReader(new ByteArrayInputStream(mng.toByteArray())));
        assertEquals(2, layer.frames.length);
        // An interframe delay of 2 ticks at 10 ticks per second gives 0.2 seconds.
        assertEquals(0.2f, layer.frameDelay, 1e-6);
        Label label = new Label();
        label.setLayers(layer, null, null);
        Bitmap target = new Bitmap(2, 2);
        // each paint draws the current frame, then advances once per flip of the last argument
        int[] drawn = new int[3], frames = new int[3];
        // Trace: paint 1 draws red frame 0 and moves to 1; paint 2 keeps the flag, draws blue and
        // stays at 1; paint 3 flips the flag, draws blue and wraps to 0.
        for (int i = 0; i < 3; i++) {
            label.paint(target, true, 0, 0, 0.2f, i < 2);
            drawn[i] = pixel(target);
            frames[i] = layer.currentFrame();
        }
        assertArrayEquals(new int[] {0xff0000, 0x0000ff, 0x0000ff}, drawn);
        assertArrayEquals(new int[] {1, 1, 0}, frames);
    }
}
