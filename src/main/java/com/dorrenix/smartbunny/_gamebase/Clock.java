package com.dorrenix.smartbunny._gamebase;

/**
 * Counts frames; fps() gives the rate over the last full period, which is in milliseconds.
 */
public final class Clock {
    public long period = 1000L;
    private long start = -1;
    private int frames;
    private int fps;

    public final void tick(long now) {
        if (start < 0)
            start = now;
        frames++;
        if (now - start >= period) {
            fps = (int) (frames * 1000L / (now - start));
            frames = 0;
            start = now;
        }
    }

    public final int fps() {
        return fps;
    }
}
