package unnamed;

import javax.microedition.lcdui.Graphics;

// Shared game flags and the scanline polygon filler that draws the waves and the big letters
public final class GameState {
    public static int[] copper;
    public static int copperPos;
    public static boolean copperOn;
    public static boolean assetsLoaded;
    public static Object levelData;
    public static boolean levelReady;

    private final int[] crossings;

    public GameState(int maxPoints) {
        crossings = new int[maxPoints];
    }

    // Points in 1/256 pixel, edge i from point i to point next[i]. A scanline is filled where it
    // has crossed an odd number of edges and gets the hole colour where it has crossed an even
    // number past the first; the outline is drawn in the edge colour. prev is not needed.
    public void draw(Graphics g, int count, int[] xs, int[] ys, int[] prev, int[] next, int clipX, int clipY,
            int clipW, int clipH, int fill, int hole, int edge) {
        int left = clipX >> 8;
        int right = (clipX + clipW) >> 8;
        for (int py = clipY >> 8; py < (clipY + clipH) >> 8; py++) {
            int sy = (py << 8) + 128;
            int n = 0;
            for (int i = 0; i < count; i++) {
                int y0 = ys[i], y1 = ys[next[i]];
                if ((y0 <= sy) != (y1 <= sy)) {
                    int x = xs[i] + (int) ((long) (sy - y0) * (xs[next[i]] - xs[i]) / (y1 - y0));
                    int k = n++;
                    while (k > 0 && crossings[k - 1] > x) {
                        crossings[k] = crossings[k - 1];
                        k--;
                    }
                    crossings[k] = x;
                }
            }
            for (int k = 0; k + 1 < n; k++) {
                int xa = Math.max(left, (crossings[k] + 128) >> 8);
                int xb = Math.min(right, (crossings[k + 1] + 128) >> 8);
                if (xa >= xb)
                    continue;
                if ((k & 1) == 0)
                    g.setColor(copperOn ? copper[(py + copperPos) & 255] : fill);
                else
                    g.setColor(hole);
                g.fillRect(xa, py, xb - xa, 1);
            }
        }
        g.setColor(edge);
        for (int i = 0; i < count; i++)
            g.drawLine(xs[i] >> 8, ys[i] >> 8, xs[next[i]] >> 8, ys[next[i]] >> 8);
    }
}
