/*
 * Draws into white Images and reads the pixels back. The filler is tested with a square ring, with
 * and without the copper colours; a BigFont letter for its place, hole and advance; a BitmapFont
 * string for its width under three anchors; and TextPage for its wrapping. blank, pixel and box
 * make and probe the images. A Phone is made once before all tests, and copperOn is cleared before
 * each.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The filler, the fonts and the text page as the game calls them, read back off an Image
public class DrawingTest {
    static final int WHITE = 0xffffff, BLUE = 0x0000ff, GREEN = 0x00ff00, RED = 0xff0000;

    @BeforeClass
    public static void bootThePhone() throws Exception {
        new Phone();
    }

    @Before
    public void copperBarOff() {
        // a game leaves it on
        GameState.copperOn = false;
    }

    static Image blank(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, width, height);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha, so pixels compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    // left, top, right and bottom of the pixels that are not white
    static int[] box(Image image) {
        // Starts inverted, so an all-white image comes back with right < left and bottom < top.
        int[] box = { image.getWidth(), image.getHeight(), -1, -1 };
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (pixel(image, x, y) != WHITE) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
        return box;
    }

    @Test
    public void theFillerFillsInsideLeavesTheHoleAndTakesTheCopperRows() {
        // a square ring as two contours, outer 4..36 and inner 14..26 pixels
        int[] xs = { 4 << 8, 36 << 8, 36 << 8, 4 << 8, 14 << 8, 26 << 8, 26 << 8, 14 << 8 };
        int[] ys = { 4 << 8, 4 << 8, 36 << 8, 36 << 8, 14 << 8, 14 << 8, 26 << 8, 26 << 8 };
        int[] next = { 1, 2, 3, 0, 5, 6, 7, 4 };
        GameState filler = new GameState(8);
        Image image = blank(40, 40);
        // prev is all zeros, which does not matter because the filler never reads it. The clip
        // covers the whole 40 x 40 image in 1/256 pixel.
        filler.draw(image.getGraphics(), 8, xs, ys, new int[8], next, 0, 0, 40 << 8, 40 << 8, BLUE, GREEN, RED);
        // Row 20's scanline at 20 * 256 + 128 crosses edges at x 4, 14, 26 and 36. That gives fill
        // over 4-14, hole over 14-26 and fill over 26-36.
        assertEquals(BLUE, pixel(image, 9, 20));
        assertEquals(GREEN, pixel(image, 20, 20));
        assertEquals(BLUE, pixel(image, 31, 20));
        // The top edge is drawn in the edge colour after the filling, so it covers the fill.
        assertEquals(RED, pixel(image, 20, 4));
        assertEquals(WHITE, pixel(image, 2, 20));

        // copper is shared static state, so it is saved here and restored in the finally.
        int[] palette = GameState.copper;
        GameState.copper = new int[256];
        for (int i = 0; i < 256; i++)
            GameState.copper[i] = i << 8;
        GameState.copperPos = 250;
        GameState.copperOn = true;
        try {
            filler.draw(image.getGraphics(), 8, xs, ys, new int[8], next, 0, 0, 40 << 8, 40 << 8, BLUE, GREEN, RED);
        } finally {
            GameState.copperOn = false;
            GameState.copper = palette;
        }
        // With copper on, row py takes copper[(py + copperPos) & 255]. For row 20 that is (270 &
        // 255) = 14, so 14 << 8; the hole stays green.
        assertEquals(((20 + 250) & 255) << 8, pixel(image, 9, 20));
        assertEquals(((30 + 250) & 255) << 8, pixel(image, 9, 30));
        assertEquals(GREEN, pixel(image, 20, 20));
    }

    @Test
    public void aBigLetterStandsWhereAskedWithItsCounterAndAdvancesByItsWidth() {
        BigFont font = new BigFont("/arialblack.bin", 128);
        int size = 64, x = 10, y = 20;
        // Measuring gives the advance in 1/256 of the size; times size >> 8 turns it into pixels.
        int advance = font.drawString(null, "O", size, 0, 0, BLUE, GREEN) * size >> 8;
        Image one = blank(160, 100), two = blank(160, 100);
        font.drawString(one.getGraphics(), "O", size, x << 8, y << 8, BLUE, GREEN);
        font.drawString(two.getGraphics(), "OO", size, x << 8, y << 8, BLUE, GREEN);
        int[] letter = box(one);
        // The left edge lies within an eighth of the size after x, and the right edge within an
        // eighth before the advance.
        assertTrue(letter[0] >= x && letter[0] < x + size / 8);
        assertTrue(letter[2] <= x + advance && letter[2] > x + advance - size / 8);
        assertTrue(letter[1] > y + size / 16 && letter[3] < y + size - size / 16 && letter[3] - letter[1] > size / 2);
        // The middle of the O is its counter, drawn in the hole colour.
        assertEquals(GREEN, pixel(one, x + advance / 2, y + size / 2));
        assertEquals(BLUE, pixel(one, letter[0] + 3, y + size / 2));
        int[] both = box(two);
        // The second O ends one advance further right, allowing a pixel for rounding.
        assertEquals(letter[2] + advance, both[2], 1);
        assertEquals(GREEN, pixel(two, x + advance * 3 / 2, y + size / 2));
    }

    @Test
    public void aBitmapStringIsAsWideAsItSaysAndAnchorsLeftCentredOrRight() {
        BitmapFont font = new BitmapFont("/menuletter.bin", 32);
        int width = font.drawString(null, "HELP", 0, 0, 0), x = 20;
        int[][] boxes = new int[3][];
        // Each place lets its anchor put the left edge at x: x + width / 2 less width / 2 is x,
        // and x + width less width is x.
        int[] anchors = { 0, 1, 8 }, places = { x, x + width / 2, x + width };
        for (int i = 0; i < 3; i++) {
            Image image = blank(x * 2 + width, font.charHeight);
            assertEquals(width, font.drawString(image.getGraphics(), "HELP", places[i], 0, anchors[i]));
            boxes[i] = box(image);
        }
        assertTrue(boxes[0][0] >= x && boxes[0][2] < x + width && boxes[0][2] >= x + width - font.charHeight / 4);
        // Equal boxes show that all three anchors drew the same pixels.
        assertArrayEquals(boxes[0], boxes[1]);
        assertArrayEquals(boxes[0], boxes[2]);
    }

    @Test
    public void aTextPageWrapsAtItsWidthAndCaretsEndLines() throws Exception {
        BitmapFont font = new BitmapFont("/menuletter.bin", 32);
        TextPage page = new TextPage(font, "ONE TWO THREE^FOUR^^FIVE", 0, 0);
        // A width of exactly "ONE TWO" forces THREE onto its own line; layout ignores the height
        // of 100.
        page.layout(font.drawString(null, "ONE TWO", 0, 0, 0), 100);
        // Phone.field reads the private lines Vector, whose toString lists the lines in brackets.
        assertEquals("[ONE TWO, THREE, FOUR, , FIVE]", Phone.field(page, "lines").toString());
        assertEquals(5 * font.charHeight, page.getHeight());
    }
}
