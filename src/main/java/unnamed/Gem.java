package unnamed;

// One gem of the board, or a copy of one falling off the screen; places in 1/256 pixel
public final class Gem {
    // pixels a second while gliding to the target
    private static final int SPEED = 320;
    private static final int GRAVITY = 3;

    public int x, y, targetX, targetY;
    public int type;
    public int frame;
    public int startTime;
    private int mode;
    private int speedX, speedY;

    // 0 at rest, 1 glide to target, 2 falling off the board, 3 selected, 5 waiting a screen above
    // its place for startTime, then dropping in
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 5)
            y = targetY - (Platform.height << 8);
    }

    // Returns the distance still to go
    public int updateTarget(int delta) {
        if (mode == 5 && GemBoard.time - startTime >= 0)
            mode = 1;
        return Math.abs(targetX - x) + Math.abs(targetY - y);
    }

    public void slide(int delta) {
        if (mode == 2) {
            x += speedX * delta;
            y += speedY * delta;
            speedY += GRAVITY * delta;
        } else if (mode != 5) {
            x = approach(x, targetX, delta * SPEED);
            y = approach(y, targetY, delta * SPEED);
        }
    }

    private static int approach(int from, int to, int step) {
        if (from < to)
            return Math.min(from + step, to);
        return Math.max(from - step, to);
    }

    // A small jump up and to one side before the fall
    public void startFall() {
        speedX = GemBoard.nextRandom() % 129 - 64;
        speedY = -256;
    }

    public void step() {
        if (y >> 8 > Platform.height)
            type = -1;
    }
}
