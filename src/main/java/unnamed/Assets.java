/*
 * Wraps image and record-store access for the game. SpriteImage decodes PNG bytes into an Image
 * and draws it by its top-left corner. Storage builds such images from resource bytes read through
 * Platform.readResource, and keeps one byte array per named record store. loadBytes and saveBytes
 * both use record 1 of a store as its data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Assets {

    // An image decoded from PNG bytes
    public static final class SpriteImage {
        private final Image image;

        public SpriteImage(byte[] png) {
            image = Image.createImage(png, 0, png.length);
        }

        public int getWidth() {
            return image.getWidth();
        }

        public int getHeight() {
            return image.getHeight();
        }

        public void draw(Graphics g, int x, int y) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Images from the resources; bytes kept in a record store of the phone
    public static final class Storage {

        // cache is not used: the one caller keeps the image it gets
        public static SpriteImage loadImage(String resource, boolean cache) {
            return new SpriteImage(Platform.readResource(resource));
        }

        public static byte[] loadBytes(String store) {
            try {
                RecordStore rs = RecordStore.openRecordStore(store, false);
                // A store with no records gives null. So does any failure, such as a store never
                // created, since it is opened without create.
                byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
                rs.closeRecordStore();
                return data;
            } catch (Exception e) {
                return null;
            }
        }

        public static void saveBytes(String store, byte[] data) {
            try {
                RecordStore rs = RecordStore.openRecordStore(store, true);
                // The first save adds a record; every later save overwrites record 1, the one
                // loadBytes reads.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                // A failure is only printed, so the caller cannot tell that nothing was kept.
                System.out.println("Cannot save " + store + ": " + e);
            }
        }
    }
}
