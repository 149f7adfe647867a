package unnamed;

/**
 * What a scene holds and draws; clip is the scene's origin, added to x and y where it is drawn.
 */
public class Component {
    public int x;
    public int y;
    public int width;
    public int height;
    public CharSource name = CharSource.obtain();
    public int state;
    public Scene parent;
    public int depth;
    public int flags;
    public Object data;
    public Object tag;
    public Clip clip = new Clip();

    public void dispose() {
        if (name != null) {
            name.release();
            name = null;
        }
    }
}
