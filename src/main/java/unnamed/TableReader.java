/*
 * Reads a decoding table from a stream through a BitReader. A header word and byte are skipped,
 * then the minimum bits, maximum bits and symbol count are read. After that come count records,
 * each giving an entry index, a byte split into two nibbles, and a value.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class TableReader {

    int minBits;
    int maxBits;
    private int symbolCount;
    TableEntry[] entries;
    private final BitReader reader;

    TableReader(BitReader reader) {
        this.reader = reader;
    }

    public final int readTable(InputStream stream, int unused) throws IOException {
        BitReader.readWord(this.reader, stream);
        BitReader.readByte(this.reader, stream);
        this.minBits = BitReader.readWord(this.reader, stream);
        this.maxBits = BitReader.readWord(this.reader, stream);
        this.symbolCount = BitReader.readByte(this.reader, stream);
        // One slot more than the count, so indices 1..symbolCount fit. Slot 0 is created but never
        // filled from the stream.
        this.entries = new TableEntry[this.symbolCount + 1];
        for (int i = 0; i <= this.symbolCount; i++) {
            this.entries[i] = new TableEntry(this.reader);
        }
        for (int i = 1; i <= this.symbolCount; i++) {
            // The index comes from the stream and must lie in 0..symbolCount, or an
            // ArrayIndexOutOfBoundsException is thrown.
            int index = BitReader.readByte(this.reader, stream);
            int tmp = BitReader.readByte(this.reader, stream);
            // For example, 0x5A gives highNibble 5 and lowNibble 10.
            this.entries[index].highNibble = tmp >> 4;
            this.entries[index].lowNibble = tmp & 15;
            this.entries[index].value = BitReader.readByte(this.reader, stream);
        }
        return 1;
    }
}
