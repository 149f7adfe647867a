/*
 * Keeps items in data from head to head+size-1. When the array fills, it grows by growBy slots,
 * and inserts and removals shift the later items with arraycopy.
 */
package unnamed;

/**
 * A growable list of objects held in data from head on.
 */
public final class BlockList {
    public int size;
    public Object[] data;
    public int head;
    private final int growBy;

    /** The name only tells lists apart where they are made. */
    public BlockList(int capacity, int growBy, String name) {
        data = new Object[capacity];
        this.growBy = growBy;
    }

    public final void add(Object o) {
        insertAt(size, o);
    }

    public final void insertAt(int index, Object o) {
        // The list is full when its last slot is used; for example, head 0, size 8 and length 8
        // grows to 8+growBy.
        if (head + size == data.length) {
            Object[] grown = new Object[data.length + growBy];
            System.arraycopy(data, head, grown, head, size);
            data = grown;
        }
        // Moves the items from index on up one slot to open a gap for o.
        System.arraycopy(data, head + index, data, head + index + 1, size - index);
        data[head + index] = o;
        size++;
    }

    public final void remove(int index) {
        System.arraycopy(data, head + index + 1, data, head + index, size - index - 1);
        // Clears the freed last slot so the array no longer references the removed item.
        data[head + --size] = null;
    }

    public final void remove(Object o) {
        int index = indexOf(o);
        if (index >= 0)
            remove(index);
    }

    public final int indexOf(Object o) {
        for (int i = 0; i < size; i++) {
            // Compares by identity, not equals().
            if (data[head + i] == o)
                return i;
        }
        return -1;
    }
}
