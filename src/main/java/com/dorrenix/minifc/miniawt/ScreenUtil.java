package com.dorrenix.minifc.miniawt;

public final class ScreenUtil {
    public static int scale(int v) {
        return DisplayScale.scale(v);
    }

    /** Screen pixels back to the unscaled size images are made at. */
    public static int toFixed(int v) {
        return (v << 16) / DisplayScale.factor;
    }
}
