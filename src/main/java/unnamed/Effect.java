/*
 * Shows the points won as a number rising from where they were made. start records the place
 * (1/256 pixel), the points and GemBoard.time. draw lifts the number until 256 time units have
 * passed, then clears active.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The points won, rising for a second where they were made
public final class Effect {
    public int active;
    private int x, y, points, startTime;

    public void start(int x, int y, int points) {
        this.x = x;
        this.y = y;
        this.points = points;
        startTime = GemBoard.time;
        active = 1;
    }

    public void draw(Graphics g) {
        int age = GemBoard.time - startTime;
        if (age > 256) {
            active = 0;
            return;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        // Lifts one pixel per 8 time units, so an age of 128 sits 16 pixels higher.
        g.drawString("" + points, x >> 8, (y >> 8) - (age >> 3), Graphics.TOP | Graphics.LEFT);
    }
}
