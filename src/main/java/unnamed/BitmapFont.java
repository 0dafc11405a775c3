package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A one-colour bitmap font. The resource holds: byte height, byte glyph count, int colour,
// then per glyph a byte width and height rows of width bytes, 1 where the pixel is set.
public final class BitmapFont {
    public int charHeight, lineHeight;
    private final int firstChar;
    private final Image[] glyphs;

    public BitmapFont(String resource, int firstChar) {
        this.firstChar = firstChar;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.readResource(resource)));
        try {
            charHeight = lineHeight = in.readUnsignedByte();
            glyphs = new Image[in.readUnsignedByte()];
            int colour = 0xff000000 | in.readInt();
            for (int i = 0; i < glyphs.length; i++) {
                int w = in.readUnsignedByte();
                int[] argb = new int[w * charHeight];
                for (int p = 0; p < w * charHeight; p++)
                    argb[p] = in.readByte() != 0 ? colour : 0;
                glyphs[i] = Image.createRGBImage(argb, w, charHeight, true);
            }
        } catch (IOException e) {
            throw new RuntimeException("Bad font " + resource);
        }
    }

    // Draws s with its top at y: anchor 0 left at x, 1 or 2 centred on x, 8 right edge at x.
    // Returns the width in pixels; a null Graphics only measures.
    public int drawString(Graphics g, String s, int x, int y, int anchor) {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
            width += glyph(s.charAt(i)).getWidth();
        if (g == null)
            return width;
        if (anchor == 1 || anchor == 2)
            x -= width / 2;
        else if (anchor == 8)
            x -= width;
        for (int i = 0; i < s.length(); i++) {
            Image glyph = glyph(s.charAt(i));
            g.drawImage(glyph, x, y, Graphics.TOP | Graphics.LEFT);
            x += glyph.getWidth();
        }
        return width;
    }

    private Image glyph(char c) {
        int i = c - firstChar;
        return glyphs[i >= 0 && i < glyphs.length ? i : '?' - firstChar];
    }
}
