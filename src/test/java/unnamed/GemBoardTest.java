/*
 * Plays the game through a Phone with keys, taps and frames of given milliseconds. It checks the
 * GemBoard's state numbers, grid, score and level fields. play starts a game from the menu, waits
 * for board state 2 and loads level "2". layout sets gem types, swap selects a gem and presses a
 * direction, nextPoints runs frames until the score changes, and settle waits for state 2 again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GemBoardTest {
    Phone phone;
    GemBoard board;

    // starts a game from the menu and waits until READY has gone and play begins
    private void play() throws Exception {
        phone = new Phone();
        phone.toMenu();
        phone.keys(-5);
        phone.until(GameScreen.GAME);
        // Runs at most 200 frames of 40 ms; the board may still be null for the first ones.
        for (int i = 0; i < 200 && (phone.board() == null || phone.boardState() != 2); i++)
            phone.frames(1, 40);
        board = phone.board();
        // A fixed level code makes the dropped-in gems repeat from run to run, as
        // aLevelCodeDecidesTheGemsThatDropIn shows.
        board.loadLevel("2");
    }

    // lays out a board with no match and no move (type (x + y) % 7), then the given changes
    private void layout(int... xyType) {
        // Neighbours along a row or column differ by 1 mod 7, so no three in a line can match:
        // (0,0), (1,0), (2,0) are 0, 1, 2.
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                board.grid[x][y].type = (x + y) % 7;
        // The changes come as triples of column, row and type.
        for (int i = 0; i < xyType.length; i += 3)
            board.grid[xyType[i]][xyType[i + 1]].type = xyType[i + 2];
    }

    // selects the gem at col, row and presses the direction
    private void swap(int col, int row, int keyCode) throws Exception {
        board.cursorCol = col;
        board.cursorRow = row;
        // -5 selects the gem and the direction key moves it; as cursorMovesWrapsSelectsAndDrops
        // shows, -1 is up.
        phone.keys(-5, keyCode);
    }

    // the points of the next round of matches
    private int nextPoints() throws Exception {
        int before = board.score;
        // Gives up after 100 frames and then returns 0.
        for (int i = 0; i < 100 && board.score == before; i++)
            phone.frames(1, 40);
        return board.score - before;
    }

    // one match short of a full bonus bar, then that match
    private void fillBonus() throws Exception {
        board.matchCount = board.bonusTarget - 1;
        // 6s at (0,0), (1,0) and (2,1). Swapping (2,1) up brings its 6 to (2,0), making three 6s
        // in row 0.
        layout(0, 0, 6, 1, 0, 6, 2, 1, 6);
        swap(2, 1, -1);
    }

    private void settle() throws Exception {
        for (int i = 0; i < 200 && phone.boardState() != 2; i++)
            phone.frames(1, 40);
    }

    @Test
    public void playDropsInTheBoardShowsReadyThenPlays() throws Exception {
        phone = new Phone();
        phone.toMenu();
        phone.keys(-5);
        // Fire on the menu first leads to READY_TO_START_ONLINE before the game screen.
        assertEquals(GameScreen.READY_TO_START_ONLINE, phone.state());
        phone.until(GameScreen.GAME);
        Gem bottom = phone.board().grid[0][7], top = phone.board().grid[7][0];
        // frames of 20 ms, as the canvas runs them: the startup pause ends as the first row starts
        for (int i = 0; i < 200 && bottom.y != bottom.targetY; i++)
            phone.frames(1, 20);
        // When the bottom-left gem has landed, the board is still in state 9 and the top-right gem
        // is still above its place.
        assertEquals(9, phone.boardState());
        assertTrue(top.y < top.targetY);
        for (int i = 0; i < 200 && phone.boardState() != 2; i++)
            phone.frames(1, 40);
        assertEquals(top.targetY, top.y);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                assertTrue(phone.board().grid[x][y].type >= 0 && phone.board().grid[x][y].type < 7);
    }

    @Test
    public void cursorMovesWrapsSelectsAndDrops() throws Exception {
        play();
        // Left and up wrap the cursor to the last column and row.
        phone.keys(-3, -1);
        assertEquals(7, board.cursorCol);
        assertEquals(7, board.cursorRow);
        // Digit keys move too: '6' wraps column 7 to 0 and '2' moves row 7 up to 6.
        phone.keys('6', '2');
        assertEquals(0, board.cursorCol);
        assertEquals(6, board.cursorRow);
        // '5' selects (state 3) and fire drops the selection (state 2).
        phone.keys('5');
        assertEquals(3, phone.boardState());
        phone.keys(-5);
        assertEquals(2, phone.boardState());
    }

    @Test
    public void rowsOfThreeFourAndFiveScoreOnceTwiceAndThreeTimes() throws Exception {
        play();
        int[] scores = new int[3];
        for (int length = 3; length <= 5; length++) {
            // Row 0 gets 6 at columns 0 and 1, and also at 3 and 4 when the length needs them.
            // Otherwise those cells keep their layout types 3 and 4. Swapping (2,1) up completes a
            // run of 3, 4 or 5.
            layout(0, 0, 6, 1, 0, 6, 2, 1, 6, 3, 0, length > 3 ? 6 : 3, 4, 0, length > 4 ? 6 : 4);
            swap(2, 1, -1);
            scores[length - 3] = nextPoints();
            settle();
        }
        assertEquals("[10, 20, 30]", java.util.Arrays.toString(scores));
    }

    @Test
    public void matchedGemsFallNewOnesDropAndChainsScoreACombo() throws Exception {
        play();
        // Moving the 6 from (3,7) left to (2,7) gives column 2 three 6s in rows 5 to 7. The 3 at
        // (2,4) then falls to (2,7), meeting the 3s at (0,7) and (1,7) for a chained match worth
        // 20.
        layout(2, 5, 6, 2, 6, 6, 3, 7, 6, 0, 7, 3, 1, 7, 3, 2, 4, 3);
        swap(2, 7, -4);
        assertEquals(10, nextPoints());
        assertEquals(1, board.effects[0].active);
        // The matched gem leaves a falling copy of type 6, and a new gem waits above the screen in
        // column 2.
        assertEquals(6, board.fallingGems[0].type);
        assertTrue(board.grid[2][0].y < 0);
        assertEquals(20, nextPoints());
        settle();
        for (int i = 0; i < 100; i++)
            phone.frames(1, 40);
        // After 100 frames the copy has fallen off and got type -1, and the effect has outlived
        // its 256 time units.
        assertEquals(-1, board.fallingGems[0].type);
        assertEquals(0, board.effects[0].active);
    }

    @Test
    public void aLevelCodeDecidesTheGemsThatDropIn() throws Exception {
        play();
        String[] codes = { "5281", "5281", "7723" }, boards = new String[3];
        for (int i = 0; i < 3; i++) {
            layout(0, 0, 6, 1, 0, 6, 2, 1, 6);
            board.loadLevel(codes[i]);
            swap(2, 1, -1);
            nextPoints();
            settle();
            boards[i] = "";
            for (int x = 0; x < 8; x++)
                for (int y = 0; y < 8; y++)
                    boards[i] += board.grid[x][y].type;
        }
        // The same code gives the same board; another code gives a different one.
        assertEquals(boards[0], boards[1]);
        assertNotEquals(boards[0], boards[2]);
    }

    @Test
    public void aSwapThatMatchesNothingSwapsBack() throws Exception {
        play();
        // The plain layout has no match, so the swap of (2,1) up has to be undone.
        layout();
        Gem moved = board.grid[2][0];
        swap(2, 1, -1);
        settle();
        phone.frames(10, 40);
        assertSame(moved, board.grid[2][0]);
        assertEquals(moved.targetY, moved.y);
        assertEquals(0, board.score);
    }

    @Test
    public void aTapMovesTheCursorAndATapOnANeighbourSwaps() throws Exception {
        play();
        // gemX and gemY give a cell's pixel place; the +5 puts the tap inside cell (3,4).
        int x = board.gemX(3) + 5, y = board.gemY(4) + 5;
        phone.frames(10, 40);
        phone.tap(x, y);
        assertEquals(3, board.cursorCol);
        assertEquals(4, board.cursorRow);
        // Subtracting one row's height taps the neighbour above, which starts a swap (state 5).
        phone.tap(x, y - board.gemY(1) + board.gemY(0));
        assertEquals(5, phone.boardState());
    }

    @Test
    public void theGameIsOverWhenTheTimeBarFillsOrNoSwapIsLeft() throws Exception {
        play();
        // After 70 frames of 128 ms play goes on; 20 more fill the time bar, giving state 11.
        phone.frames(70, 128);
        assertEquals(2, phone.boardState());
        phone.frames(20, 128);
        assertEquals(11, phone.boardState());

        play();
        // The plain layout leaves no swap, giving state 8; a tap then returns to the main menu.
        layout();
        phone.frames(2, 40);
        assertEquals(8, phone.boardState());
        phone.frames(20, 40);
        phone.tap(10, 10);
        phone.frames(1, 40);
        assertEquals(GameScreen.MAIN, phone.state());
    }

    @Test
    public void aFullBonusBarWipesEightGemsAndEndsTheLevel() throws Exception {
        play();
        fillBonus();
        settle();
        phone.frames(1, 40);
        assertEquals(6, phone.boardState());
        phone.frames(30, 40);
        assertEquals(7, phone.boardState());
        int[] results = new int[40];
        for (int i = 0; i < results.length && phone.state() == GameScreen.GAME; i++) {
            // Locks the screen as Platform.paint does, and calls renderFrame directly with 40 ms
            // frames; exactly one frame may return 1.
            synchronized (phone.screen()) {
                results[i] = board.renderFrame(phone.g, 40, 0);
            }
        }
        assertEquals(1, java.util.Arrays.stream(results).filter(r -> r == 1).count());
        // The next level's values: bonus target 12, base points 15, idle limit 2048, and the match
        // count reset.
        assertEquals(12, board.bonusTarget);
        assertEquals(15, board.basePoints);
        assertEquals(2048, board.idleLimit);
        assertEquals(0, board.matchCount);
    }

    @Test
    public void offlineTheLevelEndOffersToRegister() throws Exception {
        play();
        fillBonus();
        // With no connection the level end goes to OFFER_NEW_GIG and the board is dropped.
        phone.until(GameScreen.OFFER_NEW_GIG);
        assertEquals(GameScreen.OFFER_NEW_GIG, phone.state());
        assertNull(phone.board());
    }

    @Test
    public void theRightSoftKeyPausesWithContinueHelpAndExit() throws Exception {
        play();
        // -7 opens the pause list. Fire on the first entry continues with the same board, one step
        // down opens help, and two steps down exit to the main menu.
        phone.keys(-7);
        assertEquals(GameScreen.LIST_STORED, phone.state());
        phone.keys(-5);
        assertEquals(GameScreen.GAME, phone.state());
        assertSame(board, phone.board());
        phone.keys(-7, -2, -5);
        assertEquals(GameScreen.HELP, phone.state());
        phone.keys(-7);
        assertEquals(GameScreen.LIST_STORED, phone.state());
        phone.keys(-2, -2, -5);
        assertEquals(GameScreen.MAIN, phone.state());
        assertNull(phone.board());
    }
}
