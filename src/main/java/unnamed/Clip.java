package unnamed;

/**
 * The origin of a scene, shared by its components.
 */
public final class Clip {
    public int left;
    public int top;
}
