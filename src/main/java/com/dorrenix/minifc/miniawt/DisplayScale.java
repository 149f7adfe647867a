package com.dorrenix.minifc.miniawt;

public final class DisplayScale {
    /** How much larger the screen draws than the size the game was made for, 16.16 fixed point. */
    public static int factor = 65536;

    public static int scale(int v) {
        return v * factor + 32768 >> 16;
    }
}
