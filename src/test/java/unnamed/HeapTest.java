/*
 * Checks BlockHeap allocation, release and compaction on both Object and int storage, and the
 * app-wide int heap behind IntBuffer.reserve. A buffer records its heap array, offset and length.
 * put fills a new block with one value, and holds checks that value after blocks have moved, so
 * moves are seen to keep contents and update offsets.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.smartbunny.digin.BoardScene;
import com.dorrenix.smartbunny.digin.Phone;

import java.lang.reflect.Array;

import org.junit.Test;

public class HeapTest {
    /**
     * Array.set and Array.get work on an Object[] heap array and on an int[] one alike.
     */
    static IntBuffer put(BlockHeap h, int n, int v) {
        IntBuffer b = new IntBuffer(0);
        b.data = null; // an int[] would not suit an Object heap
        h.allocate(b, n, false);
        for (int i = 0; i < n; i++)
            Array.set(b.data, b.offset + i, v);
        return b;
    }

    static void holds(IntBuffer b, int n, int v) {
        assertEquals(n, b.length);
        for (int i = 0; i < n; i++)
            assertEquals(v, Array.get(b.data, b.offset + i));
    }

    /** Object (0) and int (2) heaps alike. */
    @Test
    public void allocatesReleasesAndCompacts() {
        for (int t = 0; t < 3; t += 2) {
            BlockHeap h = new BlockHeap(null, t, 64);
            // Three blocks of 16 fill 0 to 47 and leave 48 to 63; releasing a frees 0 to 15 again.
            IntBuffer a = put(h, 16, 1), b = put(h, 16, 2), c = put(h, 16, 3);
            h.release(a);
            IntBuffer d = put(h, 8, 4), e = put(h, 4, 5);
            // d takes the last free region, a's; e, rounded to 16, skips d's 8 left over
            assertEquals(0, d.offset);
            assertEquals(48, e.offset);
            // Releasing b joins d's leftover to make 8 to 31 free, which is 24 and less than 30.
            h.release(b);
            // 30 fits only once compacted
            IntBuffer f = put(h, 30, 6);
            // Compaction packs d, c and e, so c moves to 8 and f follows at 28, after c's 16 and
            // e's 4, all in the heap's own array.
            assertSame(h.data, f.data);
            assertEquals(8, c.offset);
            assertEquals(28, f.offset);
            holds(c, 16, 3);
            holds(d, 8, 4);
            holds(e, 4, 5);
            holds(f, 30, 6);

            // more blocks and free regions than the lists first hold, out of offset order
            h = new BlockHeap(null, t, 2240);
            // 140 blocks of 16 fill all 2240; after every second block is freed and every fourth
            // refilled, the 35 blocks at i % 4 == 2 leave exactly 560 free, which compact joins
            // into one region.
            IntBuffer[] m = new IntBuffer[140];
            for (int i = 0; i < 140; i++)
                m[i] = put(h, 16, i);
            for (int i = 0; i < 140; i += 2)
                h.release(m[i]);
            for (int i = 0; i < 140; i += 4)
                m[i] = put(h, 16, -i);
            h.compact();
            assertSame(h.data, put(h, 560, 0).data);
            for (int i = 0; i < 140; i++)
                if (i % 4 != 2)
                    holds(m[i], 16, i % 4 == 0 ? -i : i);
        }
    }

    @Test
    public void movesSmallBlocksOutForARequestThatStillDoesNotFit() {
        for (int t = 0; t < 3; t += 2) {
            BlockHeap h = new BlockHeap(null, t, 64);
            // Three blocks of 8 use 24 of the 64.
            IntBuffer a = put(h, 8, 1), b = put(h, 8, 2), c = put(h, 8, 3);
            // 40 are free, but 40 rounds up to 48
            IntBuffer big = put(h, 40, 4);
            // a moves to a separate array, b and c pack down to 0 and 8, and big fits from 16 to
            // 63.
            assertNotSame(h.data, a.data);
            assertSame(h.data, big.data);
            assertEquals(0, b.offset);
            assertEquals(8, c.offset);
            assertEquals(16, big.offset);
            holds(a, 8, 1);
            holds(b, 8, 2);
            holds(c, 8, 3);
            holds(big, 40, 4);
        }
    }

    @Test
    public void reservesInTheAppHeapThatApplyPacks() throws Exception {
        BoardScene board = Phone.start();
        synchronized (board) {
            // Holds the board's lock while reserving blocks in the app's shared int heap and
            // packing it.
            IntBuffer x = new IntBuffer(0), y = new IntBuffer(0), z = new IntBuffer(0);
            x.reserve(20);
            y.reserve(20);
            z.reserve(20);
            ((int[]) z.data)[z.offset + 19] = 7;
            assertSame(Application.instance.intHeap.data, z.data);
            y.release();
            assertNull(y.data);
            // apply closes y's 20-element gap, moving z to just after x with its contents intact;
            // x and z are then released so the test does not keep them.
            IntBuffer.apply(board);
            assertEquals(x.offset + 20, z.offset);
            assertEquals(7, ((int[]) z.data)[z.offset + 19]);
            x.release();
            z.release();
        }
    }
}
