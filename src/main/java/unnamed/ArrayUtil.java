/*
 * Small integer and math helpers for the game code, with one shared Random behind random().
 */
package unnamed;

import java.util.Random;

public final class ArrayUtil {
    private static final Random random = new Random();

    /** A random value from lo to hi, both included. */
    public static int random(int lo, int hi) {
        // nextInt takes the count of possible values, so lo 3 and hi 5 give 3 plus a value from 0
        // to 2.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static boolean inRange(int v, int lo, int hi) {
        return v >= lo && v <= hi;
    }

    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static void clear(Object[] array, int offset, int length, Object value) {
        // Fills length slots from offset with the same value.
        for (int i = offset; i < offset + length; i++)
            array[i] = value;
    }
}
