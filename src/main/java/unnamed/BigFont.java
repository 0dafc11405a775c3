package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// Outline letters of any size, filled through a GameState. The resource holds a short glyph
// count, then per glyph a char and a short length followed by that many shorts: the advance,
// the contour count, and per contour its point count and points as x, y pairs; all sizes in
// 1/256 of the letter height.
public final class BigFont {
    private final short[][] outlines = new short[256][];
    private final int[] xs, ys, prev, next;
    private final GameState filler;

    public BigFont(String resource, int maxPoints) {
        xs = new int[maxPoints];
        ys = new int[maxPoints];
        prev = new int[maxPoints];
        next = new int[maxPoints];
        filler = new GameState(maxPoints);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.readResource(resource)));
        try {
            for (int glyphs = in.readShort(); glyphs > 0; glyphs--) {
                char c = in.readChar();
                short[] outline = new short[in.readShort()];
                for (int i = 0; i < outline.length; i++)
                    outline[i] = in.readShort();
                outlines[c & 255] = outline;
            }
        } catch (IOException e) {
            throw new RuntimeException("Bad font " + resource);
        }
    }

    // Draws s sizePx high with its top left at x, y (1/256 pixel); returns the advance in 1/256
    // of the size. A null Graphics only measures.
    public int drawString(Graphics g, String s, int sizePx, int x, int y, int color, int back) {
        int advance = 0;
        for (int i = 0; i < s.length(); i++) {
            short[] outline = outlines[s.charAt(i) & 255];
            if (outline == null)
                continue;
            if (g != null) {
                int count = 0;
                int pos = 2;
                for (int contour = 0; contour < outline[1]; contour++) {
                    int first = count;
                    for (int points = outline[pos++]; points > 0; points--) {
                        xs[count] = x + (advance + outline[pos++]) * sizePx;
                        ys[count] = y + outline[pos++] * sizePx;
                        next[count] = points > 1 ? count + 1 : first;
                        prev[next[count]] = count;
                        count++;
                    }
                }
                filler.draw(g, count, xs, ys, prev, next, 0, 0, Platform.width << 8, Platform.height << 8,
                        color, back, color);
            }
            advance += outline[0];
        }
        return advance;
    }
}
