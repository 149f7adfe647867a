package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * An image a label draws: one bitmap, or the frames of an animation that advance once each frameDelay
 * seconds.
 */
public final class Layer {
    public int originalWidth;
    public int originalHeight;
    public int width;
    public int height;
    public Bitmap bitmap;
    public Bitmap[] frames;
    public int frameCount;
    public boolean animated;
    public boolean animToggle;
    public float frameDelay;
    private int frame;
    private float elapsed;

    public Layer(Bitmap bitmap) {
        this.bitmap = bitmap;
        frameCount = 1;
        originalWidth = width = bitmap.width;
        originalHeight = height = bitmap.height;
    }

    /** Every frame of an MNG stream, each shown for the delay its stream gives the first. */
    public static Layer read(MngReader reader) throws IOException {
        Vector images = new Vector();
        float delay = 0;
        while (reader.nextChunk() != null) {
            FrameState state = reader.frameState;
            if (images.isEmpty() && state.ticksPerSecond > 0)
                delay = (float) state.interframeDelay / state.ticksPerSecond;
            images.addElement(reader.getImage());
        }
        Layer layer = new Layer((Bitmap) images.elementAt(0));
        layer.frames = new Bitmap[images.size()];
        images.copyInto(layer.frames);
        layer.frameCount = layer.frames.length;
        layer.animated = layer.frameCount > 1;
        layer.frameDelay = delay;
        return layer;
    }

    public final void resize(int width, int height) {
        for (int i = 0; frames != null && i < frames.length; i++)
            frames[i] = new Bitmap(frames[i], width, height);
        // an animation's bitmap is its first frame
        bitmap = frames != null ? frames[0] : new Bitmap(bitmap, width, height);
        this.width = width;
        this.height = height;
    }

    public final void dispose() {
        bitmap.release();
        for (int i = 0; frames != null && i < frames.length; i++)
            frames[i].release();
    }

    public final Bitmap currentBitmap() {
        return frameCount <= 1 ? bitmap : frames[frame];
    }

    public final int currentFrame() {
        return frame;
    }

    /** Moves on by the seconds that passed; without a delay, one frame a call. */
    public final void advance(float seconds) {
        if (frameDelay <= 0) {
            frame = (frame + 1) % frameCount;
            return;
        }
        for (elapsed += seconds; elapsed >= frameDelay; elapsed -= frameDelay)
            frame = (frame + 1) % frameCount;
    }
}
