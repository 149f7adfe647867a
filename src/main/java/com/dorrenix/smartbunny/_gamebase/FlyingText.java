package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.DisplayScale;

import unnamed.Label;

/**
 * A text that rises from where it is shown until it is stopped: green for points won, red for lost.
 */
public final class FlyingText {
    private static final int RISE_PER_SECOND = 20;
    private static final int WON_COLOR = 0x40ff40;
    private static final int LOST_COLOR = 0xff4040;

    private final Label label;
    private float y;

    public FlyingText(Label label) {
        this.label = label;
    }

    public final void show(int x, int y, String text, boolean positive) {
        label.setText(text);
        label.textColor = positive ? WON_COLOR : LOST_COLOR;
        label.setPosition(x, y);
        this.y = y;
        label.visible = true;
    }

    public final void update(float seconds) {
        y -= DisplayScale.scale(RISE_PER_SECOND) * seconds;
        label.y = (int) y;
    }

    public final void stop() {
        label.visible = false;
    }
}
