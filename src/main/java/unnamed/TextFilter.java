package unnamed;

public final class TextFilter {
    /** Bitmap fonts hold ASCII glyphs only; other text is drawn with the phone's fonts. */
    public static boolean isSupported(CharSource text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127)
                return false;
        }
        return true;
    }
}
