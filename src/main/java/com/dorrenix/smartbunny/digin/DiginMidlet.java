package com.dorrenix.smartbunny.digin;

import com.dorrenix.smartbunny._gamebase.GenericApp;

import javax.microedition.lcdui.Display;

/**
 * The start: the board canvas on this application, its level loaded, shown and run frame by frame.
 */
public final class DiginMidlet extends GenericApp {
    private BoardScene board;

    protected void startApp() {
        if (board == null) {
            board = new BoardScene(this);
            board.initialize();
            board.level = "GameCanvas.txt";
            board.loadLevel();
            new Thread(board).start();
        }
        board.setActive(true);
        Display.getDisplay(this).setCurrent(board);
    }

    protected void pauseApp() {
        board.setActive(false);
    }

    protected void destroyApp(boolean unconditional) {
        board.running = false;
    }
}
