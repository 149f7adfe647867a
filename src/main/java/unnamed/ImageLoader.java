/*
 * Loads MIDP images from streams and scans PNG chunk headers to tell a Bitmap whether it has an
 * alpha channel or a palette color key. readPngChunks checks the signature and walks
 * length/type/data/CRC chunks. It takes the color type from IHDR and fills the shared static
 * IntBuffer with packed PLTE colors. A tRNS chunk then sets the key. The scan stops at IEND, at
 * the first failed read, or as soon as a key is known, and the bitmap flags are written after the
 * loop.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

    /**
     * Returns null when Image.createImage throws IOException (the trace is printed), so callers
     * must check for null.
     */
    public static Image loadImage(InputStream is) {
        Image image = null;
        try {
            image = Image.createImage(is);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return image;
    }

    private static IntBuffer buffer;

    /**
     * The stream must sit at the first signature byte. Every call writes its palette into the one
     * static buffer, which is reserved here and released before the flags are set.
     */
    public static void readPngChunks(Bitmap bitmap, DataInputStream is) {
        // Color type 3 (indexed) is assumed until an IHDR chunk says otherwise.
        byte colorType = 3;
        boolean tcolor = false;
        int colorKey = 0;
        int[] plte = null;
        try {
            long pngsig = is.readLong();
            // PNG file signature
            if (pngsig != -8552249625308161526L) {
                // On a wrong signature the bitmap's flags are left exactly as they were.
                return;
            }
            while (true) {
                // Each branch below consumes the chunk data and then reads the trailing 4-byte CRC
                // without checking it.
                int chunklen = is.readInt();
                int chunktype = is.readInt();
                if (chunktype == 1229472850) {
                    // IHDR
                    is.skip(9);
                    colorType = is.readByte();
                    is.skip(3);
                    is.readInt();
                } else if (chunktype == 1229278788) {
                    // IEND
                    break;
                } else if (chunktype == 1347179589) {
                    // PLTE
                    int entries = chunklen / 3;
                    // A PLTE of 768 bytes gives 256 entries, written from buffer.offset up to
                    // buffer.offset + 255.
                    buffer.reserve(entries);
                    plte = (int[]) buffer.data;
                    int start = buffer.offset;
                    for (int i = start; i < entries + start; i++) {
                        int r = is.readUnsignedByte();
                        int g = is.readUnsignedByte();
                        int b = is.readUnsignedByte();
                        plte[i] = ColorUtil.rgb(r, g, b);
                    }
                    is.readInt();
                } else if (chunktype == 1951551059) {
                    // tRNS: the palette entry at the last listed index becomes the color key
                    if (colorType == 3) {
                        tcolor = true;
                        colorKey = plte[buffer.offset + chunklen - 1];
                    } else {
                        // For non-indexed color types the tRNS data is skipped and no key is set.
                        is.skip(chunklen);
                    }
                    is.readInt();
                } else {
                    is.skip(chunklen);
                    is.readInt();
                }
                // Once a key is known the loop ends early without reaching IEND. This is the only
                // path that closes the stream here.
                if (tcolor && (plte != null || colorType != 3)) {
                    is.close();
                    break;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // This also runs after an IOException, so the flags reflect whatever chunks were read
        // before the failure.
        buffer.release();
        bitmap.hasColorKey = false;
        bitmap.hasAlpha = false;
        // Color type 6 is truecolor with alpha in PNG. Other types apart from 3 end with neither
        // flag set.
        if (colorType == 6) {
            bitmap.hasAlpha = true;
        } else if (colorType == 3) {
            bitmap.hasColorKey = tcolor;
            bitmap.colorKey = colorKey;
        }
    }

    static {
        buffer = new IntBuffer(2);
    }
}
