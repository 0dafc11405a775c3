/*
 * Runs one match-three scene on an 8x8 board. renderFrame is called once per frame with elapsed
 * milliseconds. It advances a shared tick clock, applies any queued state change, then draws and
 * updates the board for the current state. onKeyPressed and onPointerPressed only move the cursor
 * or swap two gems and queue a state; findMatches, dropGems and resolveSwap then clear lines,
 * score them and refill columns over later frames. The flow runs loading, a short pause, a READY
 * intro, play and swap resolution, plus a bonus sequence whenever enough lines are cleared; it
 * ends when no swap can make a line or the idle timer runs out. renderFrame returns 1 after a
 * bonus level, -1 once the player exits, and 0 otherwise.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Match-three game scene on an 8x8 board of gems.
 */
public final class GemBoard {

	/**
	 * state is the mode read by renderFrame and the input handlers. pendingState and pendingFlags
	 * hold a change queued by queueState, which is applied at the start of the next frame so the
	 * mode never switches in the middle of drawing.
	 */
	private int state, pendingState, pendingFlags;
	/**
	 * stateStart is the tick at which the current state began and is the base for every timed
	 * animation; resumeState is the state that the startup pause (12) moves to.
	 */
	private int stateStart, resumeState;
	/**
	 * Tick clock at 256 ticks per second, advanced only by renderFrame. It is static, so it keeps
	 * counting across instances, and all timing works on differences from it.
	 */
	static int time;
	/**
	 * When set, the next renderFrame treats its delta as zero; entering state 2 sets it.
	 */
	static boolean restart;

	/**
	 * Makes renderFrame return -1; it is set together with exitRequested when the player leaves a
	 * game-over state.
	 */
	private boolean finished;
	/**
	 * Set when the bonus sequence completes; renderFrame reports it once as 1 and then clears it.
	 */
	private boolean levelEnded;
	/**
	 * Frames, not ticks, spent in the startup pause (12).
	 */
	private int idleFrames;

	/**
	 * One sprite per gem type 0..6, indexed by Gem.type.
	 */
	Sprites.Sprite[] gemSprites;
	Sprites.Sprite cursorSprite;

	BitmapFont textFont;
	BigFont bigFont;

	// dimensions of a gem (all should match)
	private int gemWidth = 0;
	/**
	 * Taken from the first gem sprite during loading; every board position calculation assumes all
	 * seven gems share this size.
	 */
	private int gemHeight = 0;

	// state
	Gem[][] grid;
	/**
	 * Pool of 16 detached gems that animate cleared gems falling away; type -1 marks a free slot.
	 */
	Gem[] fallingGems;
	/**
	 * 256 colours read from the copper-bar resource and shared through GameState.copper.
	 */
	int[] palette;
	/**
	 * Pool of 16 score pop-ups; active 0 marks a free slot.
	 */
	Effect[] effects;
	/**
	 * matchCount counts lines cleared toward bonusTarget, adding one per line whatever its length.
	 */
	int matchCount, bonusTarget;
	/**
	 * Cell under the cursor, column then row, each 0..7.
	 */
	int cursorCol, cursorRow;
	/**
	 * Tick of the last touch inside the board, used to tell a fresh tap from a quick second tap.
	 */
	long lastTouch;
	/**
	 * Direction of the player's pending swap from the cursor cell. It is zero while cascades
	 * resolve, which is how resolveSwap tells a player swap from a refill.
	 */
	int swapDx, swapDy;
	/**
	 * Sum of Gem.updateTarget over all 64 cells this frame; swap resolution waits until it falls
	 * below 64.
	 */
	int movingCount;
	/**
	 * A three-gem line scores basePoints + comboBonus; comboBonus grows by 10 with each cascade
	 * pass of one move.
	 */
	int basePoints = 10, comboBonus = 0;
	/**
	 * Tick from which the idle timer counts; states that must not time out reset it every frame.
	 */
	long lastMove;
	/**
	 * Idle ticks allowed before timeout: 2560 at start, which is 10 seconds at 256 ticks per
	 * second.
	 */
	int idleLimit;

	/** score of the current game */
	public int score = 0;
	public int moves = 0;
	/** number of bonus levels reached */
	public int bonusLevels = 0;
	/** set when the scene wishes to exit the game */
	public boolean exitRequested;

	/**
	 * Shared generator used through nextRandom and reseeded by loadLevel.
	 */
	static private Random random;
	/**
	 * Fixed-point sine table: entries 0..255 form one full cycle with 64 entries per quarter, and
	 * entries 256..319 repeat entries 0..63.
	 */
	public static short[] sineTable = new short[320];
	public final int maxIntensity = 128;
	/**
	 * Table entries per quarter cycle, used when mirroring the first quarter.
	 */
	public final int quarterCycle = 64;
	/**
	 * Peak table value; fixedMul scales the unit result of 256 down to this.
	 */
	public final int sineAmplitude = 155;

	/**
	 * Resets the flags, builds the sine table and seeds the generator from the clock. It then
	 * queues the loading state, so sprites and the board are created on the first rendered frame.
	 */
	public GemBoard(int startLevel) {
		restart = false;
		finished = false;
		exitRequested = false;
		state = 0;
		pendingState = 0;
		pendingFlags = 0;
		stateStart = 0;
		initSineTable();

		random = new Random(System.currentTimeMillis());
		queueState(1, 0);
	}

	/**
	 * pendingFlags becomes flags + 1, so it is nonzero even for flags 0 and marks the change as
	 * pending. A second call before the next frame replaces the first, so the last state queued in
	 * a frame wins.
	 */
	private void queueState(int newState, int flags) {
		pendingFlags = 1 + flags;
		pendingState = newState;
	}

	/**
	 * Switches to the queued state and restarts stateStart at the current tick. It then runs the
	 * entry actions for states 2, 7 and 12 unless bit 4 of pendingFlags is set.
	 */
	private void applyState() {
		if (pendingFlags == 0)
			return;

		// With flags 0, pendingFlags is 1 and bit 4 is clear, so the entry actions run.
		boolean resetTime = (pendingFlags & 4) == 0;

		if ((pendingFlags & 2) == 0)
			switch (state) {
			}

		state = pendingState;
		pendingState = 0;
		stateStart = time;

		if (resetTime) {
			pendingFlags = 0;
			switch (state) {
				case 2: // cursor moving
					// Entering play resets the combo, and restart zeroes the next frame's delta.
					comboBonus = 0;
					restart = true;
					break;
				case 7: // bonus wipe
					// drawBonusFill removes one gem per step and ends the bonus when this reaches
					// zero.
					bonusSteps = 8;
					break;
				case 12: // startup pause
					idleFrames = 0;
					break;
			}
		}
		pendingFlags = 0;
	}

	public final int renderFrame(Graphics gc, int delta, int keys) {
		if (restart) {
			restart = false;
			delta = 0;
		}

		// Clamping to 128 ms stops a stall from jumping animations; 128 ms becomes 32 ticks.
		if (delta > 128)
			delta = 128;

		// Integer conversion at 256 ticks per second: 40 ms gives 10240 / 1000 = 10 ticks, and
		// deltas under 4 ms give 0.
		delta = delta * 256 / 1000; // convert to ticks

		time += delta;
		// Because this runs after time advances, a state queued during the previous frame gets a
		// stateStart equal to this frame's time.
		applyState();

		switch (state) {
			case 1: { // loading
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);

				// load sprites
				gemSprites = new Sprites.Sprite[7];
				for (char i = 0; i < 7; i++) {
					// Builds the names /blocka.bin through /blockg.bin from i.
					String gemSpriteFile = "/block#.bin".replace('#', (char) ('a' + i));
					gemSprites[i] = Sprites.Sprite.load(gemSpriteFile, 0, null, null);
				}
				// initBoard below and all layout code need these sizes, so they are set before the
				// board is built.
				gemWidth = gemSprites[0].width;
				gemHeight = gemSprites[0].height;

				cursorSprite = Sprites.Sprite.load("/cursor.bin", 0, null, null);

				textFont = new BitmapFont("/letter.bin", 32);
				bigFont = new BigFont("/arialblack.bin", 128);

				initBoard();

				// prepare the palette for the copperbar
				palette = new int[256];
				byte[] buffer = Platform.readResource("/copperbar.bin");
				for (int i = 0; i < 256; i++) {
					// Each colour is a 4-byte little-endian int, so the resource must hold at
					// least 1024 bytes.
					int color = readInt(buffer, i * 4);
					palette[i] = color;
				}
				GameState.copper = palette;
				GameState.copperPos = 0;

				// After the 20-frame pause of state 12, the READY intro (9) plays, and drawReady
				// then queues play (2).
				resumeState = 9;
				queueState(12, 0);
				break;
			}
			case 2:
			case 3: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				drawGems(gc);
				drawCursor(gc);
				updateGems(delta);
				updateFalling(delta);
				drawFalling(gc);
				drawEffects(gc);
				drawScoreBar(gc);
				drawBonusBar(gc);
				// checkBonusGoal, ensurePlayable and checkTimeout can each queue a state in the
				// same frame. Since queueState overwrites, a timeout (11) wins over game over (8),
				// which wins over the bonus (6).
				checkBonusGoal();

				if (state == 2 || state == 3) {
					ensurePlayable();
					checkTimeout();
				}
				break;
			}
			case 4:
			case 5: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				drawGems(gc);
				updateGems(delta);

				// Only a player swap has a nonzero direction. While cascades resolve, the idle
				// timer restarts every frame so refills don't use up the player's time.
				if (swapDx == 0 && swapDy == 0)
					lastMove = time;

				// Waits until the summed updateTarget results drop below 64 before checking the
				// board.
				if (movingCount < 64)
					resolveSwap();

				updateFalling(delta);
				drawFalling(gc);
				drawEffects(gc);
				drawScoreBar(gc);
				drawBonusBar(gc);
				break;
			}
			case 6: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				drawGems(gc);
				updateGems(delta);
				updateFalling(delta);
				drawFalling(gc);
				drawEffects(gc);
				drawScoreBar(gc);
				drawBonusFlash(gc);
				// Holding lastMove at time keeps the time bar empty and stops a timeout during the
				// bonus.
				lastMove = time;
				break;
			}
			case 7: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				drawGems(gc);
				updateGems(delta);
				updateFalling(delta);
				drawFalling(gc);
				drawEffects(gc);
				drawScoreBar(gc);
				drawBonusFill(gc);
				lastMove = time;
				break;
			}
			case 8:
			case 11: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				drawGems(gc);
				updateGems(delta);
				updateFalling(delta);
				drawFalling(gc);
				drawEffects(gc);
				drawScoreBar(gc);
				drawBonusBar(gc);
				drawGameOver(gc);

				// In timeout (11) the time bar blinks: bit 32 of time flips every 32 ticks.
				// lastMove then alternates between time - idleLimit, which draws a full bar, and
				// time, which draws an empty one.
				if (state == 11) {
					if ((time & 32) == 0)
						lastMove = time - idleLimit;
					else
						lastMove = time;
				} else
					lastMove = time;
				// Scrolls the copper palette one step every 8 ticks.
				GameState.copperPos = time >> 3;
				break;
			}
			case 9:
			case 10: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				drawGems(gc);
				updateGems(delta);
				updateFalling(delta);
				drawFalling(gc);
				drawEffects(gc);
				drawScoreBar(gc);
				drawBonusBar(gc);
				checkBonusGoal();
				drawReady(gc);
				lastMove = time;
				GameState.copperPos = time >> 3;
				break;
			}
			case 12: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				idleFrames++;
				// After 21 frames the pause ends and resumeState is queued.
				if (idleFrames > 20)
					queueState(resumeState, 0);
				break;
			}
			default: {
				gc.setColor(0x85BA28);
				gc.fillRect(0, 0, Platform.width, Platform.height);
				break;
			}
		}
		if (levelEnded) {
			levelEnded = false;
			return 1;
		}
		return finished ? -1 : 0;
	}

	// the next level's gems come from its code
	public final void loadLevel(String code) {
		// java.util.Random is deterministic for a given seed, so the same code gives the same gem
		// sequence from this call on.
		random.setSeed(code.hashCode());
	}

	public final void onMessage(String msg) {
	}

	////////////////////////////////////////////////////////////////////////////

	// reads a little-endian int
	private int readInt(byte[] a, int off) {
		int val = 0;
		for (int i = 0; i < 4; i++)
			val = (val << 8) + (a[off + 3 - i] & 0xff);
		return val;
	}

	////////////////////////////////////////////////////////////////////////////

	private void drawScoreBar(Graphics gc) {
		// The top band is one text line plus height/32 of margin. The score sits on the left, and
		// the idle bar runs from offx past 11/16 of the width to 15/16.
		int maxHeight = Platform.height / 32 + textFont.lineHeight;
		gc.setColor(0x6C50AA);
		gc.fillRect(0, 0, Platform.width, maxHeight);

		int y = Platform.height / 64;
		textFont.drawString(gc, "SCORE: " + score, Platform.width / 16, y, 0);
		int offx = textFont.drawString(gc, "", Platform.width
				/ 16 * 11, y, 0);

		// draw time bar
		int x = Platform.width / 16 * 11 + offx;
		int w = Platform.width / 16 * 15 - x;

		// calculate fill
		int filled = ((int) (time - lastMove)) * w / idleLimit;
		// The fill grows with idle time: with idleLimit 2560 and 1280 ticks idle, filled is w/2.
		// The clamp keeps it from overdrawing the bar.
		if (filled >= w)
			filled = w;

		gc.setColor(0x36DE23);
		gc.fillRect(x, y, w, textFont.lineHeight);

		// Draws b rectangles, each one pixel further out, giving a border width/88 pixels thick.
		int i, b = Platform.width / 88;
		gc.setColor(0x650032);
		for (i = 0; i < b; i++)
			gc.drawRect(x - i, y - i, w + 2 * i, textFont.lineHeight + 2 * i);

		gc.setColor(0xE80024);
		gc.fillRect(x, y + 1, filled, textFont.lineHeight - 1);
	}

	private void checkTimeout() {
		// Strictly greater, so the timeout fires on the first frame in which idle time exceeds
		// idleLimit; state 11 then blinks the bar and waits for the player to exit.
		if ((int) (time - lastMove) > idleLimit)
			queueState(11, 0);
	}

	private void drawBonusBar(Graphics gc) {
		int maxHeight = Platform.height / 32 + textFont.lineHeight;
		gc.setColor(0x6C50AA);
		gc.fillRect(0, Platform.height - maxHeight, Platform.width,
				maxHeight);

		int y = Platform.height - Platform.height / 64
				- textFont.lineHeight;
		int offx = textFont.drawString(gc, "BONUS: ",
				Platform.width / 16, y, 0);

		// draw bonus bar
		int w = Platform.width / 16 * 15 - offx - Platform.width
				/ 16;

		// calculate fill
		if (matchCount >= bonusTarget)
			matchCount = bonusTarget;
		// The clamp above writes the field, so checkBonusGoal's equality test still fires if a
		// cascade overshot the target. This works because drawBonusBar runs before checkBonusGoal
		// wherever both are called. bonusTarget starts at 8 and only grows, so the division is
		// never by zero.
		int filled = w * matchCount / bonusTarget;

		gc.setColor(0xCED1E8);
		gc.fillRect(offx + Platform.width / 16, y, w, textFont.lineHeight);

		int i, b = Platform.width / 88;
		gc.setColor(0x650032);
		for (i = 0; i < b; i++)
			gc.drawRect(offx + Platform.width / 16 - i, y - i, w + 2 * i,
					textFont.lineHeight + 2 * i);

		gc.setColor(0xFB890A);
		gc.fillRect(offx + Platform.width / 16, y + 1, filled,
				textFont.lineHeight - 1);
	}

	private void checkBonusGoal() {
		// Relies on drawBonusBar having clamped matchCount to bonusTarget earlier in the frame.
		if (matchCount == bonusTarget) {
			bonusLevels++;
			queueState(6, 0);
		}
	}

	/**
	 * Sets each cell's target to its pixel origin in 8.8 fixed point, centring the board. For
	 * example, a width of 240 with 24-pixel gems leaves 48, so column 0 starts at x 24. The added
	 * 128 is half a pixel.
	 */
	private void layoutGems() {
		// calculate board placement
		// for simplicity all gems are required to be of the same size
		int spareWidth = Platform.width - 8 * gemWidth;
		int spareHeight = Platform.height - 8 * gemHeight;
		int ox = (spareWidth >> 1);
		int oy = (spareHeight >> 1);

		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				grid[x][y].targetX = (ox + x * gemWidth) << 8;
				grid[x][y].targetY = (oy + y * gemHeight) << 8;
				grid[x][y].targetX += 128;
				grid[x][y].targetY += 128;
			}
	}

	private void initBoard() {
		// Row 1 is read row by row, row 0 first, so the bottom row gets delays 0..14 and the top
		// row 42..56. Gems therefore appear from the bottom-left corner, moving diagonally upward.
		char[][] startDelays = { {}, {
				42, 44, 46, 48, 50, 52, 54, 56,
				36, 38, 40, 42, 44, 46, 48, 50,
				30, 32, 34, 36, 38, 40, 42, 44,
				24, 26, 28, 30, 32, 34, 36, 38,
				18, 20, 22, 24, 26, 28, 30, 32,
				12, 14, 16, 18, 20, 22, 24, 26,
				6, 8, 10, 12, 14, 16, 18, 20,
				0, 2, 4, 6, 8, 10, 12, 14,
		} };

		bonusLevels = 1;

		// calculate board placement
		// for simplicity all gems are required to be of the same size
		int spareWidth = Platform.width - 8 * gemWidth;
		int spareHeight = Platform.height - 8 * gemHeight;
		int ox = (spareWidth >> 1);
		int oy = (spareHeight >> 1);

		int v = nextRandom() & 1;
		grid = new Gem[8][8];

		// The whole board is regenerated until findMatches(true) finds no ready-made line, so play
		// starts without free points.
		do {
			int s = 0;
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++) {
					grid[x][y] = new Gem();
					grid[x][y].x = (ox + x * gemWidth) << 8;
					grid[x][y].y = (oy + y * gemHeight) << 8;
					grid[x][y].targetX = grid[x][y].x;
					grid[x][y].targetY = grid[x][y].y;
					grid[x][y].type = nextRandom()
							% 7;
					grid[x][y].setMode(5);
					// Cell (0,7) has delay 0 and starts at time + 100; cell (7,0) has delay 56 and
					// starts at time + 212.
					grid[x][y].startTime = time
							+ 100
							+ startDelays[1][s++]
							* 2;
				}

		} while (findMatches(true) != 0);

		// Targets get the half-pixel offset here, while x and y above were set without it.
		layoutGems();

		// other initialization
		cursorCol = 0;
		cursorRow = 0;
		score = 0;
		moves = 0;
		basePoints = 10;
		comboBonus = 0;
		idleLimit = 2560;

		bonusTarget = 25;
		// The first level needs 8 cleared lines to reach the bonus.
		bonusTarget = 8;

		// temp containers: 16 falling gems and 16 effects

		fallingGems = new Gem[16];
		for (int i = 0; i < 16; i++) {
			fallingGems[i] = new Gem();
			fallingGems[i].type = -1; // disabled
		}
		effects = new Effect[16];
		for (int i = 0; i < 16; i++) {
			effects[i] = new Effect();
			effects[i].active = 0;
		}

		// Both the idle timer and tap detection start counting from now.
		lastMove = time;
		lastTouch = time;
	}

	private void drawGems(Graphics gc) {
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				int sx = grid[x][y].x >> 8;
				int sy = grid[x][y].y >> 8;

				int t = grid[x][y].type;
				int f = grid[x][y].frame;
				// Cleared cells (type -1) are not drawn while they wait for dropGems.
				if (t == -1)
					continue;
				gemSprites[t].draw(gc, f, sx, sy);
			}
	}

	private void drawCursor(Graphics gc) {
		// calculate board placement
		// for simplicity all gems are required to be of the same size
		int spareWidth = Platform.width - 8 * gemWidth;
		int spareHeight = Platform.height - 8 * gemHeight;
		int ox = (spareWidth >> 1);
		int oy = (spareHeight >> 1);

		int sx = ox + cursorCol * gemWidth;
		int sy = oy + cursorRow * gemHeight;
		// Normal cursors step one frame every 16 ticks through the first half of the sheetWidth
		// frame indices; a selected cursor (state 3) uses the same frame offset into the second
		// half.
		int f = (time >> 4) % (cursorSprite.sheetWidth / 2);

		if (state == 2)
			cursorSprite.draw(gc, f, sx, sy);
		else
			cursorSprite.draw(gc, f + (cursorSprite.sheetWidth / 2), sx, sy);
	}

	private void updateGems(int delta) {
		movingCount = 0;
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				movingCount += grid[x][y].updateTarget(delta);
				grid[x][y].slide(delta);
			}
	}

	/**
	 * Pixel x of a column's left edge, matching layoutGems without the half pixel; findMatches
	 * shifts it left by 8 to place score effects.
	 */
	public final int gemX(int column) {
		int spareWidth = Platform.width - 8 * gemWidth;
		int ox = (spareWidth >> 1);
		return ox + column * gemWidth;
	}

	public final int gemY(int row) {
		int spareHeight = Platform.height - 8 * gemHeight;
		int oy = (spareHeight >> 1);
		return oy + row * gemHeight;
	}

	/**
	 * Runs in state 5 once the gems settle. A player swap that made no line is swapped back; a
	 * pass with no lines ends the move; otherwise the lines are dropped and the check repeats on
	 * the next settled frame.
	 */
	private void resolveSwap() {
		int matches;

		matches = findMatches(false);

		// move back if we didn't move any gems
		if (matches == 0 && (swapDx != 0 || swapDy != 0)) {
			swapGems(cursorCol, cursorRow, cursorCol + swapDx, cursorRow
					+ swapDy);
			queueState(2, 0);
			swapDx = 0;
			swapDy = 0;
			return;
		}
		// A move that made lines restarts the idle timer.
		lastMove = time;
		swapDx = 0;
		swapDy = 0;

		if (matches == 0) {
			comboBonus = 0;
			queueState(2, 0);
		} else {
			// The state stays 5, so resolveSwap runs again with zero direction to check the
			// refill. Each pass adds 10: with basePoints 10, a triple scores 10 on the first pass
			// and 20 on the second.
			dropGems();
			comboBonus += 10;
		}
	}

	/**
	 * Finds every horizontal and vertical run of three to five equal types. With preCheck it
	 * returns 1 at the first run and changes nothing. Otherwise it scores each run, spawns effects
	 * and falling copies, counts matchCount, and sets the matched cells to -1. It returns 1 if any
	 * run was found, else 0.
	 */
	private int findMatches(boolean preCheck) {
		int tx[][] = new int[8][8];
		int ty[][] = new int[8][8];
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				// Horizontal runs are marked in tx and vertical runs in ty. Marking in one copy
				// doesn't hide a gem from the other direction, so a gem in both a row and a column
				// line counts for both.
				tx[x][y] = ty[x][y] = grid[x][y].type;
			}
		int matches = 0;

		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++) {
				// x < 6 keeps x+2 on the board. The nested tests pick five, four or three gems
				// starting at x, and the run is set to -1 so later starts inside it aren't scored
				// again as shorter lines.
				if (tx[x][y] != -1 && x < 6
						&& tx[x][y] == tx[x + 1][y] && tx[x][y] == tx[x + 2][y]) {
					if (x + 3 < 8
							&& tx[x][y] == tx[x + 3][y]) {
						if (x + 4 < 8
								&& tx[x][y] == tx[x + 4][y]) {
							matches = 1;
							if (preCheck == false) {
								// Five in a row scores three times the line value, 30 with
								// basePoints 10 and no combo; the effect is centred on the middle
								// gem, x+2.
								int points = 3
										* (basePoints + comboBonus);
								score += points;
								spawnEffect(gemX(x + 2) << 8, gemY(y) << 8, points);
								matchCount++;
								for (int i = 0; i < 5; i++) {
									spawnFalling(x + i, y);
									tx[x + i][y] = -1; // disable it, but keep coordinates
								}
							} else
								return 1; // 5 in a row > 4 in a row > triple
						} else {
							matches = 1;
							if (preCheck == false) {
								// Four in a row scores double; the effect sits between the second
								// and third gems.
								int points = 2
										* (basePoints + comboBonus);
								score += points;
								spawnEffect((gemX(x + 1) + gemWidth / 2) << 8, gemY(y) << 8, points);
								matchCount++;
								for (int i = 0; i < 4; i++) {
									spawnFalling(x + i, y);
									tx[x + i][y] = -1; // disable it, but keep coordinates
								}
							} else
								return 1; // 4 in a row > triple
						}
					} else {
						matches = 1;
						if (preCheck == false) {
							int points = basePoints + comboBonus;
							score += points;
							spawnEffect(gemX(x + 1) << 8, gemY(y) << 8, points);
							matchCount++;
							for (int i = 0; i < 3; i++) {
								spawnFalling(x + i, y);
								tx[x + i][y] = -1; // disable it, but keep coordinates
							}
						} else
							return 1; // triple
					}
				}

				if (ty[x][y] != -1 && y < 6
						&& ty[x][y] == ty[x][y + 1] && ty[x][y] == ty[x][y + 2]) {
					if (y + 3 < 8
							&& ty[x][y] == ty[x][y + 3]) {
						if (y + 4 < 8
								&& ty[x][y] == ty[x][y + 4]) {
							matches = 1;
							if (preCheck == false) {
								int points = 3
										* (basePoints + comboBonus);
								score += points;
								spawnEffect(gemX(x) << 8, gemY(y + 2) << 8, points);
								matchCount++;
								for (int i = 0; i < 5; i++) {
									spawnFalling(x, y + i);
									ty[x][y + i] = -1; // disable it, but keep coordinates
								}
							} else
								return 1; // 5 in a row > 4 in a row > triple
						} else {
							matches = 1;
							if (preCheck == false) {
								int points = 2
										* (basePoints + comboBonus);
								score += points;
								spawnEffect(gemX(x) << 8, (gemY(y + 1) + gemHeight / 2) << 8, points);
								matchCount++;
								for (int i = 0; i < 4; i++) {
									spawnFalling(x, y + i);
									ty[x][y + i] = -1; // disable it, but keep coordinates
								}
							} else
								return 1; // 4 in a row > triple
						}
					} else {
						matches = 1;
						if (preCheck == false) {
							int points = basePoints + comboBonus;
							score += points;
							spawnEffect(gemX(x) << 8, gemY(y + 1) << 8, points);
							matchCount++;
							for (int i = 0; i < 3; i++) {
								spawnFalling(x, y + i);
								ty[x][y + i] = -1; // disable it, but keep coordinates
							}
						} else
							return 1; // triple
					}
				}
			}

		// The grid changes only after both scans: a cell cleared in either copy becomes -1.
		// spawnFalling ran earlier, so the falling copies carry the real type; a cell in both a
		// row and a column line gets two falling copies.
		if (!preCheck)
			for (int y = 0; y < 8; y++)
				for (int x = 0; x < 8; x++)
					if (tx[x][y] == -1 || ty[x][y] == -1) {
						grid[x][y].type = -1; // disable it, but keep coordinates
					}

		return matches;
	}

	private void dropGems() {
		int sy, ty;

		// start from bottom and check holes
		for (int x = 0; x < 8; x++) {
			// sy scans each column upward from the bottom, while ty stays on the lowest empty
			// cell.
			sy = ty = 7;

			for (int y = 0; y < 8; y++) {
				// Example with rows 5, 6 and 7 holding A, empty and B: B stays and ty moves to 6,
				// the hole at row 6 is passed over, and A at row 5 swaps down to row 6. Holes
				// collect at the top.
				if (grid[x][sy].type != -1)
					if (grid[x][ty].type == -1) {
						swapGems(x, sy, x, ty);
						grid[x][ty].setMode(1);
					}
				sy--;
				if (grid[x][ty].type != -1)
					ty--;
			}
		}

		// scan for empty gems and add new gems on top
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++) {
				if (grid[x][y].type == -1) {
					// nextRandom is non-negative, so % 7 gives types 0..6.
					grid[x][y].type = nextRandom() % 7;
					grid[x][y].setMode(1);
					// -4096 is -16 pixels in 8.8 fixed point, so new gems start above the top edge
					// and slide to the targets set by layoutGems.
					grid[x][y].y = -4096;
				}
			}

		// recalc positions
		layoutGems();
	}

	/**
	 * Flashes the bonus bar between full and empty every 16 ticks; after 256 ticks (one second) it
	 * queues the bonus wipe (7).
	 */
	private void drawBonusFlash(Graphics gc) {
		int maxHeight = Platform.height / 32 + textFont.lineHeight;
		gc.setColor(0x6C50AA);
		gc.fillRect(0, Platform.height - maxHeight, Platform.width,
				maxHeight);

		int y = Platform.height - Platform.height / 64
				- textFont.lineHeight;
		int offx = textFont.drawString(gc, "BONUS: ",
				Platform.width / 16, y, 0);

		// draw bonus bar
		int w = Platform.width / 16 * 15 - offx - Platform.width
				/ 16;

		// set color of flash
		if (((time - stateStart) >> 4 & 1) == 0)
			gc.setColor(0xFB890A);
		else
			gc.setColor(0xCED1E8);
		gc.fillRect(offx + Platform.width / 16, y, w, textFont.lineHeight);

		int i, b = Platform.width / 88;
		gc.setColor(0x650032);
		for (i = 0; i < b; i++)
			gc.drawRect(offx + Platform.width / 16 - i, y - i, w + 2 * i,
					textFont.lineHeight + 2 * i);

		// switch to bonus
		if ((time - stateStart) > 256)
			queueState(7, 0);
	}

	/**
	 * Steps left in the bonus wipe; it is set to 8 on entering state 7, and the bar shows
	 * bonusSteps/8 of its width.
	 */
	int bonusSteps;

	private void drawBonusFill(Graphics gc) {
		int maxHeight = Platform.height / 32 + textFont.lineHeight;
		gc.setColor(0x6C50AA);
		gc.fillRect(0, Platform.height - maxHeight, Platform.width,
				maxHeight);

		int y = Platform.height - Platform.height / 64
				- textFont.lineHeight;
		int offx = textFont.drawString(gc, "BONUS: ",
				Platform.width / 16, y, 0);

		// draw bonus bar
		int w = Platform.width / 16 * 15 - offx - Platform.width
				/ 16;

		// calculate fill
		int filled = w * bonusSteps / 8; // 8 is start amount of bonus steps

		gc.setColor(0xCED1E8);
		gc.fillRect(offx + Platform.width / 16, y, w, textFont.lineHeight);

		int i, b = Platform.width / 88;
		gc.setColor(0x650032);
		for (i = 0; i < b; i++)
			gc.drawRect(offx + Platform.width / 16 - i, y - i, w + 2 * i,
					textFont.lineHeight + 2 * i);
		gc.setColor(0xFB890A);
		gc.fillRect(offx + Platform.width / 16, y + 1, filled,
				textFont.lineHeight - 1);

		// remove a random gem every step, then drop new gems
		if ((time - stateStart) > 32) {
			// Each step lasts 32 ticks, so the eight steps take about one second.
			stateStart = time;

			// pick a random gem that is still on the board
			boolean enabled;
			int rx = 0, ry = 0;

			enabled = false;
			// Draws random cells until one still holds a gem. The wipe removes at most eight gems
			// and nothing refills between steps, so most cells qualify.
			while (enabled == false) {
				rx = (nextRandom()) % 8;
				ry = (nextRandom()) % 8;
				if (grid[rx][ry].type != -1)
					enabled = true;
			}

			spawnFalling(rx, ry);
			grid[rx][ry].type = -1;

			// drop gems and let them move/find combo
			bonusSteps--;
			// Levels up after the eighth step. The bonus target grows by half (8, 12, 18), base
			// points rise by 5, and the idle limit drops to 80% (2560 to 2048). dropGems refills
			// the eight holes, and state 5 resolves any lines they form.
			if (bonusSteps <= 0) {
				matchCount = 0;
				bonusTarget += bonusTarget / 2;
				basePoints += 5; // the drops are worth more
				idleLimit *= 8;
				idleLimit /= 10;
				dropGems();
				queueState(5, 0);
				// Makes renderFrame return 1 at the end of this frame.
				levelEnded = true;
			}
		}
	}

	/**
	 * Runs every frame during play. If a line already exists it returns at once. Otherwise it
	 * tries every horizontal and then every vertical adjacent swap, which are up to 112 full
	 * findMatches scans, and queues game over (8) if none makes a line.
	 */
	private void ensurePlayable() {
		// if we have available moves, return out
		if (findMatches(true) == 1)
			return;

		int h;
		// simply scan the grid for possible swap move
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 7; x++) {
				// here we test the swap itself
				h = grid[x][y].type;
				// Only the type values are swapped, not the Gem objects, so positions and modes
				// stay untouched and the swap back restores the board exactly.
				grid[x][y].type = grid[x + 1][y].type;
				grid[x + 1][y].type = h;

				int matches = findMatches(true);

				// and swap back
				h = grid[x][y].type;
				grid[x][y].type = grid[x + 1][y].type;
				grid[x + 1][y].type = h;

				if (matches > 0)
					return;
			}

		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 7; y++) {
				// here we test the swap itself
				h = grid[x][y].type;
				grid[x][y].type = grid[x][y + 1].type;
				grid[x][y + 1].type = h;

				int matches = findMatches(true);

				// and swap back
				h = grid[x][y].type;
				grid[x][y].type = grid[x][y + 1].type;
				grid[x][y + 1].type = h;

				if (matches > 0)
					return;
			}

		// it's game over
		queueState(8, 0);
	}

	/**
	 * Elapsed time is capped at 256, and size is 8.8 fixed point, so at 256 ticks the text is
	 * width/4 pixels. The call with a null gc measures the word, and its result times the pixel
	 * size centres it horizontally. GAME sits above the centre line and OVER below it.
	 */
	private void drawGameOver(Graphics gc) {
		// first zoom-in the text, then just keep it visible
		int t = time - stateStart;
		if (t > 256)
			t = 256;

		if (t > 0) {
			int size;

			// calculate text size
			size = t * (Platform.width / 4);

			// first make a rendering pass to check dimensions
			// which correspond to the actual rendering code below
			int x = bigFont.drawString(null, "GAME", size >> 8,
					((Platform.width << 8) - size) / 2,
					((Platform.height << 8) - size) / 2, 0x650032,
					0x859A28);
			bigFont.drawString(gc, "GAME", size >> 8,
					((Platform.width << 8) - x * (size >> 8)) / 2,
					((Platform.height << 8) - size) / 2, 0x650032,
					0x859A28);

			x = bigFont.drawString(null, "OVER", size >> 8,
					((Platform.width << 8) - size) / 2,
					((Platform.height << 8) + size) / 2, 0x650032,
					0x859A28);
			bigFont.drawString(gc, "OVER", size >> 8,
					((Platform.width << 8) - x * (size >> 8)) / 2,
					((Platform.height << 8) + size) / 2, 0x650032,
					0x859A28);
		}

	}

	/**
	 * After bit 0x100000 is masked off, keys must equal exactly one code, and each action accepts
	 * two codes. In play (2) the first pair selects the cursor gem and the others move the cursor.
	 * When a gem is selected (3) the first pair deselects it and the others try a swap. In game
	 * over the first pair exits.
	 */
	public final void onKeyPressed(int keys) {
		switch (state) {
		// very few keys actually used in the mode
			case 2: {
				switch (keys & ~0x100000) {
					case 1:
					case 16384:
						grid[cursorCol][cursorRow].setMode(3);
						queueState(3, 0);
						break;
					case 2:
					case 8192:
						cursorCol--;
						// Moving left from column 0 wraps to column 7; moving right wraps through
						// the modulo.
						if (cursorCol < 0)
							cursorCol = 7;
						break;
					case 4:
					case 32768:
						cursorCol++;
						cursorCol %= 8;
						break;
					case 8:
					case 2048:
						cursorRow--;
						if (cursorRow < 0)
							cursorRow = 7;
						break;
					case 16:
					case 131072:
						cursorRow++;
						cursorRow %= 8;
						break;
				}
				break;
			}
			case 3: {
				switch (keys & ~0x100000) {
					case 1:
					case 16384:
						grid[cursorCol][cursorRow].setMode(0);
						queueState(2, 0);
						break;
					case 2:
					case 8192:
						tryMove(-1, 0);
						break;
					case 4:
					case 32768:
						tryMove(+1, 0);
						break;
					case 8:
					case 2048:
						tryMove(0, -1);
						break;
					case 16:
					case 131072:
						tryMove(0, +1);
						break;
				}
				break;
			}
			case 8:
			case 11: {
				switch (keys & ~0x100000) {
					case 1:
					case 16384:
						finished = true;
						exitRequested = true;
						break;
				}
				break;
			}
		}
	}

	/**
	 * Rejects swaps that would leave the board. Otherwise it swaps at once and enters state 5,
	 * where resolveSwap keeps the swap only if it makes a line.
	 */
	private void tryMove(int dx, int dy) {
		if (cursorCol + dx < 0)
			return;
		if (cursorCol + dx >= 8)
			return;
		if (cursorRow + dy < 0)
			return;
		if (cursorRow + dy >= 8)
			return;

		swapDx = dx;
		swapDy = dy;
		swapGems(cursorCol, cursorRow, cursorCol + swapDx, cursorRow + swapDy);
		queueState(5, 0);
	}

	/**
	 * Swaps the Gem objects, so each keeps its current pixel position; setMode(1) and the new
	 * targets from layoutGems make both slide into their new cells.
	 */
	private void swapGems(int x1, int y1, int x2, int y2) {
		Gem h;
		h = grid[x1][y1];
		grid[x1][y1] = grid[x2][y2];
		grid[x2][y2] = h;

		grid[x1][y1].setMode(1);
		grid[x2][y2].setMode(1);
		layoutGems(); // recalc targets
	}

	/**
	 * Uses the first free slot. If all 16 slots are busy, the cleared gem disappears without a
	 * falling copy.
	 */
	private void spawnFalling(int x, int y) {
		for (int i = 0; i < 16; i++)
			if (fallingGems[i].type == -1) {
				fallingGems[i].x = grid[x][y].x;
				fallingGems[i].y = grid[x][y].y;
				fallingGems[i].targetX = grid[x][y].targetX;
				fallingGems[i].targetY = grid[x][y].targetY;
				fallingGems[i].type = grid[x][y].type;
				fallingGems[i].setMode(2);
				fallingGems[i].startFall();
				return;
			}
	}

	private void updateFalling(int delta) {
		for (int i = 0; i < 16; i++)
			if (fallingGems[i].type > -1) {
				fallingGems[i].step();
				fallingGems[i].slide(delta);
			}
	}

	private void drawFalling(Graphics gc) {
		for (int i = 0; i < 16; i++)
			if (fallingGems[i].type > -1) {
				int t = fallingGems[i].type;
				int f = fallingGems[i].frame;
				int sx = fallingGems[i].x >> 8;
				int sy = fallingGems[i].y >> 8;
				gemSprites[t].draw(gc, f, sx, sy);
			}
	}

	/**
	 * Uses the first inactive slot; the pop-up is dropped if all 16 slots are active.
	 */
	private void spawnEffect(int x, int y, int points) {
		for (int i = 0; i < 16; i++)
			if (effects[i].active == 0) {
				effects[i].start(x, y, points);
				return;
			}
	}

	private void drawEffects(Graphics gc) {
		for (int i = 0; i < 16; i++)
			if (effects[i].active == 1)
				effects[i].draw(gc);
	}

	private void drawReady(Graphics gc) {
		int size = -1;
		int a = 255;

		GameState.copperOn = true;
		// t runs at double speed: 64 elapsed ticks give t = 128.
		int t = (time - stateStart) << 1;
		// The first word grows over t 0..128, holds until 384, and shrinks back to 0 by 512.
		if (t > 512)
			size = -1;
		else if (t > 384)
			size = (512 - t) * 2; // flatten to zero (back from big size to 0)
		else if (t > 128)
			size = 256;
		else
			size = t * 2; // grow from 0 to big size

		// size/4 spans 0..64, a quarter sine cycle, which eases the growth; on the plateau it
		// reads sineTable[64], the peak, scaled by width/4 in 8.8.
		if (size > 0) {
			// calculate text size
			size = sin(size / 4) * (Platform.width / 4);

			// first make a rendering pass to check dimensions
			// which correspond to the actual rendering code below
			int x = bigFont.drawString(null, "READY", size >> 8,
					((Platform.width << 8) - size) / 2,
					((Platform.height << 8) - size / 2) / 2, 0x650032,
					0x859A28);
			bigFont.drawString(gc, "READY", size >> 8,
					((Platform.width << 8) - x * (size >> 8)) / 2,
					((Platform.height << 8) - size / 2) / 2, 0x650032,
					0x859A28);
		}

		// Before the original t reaches 384, the shifted t is negative, the last branch gives a
		// negative size, and nothing is drawn.
		t -= 384; // second text starts while the first one shrinks
		// Play starts once elapsed time passes 448 ticks, 1.75 seconds.
		if (t > 512) {
			queueState(2, 0);
		} else if (t > 384) {
			// Over shifted t 384..512, a fades from 255 to 0 while size grows by 8 per unit of t.
			a = 512 - t;
			a *= 2;
			if (a < 0)
				a = 0;
			if (a > 255)
				a = 255;
			size = ((t - 384) << 3) + 256;
		} else if (t > 128) {
			a = 255;
			size = 256;
		} else {
			a = 255;
			size = t * 2; // grow from 0 to big size
		}

		// The colour puts a*101>>8 in red (100 at full) and a*50>>8 in blue (49), with green zero,
		// so the text darkens as a falls.
		if (size > 0) {
			// calculate text size
			size = sin(size / 4) * (Platform.width / 4);

			// fade the text color with the alpha value
			int color = ((a * 50) >> 8) + 0 + (((a * 101) >> 8) << 16);

			// first make a rendering pass to check dimensions
			// which correspond to the actual rendering code below
			int x = bigFont.drawString(null, "", size >> 8,
					((Platform.width << 8) - size) / 2,
					((Platform.height << 8) - size / 2) / 2, color, 0x859A28);
			bigFont.drawString(gc, "", size >> 8,
					((Platform.width << 8) - x * (size >> 8)) / 2,
					((Platform.height << 8) - size / 2) / 2, color, 0x859A28);
		}
	}

	////////////////////////////////////////////////////////////////////////////

	public final void onKeyReleased(int keys) {
	}

	public final void onPointerPressed(int x, int y) {
		switch (state) {
			case 11:
			case 8: {
				finished = true;
				exitRequested = true;
				break;
			}
			case 2:
			case 3: {
				// calculate board placement
				// for simplicity all gems are required to be of the same size
				int spareWidth = Platform.width - 8 * gemWidth;
				int spareHeight = Platform.height - 8 * gemHeight;
				int ox = (spareWidth >> 1);
				int oy = (spareHeight >> 1);
				int interval = (int) (time - lastTouch);

				int cx = (x - ox) / gemWidth;
				int cy = (y - oy) / gemHeight;

				// The x < ox test is needed because integer division truncates toward zero: a
				// touch 5 pixels left of the board gives cx 0.
				if (x < ox || cx >= 8)
					return;
				if (y < oy || cy >= 8)
					return;

				lastTouch = time;

				// A tap more than 128 ticks (half a second) after the last one is fresh: it moves
				// the cursor and drops any selection. A quicker tap on a neighbour of the cursor
				// swaps with it; any other quick tap just moves the cursor.
				if (interval > 128) {
					// first touch
					cursorCol = cx;
					cursorRow = cy;
					if (state == 3)
						queueState(2, 0);
				} else {
					boolean moved = false;
					// check neighbor
					if (cx == cursorCol + 1 && cursorRow == cy) {
						moved = true;
						tryMove(+1, 0);
					}
					if (cx == cursorCol - 1 && cursorRow == cy) {
						moved = true;
						tryMove(-1, 0);
					}
					if (cx == cursorCol && cursorRow - 1 == cy) {
						moved = true;
						tryMove(0, -1);
					}
					if (cx == cursorCol && cursorRow + 1 == cy) {
						moved = true;
						tryMove(0, +1);
					}

					// second touch, move away
					if (moved == false) {
						queueState(2, 0);
						cursorCol = cx;
						cursorRow = cy;
					}
				}
				break;
			}
		}
	}

	public final void onPointerDragged(int x, int y) {
	}

	public final void onPointerReleased(int x, int y) {
	}

	// non-negative random int
	static final int nextRandom() {
		// Masking the sign bit keeps % results non-negative for board and type picks.
		return random.nextInt() & 0x7fffffff;
	}

	/**
	 * For angles i<<8 with i from 1 to 64, rotates the vector (256, 0) in 11 steps. Each step
	 * turns toward the remaining angle alpha - s by the factor v, which halves each time, and
	 * moves s by the next entry of steps. The resulting sine is scaled to sineAmplitude. The
	 * quarter is then mirrored into 65..128, negated into 128..255, and its start copied after
	 * 255.
	 */
	private void initSineTable() {
		int[] steps = { (1 << 13), 4836, 2555, 1297, 651, 325, 162, 81, 40, 20, 10 };

		sineTable[0] = 0;
		for (int i = 1; i < 65; i++) {
			int alpha = i << 8;

			int cos = 0, sin = 0, s = 0;

			if (alpha > 16384) {
				sin = 256;
				cos = 0;
				s = 64;
			} else if (alpha < -16384) {
				cos = 0;
				sin = -256;
				s = -16384;
			} else {
				cos = 256;
				sin = 0;
				s = 0;
			}

			int v = 256;
			for (int j = 0; j <= 10; j++) {
				int step = steps[j];
				int tcos = cos;
				int c = alpha - s;
				if (c < 0) {
					cos += fixedMul(sin, v);
					sin -= fixedMul(tcos, v);
					s -= step;
				} else {
					cos -= fixedMul(sin, v);
					sin += fixedMul(tcos, v);
					s += step;
				}
				v >>= 1;
			}

			// apply
			sineTable[i] = (short) (fixedMul(sin, sineAmplitude));
		}

		// mirror the first quarter cycle into the second
		for (int i = 0; i < 64; i++)
			sineTable[i + quarterCycle + 1] = sineTable[63 - i];

		// now build the negative half cycle from the positive one
		for (int i = 0; i < 128; i++)
			sineTable[i + 128] = (short) -sineTable[i];
		// Entries 256..319 repeat 0..63, so an index up to 64 past the end of the cycle reads the
		// right value without wrapping.
		System
				.arraycopy(sineTable, 0, sineTable, 256, 64);
	}

	/**
	 * Multiplies 8.8 fixed-point values through a long, so the intermediate product cannot
	 * overflow: fixedMul(256, 155) = 155.
	 */
	public static final int fixedMul(int a, int b) {
		return (int) (((long) a) * b >> 8);
	}

	/**
	 * The phase is masked to one 256-entry cycle, so negative and large phases wrap.
	 */
	public static final int sin(int phase) {
		return sineTable[phase & 255];
	}

}
