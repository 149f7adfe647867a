package unnamed;

public final class Config {
    /** When set, labels draw their text with the phone's fonts even where they have a bitmap font. */
    public static boolean systemFontsOnly;
}
