/*
 * Holds an x and y pair that set() changes together in one call.
 */
package com.dorrenix.smartbunny._gamebase;

public final class Position {
    public int x;
    public int y;

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
