package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game's canvas, which runs the frames
public final class GameMidlet extends MIDlet {
    private Platform canvas;

    protected void startApp() {
        if (canvas == null)
            canvas = new Platform(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
