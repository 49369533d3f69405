/*
 * Starts the game and opens web pages for it. On its first start it builds the single GameCanvas2,
 * shows it and starts its loop. Pausing and destroying both call cleanup, and destroying also
 * reports the end to the platform.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one GameCanvas2 and opens the QQ pages.
 */
public final class MM extends MIDlet {

    /**
     * 0: QQ游戏中心, 1: QQ手游PK台.
     */
    private static final String[] PAGES = {"http://qqgame.example/gamecenter", "http://qqgame.example/pk"};

    private GameCanvas2 canvas;

    /**
     * startApp runs again after a pause, so the canvas and its loop are made only on the first
     * call.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas2(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startLoop();
        }
    }

    protected void pauseApp() {
        canvas.cleanup();
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.cleanup();
        }
        notifyDestroyed();
    }

    /**
     * page indexes PAGES, so only 0 and 1 are valid.
     */
    final void wap(int page) {
        wap(PAGES[page]);
    }

    /**
     * A failed platform request is printed, and the game carries on.
     */
    final void wap(String url) {
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }
}
