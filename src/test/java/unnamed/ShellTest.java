/*
 * Checks the offline shell through Phone: the start screens, cycling the menu by keys and taps,
 * the hiscore and help pages with their scrolling, ending the MIDlet, and keeping settings and
 * hiscores across a restart. Each test builds its own Phone, which deletes the saved settings
 * unless built with false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ShellTest {

    @Test
    public void startsWithTheLogoThenTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.frames(1, 40);
        // The first frame still shows SUSPENDED; 22 frames of 40 ms, 880 ms, reach LOGO.
        assertEquals(GameScreen.SUSPENDED, phone.state());
        phone.frames(21, 40);
        assertEquals(GameScreen.LOGO, phone.state());
        phone.toMenu();
        assertEquals(GameScreen.MAIN, phone.state());
    }

    @Test
    public void leftAndRightCycleTheMenuSkippingSend2FriendOffline() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        int[] seen = new int[5];
        for (int i = 0; i < 5; i++) {
            phone.keys(-4);
            seen[i] = phone.screen().menuIndex;
        }
        // -4 steps forward from 0, skipping index 2 offline, and wraps from 5 to 0.
        assertEquals("[1, 3, 4, 5, 0]", java.util.Arrays.toString(seen));
        phone.keys(-3);
        assertEquals(5, phone.screen().menuIndex);
        // A tap at the right edge steps forward like -4 (5 to 0); one at the left steps back (0 to
        // 5).
        phone.tap(Platform.width - 10, Platform.height / 3);
        assertEquals(0, phone.screen().menuIndex);
        phone.tap(10, Platform.height / 3);
        assertEquals(5, phone.screen().menuIndex);
        phone.keys(-4, -4);
        // Two steps from 5 give index 1, and a tap on the selected item opens it.
        phone.tap(Platform.width / 2, phone.screen().selectedItemY + 2);
        assertEquals(GameScreen.HIGH_SCORES, phone.state());
    }

    @Test
    public void hiscoresListTenScoresScrollAndReturn() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.keys(-4, -5);
        assertEquals(GameScreen.HIGH_SCORES, phone.state());
        TextPage page = phone.screen().textPage;
        // Twenty rows of the menu font hold the ten scores.
        assertEquals(20 * phone.screen().menuFont.charHeight, page.getHeight());
        phone.keys(-2);
        assertTrue(phone.screen().scrollTarget > 0);
        phone.keys(-1);
        assertEquals(0, phone.screen().scrollTarget);
        phone.platform.pointerPressed(50, 150);
        phone.platform.pointerDragged(50, 100);
        phone.platform.pointerReleased(50, 100);
        // Dragging 50 pixels up scrolls by 50, kept in 8-bit fixed point: 50 << 8 is 12800.
        assertEquals(50 << 8, phone.screen().scrollTarget);
        phone.keys(-7);
        assertEquals(GameScreen.MAIN, phone.state());
    }

    @Test
    public void helpShowsItsTextAndReturns() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // From 0, two steps give index 3, since 2 is skipped offline.
        phone.keys(-4, -4, -5);
        assertEquals("HELP", phone.screen().pageTitle);
        int helpHeight = phone.screen().textPage.getHeight();
        assertTrue(helpHeight > Platform.height);
        phone.keys(-2, -5);
        assertEquals(GameScreen.MAIN, phone.state());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // -3 from 0 wraps to the last item, Exit.
        phone.keys(-3, -5);
        Thread.sleep(5);
        // Painting once more lets the exit take effect; the next Phone then sees another MIDlet
        // and starts one anew.
        phone.platform.paint(phone.g);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void settingsAndHiscoresSurviveARestart() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        for (int i = 0; i < 3; i++) {
            phone.keys(-5);
            phone.until(GameScreen.GAME);
            phone.frames(1, 40);
            phone.board().score = 55;
            // Ends each game; 55 is then added to the hiscore table.
            phone.frames(200, 128);
            phone.keys(-5);
            phone.toMenu();
        }
        Phone restarted = new Phone(false);
        restarted.toMenu();
        // The three 55s go in below 60, pushing the three lowest scores off the ten-entry table.
        assertEquals("[100, 90, 80, 70, 60, 55, 55, 55, 50, 40]",
                java.util.Arrays.toString((int[]) Phone.field(restarted.screen(), "hiscores")));
        restarted.keys(-5);
        // The count of played games survives too: three plays make fire offer OFFER_NEW_GIG.
        assertEquals(GameScreen.OFFER_NEW_GIG, restarted.state());
    }
}
