package unnamed;

/**
 * A run of elements that a BlockHeap hands out: its array, where it starts in it and how long it is.
 */
public interface Block {
    Object getData();

    void setData(Object data);

    int getOffset();

    void setOffset(int offset);

    int getLength();

    void setLength(int length);
}
