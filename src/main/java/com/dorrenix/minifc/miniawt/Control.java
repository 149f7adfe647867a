package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;

/**
 * A screen that takes presses; source is the control the press was made on.
 */
public abstract class Control extends Canvas {
    public abstract void onPointerPressed(Control source, int x, int y, int t);
}
