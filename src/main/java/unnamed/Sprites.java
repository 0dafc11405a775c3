package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprites {

    // A sheet of frames side by side. The resource holds: short frame width, short height,
    // short frame count, then the sheet's pixels row by row as ARGB ints.
    public static final class Sprite {
        public int width, height, sheetWidth;
        private Image sheet;

        // the game loads every sheet whole: first, palette and mask are not used
        public static Sprite load(String resource, int first, int[] palette, int[] mask) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.readResource(resource)));
            Sprite sprite = new Sprite();
            try {
                sprite.width = in.readShort();
                sprite.height = in.readShort();
                sprite.sheetWidth = in.readShort();
                int[] argb = new int[sprite.width * sprite.sheetWidth * sprite.height];
                for (int i = 0; i < argb.length; i++)
                    argb[i] = in.readInt();
                sprite.sheet = Image.createRGBImage(argb, sprite.width * sprite.sheetWidth, sprite.height, true);
            } catch (IOException e) {
                throw new RuntimeException("Bad sprite " + resource);
            }
            return sprite;
        }

        public void draw(Graphics g, int frame, int x, int y) {
            g.drawRegion(sheet, frame * width, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
