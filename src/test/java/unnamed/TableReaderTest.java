/*
 * Feeds TableReader a hand-built byte table and checks the header fields and two entries, then
 * expects EOFException when the same bytes are cut one short.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class TableReaderTest {
    @Test
    public void readsATableAndRefusesOneCutShort() throws Exception {
        // a word and a byte skipped, minBits 3, maxBits 0x0102, 2 symbols, then index, nibbles, value each
        byte[] t = {0, 7, 9, 0, 3, 1, 2, 2, 2, 0x5a, 40, 1, (byte) 0xc3, (byte) 200};
        TableReader r = new TableReader(new BitReader());
        assertEquals(1, r.readTable(new ByteArrayInputStream(t), 0));
        assertEquals(3, r.minBits);
        assertEquals(258, r.maxBits);
        assertEquals(3, r.entries.length);
        // Each entry's middle byte splits into nibbles, 0x5a into 5 and 10 and 0xc3 into 12 and 3,
        // and the value byte 200 is read unsigned.
        TableEntry a = r.entries[1], b = r.entries[2];
        assertArrayEquals(new int[] {12, 3, 200, 5, 10, 40},
                new int[] {a.highNibble, a.lowNibble, a.value, b.highNibble, b.lowNibble, b.value});
        try {
            // Thirteen bytes drop the value byte of the last entry.
            r.readTable(new ByteArrayInputStream(t, 0, 13), 0);
            fail();
        } catch (EOFException expected) {
        }
    }
}
