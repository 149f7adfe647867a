package unnamed;

import com.dorrenix.minifc.miniawt.Control;

/**
 * Labels drawn in the order of list, at clip's origin; the last visible one under a press is in front.
 */
public final class Scene {
    public final BlockList list = new BlockList(64, 16, "Scene.list");
    public final Clip clip = new Clip();
    public SpritePaintListener listener;
    /** The control its presses go to; the canvas when there is none. */
    public Control handler;
    public Control owner;
    public boolean visible;

    public final void add(Label label) {
        label.parent = this;
        label.clip = clip;
        list.add(label);
    }

    public final Label findSprite(String name) {
        for (int i = 0; i < list.size; i++) {
            Label label = (Label) list.data[list.head + i];
            if (label.name.toString().equals(name))
                return label;
        }
        return null;
    }

    /**
     * Paints every visible label into target, through the listener where there is one; frame flips each
     * frame so that a shared animation advances once.
     */
    public final void paint(Bitmap target, float seconds, boolean frame) {
        for (int i = 0; i < list.size; i++) {
            Label l = (Label) list.data[list.head + i];
            if (!l.visible)
                continue;
            int x = l.x + clip.left;
            int y = l.y + clip.top;
            if (listener != null)
                listener.onSpriteChanged(l, target, true, x, y, seconds, frame);
            else
                l.paint(target, true, x, y, seconds, frame);
        }
    }

    /** The front visible label under x, y whose flags include flag. */
    public final Label hit(int x, int y, int flag) {
        for (int i = list.size - 1; i >= 0; i--) {
            Label l = (Label) list.data[list.head + i];
            int left = l.x + clip.left;
            int top = l.y + clip.top;
            if (l.visible && (l.flags & flag) != 0 && x >= left && y >= top && x < left + l.width
                    && y < top + l.height)
                return l;
        }
        return null;
    }
}
