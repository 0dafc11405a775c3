/*
 * A full-screen canvas that owns the GameScreen and a thread that repaints about every 20 ms. Each
 * paint passes the held key bits and the milliseconds since the last frame to
 * GameScreen.drawFrame. A result of -1 stops the loop and ends the MIDlet. Key and pointer events
 * become calls on the same screen, all under a lock on the screen, so input never lands in the
 * middle of a frame. It also reads whole resources into byte arrays for the loaders.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The phone's full screen canvas: runs GameScreen's frames and hands it the keys and taps
public final class Platform extends Canvas implements Runnable {
    /**
     * Set once in the constructor and read statically by other classes, such as Gem and BigFont.
     */
    public static int width, height;
    public static char keyChar;
    static MIDlet midlet;

    final GameScreen screen;
    private boolean running = true;
    private long lastFrameMs;
    private int keysDown;

    public Platform(MIDlet owner) {
        midlet = owner;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        screen = new GameScreen(width);
        lastFrameMs = System.currentTimeMillis();
        // The thread starts last, so its first paint finds screen and lastFrameMs already set.
        new Thread(this).start();
    }

    public static byte[] readResource(String name) {
        try {
            return readAll(Platform.class.getResourceAsStream(name));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    public void run() {
        while (running) {
            repaint();
            // Waits until paint has run, so frames never pile up; each frame then takes the 20 ms
            // sleep plus the drawing time.
            serviceRepaints();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        long now = System.currentTimeMillis();
        synchronized (screen) {
            // The delta is wall-clock time: a 20 ms sleep and 5 ms of drawing give about 25.
            if (running && screen.drawFrame(g, keysDown, (int) (now - lastFrameMs)) == -1) {
                running = false;
                midlet.notifyDestroyed();
            }
        }
        lastFrameMs = now;
    }

    // Turns a key code into the key bits that GameScreen and GemBoard test
    private static int keyBits(int keyCode) {
        // Codes -1 to -4 give 8, 0x10, 2 and 4 (up, down, left, right as the tests use them); -5
        // gives 1; -6 and -7 give 0x20 and 0x40.
        switch (keyCode) {
            case -1:
                return 8;
            case -2:
                return 0x10;
            case -3:
                return 2;
            case -4:
                return 4;
            case -5:
                return 1;
            case -6:
                return 0x20;
            case -7:
                return 0x40;
            case -8:
                return 0x80000;
        }
        // One bit per digit: '0' gives 0x200 and '5' gives 0x200 << 5 = 0x4000.
        if (keyCode >= '0' && keyCode <= '9')
            return 0x200 << (keyCode - '0');
        // Any other positive code keeps its character in keyChar and sets 0x100000; unlisted
        // negative codes give no bits.
        if (keyCode > 0) {
            keyChar = (char) keyCode;
            return 0x100000;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int keys = keyBits(keyCode);
        synchronized (screen) {
            // keysDown holds what is still pressed for drawFrame, while the screen also gets just
            // the new bits.
            keysDown |= keys;
            screen.keyPressed(keys);
        }
    }

    protected void keyReleased(int keyCode) {
        int keys = keyBits(keyCode);
        synchronized (screen) {
            keysDown &= ~keys;
            screen.keyReleased(keys);
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (screen) {
            screen.pointerPressed(x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (screen) {
            screen.pointerDragged(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (screen) {
            screen.pointerReleased(x, y);
        }
    }
}
