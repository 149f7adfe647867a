package com.dorrenix.minifc.miniawt;

public final class Platform {
    /** 0 is MIDP 2.0, where an image's pixels are only read through a copy: Bitmap.lock(). */
    public static int id = 0;
}
