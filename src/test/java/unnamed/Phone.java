package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Boots MicroEmulator's headless phone with the game's MIDlet once (anew after a test has ended
// it), then gives each test the program anew (a fresh phone: no saved settings) as the MIDlet
// joins it, with frames of a set length
final class Phone {
    static GameMidlet midlet;
    final Platform platform;
    final Graphics g;
    int result;

    Phone(boolean newPhone) throws Exception {
        synchronized (Phone.class) {
            if (midlet == null || midlet != MIDletBridge.getCurrentMIDlet()) {
                if (midlet == null)
                    Headless.main(new String[] { "--appclassloader", "system", GameMidlet.class.getName() });
                else
                    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
                while (MIDletBridge.getCurrentMIDlet() == midlet
                        || !(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Platform))
                    Thread.sleep(10);
                midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
                // the started canvas stops painting; the tests run their own frames
                Display.getDisplay(midlet).setCurrent(new Form("tests"));
            }
        }
        if (newPhone) {
            try {
                RecordStore.deleteRecordStore("settings");
            } catch (RecordStoreNotFoundException e) {
                // a new phone already
            }
        }
        platform = new Platform(midlet);
        g = Image.createImage(Platform.width, Platform.height).getGraphics();
    }

    Phone() throws Exception {
        this(true);
    }

    GameScreen screen() {
        return platform.screen;
    }

    void frames(int count, int ms) {
        for (int i = 0; i < count; i++) {
            synchronized (platform.screen) {
                result = platform.screen.drawFrame(g, 0, ms);
            }
        }
    }

    void keys(int... keyCodes) {
        for (int keyCode : keyCodes) {
            platform.keyPressed(keyCode);
            platform.keyReleased(keyCode);
            frames(1, 40);
        }
    }

    void tap(int x, int y) {
        platform.pointerPressed(x, y);
        platform.pointerReleased(x, y);
        frames(1, 40);
    }

    void type(String text) {
        for (int i = 0; i < text.length(); i++)
            keys(text.charAt(i));
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    int state() throws Exception {
        return (Integer) field(platform.screen, "state");
    }

    GemBoard board() throws Exception {
        return (GemBoard) field(platform.screen, "gameSession");
    }

    int boardState() throws Exception {
        return (Integer) field(board(), "state");
    }

    // runs frames until the shell reaches the state: at most ten seconds of game time, and while
    // a request is out, five seconds of real time for its answer
    void until(int state) throws Exception {
        for (int i = 0, waits = 0; i < 250 && waits < 500 && state() != state; ) {
            if (state() == GameScreen.LOAD_GIG) {
                Thread.sleep(10);
                frames(1, 1);
                waits++;
            } else {
                frames(1, 40);
                i++;
            }
        }
    }

    void toMenu() throws Exception {
        until(GameScreen.MAIN);
    }
}
