package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a PNG-style stream chunk by chunk: a 4-byte length, a 4-byte type, the data and a CRC. readNext()
 * is handed each chunk after its header; it returns 1 at the stream's end, 2 where reading stops for an
 * embedded image, 0 to go on. What it leaves unread of a chunk is skipped.
 */
public abstract class ChunkReader {
    final InputStream in;
    private final byte[] signature;
    final byte[] type = new byte[4];
    int length;
    /** The current chunk's bytes not yet read, its CRC included. */
    int remaining;
    boolean opened;
    /** The current header was read by the reader this one is attached to. */
    boolean held;
    private boolean ended;
    /** Where set, every byte read is copied here too. */
    ByteArrayOutputStream copy;

    public ChunkReader(InputStream in, byte[] signature) {
        this.in = in;
        this.signature = signature;
    }

    public abstract int readNext() throws IOException;

    public abstract Bitmap getImage();

    public final int chunkLength() {
        return length;
    }

    public final byte[] typeBytes() {
        return type;
    }

    public static boolean matches(String name, byte[] bytes, int offset) {
        for (int i = 0; i < 4; i++) {
            if (bytes[offset + i] != name.charAt(i))
                return false;
        }
        return true;
    }

    public final int read(byte[] b, int offset, int count) throws IOException {
        int n = 0;
        for (int r; n < count && (r = in.read(b, offset + n, count - n)) >= 0; )
            n += r;
        remaining -= n;
        if (copy != null)
            copy.write(b, offset, n);
        return n;
    }

    /** A big-endian int. */
    public static int readInt(byte[] b, int offset) {
        return b[offset] << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
    }

    /** Reads the stream's signature the first time; a stream that does not start with it is refused. */
    public final void checkOpen() throws IOException {
        if (opened)
            return;
        opened = true;
        byte[] start = new byte[signature.length];
        int n = read(start, 0, start.length);
        for (int i = 0; i < start.length; i++) {
            if (n < start.length || start[i] != signature[i])
                throw new IOException("not a stream of this format");
        }
    }

    /**
     * Reads chunk headers, handing each chunk to readNext(), until it asks to stop; false once the stream
     * ends first.
     */
    public boolean readChunkHeader() throws IOException {
        byte[] header = new byte[8];
        while (!ended) {
            if (held) {
                held = false;
            } else {
                skipRest();
                if (read(header, 0, 8) < 8)
                    break;
                length = readInt(header, 0);
                System.arraycopy(header, 4, type, 0, 4);
                remaining = length + 4;
            }
            int next = readNext();
            if (next == 1)
                ended = true;
            if (next != 0)
                return true;
        }
        ended = true;
        return false;
    }

    public final boolean atEnd() {
        return ended;
    }

    /** Lets child read its chunks from this stream to its end; this reader then goes on after them. */
    public final void attach(ChunkReader child) throws IOException {
        while (child.readChunkHeader() && !child.atEnd()) {
        }
        System.arraycopy(child.type, 0, type, 0, 4);
        length = child.length;
        remaining = child.remaining;
    }

    final void skipRest() throws IOException {
        byte[] skipped = new byte[256];
        while (remaining > 0 && read(skipped, 0, Math.min(remaining, skipped.length)) > 0) {
        }
    }
}
