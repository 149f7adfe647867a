package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.smartbunny._gamebase.GameCanvas;

/**
 * A block of ints: its own array until reserve() places it in the application's int heap.
 */
public final class IntBuffer implements Block {
    public Object data;
    public int offset;
    public int length;

    public IntBuffer(int length) {
        data = new int[length];
        this.length = length;
    }

    public final void reserve(int length) {
        Application.instance.intHeap.allocate(this, length, false);
    }

    /** Hands the block back to the heap; it holds nothing until the next reserve(). */
    public final void release() {
        Application.instance.intHeap.release(this);
        data = null;
        offset = 0;
        length = 0;
    }

    /** Once a level has loaded, the blocks its images freed are packed into one free region. */
    public static void apply(GameCanvas canvas) {
        canvas.app.intHeap.compact();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
