package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte-aligned reads of a table's fields; a stream that ends early is an error.
 */
final class BitReader {
    /** A big-endian 16-bit word. */
    static int readWord(BitReader reader, InputStream in) throws IOException {
        return readByte(reader, in) << 8 | readByte(reader, in);
    }

    static int readByte(BitReader reader, InputStream in) throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        return b;
    }
}
