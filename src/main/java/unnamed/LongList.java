/*
 * Appends longs at slot head + size and grows the backing array by growBy slots each time the end
 * is reached.
 */
package unnamed;

/**
 * A growable list of longs held in data from head on.
 */
public final class LongList {
    public int size;
    public long[] data;
    public int head;
    private final int growBy;

    public LongList(int capacity, int growBy) {
        data = new long[capacity];
        this.growBy = growBy;
    }

    public final void add(long value) {
        if (head + size == data.length) {
            long[] grown = new long[data.length + growBy];
            // Copies to the same indices, so head and every stored position stay valid in the
            // larger array.
            System.arraycopy(data, head, grown, head, size);
            data = grown;
        }
        data[head + size++] = value;
    }

    public final void clear() {
        size = 0;
    }
}
