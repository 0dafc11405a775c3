/*
 * Breaks text into lines no wider than a given width, measured in the BitmapFont's measure-only
 * mode, and draws them one charHeight apart. layout must run before getHeight or draw; it also
 * stores the width that centred lines use.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A page of text wrapped to a width; '^' ends a line
public final class TextPage {
    private final BitmapFont font;
    private final String text;
    private final int align;
    private final Vector lines = new Vector();
    private int width;

    // align 1 centres each line, 0 sets it left; spacing is not used
    public TextPage(BitmapFont font, String text, int align, int spacing) {
        this.font = font;
        this.text = text;
        this.align = align;
    }

    public void layout(int width, int height) {
        this.width = width;
        lines.removeAllElements();
        String line = "";
        String word = "";
        // The loop runs one past the end with a made-up '^', so the last word and line are
        // flushed.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '^';
            if (c != ' ' && c != '^') {
                word += c;
                continue;
            }
            if (word.length() > 0) {
                // A word moves to a new line only when the current line already holds something,
                // so one word wider than the width still gets a line of its own.
                if (line.length() > 0 && font.drawString(null, line + " " + word, 0, 0, 0) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line.length() > 0 ? line + " " + word : word;
                }
                word = "";
            }
            // Each real '^' ends a line even if it is empty, so "FOUR^^FIVE" gives FOUR, an empty
            // line, FIVE. The closing one adds only a line that is not empty.
            if (c == '^' && (i < text.length() || line.length() > 0)) {
                lines.addElement(line);
                line = "";
            }
        }
    }

    public int getHeight() {
        return lines.size() * font.charHeight;
    }

    public void draw(Graphics g, int x, int y) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            // Anchor 1 centres the line on x + width / 2.
            if (align == 1)
                font.drawString(g, line, x + width / 2, y + i * font.charHeight, 1);
            else
                font.drawString(g, line, x, y + i * font.charHeight, 0);
        }
    }
}
