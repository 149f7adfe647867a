package unnamed;

/**
 * A label's decoration; only its type is used so far.
 */
public final class Decoration {
}
