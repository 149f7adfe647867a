/*
 * Changes a 0xRRGGBB colour one 8-bit channel at a time, clamping each to 0–255 so that no channel
 * carries into the next.
 */
package unnamed;

/**
 * Colours are 0xRRGGBB; an amount holds one step for each channel, e.g. 0x404040.
 */
public final class ColorUtil {
    public static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    /**
     * E.g. brighten(0xF01020, 0x404040): red 0xF0 + 0x40 clamps to 0xFF, green and blue become
     * 0x50 and 0x60, giving 0xFF5060.
     */
    public static int brighten(int color, int amount) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8)
            result |= Math.min(255, (color >> shift & 255) + (amount >> shift & 255)) << shift;
        return result;
    }

    public static int darken(int color, int amount) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8)
            result |= Math.max(0, (color >> shift & 255) - (amount >> shift & 255)) << shift;
        return result;
    }
}
