package unnamed;

/**
 * Handed each sprite a scene paints, with the arguments of Label.paint; it paints the sprite itself.
 */
public interface SpritePaintListener {
    void onSpriteChanged(Label l, Object target, boolean useBuffer, int x, int y, float fpsBase, boolean resetAnim);
}
