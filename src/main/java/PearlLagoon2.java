/*
 * Runs a pearl-matching puzzle on a MIDP canvas. The constructor sizes a square-cell board for the
 * screen, loads 100 row-run maps and the sprite images, and restores saved records; after that
 * everything moves through one integer state that handleKey advances and paint draws. A turn
 * starts in moveCursor and pressRow, which rotate a row of boardGrid. scanRow and floodMatch then
 * find groups of three or more, collectMatches scores them, removeCollected stages replacements in
 * dropGrid and dropPearls moves them in. startNextPhase then checks shells, cascades and remaining
 * moves. Board geometry and both grids are static, so Gem, Shell and the static draw helpers share
 * them; records go through SaveStore at fixed byte offsets.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board geometry, grids, fonts and images are static and the constructor overwrites them, so every
 * instance shares one board, and the static accessors and draw helpers depend on the constructor
 * having run first.
 */
public final class PearlLagoon2 {

	// Static members
	private static int highestLevel; // last level passed to AppState.reportProgress
	private static GameCanvas host;
	private static int screenWidth, screenHeight;
	/**
	 * Set by paint after two consecutive slow frames (slowCounter counts down from 2 and resets on
	 * any normal frame), and cleared by setupLevel for each level. While it is set, slides advance
	 * two steps, the selection outline skips a color, the goal blink is shorter, popups are capped
	 * at 3, and score and goal are drawn without outlines.
	 */
	private static boolean slowDevice;
	private static int slowCounter;
	/**
	 * Same slow-frame check as slowDevice, but it runs while the menu is active and nothing is
	 * playing; its result is passed to levelSelector.show.
	 */
	private static boolean introDone;
	private static int introCounter;
	private static Font bigFont, smallFont;
	/**
	 * Widest text among the digits 0 to 9 and "#" in smallFont, measured in the constructor and
	 * handed to the level selector and the message box.
	 */
	private static int labelWidth;
	private static final int MAP_WIDTH = 11;
	/**
	 * 100 maps of 11 bytes, one byte per board row: a zero byte means the row is unused; otherwise
	 * the high nibble is the first column and the low nibble the length. readFully in the
	 * constructor needs all 1100 bytes of levels.bin.
	 */
	private static byte[] levelData = new byte[100 * MAP_WIDTH];
	/**
	 * True when a twelfth of the screen is under 14 pixels; cells are then sized on a tenth of the
	 * screen, and setupLevel keeps only rows and columns 1 to 9.
	 */
	private static boolean smallLayout = false;
	/**
	 * Cells are square once the constructor runs, because both take the smaller of the two fits;
	 * fontBaseline is the height kept free above the board for the score line.
	 */
	private static int cellWidth, cellHeight, fontBaseline;

	private static int boardX, boardY; // base coords of grid (pixels)
	private static int tileSize; // size of a pearl tile in pixels
	/**
	 * Both grids are indexed [row][col], while setGem, getGem, placeGem and spawnGem take (col,
	 * row).
	 */
	private static Gem[][] boardGrid = new Gem[MAP_WIDTH][MAP_WIDTH]; // pearls on the board
	private static Gem[][] dropGrid = new Gem[MAP_WIDTH][MAP_WIDTH]; // pearls waiting to drop in
	private static int[] fillCount = new int[MAP_WIDTH]; // pearls waiting to drop into each column
	private static int[] runLength = new int[MAP_WIDTH]; // playable length of each row
	private static int[] runStart = new int[MAP_WIDTH]; // column where row begins
	private static int rowStart, rowCount; // first filled row, and how many
	private static int[] colSpan = new int[MAP_WIDTH]; // length of each column
	private static int[] colTop = new int[MAP_WIDTH]; // row where column begins
	private static int bandStart, bandWidth; // columns that could hold something
	/**
	 * Sum of the row lengths of the current map; it sets goalCount, the value passed to
	 * Shell.onCleared and the extra challenge time for small maps.
	 */
	private static int totalCells;

	/**
	 * moveOffset must reach plus or minus SCROLL_SPEED before the cursor moves a row, so a held
	 * key moves it on every fourth repeat.
	 */
	private static final int SCROLL_SPEED = 4;
	/**
	 * moveProgress value at which a slide completes one cell; the drawn shift is moveProgress
	 * sevenths of a cell.
	 */
	private static final int SLIDE_STEPS_BASE = 7;
	/**
	 * Idle milliseconds before the move hint appears; paint adds 512 ms per level, so level 10
	 * waits 15120 ms.
	 */
	private static final int STATUS_DELAY = 10000;
	private static final int MAX_SCORE_POPUPS = 6;
	/**
	 * Points per second left when a challenge is won: 25 seconds give 2500.
	 */
	private static final int TIME_POINTS = 100;

	// Matches found in the current pass
	private Vector matches = new Vector(40);
	private int foundCount; // rows where a rotation gives a match
	private int matchTotal;
	private int hintCol; // column the hint points to
	/**
	 * Set by scanRow each time it finds a group. findMoves stops scanning after its first hit, so
	 * after findMoves these describe the hinted group.
	 */
	private int matchCol, matchRow; // position of the last match found
	/**
	 * Color of the hinted group from Gem.getColor, used for the hint ring and its dots.
	 */
	private int hintColor;

	// Row selection and sliding
	private int selectedRow;
	private int moveOffset; // value from -4 to 4 while the cursor moves
	private int moveMode; // key of the current slide (LEFT or RIGHT)
	private int moveProgress; // 0 to 7 (when 7 it returns to 0)
	/**
	 * Signed count: a LEFT rotation adds one and a RIGHT rotation subtracts one. pressRow reduces
	 * it modulo the row length, so a full turn counts as no move, and state 13 undoes it one cell
	 * per call.
	 */
	private int moveSteps; // number of rotations done on the selected row
	private boolean reversed; // slide was turned back before completing

	// Colors used in outline animation
	private int[] outlineColors = new int[13];
	/**
	 * Starts at 0 on each level and after a zen refill, and rises by one for each slide that leads
	 * to shell movement or a match; each change is passed to Gem.setDifficulty.
	 */
	private int difficulty;

	// Dialog boxes: message box, main menu, level select
	private MessageBox messageBox;
	private MainMenu menuBox;
	private LevelMenu levelSelector;
	private int levelSelectIndex;

	private String flashText; // text shown on bigFont in the middle of the board
	private long flashUntil; // time limit in milliseconds

	/**
	 * Working color stops for drawScene: five RGB entries copied from one of the two palettes and
	 * then drifted at random line by line.
	 */
	private static short[][] paletteBuf = new short[5][3];
	private static final short[][] palettes = {
			{ 0, 132, 194 }, { 252, 172, 28 } };

	private static Image overlayImage;
	private static Image gradientsImage, palmImage;
	private static Image backBuffer;
	/**
	 * Set by drawScene and cleared at the end of every paint; while it is set, paint copies the
	 * whole back buffer instead of working only inside the clip rectangle.
	 */
	private static boolean fullRepaint = true;

	// Clip rectangle
	private static int clipX, clipY, clipW, clipH;

	// Background tile
	private static Image lagoonTile;

	// Pearls and shells tileset
	public static Image pearlsImage;

	// Moai and arrows tileset
	public static Image moaiImage;

	// Current screen or game phase
	private int state, previousState;

	// Score (main result of the game)
	private static int scoreX = 4;
	/**
	 * With scoreX, the top-left anchor of the score text; the constructor moves it to (2, 0) on
	 * small screens, and the timer and goal counter share its row.
	 */
	private static int scoreY = 2;
	private int score;
	private int displayedScore; // number that grows progressively
	/**
	 * Counts frames while displayedScore catches up; bit 1 switches the score between orange and
	 * white every two frames.
	 */
	private int scoreBlink = 0;

	// Score popups showing recent matches
	private Vector popups = new Vector(MAX_SCORE_POPUPS);
	/**
	 * Points scored since the current chain of cascades began; startNextPhase resets it when a
	 * turn settles with no match.
	 */
	private int chainScore;

	// Challenge timer position
	private static int timerX, timerY;

	/**
	 * resumeGame adds the paused span to it, so the levelSeconds that paint derives from it
	 * exclude pauses.
	 */
	private long phaseStart; // time when the level started
	/**
	 * Time of the last cursor or slide input; the tutorial arrows in paint reappear after 20 s
	 * without input and reset it after 27.5 s.
	 */
	private long lastActionTime;
	/**
	 * Base time for the idle hint; it is set when play starts (2 s ahead), on every slide and
	 * whenever a turn settles.
	 */
	private long idleSince;
	/**
	 * Time the pause menu opened, used by resumeGame to shift phaseStart.
	 */
	private long pausedAt;

	// Elapsed time in current level and game
	private int levelSeconds;
	/**
	 * Seconds of the levels already finished in this game; updateTimers adds the running level to
	 * it.
	 */
	private int completedSeconds;
	/**
	 * Challenge seconds remaining, recomputed in paint as timeLimit minus levelSeconds and clamped
	 * at 0.
	 */
	private int timeLeft;

	/**
	 * True from game start until endGameSession; the stats menu option calls updateTimers only
	 * while it is set.
	 */
	private boolean gameStarting;
	/**
	 * True while the board is drawn and timed; false in dialogs and menus.
	 */
	private boolean playing;
	private boolean paused;

	// Goal elements
	private static int goalX, goalY;
	/**
	 * Set when a board outside zen has no moves, or when the challenge timer runs out with no
	 * pearl gliding; updateEndOfLevel opens game over once the gliding pearls have landed short of
	 * the goal.
	 */
	private boolean failed;
	private boolean exitRequested;
	/**
	 * Set in paint rather than in the move logic, once the shown goal counter has caught up and
	 * collectedCount has reached goalCount.
	 */
	private boolean goalReached;
	private int goalCount;
	private int shownCollected; // number of goal elements shown in screen
	private int goalBlink;
	private int collectedCount; // total of collected goal elements

	// Collected black pearls that glide to the goal counter
	private Vector glidingPearls = new Vector(20);
	/**
	 * Plain pearl used only to draw the gliding pearls.
	 */
	private Gem blankGem = Gem.newBlank();

	// Glitter animation on a random pearl
	private int nudgeRow; // row of the glittering pearl
	private int nudgeX, nudgeY;
	/**
	 * Glitter size for each frame, growing to 3 and shrinking back; drawNudge clips a square of
	 * nudgeSize plus twice the size around nudgeX, nudgeY.
	 */
	private int[] nudgeFrames = { 0, 1, 2, 3, 3, 2, 1, 0 };
	/**
	 * Sprite offsets into moaiImage for each glitter size, indexed by the value taken from
	 * nudgeFrames.
	 */
	private int[] nudgeOffX = { 13, 0, 0, 15 };
	private int[] nudgeOffY = { 65, 52, 63, 50 };
	private int nudgeDX, nudgeDY;
	/**
	 * Indexed by tile size class: 0 for 11-pixel tiles, 1 for 15 and 2 for 19, as chosen in the
	 * constructor.
	 */
	private static final int[] tileOffsets = { 2, 5, 9 }; // left of glitter frame
	private static final int[] tileShifts = { -1, 1, 2 }; // top of glitter frame
	private int nudgeFrame;
	private long nudgeStart; // time of the first animation frame
	private long nudgeDue; // time when the next glitter may start
	/**
	 * Milliseconds after nudgeStart before frames begin to advance; after that drawNudge advances
	 * on every call.
	 */
	private int nudgeDelay = 174;
	/**
	 * Glitter size skipped when tiles are smaller than 19 pixels.
	 */
	private int nudgeSkip = 3;
	private int nudgeSize = 9;
	private Gem nudgeGem;
	private boolean nudging;

	/**
	 * Zero-based; dialogs show currentLevel + 1.
	 */
	private int currentLevel;
	/**
	 * Highest level reached outside zen, saved as one byte; reaching 2 unlocks zen, 5 unlocks
	 * challenges and 12 unlocks stats.
	 */
	private int unlockedLevel;

	// Dialog boxes text (reusable arrays)
	private String[] levelIntro = {
			"Goal:",
			"",
			"Collect at least",
			""
	};
	private String[] levelResult = {
			"", "", "- - - - -", "", "", ""
	};
	private static final String[] medalNames = {
			"BRONZE Medal", "SILVER Medal", "GOLD Medal"
	};
	private static final String[] medalNamesShort = {
			"Bronze medal", "Silver medal", "Gold medal"
	};
	/**
	 * Highest challenge index the selector allows: 4 after level 5, then currentLevel - 1 at each
	 * later multiple of 5 below 100.
	 */
	private int selectorMax;
	/**
	 * Challenge result lines; updateEndOfLevel fills 1, 2, 4, 5, 7, 8, 10 and 11.
	 */
	private String[] resultLines = {
			"", "", "", "", "", "", "", "", "", "", "", ""
	};
	private String[] challengeLines = { "Beat your score",
			"and your time",
			"to earn medals!", "", "", "", ""
	};

	// Best results per challenge: score, time, medal
	private int[][] bestScores = new int[100][3];
	private int timeLimit;
	/**
	 * 0 starts at level 0, 1 continues at unlockedLevel, 3 is zen and 4 is challenge;
	 * endGameSession sets -1 when no game runs.
	 */
	private int gameMode;
	private boolean zenUnlocked;
	private static final String[] zenRules = { "No time limit...",
			"No enemy...",
			"No Game Over...",
			"",
			"...play as long",
			"as you wish!"
	};
	/**
	 * Spreads zen map choices: the map index is (level + 1) * 3 + nextRandom() % 2, so zen level 0
	 * reads map 3 when the remainder is 0.
	 */
	private int zenFactor = 3;
	private String[] zenUnlockText = { "You've unlocked",
			"a new game mode:",
			"",
			""
	};
	private String[] statsUnlockText = { "You've unlocked",
			"the STATS menu!",
			"",
			"Keep track of",
			"your performance",
			"in full detail!"
	};
	private String[] challengeUnlockText = { "You've unlocked",
			"5 new challenges",
			"(\"Challenge Mode\")"
	};
	private String[] gameOverLines = {
			"", "", "", "", ""
	};

	// Local high scores table
	private int[] scoreValues = new int[10];
	/**
	 * Labels for scoreValues in rank order, kept in step by insertScore; zenValues and zenLabels
	 * do the same for zen mode. Both tables are sorted in descending order.
	 */
	private String[] scoreLabels = new String[10];
	private int[] zenValues = new int[10];
	private String[] zenLabels = new String[10];

	private int menuStep; // page of the current multi-page dialog
	/**
	 * Set when help is read from the menu, so the next new game skips the automatic help once;
	 * starting a game clears it.
	 */
	private boolean howToShown;

	private static final String[] helpPage1 = { "Your GOAL is to",
			"collect precious pearls",
			"from the lagoon!",
			"",
			"Group 3 or more",
			"same colored pearls",
			"together",
			"to collect them." };

	private static final String[] helpPage2 = { "You can collect",
			"any color for points,",
			"",
			"but you need",
			"BLACK PEARLS",
			"to complete each level." };

	private static final String[] controlsPage1 = { "Use UP or DOWN",
			"to select",
			"a row of pearls",
			"you want to move." };

	private static final String[] controlsPage2 = { "Use LEFT or RIGHT",
			"to move the selected",
			"row of pearls",
			"in the desired direction",
			"to match other",
			"same colored pearls.",
			"",
			"When 3 or more",
			"are grouped together",
			"they're collected!" };

	private static final String[] hintBigger = { "Make bigger",
			"groups of pearls",
			"for more points!" };

	private static final String[] hintCombos = { "Multiply your score",
			"by making COMBOS!",
			"(several matches",
			"at once)" };

	private static final String[] hintMoai = { "Evil MOAI",
			"will try to steal",
			"black pearls!",
			"",
			"Hint: make a match",
			"just above them..." };

	// Lifetime performance score board
	private String[] statLines = {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
	};
	/**
	 * Lifetime records alongside running counters: names such as gameMoai, levelBlack or
	 * comboStolen hold the count for the current game, level or scan, and each is compared with
	 * its record after every change.
	 */
	private int totalMatches, maxInLevel, levelMatches;
	private int biggestMatch, biggestCombo, longestChain;
	/**
	 * levelStartTotal snapshots totalSeconds when a level is set up, so updateTimers can rebuild
	 * totalSeconds without adding the same seconds twice.
	 */
	private int currentChain, totalSeconds, levelStartTotal;
	private int longestGame, longestZen, longestLevel, quickestLevel;
	private int gamesPlayed, levelsPlayed, highestInLevel;
	private int levelScore, highestMatch, highestCombo, highestChain;
	private int totalScore;
	private int moaiDefeated, moaiInGame, gameMoai;
	private int moaiInLevel, levelMoai, moaiInCombo;

	private int pearlsCollected, blackCollected;
	private int blackInGame, gameBlack, blackInLevel, levelBlack;
	private int blackInCombo;
	private int stolenTotal, stolenInGame, gameStolen;
	private int stolenInLevel, levelStolen, stolenInCombo;
	private int comboStolen;

	private static final String[] creditLines = { "Version 1.06",
			"",
			"Created by",
			"Reef Pearl Studio",
			"(c) 2009",
			"",
			"For more information",
			"visit",
			"www.reefpearlstudio.example"
	};

	private SaveStore saveStore;

	public PearlLagoon2(GameCanvas gameCanvas) {
		// host and the screen size are static, so a new instance replaces them for all code that
		// reads them.
		host = gameCanvas;
		screenWidth = gameCanvas.canvasWidth();
		screenHeight = host.canvasHeight();
		setClipRect(0, 0, screenWidth, screenHeight);

		// Fonts and the score position depend on the canvas size class that GameCanvas reports.
		if (GameCanvas.isSmall()) {
			bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			scoreX = 2;
			scoreY = 0;
		}
		else if (GameCanvas.isLarge()) {
			bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
		}
		else {
			bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
			smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
		}

		// Each cell is a square sized so 12 cells fit both ways: on 240x320, 240 / 12 = 20 and 320
		// / 12 = 26, so both become 20 and the tile size later becomes 19.
		cellWidth = screenWidth / (MAP_WIDTH + 1);
		if ((cellHeight = screenHeight / (MAP_WIDTH + 1)) > cellWidth) {
			cellHeight = cellWidth;
		}
		else {
			cellWidth = cellHeight;
		}
		// Below 14 pixels the outer ring is dropped and cells are sized on 10: 128x160 gives 12
		// and 16, so cells are 12 pixels and tiles 11.
		if (cellWidth < 14) {
			// Small screens drop the outer ring of the board
			smallLayout = true;
			cellWidth = screenWidth / (MAP_WIDTH - 1);
			if ((cellHeight = screenHeight / (MAP_WIDTH - 1)) > cellWidth) {
				cellHeight = cellWidth;
			}
			else {
				cellWidth = cellHeight;
			}
			if (cellWidth < 14) {
				tileSize = 11;
				nudgeDX = tileOffsets[0];
				nudgeDY = tileShifts[0];
			}
			else {
				tileSize = 15;
				nudgeDX = tileOffsets[1];
				nudgeDY = tileShifts[1];
			}
		}
		else if (cellWidth < 18) {
			tileSize = 15;
			nudgeDX = tileOffsets[1];
			nudgeDY = tileShifts[1];
		}
		else {
			tileSize = 19;
			nudgeDX = tileOffsets[2];
			nudgeDY = tileShifts[2];
		}
		fontBaseline = smallFont.getBaselinePosition();
		// Centres the full 11-cell grid and corrects for tiles wider or narrower than cells;
		// boardY also keeps fontBaseline free at the top. With 240x320, 20-pixel cells, 19-pixel
		// tiles and a baseline of 12, boardX is 10 and boardY is (320 - 12 - 220) / 2 + 12 = 56.
		boardX = (screenWidth - (MAP_WIDTH * cellWidth)) / 2
				- (tileSize - cellWidth) / 2;
		boardY = (screenHeight - fontBaseline - (MAP_WIDTH * cellHeight)) / 2
				- (tileSize - cellHeight) / 2 + fontBaseline;

		// Gem and Shell get the same geometry; paint passes them board-relative positions such as
		// col * cellWidth.
		Gem.setLayout(boardX, boardY, tileSize);
		Shell.setLayout(cellWidth, cellHeight, boardX, boardY, tileSize);

		// HUD row: the timer is centred and the goal counter is right-aligned at the same margin
		// as the score.
		timerX = screenWidth / 2;
		timerY = scoreY;
		goalX = screenWidth - scoreX;
		goalY = scoreY;

		// An exception here is caught below and skips every load after it, including the back
		// buffer and the title drawing.
		try {
			InputStream in = getClass().getResourceAsStream("/levels.bin");
			new DataInputStream(in).readFully(levelData);
			in.close();

			pearlsImage = Image.createImage("/pearls_shells.png");
			moaiImage = Image.createImage("/moai_arrows_glitter.png");
			lagoonTile = Image.createImage("/lagoon_tile.png");
			gradientsImage = Image.createImage("/gradients.png");
			palmImage = Image.createImage("/palm.png");

			backBuffer = Image.createImage(screenWidth, screenHeight);
			// The overlay comes from AppState.loadImage and is drawn later by drawScene.
			if ((overlayImage = AppState.loadImage("pp.png", 2000)) != null) {
				Image.createImage(overlayImage);
			}

			drawTitle(backBuffer.getGraphics());
		}
		catch (Exception e) {
		}

		// Prepares the selection-frame colors, the menu gradient and the GameUtil gradient before
		// any menu is drawn.
		GameUtil.fillGradient(0xFF3F00, 0xFFFFFF, outlineColors);
		GameUtil.fillGradient(0xE07000, 0x500000, MainMenu.gradient);
		GameUtil.setGradient(0xFF3F00, 0xFFFF00);

		// Load stats, if available
		saveStore = new SaveStore();
		loadStats();

		// Zen is available once level 2 has been reached, matching the unlock in state 18.
		zenUnlocked = unlockedLevel >= 2;
		if (unlockedLevel > 0) {
			// Rounds the saved level down to a multiple of 4 and caps it at 100, as the baseline
			// for saveBestLevel: 13 becomes 12.
			highestLevel = Math.min(100, unlockedLevel & 0xfffc);
		}
		else {
			highestLevel = 0;
		}

		// Widest digit label of the level selector
		labelWidth = 0;
		for (int i = 0; i <= 10; i++) {
			String text;
			if (i < 10) {
				text = String.valueOf(i);
			}
			else {
				text = "#";
			}
			labelWidth = Math.max(labelWidth, smallFont.stringWidth(text));
		}

		// The selector starts on the saved selection, which is -1 when there is no saved data.
		levelSelector = new LevelMenu(host, smallFont.getHeight(), labelWidth,
				levelSelectIndex);
		messageBox = new MessageBox(host, this, smallFont.getHeight(), labelWidth);
		introDone = false;
		introCounter = 2;

		menuBox = new MainMenu(host, smallFont.getHeight());
		menuBox.setLevel(unlockedLevel);
		// States: 0 title, 1 menu, 2 automatic help, 3 menu help, 4 high scores, 5 stats, 6
		// credits, 7 challenge selector, 8 zen rules, 9 level intro, 10 waiting for input, 11
		// cursor held, 12 row sliding, 13 slide undo, 14 shell animation, 15 matched pearls
		// blinking, 16 zen refill blinking, 17 pearls dropping, 18 to 20 end-of-level dialogs, 21
		// game over. previousState keeps the phase the pause menu interrupts.
		state = 0;
		GameUtil.resetHintTimer();

		host.setContinueEnabled(true);
		host.clearKey();
	}

	/**
	 * Static font helpers give other classes the fonts chosen in the constructor; both fonts are
	 * null until it has run.
	 */
	public static void useBigFont(Graphics graphics) {
		graphics.setFont(bigFont);
	}

	public static void useSmallFont(Graphics graphics) {
		graphics.setFont(smallFont);
	}

	public static int bigFontWidth(String str) {
		return bigFont.stringWidth(str);
	}

	public static int smallFontWidth(String str) {
		return smallFont.stringWidth(str);
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Draws the title screen into the back buffer: a black fill, two gradients across the width,
	 * the palm, the title image, one pearl with its selection ring and three shell previews (two
	 * on tiny screens). It also places the glitter on that pearl and delays the first glitter by 2
	 * s; exceptions are swallowed.
	 */
	private void drawTitle(Graphics backGraphics) {
		try {
			int halfHeight = screenHeight >> 1;
			Image image = Image.createImage("/title.png");

			// Draw background gradients
			backGraphics.setColor(0);
			backGraphics.fillRect(0, 0, screenWidth, screenHeight);
			int dy;
			if (GameCanvas.isTiny()) {
				dy = 2;
			}
			else {
				dy = 4;
			}
			// Each pass clips to one pixel column and places the image so that only its column 0
			// shows above the middle and its column 1 below it, which stretches two vertical
			// gradients across the width.
			for (int x = 0; x < screenWidth; x++) {
				backGraphics.setClip(x, 0, 1, screenHeight);
				backGraphics.drawImage(gradientsImage, x, halfHeight - dy,
						Graphics.BOTTOM | Graphics.LEFT);
				backGraphics.drawImage(gradientsImage, x - 1, halfHeight
						+ dy, Graphics.TOP | Graphics.LEFT);
			}
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.drawImage(palmImage, 0, halfHeight + dy,
					Graphics.TOP | Graphics.LEFT);

			backGraphics.drawImage(image, screenWidth >> 1, halfHeight - 8,
					Graphics.VCENTER | Graphics.HCENTER);
			int pearlX;
			if (GameCanvas.isTiny()) {
				pearlX = (screenWidth >> 1) + 24;
			}
			else {
				pearlX = (screenWidth >> 1) + 30;
			}
			int pearlY = halfHeight - 40;
			// The clip cuts a single pearl sprite out of pearlsImage.
			backGraphics.setClip(pearlX, pearlY, 27, 25);
			backGraphics.drawImage(pearlsImage, pearlX - 69, pearlY, Graphics.TOP
					| Graphics.LEFT);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);

			Gem.drawSelection(backGraphics, pearlX + 6, pearlY + 12);
			nudgeX = pearlX + 6 + tileOffsets[0];
			nudgeY = pearlY + 12 + tileShifts[0];
			nudgeDue = System.currentTimeMillis() + 2000;
			nudging = false;

			// On tiny screens the shells move 25 pixels right, and up if the lowest one would pass
			// the bottom edge by more than one pixel.
			int shellX = screenWidth;
			int shellY = (screenHeight >> 1) + dy;
			if (GameCanvas.isTiny()) {
				shellX += 25;
				if (shellY + 17 + 39 > screenHeight + 1) {
					shellY = screenHeight + 1 - 56;
				}
			}
			Shell.drawPreview(backGraphics, 0, shellX - 48, shellY + 39);
			Shell.drawPreview(backGraphics, 1, shellX - 39, shellY + 34);
			if (!GameCanvas.isTiny()) {
				Shell.drawPreview(backGraphics, 2, shellX - 27, shellY + 28);
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Restores records from saveStore when both open and load succeed. Layout: bytes 0 to 2 hold
	 * unlockedLevel, selectorMax and the selector position; from 3, 8 bytes per high-score rank
	 * (normal, then zen); from 83, 8 bytes per challenge (score, then time); statistics fill 883
	 * to 984. Without data every value starts at zero and the selector at -1.
	 */
	private void loadStats() {
		// Attempt to read best scores from storage
		if (saveStore.open() && saveStore.load()) {
			saveStore.close();
			unlockedLevel = saveStore.getByte(0);
			selectorMax = saveStore.getByte(1);
			levelSelectIndex = saveStore.getByte(2);
			for (int i = 0; i < 10; i++) {
				// Rank i uses offset 3 + 8i, so rank 2 has its normal score at 19 and its zen
				// score at 23.
				int value = saveStore.getInt(3 + (i << 3));
				scoreValues[i] = value;
				scoreLabels[i] = formatScoreLine(i, value);
				value = saveStore.getInt(3 + (i << 3) + 4);
				zenValues[i] = value;
				zenLabels[i] = formatScoreLine(i, value);
			}
			for (int i = 0; i < 100; i++) {
				int offset = i << 3;
				int best = saveStore.getInt(offset + 83);
				bestScores[i][0] = best;
				bestScores[i][1] = saveStore.getInt(offset + 83 + 4);
				// Medals are not stored; they are recomputed from the best score.
				bestScores[i][2] = medalFor(best);
			}
			totalMatches = saveStore.getInt(883);
			biggestMatch = saveStore.getByte(887);
			biggestCombo = saveStore.getByte(888);
			longestChain = saveStore.getByte(889);
			maxInLevel = saveStore.getInt(890);
			longestGame = saveStore.getInt(894);
			longestZen = saveStore.getInt(898);
			longestLevel = saveStore.getInt(902);
			quickestLevel = saveStore.getInt(906);
			totalSeconds = saveStore.getInt(910);
			gamesPlayed = saveStore.getInt(914);
			levelsPlayed = saveStore.getInt(918);
			highestInLevel = saveStore.getInt(922);
			highestMatch = saveStore.getInt(926);
			highestCombo = saveStore.getInt(930);
			highestChain = saveStore.getInt(934);
			totalScore = saveStore.getInt(938);
			moaiDefeated = saveStore.getInt(942);
			moaiInGame = saveStore.getInt(946);
			moaiInLevel = saveStore.getInt(950);
			moaiInCombo = saveStore.getByte(954);
			pearlsCollected = saveStore.getInt(955);
			blackCollected = saveStore.getInt(959);
			blackInGame = saveStore.getInt(963);
			blackInLevel = saveStore.getInt(967);
			blackInCombo = saveStore.getByte(971);
			stolenTotal = saveStore.getInt(972);
			stolenInGame = saveStore.getInt(976);
			stolenInLevel = saveStore.getInt(980);
			stolenInCombo = saveStore.getByte(984);
			return;
		}

		// No stored stats (all values are zero)
		unlockedLevel = 0;
		selectorMax = 0;
		levelSelectIndex = -1;
		for (int i = 0; i < 10; i++) {
			scoreValues[i] = 0;
			String label = formatScoreLine(i, 0);
			scoreLabels[i] = label;
			zenValues[i] = 0;
			zenLabels[i] = label;
		}
		for (int i = 0; i < 100; i++) {
			bestScores[i][0] = 0;
			bestScores[i][1] = 0;
			bestScores[i][2] = 0;
		}

		totalMatches = 0;
		biggestMatch = 0;
		biggestCombo = 0;
		longestChain = 0;
		maxInLevel = 0;
		longestGame = 0;
		longestZen = 0;
		longestLevel = 0;
		quickestLevel = 0;
		totalSeconds = 0;
		gamesPlayed = 0;
		levelsPlayed = 0;
		highestInLevel = 0;
		highestMatch = 0;
		highestCombo = 0;
		highestChain = 0;
		totalScore = 0;
		moaiDefeated = 0;
		moaiInGame = 0;
		moaiInLevel = 0;
		moaiInCombo = 0;
		pearlsCollected = 0;
		blackCollected = 0;
		blackInGame = 0;
		blackInLevel = 0;
		blackInCombo = 0;
		stolenTotal = 0;
		stolenInGame = 0;
		stolenInLevel = 0;
		stolenInCombo = 0;
	}

	/**
	 * Writes the layout that loadStats reads, after updateTimers has folded the running level into
	 * the time records, then opens, saves and closes the store.
	 */
	private void saveStats() {
		updateTimers();

		saveStore.setByte(0, (byte) unlockedLevel);
		saveStore.setByte(1, (byte) selectorMax);
		saveStore.setByte(2, (byte) levelSelector.getSelected());
		for (int i = 0; i < 10; i++) {
			saveStore.setInt(3 + (i << 3), scoreValues[i]);
			saveStore.setInt(3 + (i << 3) + 4, zenValues[i]);
		}
		for (int i = 0; i < 100; i++) {
			int offset = i << 3;
			saveStore.setInt(offset + 83, bestScores[i][0]);
			saveStore.setInt(offset + 83 + 4, bestScores[i][1]);
		}
		saveStore.setInt(883, totalMatches);
		saveStore.setByte(887, (byte) biggestMatch);
		saveStore.setByte(888, (byte) biggestCombo);
		saveStore.setByte(889, (byte) longestChain);
		saveStore.setInt(890, maxInLevel);
		saveStore.setInt(894, longestGame);
		saveStore.setInt(898, longestZen);
		saveStore.setInt(902, longestLevel);
		saveStore.setInt(906, quickestLevel);
		saveStore.setInt(910, totalSeconds);
		saveStore.setInt(914, gamesPlayed);
		saveStore.setInt(918, levelsPlayed);
		saveStore.setInt(922, highestInLevel);
		saveStore.setInt(926, highestMatch);
		saveStore.setInt(930, highestCombo);
		saveStore.setInt(934, highestChain);
		saveStore.setInt(938, totalScore);
		saveStore.setInt(942, moaiDefeated);
		saveStore.setInt(946, moaiInGame);
		saveStore.setInt(950, moaiInLevel);
		saveStore.setByte(954, (byte) moaiInCombo);
		saveStore.setInt(955, pearlsCollected);
		saveStore.setInt(959, blackCollected);
		saveStore.setInt(963, blackInGame);
		saveStore.setInt(967, blackInLevel);
		saveStore.setByte(971, (byte) blackInCombo);
		saveStore.setInt(972, stolenTotal);
		saveStore.setInt(976, stolenInGame);
		saveStore.setInt(980, stolenInLevel);
		saveStore.setByte(984, (byte) stolenInCombo);
		saveStore.open();
		saveStore.save();
		saveStore.close();
	}

	/**
	 * Folds the running game and level time into the records. Modes 0 and 1 update longestGame,
	 * zen updates longestZen and challenges update neither; totalSeconds is rebuilt from
	 * levelStartTotal, so repeated calls give the same result.
	 */
	private void updateTimers() {
		// At game over (state 21) the last level's seconds are already in completedSeconds
		int gameSeconds = completedSeconds + (state == 21 ? 0 : levelSeconds);
		if (gameMode != 0 && gameMode != 1) {
			if (gameMode == 3 && gameSeconds > longestZen) {
				longestZen = gameSeconds;
			}
		}
		else if (gameSeconds > longestGame) {
			longestGame = gameSeconds;
		}
		if (levelSeconds > longestLevel) {
			longestLevel = levelSeconds;
		}
		totalSeconds = levelStartTotal + levelSeconds;
	}

	/**
	 * Scores every group in matches as one combo. It updates the match, combo, chain and pearl
	 * records, makes room in popups, and adds each group's value to score, totalScore and
	 * levelScore. An empty list changes nothing.
	 */
	private void collectMatches() {
		int matchSize = matches.size();
		if (matchSize == 0) {
			return;
		}
		if (matchSize > biggestCombo) {
			biggestCombo = matchSize;
		}
		currentChain += matchSize;
		levelMatches += matchSize;
		if (levelMatches > maxInLevel) {
			maxInLevel = levelMatches;
		}
		totalMatches += matchSize;

		int remaining;
		if (slowDevice) {
			remaining = 3;
		}
		else {
			remaining = MAX_SCORE_POPUPS;
		}
		// Drops the oldest popups, finished ones included, until the new groups fit under the cap
		// of 3 on slow devices or 6 otherwise; a combo larger than the cap removes every old
		// popup.
		while (popups.size() > 0 && popups.size() + matchSize > remaining) {
			popups.removeElementAt(0);
		}

		int comboTotal = 0;
		for (int i = 0; i < matchSize; i++) {
			ScorePopup popup = (ScorePopup) matches.elementAt(i);

			int popupSize = popup.size();
			pearlsCollected += popupSize;
			if (popupSize > biggestMatch) {
				biggestMatch = popupSize;
			}
			// Value is 50 times the popup's multiplier, times the number of groups in the combo,
			// times (size - 2) squared. A lone 3-pearl group with multiplier 1 scores 50; in a
			// combo of two 4-pearl groups each scores 400.
			int value = 50 * popup.getMultiplier()
					* matchSize * (popupSize + 1 - 3)
					* (popupSize + 1 - 3);
			if (popup.isSpecial()) {
				// Black pearls are worth four times more
				value <<= 2;
				blackCollected += popupSize;
				gameBlack += popupSize;
				if (gameBlack > blackInGame) {
					blackInGame = gameBlack;
				}
				levelBlack += popupSize;
				if (levelBlack > blackInLevel) {
					blackInLevel = levelBlack;
				}
			}
			popup.setValue(value);
			if (value > highestMatch) {
				highestMatch = value;
			}
			comboTotal += value;
			score += value;
			totalScore += value;
			levelScore += value;
			if (levelScore > highestInLevel) {
				highestInLevel = levelScore;
			}
			// Only the first popup of a multi-group combo carries the combo label.
			if (i == 0 && matchSize > 1) {
				popup.setCombo(matchSize);
			}
			popups.addElement(popup);
		}
		if (comboTotal > highestCombo) {
			highestCombo = comboTotal;
		}
		chainScore += comboTotal;
		if (chainScore > highestChain) {
			highestChain = chainScore;
		}
	}

	/**
	 * Inserts value into a ten-entry descending table and reformats every shifted label. A tie
	 * ranks below the existing entry, and a value no greater than all ten is dropped. Returns true
	 * only for a new first place: with [900, 500, 0, ...], 500 goes to index 2 and returns false.
	 */
	private boolean insertScore(int value, int[] scoreValues, String[] scoreLabels) {
		int j = 0;
		while (j < 10 && value <= scoreValues[j]) {
			j++;
		}
		if (j < 10) {
			for (int m = 10 - 1; m > j; m--) {
				int temp = scoreValues[m - 1];
				scoreValues[m] = temp;
				scoreLabels[m] = formatScoreLine(m, temp);
			}
			scoreValues[j] = value;
			scoreLabels[j] = formatScoreLine(j, value);
		}
		if (j == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a fixed-width line: "#", the rank, one extra space for ranks 1 to 9 so "#10" lines
	 * up, then a space and the score right-aligned to 7 characters. Position 0 with 1234 gives
	 * "#1", five spaces and "1234"; scores longer than 7 digits get no padding.
	 */
	private static String formatScoreLine(int pos, int score) {
		StringBuffer sb = new StringBuffer();
		sb.append("#");
		sb.append(pos + 1);
		if (pos < 9) {
			sb.append(" ");
		}
		int numChars = String.valueOf(score).length();
		sb.append(' ');
		for (int k = 0; k < 7 - numChars; k++) {
			sb.append(' ');
		}
		sb.append(score);
		return sb.toString();
	}

	/**
	 * Resets the per-game score and time; called when a game or challenge starts, before
	 * setupLevel.
	 */
	private void resetLevelTimers() {
		gameStarting = true;
		score = 0;
		displayedScore = 0;
		completedSeconds = 0;
	}

	/**
	 * Builds the board for currentLevel. It picks the map (a random pair for zen), reads the row
	 * runs, derives the column extents, mirrors the map for challenge and zen, refills the board
	 * until a move exists, and resets per-level state and counters. slowDevice is detected again
	 * for every level.
	 */
	private void setupLevel() {
		slowDevice = false;
		slowCounter = 2;

		// Zen mode picks a pseudo random map
		int level = currentLevel;
		if (gameMode == 3) {
			level = (level + 1) * zenFactor + GameUtil.nextRandom() % 2;
		}

		// Read map to lagoon
		int realRows = levelData.length / MAP_WIDTH;
		// Maps wrap modulo the 100 stored maps, so zen level 40 reads map 123 or 124 modulo 100.
		int levelRow = level % realRows;
		int firstRow, lastRow; // first and last row
		int firstCol, lastCol; // first and last column
		// The small layout clamps both rows and columns to 1 to 9.
		if (smallLayout) {
			firstRow = 1;
			lastRow = 9;
			firstCol = 1;
			lastCol = 9;
		}
		else {
			firstRow = 0;
			lastRow = 10;
			firstCol = 0;
			lastCol = 10;
		}

		rowStart = firstRow;
		rowCount = 0;
		// bandStart starts at the last column and bandWidth at 0, so the first used row sets both.
		bandStart = lastCol;
		bandWidth = 0;
		totalCells = 0;
		for (int x = firstCol; x <= lastCol; x++) {
			colTop[x] = lastRow;
			colSpan[x] = 0;
		}
		// Each map byte holds the first column and the length of a row
		for (int y = firstRow; y <= lastRow; y++) {
			int pair = (levelData[levelRow * MAP_WIDTH + y] & 0xff);
			if (pair == 0) {
				continue;
			}
			if (rowCount == 0) {
				rowStart = y;
			}
			rowCount++;
			// Example: 0x36 starts at column 3 and covers 6 cells, columns 3 to 8. In the small
			// layout 0x0B (column 0, 11 cells) is clipped to column 1 with 9 cells.
			int start = (pair & 0xf0) >> 4;
			int length = pair & 0x0f;
			if (start < firstCol) {
				length -= firstCol - start;
				start = firstCol;
			}
			if (start + length > lastCol + 1) {
				length = lastCol + 1 - start;
			}
			runStart[y] = start;
			runLength[y] = length;
			totalCells += length;
			if (rowCount == 1) {
				bandStart = start;
				bandWidth = length;
			}
			else {
				// The band grows left when a row starts earlier and right when it ends later, so
				// it spans every used column.
				if (start < bandStart) {
					bandWidth += bandStart - start;
					bandStart = start;
				}
				bandWidth = Math.max(bandWidth, start + length - bandStart);
			}
			// Each column records its first used row and its span down to the lowest row that uses
			// it; an unused row inside a column still counts in its span.
			for (int k = start; k < start + length; k++) {
				colTop[k] = Math.min(y, colTop[k]);
				colSpan[k] = Math.max(y + 1 - colTop[k], colSpan[k]);
			}
		}
		// Challenge mode mirrors the map horizontally
		if (gameMode == 4) {
			for (int y = firstRow; y <= lastRow; y++) {
				if (runLength[y] > 0) {
					// A run at column 3 with 6 cells moves to 11 - 3 - 6 = 2, so columns 3 to 8
					// become 2 to 7; the column arrays are then reversed within the band, and the
					// band is moved to match.
					runStart[y] = MAP_WIDTH - runStart[y] - runLength[y];
				}
			}
			int[] spans = new int[bandWidth];
			int[] tops = new int[bandWidth];
			for (int k = 0; k < bandWidth; k++) {
				int col = bandStart + bandWidth - 1 - k;
				spans[k] = colSpan[col];
				tops[k] = colTop[col];
			}
			bandStart = MAP_WIDTH - (bandStart + bandWidth);
			for (int k = 0; k < bandWidth; k++) {
				colSpan[bandStart + k] = spans[k];
				colTop[bandStart + k] = tops[k];
			}
		}
		// Zen mode mirrors the map vertically
		if (gameMode == 3) {
			for (int x = firstCol; x <= lastCol; x++) {
				if (colSpan[x] > 0) {
					// Same mirroring by rows: a column starting at row 2 and spanning 5 rows now
					// starts at 11 - 2 - 5 = 4.
					colTop[x] = MAP_WIDTH - colTop[x] - colSpan[x];
				}
			}
			int[] arrayLengths = new int[rowCount];
			int[] arrayStarts = new int[rowCount];
			for (int y = 0; y < rowCount; y++) {
				int row = rowStart + rowCount - 1 - y;
				arrayLengths[y] = runLength[row];
				arrayStarts[y] = runStart[row];
			}

			rowStart = MAP_WIDTH - (rowStart + rowCount);
			for (int y = 0; y < rowCount; y++) {
				runLength[rowStart + y] = arrayLengths[y];
				runStart[rowStart + y] = arrayStarts[y];
			}
		}

		// Outside zen and from level 6 on, the value passed to Shell.onCleared grows with level
		// and board size and is halved in challenges: level 20 on 66 cells gives 14 * 66 / 1452 =
		// 0, so 1 is passed.
		if (gameMode != 3) {
			if (this.currentLevel >= 6) {
				int index = ((this.currentLevel - 6) * totalCells / 1452);
				if (gameMode == 4) {
					index /= 2;
				}
				Shell.onCleared(index + 1);
			}
			else {
				Shell.onCleared(0);
			}
		}
		else {
			Shell.onCleared(0);
		}

		difficulty = 0;
		Gem.setDifficulty(difficulty);
		// Fill lagoon until at least one move is possible
		do {
			// Every cell outside the map's runs is cleared and dropGrid is emptied;
			// Shell.collapseAll runs after each fill, before findMoves checks the board.
			for (int r = 0; r < MAP_WIDTH; r++) {
				for (int k = 0; k < MAP_WIDTH; k++) {
					if (r >= rowStart && r < rowStart + rowCount
							&& k >= runStart[r] && k < runStart[r] + runLength[r]) {
						spawnGem(k, r, true, true, boardGrid);
					}
					else {
						boardGrid[r][k] = null;
					}
					dropGrid[r][k] = null;
				}
			}
			Shell.collapseAll(this, boardGrid);
		}
		while (!findMoves());
		// At least 3 black pearls are required; 66 cells at level 12 give 66 / 11 + 12 / 10 = 7.
		goalCount = totalCells / 11 + this.currentLevel / 10;
		if (goalCount < 3) {
			goalCount = 3;
		}
		matches.removeAllElements();
		popups.removeAllElements();
		// The cursor starts on the middle used row.
		selectedRow = rowStart + (rowCount / 2);
		moveMode = 0;
		moveProgress = 0;
		moveSteps = 0;
		reversed = false;
		playing = false;
		failed = false;
		goalReached = false;
		levelSeconds = 0;
		lastActionTime = 0;
		idleSince = 0;
		// Challenges get 60 seconds, plus 5 for every full 5 levels past 10, plus 30 on maps under
		// 60 cells once at level 10 or above: level 24 on 70 cells gets 60 + 10 = 70.
		if (gameMode == 4) {
			timeLimit = 60;
			if (this.currentLevel >= 10) {
				timeLimit += (this.currentLevel - 10) / 5 * 5;
				if (totalCells < 60) {
					timeLimit += 30;
				}
			}
			timeLeft = timeLimit;
		}
		shownCollected = 0;
		goalBlink = -1;
		collectedCount = 0;
		glidingPearls.removeAllElements();
		displayedScore = score;
		nudging = false;
		// The first in-game glitter may start 4 s after setup.
		nudgeDue = System.currentTimeMillis() + 4000;

		// Init counters for stats
		currentChain = 0;
		chainScore = 0;
		levelMatches = 0;
		levelStartTotal = totalSeconds;
		// Counts every level set up, including repeated challenges; the stats averages divide by
		// it.
		levelsPlayed++;
		levelScore = 0;
		levelMoai = 0;
		levelBlack = 0;
		levelStolen = 0;
		comboStolen = 0;
	}

	public final boolean isChallengeMode() {
		if (gameMode == 4) {
			return true;
		}
		return false;
	}

	/**
	 * Runs before input in states 10 to 13 and returns true while a finished or failed level must
	 * block moves. A won level waits for the gliding pearls and the score counter, then adds its
	 * bonus, updates the challenge records and opens the result dialog in state 18. A failed level
	 * opens game over once the gliding pearls have landed short of the goal. An expired challenge
	 * timer blocks input on its own.
	 */
	private boolean updateEndOfLevel() {
		if (goalReached) {
			// Wait for the score and the gliding pearls to settle
			if (glidingPearls.size() <= 0 && score <= displayedScore) {
				playing = false;
				state = 18;
				if (gameMode == 4) {
					if (timeLeft > 0) {
						// Time bonus example: 25 seconds left adds 25 * 100 = 2500 before the best
						// score and the medal are checked.
						score += timeLeft * TIME_POINTS;
						resultLines[1] = "Time Bonus";
						resultLines[2] = new StringBuffer(
								String.valueOf(timeLeft)).append(" x ")
								.append(TIME_POINTS).toString();
					}
					else {
						resultLines[1] = "No Time Bonus";
						resultLines[2] = "";
					}
					// bestScores[level] holds the best score, the most seconds left and the medal
					// earned for that challenge.
					if (score > bestScores[currentLevel][0]) {
						bestScores[currentLevel][0] = score;
						resultLines[4] = "New Best Score!";
						resultLines[5] = String.valueOf(score);
					}
					else {
						resultLines[4] = "Score: ";
						resultLines[5] = String.valueOf(score);
					}

					// The best time is the largest number of seconds left.
					int oldTime = bestScores[currentLevel][1];
					if (timeLeft > oldTime) {
						bestScores[currentLevel][1] = timeLeft;
						resultLines[7] = "New Best Time!";
						resultLines[8] = GameUtil.formatTime(timeLeft);
					}
					else {
						resultLines[7] = "";
						resultLines[8] = "";
					}

					// A medal is announced as new only when it beats the stored one; medalNames is
					// indexed by medal - 1.
					int currentMedal = medalFor(score);
					if (currentMedal > bestScores[currentLevel][2]) {
						bestScores[currentLevel][2] = currentMedal;
						if (!GameCanvas.isTiny()) {
							resultLines[10] = "New medal awarded!";
							resultLines[11] = medalNames[currentMedal - 1];
						}
						else {
							resultLines[10] = medalNames[currentMedal - 1];
							resultLines[11] = "";
						}
					}
					else {
						if (currentMedal > 0) {
							resultLines[10] = medalNames[currentMedal - 1];
						}
						else {
							resultLines[10] = "";
						}
						resultLines[11] = "";
					}
					messageBox
							.show("Challenge Successful!", resultLines, true,
									true);
				}
				else {
					levelResult[0] = new StringBuffer("Goal: ").append(
							goalCount).toString();
					levelResult[1] = new StringBuffer("Collected: ").append(
							collectedCount).toString();

					// Extra black pearls give a bonus
					int bonus = (collectedCount - goalCount);
					if (bonus > 0) {
						score += bonus * 1000;
						levelResult[3] = new StringBuffer("Bonus: ").append(
								bonus).append(" x 1000").toString();
						if (bonus <= 3) {
							levelResult[5] = "Well done!";
						}
						else {
							levelResult[5] = "Awesome!!";
						}
					}
					else {
						levelResult[3] = "No bonus";
						levelResult[5] = "";
					}
					messageBox.show("Level Complete!", levelResult, true, true);
				}
				return true;
			}
			return true;
		}
		if (failed) {
			if (glidingPearls.size() <= 0 && collectedCount < goalCount) {
				showGameOver();
				return true;
			}
			return true;
		}
		if (gameMode == 4 && timeLeft <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tries every rotation of every row and records a hint for the first one
	 * that makes a match. Returns true if any move is possible.
	 */
	private boolean findMoves() {
		foundCount = 0;
		matchTotal = 0;
		for (int y = rowStart; y < rowStart + rowCount; y++) {
			for (int k = 1; k < runLength[y]; k++) {
				rotateRow(y, 1);
				if (foundCount == 0 && scanRow(y, true, false)) {
					matchTotal += matches.size();
					foundCount++;
					// Maps the matching pearl back to its column before the k rotations: each
					// rotation moves pearls one cell left, so the code adds k and wraps once. For
					// a row at column 2 with 5 cells, k = 3 and a match at 5 give 8, which wraps
					// to 3.
					hintCol = (matchCol + k);
					if (hintCol >= runStart[y] + runLength[y]) {
						hintCol -= runLength[y];
					}
				}
			}
			// Final rotation brings the row back to its start
			rotateRow(y, 1);
		}
		// foundCount is at most 1 because scans stop after the first hit; every row has received
		// runLength rotations, so the board is back in its original order.
		if (foundCount > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a new gem and stores it into the given grid.
	 */
	public final void spawnGem(int col, int row, boolean fromUp,
			boolean mayBeShell, Gem[][] grid) {
		Gem gem;
		// Loops until a piece fits. With mayBeShell, a random low byte of 24 or less (25 of 256
		// values) tries a Shell unless Shell.isFull(); a Shell whose findNeighbours reports a
		// neighbour is removed again, and the retry allows plain gems only.
		while (true) {
			if (!mayBeShell || (GameUtil.nextRandom() & 0xff) > 24 || Shell.isFull()) {
				Gem gemBefore = null;
				Gem gemAfter;
				// With fromUp the new gem sees the cells before it and above it; otherwise it sees
				// the cells before, after and below it. Only cells inside the row run and the
				// column span are read.
				if (fromUp) {
					Gem gemAbove = null;
					if (row > colTop[col]) {
						gemAbove = grid[row - 1][col];
					}
					if (col > runStart[row]) {
						gemBefore = grid[row][col - 1];
					}
					gemAfter = null;
					gem = (new Gem(gemBefore, gemAbove, gemAfter, mayBeShell));
				}
				else {
					Gem gemOn = null;
					if (row < colTop[col] + colSpan[col] - 1) {
						gemOn = grid[row + 1][col];
					}
					if (col > runStart[row]) {
						gemBefore = grid[row][col - 1];
					}
					gemAfter = null;
					if (col < runStart[row] + runLength[row] - 1) {
						gemAfter = grid[row][col + 1];
					}
					gem = (new Gem(gemBefore, gemAfter, gemOn, mayBeShell));
				}
			}
			else {
				gem = new Shell(col, row);
				boolean linked = ((Shell) gem).findNeighbours(
						false, grid);
				if (linked) {
					Shell.removeAt(col, row);
					mayBeShell = false;
					continue;
				}
			}

			// Special pearls may not sit next to a shell
			if (gem.isSpecial() && hasNeighbour(col, row, grid)) {
				// Retrying with mayBeShell false means later draws produce plain gems only.
				mayBeShell = false;
				continue;
			}
			break;
		}
		// Nothing is stored until a candidate passes, so the neighbours that later calls read are
		// final.
		grid[row][col] = gem;
	}

	/**
	 * Public accessors to the static board for other classes; like the other helpers they take
	 * (col, row).
	 */
	public static void setGem(int col, int row, Gem gem) {
		boardGrid[row][col] = gem;
	}

	public static Gem getGem(int col, int row) {
		return boardGrid[row][col];
	}

	/**
	 * Besides storing the gem, keeps a Shell's own position in step, because rotations and drops
	 * move shells between cells. This class treats any gem whose isEmpty() is true as a Shell.
	 */
	private static void placeGem(int col, int row, Gem gem) {
		boardGrid[row][col] = gem;
		if (gem != null && gem.isEmpty()) {
			((Shell) gem).setPosition(col, row);
		}
	}

	/**
	 * Checks the eight surrounding cells, skipping positions off the board and the centre, for a
	 * Shell (a gem whose isEmpty() is true).
	 */
	private static boolean hasNeighbour(int col, int row, Gem[][] grid) {
		for (int j = row - 1; j <= row + 1; j++) {
			if (j < 0 || j >= MAP_WIDTH) {
				continue;
			}
			for (int k = col - 1; k <= col + 1; k++) {
				if (k < 0 || k >= MAP_WIDTH) {
					continue;
				}
				Gem gem = grid[j][k];
				if ((k != col || j != row) && gem != null && gem.isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds stolen black pearls to the lifetime, game, level and scan counters and raises each
	 * record it passes; scanRow resets comboStolen.
	 */
	public final void addStat(int value) {
		stolenTotal += value;
		if ((gameStolen += value) > stolenInGame) {
			stolenInGame = gameStolen;
		}
		if ((levelStolen += value) > stolenInLevel) {
			stolenInLevel = levelStolen;
		}
		if ((comboStolen += value) > stolenInCombo) {
			stolenInCombo = comboStolen;
		}
	}

	/**
	 * Called with the current key. States 13 to 17 ignore the key and advance one animation step
	 * per call, so those phases progress only through this method. Pause, resume and back flags
	 * are handled first unless a message box is shown, and a pending exit opens game over before
	 * anything else. Returns false only for menu option 9 and unknown states.
	 */
	public final boolean handleKey(int keyCode, boolean firstPress) {
		if (!messageBox.isVisible()) {
			// Handle compound keys not depending on state
			if (GameCanvas.pausePressed && !menuBox.isActive()) {
				// Pausing keeps the phase in previousState for resumeGame and records the time so
				// the pause is not counted.
				GameCanvas.pausePressed = false;
				previousState = state;
				state = 1;
				host.setPauseEnabled(false);
				menuBox.show();
				menuBox.resetSelection();
				pausedAt = System.currentTimeMillis();
				playing = false;
			}
			else if (GameCanvas.resumePressed) {
				GameCanvas.resumePressed = false;
				resumeGame();
			}
			else if (GameCanvas.backPressed) {
				GameCanvas.backPressed = false;
				levelSelector.hide();
				endGameSession();
			}
		}
		// Set by menu option 10; the game over dialog leaves its reason line blank because
		// exitRequested is still true inside showGameOver.
		if (exitRequested) {
			showGameOver();
			exitRequested = false;
			paused = false;
			return true;
		}

		// Single keys only for the current state
		switch (state) {
			case 0:
				if (MessageBox.isDismissKey(keyCode)) {
					messageBox.hide();
					menuBox.show();
					state = 1;
				}
				break;
			case 1: {
				// Menu options: 0, 1 and 3 start a game, 2 resumes, 4 opens the challenge
				// selector, 5 help, 6 high scores, 7 stats, 8 credits, 9 returns false to the
				// caller and 10 ends the running game.
				int option = menuBox.handleKey(keyCode, firstPress);
				switch (option) {
					case 0:
					case 1:
					case 3:
						gameMode = option;
						resetLevelTimers();
						// Mode 1 continues from the highest unlocked level; modes 0 and 3 start at
						// level 0.
						if (gameMode == 1) {
							currentLevel = unlockedLevel;
						}
						else {
							currentLevel = 0;
						}
						setupLevel();
						gamesPlayed++;
						gameMoai = 0;
						gameBlack = 0;
						gameStolen = 0;
						menuBox.hide(false);
						menuBox.openMenu(unlockedLevel, gameMode);
						if (gameMode == 3) {
							state = 8;
							messageBox.show("Zen Mode", zenRules, true, true);
							break;
						}
						// Until a first level has been cleared, a new game shows the four help
						// pages first, unless they were just read from the menu.
						if (unlockedLevel == 0 && !howToShown) {
							state = 2;
							menuStep = 0;
							showHowToPlay();
							break;
						}
						howToShown = false;
						showLevelIntro();
						break;
					case 2:
						resumeGame();
						break;
					case 4:
						gameMode = option;
						menuBox.hide(false);
						menuBox.openMenu(unlockedLevel, gameMode);
						levelSelector.show(introDone);
						state = 7;
						break;
					case 5:
						menuBox.hide(false);
						state = 3;
						menuStep = 0;
						showHowToPlay();
						howToShown = true;
						break;
					case 6:
						menuBox.hide(false);
						state = 4;
						menuStep = 0;
						messageBox.show("High Scores", scoreLabels, false, false);
						break;
					case 7:
						if (gameStarting) {
							updateTimers();
						}
						menuBox.hide(false);
						state = 5;
						menuStep = 0;
						showStatsPage(menuStep);
						break;
					case 8:
						menuBox.hide(false);
						state = 6;
						messageBox.show("Pearl Lagoon", creditLines, true, false);
						break;
					case 9:
						return false;
					case 10:
						exitRequested = true;
						resumeGame();
						break;
					default:
						break;
				}
				break;
			}
			case 2:
			case 3:
				// There are four pages (menuStep 0 to 3). After the last one, help opened from the
				// menu returns to it, and help before a first game continues to the level intro.
				if (MessageBox.isDismissKey(keyCode)) {
					menuStep++;
					if (menuStep < 4) {
						messageBox.hide();
						showHowToPlay();
						break;
					}
					if (state == 3) {
						returnToMenu();
						break;
					}
					messageBox.hide();
					showLevelIntro();
				}
				break;
			case 4:
				if (MessageBox.isDismissKey(keyCode)) {
					// The zen table appears as a second page only once zen is unlocked.
					if (menuStep == 0 && zenUnlocked) {
						menuStep = 1;
						messageBox.hide();
						messageBox.show("Zen Mode Scores", zenLabels, false, false);
						break;
					}
					returnToMenu();
				}
				break;
			case 5:
				if (MessageBox.isDismissKey(keyCode)) {
					// Six stats pages, numbered 0 to 5.
					if (menuStep < 5) {
						menuStep++;
						messageBox.hide();
						showStatsPage(menuStep);
						break;
					}
					returnToMenu();
				}
				break;
			case 6:
				if (MessageBox.isDismissKey(keyCode)) {
					returnToMenu();
				}
				break;
			case 7:
				// The selector returns -1 until a challenge is chosen.
				currentLevel = levelSelector.handleKey(selectorMax, keyCode, firstPress);
				if (currentLevel != -1) {
					levelSelector.hide();
					menuBox.openMenu(unlockedLevel, gameMode);
					resetLevelTimers();
					setupLevel();
					showLevelIntro();
				}
				break;
			case 8:
				if (MessageBox.isDismissKey(keyCode)) {
					messageBox.hide();
					showLevelIntro();
				}
				break;
			case 9:
				if (MessageBox.isDismissKey(keyCode)) {
					// Dismissing the intro starts play: phaseStart starts the level clock, and the
					// hint waits 2 s longer than usual.
					playing = true;
					messageBox.hide();
					host.setPauseEnabled(true);
					state = 10;
					phaseStart = System.currentTimeMillis();
					idleSince = phaseStart + 2000;
				}
				break;
			case 10:
				// updateEndOfLevel runs first, so no move starts after a level is won or lost.
				if (!updateEndOfLevel()) {
					switch (keyCode) {
						case Canvas.UP:
						case Canvas.DOWN:
							moveCursor(keyCode, true);
							break;
						case Canvas.LEFT:
						case Canvas.RIGHT:
							pressRow(keyCode, true);
							break;
						default:
							break;
					}
				}
				break;
			case 11:
				// A held UP or DOWN keeps scrolling; any other key ends the scroll.
				if (!updateEndOfLevel()) {
					switch (keyCode) {
						case Canvas.UP:
						case Canvas.DOWN:
							moveCursor(keyCode, false);
							break;
						default:
							state = 10;
							break;
					}
				}
				break;
			case 12:
				if (!updateEndOfLevel()) {
					pressRow(keyCode, false);
				}
				break;
			case 13:
				// Slide the row back to where it was
				if (!updateEndOfLevel()) {
					// Undoes the slide one cell per call. A LEFT slide rotated with direction 1
					// and raised moveSteps, so this rotates with -1, and the reverse holds for
					// RIGHT, until moveSteps is back to 0.
					if (moveMode == Canvas.RIGHT) {
						rotateRow(selectedRow, 1);
						moveSteps++;
					}
					else {
						rotateRow(selectedRow, -1);
						moveSteps--;
					}
					if (moveSteps == 0) {
						state = 10;
						moveMode = 0;
					}
				}
				break;
			case 14:
				// When the shell animation ends, marked shells are replaced and the turn
				// continues.
				if (Shell.tickAnim()) {
					Shell.replaceMarked(this);
					startNextPhase();
				}
				break;
			case 15:
				// Matched pearls blink until Gem's timer ends; removeCollected then stages
				// replacements and dropping begins.
				if (Gem.animationDone()) {
					removeCollected();
					state = 17;
				}
				break;
			case 16:
				// Zen refill: after the whole board has blinked, a fresh board is staged in
				// dropGrid and dropped in.
				if (Gem.animationDone()) {
					fillDropGrid();
					state = 17;
				}
				break;
			case 17:
				// One drop step per call; once every column is full the turn continues in
				// startNextPhase.
				if (dropPearls()) {
					startNextPhase();
				}
				break;
			case 18:
				if (MessageBox.isDismissKey(keyCode)) {
					messageBox.hide();
					// A won challenge saves at once and returns to the selector; the other modes
					// advance to the next level.
					if (gameMode == 4) {
						saveStats();
						host.setPauseEnabled(false);
						levelSelector.show(introDone);
						state = 7;
						break;
					}
					currentLevel++;
					// The first completion of a level outside zen raises unlockedLevel and may
					// open one unlock dialog: zen at 2, challenges at 5, stats at 12, or five more
					// challenges at 10, 15 and so on up to 95, where selectorMax becomes
					// currentLevel - 1 (9 at level 10).
					if (currentLevel > unlockedLevel && gameMode != 3) {
						unlockedLevel = currentLevel;
						boolean modeUnlocked = false;
						boolean statsUnlocked = false;
						if (currentLevel == 2) {
							zenUnlockText[3] = "Zen Mode";
							modeUnlocked = true;
							zenUnlocked = true;
						}
						else if (currentLevel == 5) {
							zenUnlockText[3] = "Challenge Mode";
							modeUnlocked = true;
							selectorMax = 4;
						}
						else if (currentLevel == 12) {
							menuBox.openMenu(unlockedLevel, gameMode);
							statsUnlocked = true;
						}
						if (statsUnlocked) {
							state = 19;
							messageBox.show("Congratulations!", statsUnlockText, true, true);
						}
						else if (modeUnlocked) {
							state = 19;
							messageBox.show("Congratulations!", zenUnlockText, true, true);
						}
						else if (currentLevel % 5 == 0 && currentLevel > 5 && currentLevel < 100) {
							selectorMax = currentLevel - 1;
							state = 19;
							messageBox.show("Congratulations!", challengeUnlockText, true, true);
						}
					}
					// Time records use the finished level's seconds; quickestLevel treats 0 as no
					// record yet.
					completedSeconds += levelSeconds;
					totalSeconds += levelSeconds;
					if (levelSeconds > longestLevel) {
						longestLevel = levelSeconds;
					}
					if (levelSeconds < quickestLevel || quickestLevel == 0) {
						quickestLevel = levelSeconds;
					}
					// With no unlock dialog, modes 0 and 1 show a tip at levels 3, 4 and 6 when
					// currentLevel equals unlockedLevel; otherwise the next level starts at once.
					// Both dialogs lead to states 19 and 20, which run the same setup.
					if (state != 19) {
						boolean hintShown = false;
						if ((gameMode == 0 || gameMode == 1) && unlockedLevel == currentLevel) {
							switch (currentLevel) {
								case 3:
									messageBox.show("Hint", hintBigger, true, true);
									hintShown = true;
									break;
								case 4:
									messageBox.show("Hint", hintCombos, true, true);
									hintShown = true;
									break;
								case 6:
									messageBox.show("Watch out!", hintMoai, true, true);
									hintShown = true;
									break;
								default:
									break;
							}
							if (hintShown) {
								state = 20;
							}
						}
						if (!hintShown) {
							// saveBestLevel may report progress before the next level is built.
							saveBestLevel();
							setupLevel();
							showLevelIntro();
						}
					}
				}
				break;
			case 19:
			case 20:
				if (MessageBox.isDismissKey(keyCode)) {
					messageBox.hide();
					saveBestLevel();
					setupLevel();
					showLevelIntro();
				}
				break;
			case 21:
				if (MessageBox.isDismissKey(keyCode)) {
					messageBox.hide();
					// A failed challenge returns to the selector; the other modes report the
					// result to AppState, ignoring exceptions, and then end the session.
					if (gameMode == 4) {
						host.setPauseEnabled(false);
						levelSelector.show(introDone);
						state = 7;
						break;
					}
					try {
						AppState.reportGameEnd(Math.min(currentLevel, 100), score, currentLevel);
					}
					catch (Exception e) {
					}
					endGameSession();
				}
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Removes the blinking pearls, destroys the Moai right below them and
	 * prepares new pearls to drop into each column.
	 */
	private void removeCollected() {
		// Walks each band column from the bottom. Survivors are copied into dropGrid, packed
		// downward, so the neighbours that spawnGem reads there are the pearls that will sit below
		// after the drop. Collected black pearls start gliding, and each Shell directly under a
		// collected pearl starts falling and frees its cell. fill ends on the lowest cell left for
		// new pearls.
		int moaiCount = 0;
		int blackCount = 0;
		for (int k = glidingPearls.size() - 1; k >= 0; k--) {
			if (glidingPearls.elementAt(k) == null) {
				glidingPearls.removeElementAt(k);
			}
		}
		for (int col = bandStart; col < bandStart + bandWidth; col++) {
			int top = colTop[col];
			int span = colSpan[col];
			int fill = top + span - 1;
			for (int row = fill; row >= top; row--) {
				Gem gem = boardGrid[row][col];
				if (gem.isBlinking()) {
					if (gem.isSpecial()) {
						// The glide starts at the bottom edge of the cell, horizontally centred in
						// its column, packed as y * screenWidth + x: on a 240-pixel screen the
						// point x = 100, y = 300 becomes 72100.
						Integer position = new Integer((boardY + (row + 1) * cellHeight) * screenWidth
								+ col * cellWidth + (cellWidth >> 1));
						glidingPearls.addElement(position);
						blackCount++;
					}
					boardGrid[row][col] = null;
					int below = row + 1;
					Gem shell;
					while (below < top + span && ((shell = boardGrid[below][col]) != null && shell.isEmpty())) {
						((Shell) shell).startFall();
						boardGrid[below][col] = null;
						dropGrid[below][col] = null;
						fill++;
						below++;
						moaiCount++;
						moaiDefeated++;
						gameMoai++;
						if (gameMoai > moaiInGame) {
							moaiInGame = gameMoai;
						}
						levelMoai++;
						if (levelMoai > moaiInLevel) {
							moaiInLevel = levelMoai;
						}
					}
				}
				else {
					dropGrid[fill][col] = boardGrid[row][col];
					fill--;
				}
			}
			// fillCount is the number of empty cells left at the top, fill - top + 1; those cells
			// get new pearls in dropGrid, the lowest first.
			fillCount[col] = fill - (top - 1);
			for (int row = fill; row >= top; row--) {
				spawnGem(col, row, false, true, dropGrid);
			}
		}
		if (moaiCount > moaiInCombo) {
			moaiInCombo = moaiCount;
		}
		if (blackCount > blackInCombo) {
			blackInCombo = blackCount;
		}
		// A second pass redraws staged pearls that break the shell rules against their final
		// neighbours in dropGrid, with shells disabled; a rejected Shell is also removed through
		// Shell.removeAt.
		for (int col = bandStart; col < bandStart + bandWidth; col++) {
			int top = colTop[col];
			for (int row = top + fillCount[col] - 1; row >= top; row--) {
				Gem gem = dropGrid[row][col];
				if (gem.isSpecial() && hasNeighbour(col, row, dropGrid)
						|| gem.isEmpty() && ((Shell) gem).findNeighbours(false, dropGrid)) {
					spawnGem(col, row, false, false, dropGrid);
					if (gem.isEmpty()) {
						Shell.removeAt(col, row);
					}
				}
			}
		}
	}

	private void returnToMenu() {
		messageBox.hide();
		// When the in-game menu is shown, pause is disabled and resume and select are enabled
		// before the menu becomes active in state 1.
		if (menuBox.isGameMenu()) {
			host.setPauseEnabled(false);
			host.setResumeEnabled(true);
			host.setSelectEnabled(true);
		}
		menuBox.show();
		state = 1;
	}

	/**
	 * Decides what follows a settled board. Shells that can move animate first (state 14).
	 * Otherwise every row is rescanned with marks kept across rows, so a group touching several
	 * rows is counted once, and any cascade is scored as a new combo (state 15). With no cascade
	 * the chain ends, and findMoves decides between returning to input, failing the level or, in
	 * zen, refilling the board.
	 */
	private void startNextPhase() {
		if (Shell.hasMoves(boardGrid)) {
			Shell.resetAnim();
			state = 14;
			return;
		}
		matches.removeAllElements();
		resetAllTiles();
		for (int y = rowStart; y < rowStart + rowCount; y++) {
			scanRow(y, false, true);
		}
		boolean combo = matches.size() > 0;
		if (combo) {
			collectMatches();
			Gem.setTimer(10);
			state = 15;
			return;
		}
		if (currentChain > longestChain) {
			longestChain = currentChain;
		}
		currentChain = 0;
		chainScore = 0;
		boolean moves = findMoves();
		if (!moves) {
			if (gameMode != 3) {
				failed = true;
				state = 10;
				moveMode = 0;
				return;
			}
			// Zen mode refills board instead of game over
			for (int row = rowStart; row < rowStart + rowCount; row++) {
				for (int col = runStart[row]; col < runStart[row]
						+ runLength[row]; col++) {
					Gem gem = boardGrid[row][col];
					if (gem != null) {
						gem.startBlinking();
					}
				}
			}
			// After the blink every column is refilled completely from dropGrid.
			for (int col = bandStart; col < bandStart + bandWidth; col++) {
				fillCount[col] = colSpan[col];
			}
			flashText = "No more move";
			flashUntil = System.currentTimeMillis() + 2000;
			Gem.setTimer(15);
			state = 16;
			difficulty = 0;
			return;
		}
		state = 10;
		moveMode = 0;
		lastActionTime = System.currentTimeMillis();
		idleSince = lastActionTime;
	}

	/**
	 * Restores the phase saved at pause. A normal resume re-enables play and shifts phaseStart by
	 * the paused time, so levelSeconds leaves it out; with exitRequested set it only hides the
	 * menu and leaves game over to the next handleKey call.
	 */
	private void resumeGame() {
		state = previousState;
		if (!exitRequested) {
			menuBox.hide(true);
			host.setPauseEnabled(true);
			paused = true;
			playing = true;
			// Do not count the paused time
			phaseStart += System.currentTimeMillis() - pausedAt;
			return;
		}
		menuBox.hide(false);
	}

	/**
	 * Challenges save whenever one ends, so only the other modes save here; gameMode -1 marks that
	 * no game is running.
	 */
	private void endGameSession() {
		if (gameMode != 4) {
			saveStats();
		}
		gameStarting = false;
		state = 1;
		menuBox.setLevel(unlockedLevel);
		menuBox.show();
		gameMode = -1;
		host.setExitEnabled(true);
		host.setSelectEnabled(true);
	}

	/**
	 * Draws one frame over the back buffer. Outside play after the first frame, it works inside
	 * the clip rectangle and copies the buffer only under the level selector. During play it
	 * copies the whole buffer, then draws the board, hint, selection frame, flash text, HUD,
	 * popups and gliding pearls. It also advances animations, counts levelSeconds and sets
	 * goalReached and challenge failure, so the clock depends on paint calls. Menus and dialogs
	 * are drawn last.
	 */
	public final void paint(Graphics graphics) {
		if (!playing && !fullRepaint && state != 0) {
			// Erase last drawn frame
			graphics.setClip(clipX, clipY, clipW, clipH);
			if (levelSelector.isVisible()) {
				graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
		else {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		if (playing) {
			// Two slow frames in a row mark the device slow for the rest of the level.
			if (!slowDevice) {
				if (GameCanvas.slowFrame) {
					if (--slowCounter <= 0) {
						slowDevice = true;
					}
				}
				else {
					slowCounter = 2;
				}
			}
			Shell.toggleBlink();
			// Rows are drawn at board-relative positions (row * cellHeight, col * cellWidth); no
			// board origin is added here.
			int y = rowStart * cellHeight;

			for (int row = rowStart; row < rowStart + rowCount; row++) {
				int col = runStart[row];
				int len = runLength[row];
				int x = col * cellWidth;

				int shift;
				// The sliding row is clipped to its run and shifted by moveProgress sevenths of a
				// cell: with 20-pixel cells, progress 3 shifts 60 / 7 = 8 pixels.
				if (row == selectedRow && moveProgress != 0) {
					graphics.setClip(x + boardX, y + Shell.getOriginY(),
							len * cellWidth + (tileSize - cellWidth) - 1,
							Shell.getHeight());
					GameUtil.saveClip(graphics);
					shift = (moveProgress * cellWidth) / SLIDE_STEPS_BASE;
					// The pearl leaving one end is also drawn at the other end
					if (moveMode == Canvas.LEFT) {
						shift = -shift;
						Gem gem = boardGrid[row][col];
						gem.draw(graphics, ((col + len) * cellWidth) + shift,
								y);
					}
					else {
						Gem gem = boardGrid[row][col + len - 1];
						gem.draw(graphics, ((col - 1) * cellWidth) + shift, y);
					}
				}
				else {
					GameUtil.saveClip(graphics);
					shift = 0;
				}
				x += shift;
				for (int k = col; k < col + len; k++) {
					Gem gem = boardGrid[row][k];
					if (gem != null) {
						gem.draw(graphics, x, y);
					}
					x += cellWidth;
				}
				if (shift != 0) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				y += cellHeight;
			}
			drawNudge(graphics);

			if (state == 14) {
				Shell.drawTargets(graphics);
			}
			Shell.animateFalling(graphics, this, screenHeight);

			if (state == 10 || state == 11 || state == 12) {
				// Show a hint after the player has been idle for a while
				if (state != 12
						&& (gameMode == 3 || currentLevel <= 30)
						&& System.currentTimeMillis() > idleSince + STATUS_DELAY
								+ (currentLevel << 9)) {
					// The hint waits STATUS_DELAY plus 512 ms per level and appears only in zen or
					// up to level 30. The ring hides in two of every eight 256 ms slots, and the
					// dots run from it toward matchCol, two per cell of distance. hintCol is
					// matchCol shifted by 1 to runLength - 1 cells within the row, so steps >> 1
					// is not zero.
					if (foundCount > 0) {
						long time = System.currentTimeMillis();
						graphics.setColor(hintColor);
						int bx = boardX + hintCol * cellWidth - 1;
						int by = boardY + matchRow * cellHeight - 1;
						if ((time & 0x700) != 0x100 && (time & 0x700) != 0x300) {
							int diameter = tileSize + 1;
							graphics.drawArc(bx, by, diameter, diameter, 0, 360);
							diameter += 2;
							graphics.drawArc(bx - 1, by - 1, diameter, diameter, 0, 360);
						}
						int steps = Math.abs(matchCol - hintCol) << 1;
						int runCol = (matchCol - hintCol) / (steps >> 1);
						int size = tileSize / 3;
						int dotX = bx + (size + (cellWidth * ((int) time & 0x1c0) >> 10) * runCol);
						int dotY = by + (size + 1);
						int stepX = runCol * (cellWidth >> 1);
						for (int k = 0; k < steps; k++) {
							graphics.fillRect(dotX, dotY, size, size);
							dotX += stepX;
						}
					}
				}

				// Frame around the selected row
				int extraHeight;
				// The frame is drawn in black, then in the next gradient color one pixel higher,
				// and again two pixels higher for tiles of 15 pixels or more; slow devices skip
				// one color per frame.
				if (tileSize < 19) {
					extraHeight = 0;
				}
				else {
					extraHeight = 1;
				}
				int sx = boardX + runStart[selectedRow] * cellWidth - 2;
				int sy = boardY + selectedRow * cellHeight;
				int len = runLength[selectedRow] * cellWidth
						+ (tileSize - cellWidth) + 2;
				int hy = tileSize + extraHeight;
				int arcSize = tileSize;
				graphics.setColor(0);
				graphics.drawRoundRect(sx, sy, len, hy, arcSize, arcSize);
				if (slowDevice) {
					GameUtil.nextStep(outlineColors);
				}
				graphics.setColor(GameUtil.nextStep(outlineColors));
				graphics.drawRoundRect(sx, sy - 1, len, hy, arcSize, arcSize);
				if (tileSize >= 15) {
					graphics.drawRoundRect(sx + 1, sy - 2, len, hy,
							arcSize, arcSize);
				}

				// Show arrows to explain the controls in the first levels
				long now = System.currentTimeMillis();
				// Tutorial arrows in mode 0 on the first two levels: shown from 4 to 11.5 s after
				// the start, and again after 20 s without input. Resetting lastActionTime at 27.5
				// s makes each later showing last 7.5 s and then repeat.
				if (state == 10 && gameMode == 0 && currentLevel <= 1
						&& now - phaseStart > 4000
						&& (now - phaseStart < 11500
								|| now - lastActionTime > 20000)) {
					if (now - lastActionTime > 27500) {
						lastActionTime = now;
					}
					GameUtil.saveClip(graphics);
					// Bits 8 to 11 of the clock pick the arrow every 256 ms. Left and right
					// alternate during the first 1024 ms of each 4096 ms cycle, and up and down
					// during 2048 to 3071 ms. Up is skipped on the top used row and down on the
					// bottom one.
					switch (((int) System.currentTimeMillis()) & 0xf00) {
						case 0x0:
						case 0x200: {
							sx = sx - 9;
							int ay = sy + ((hy >> 1) - 8 + 1);
							graphics.clipRect(sx, ay, 7, 15);
							graphics.drawImage(moaiImage, sx, ay - 37,
									Graphics.TOP | Graphics.LEFT);
						}
						break;
						case 0x100:
						case 0x300: {
							int ax = sx + (len + 3);
							int ay = sy + ((hy >> 1) - 8 + 1);
							graphics.clipRect(ax, ay, 7, 15);
							graphics.drawImage(moaiImage, ax - 6, ay - 37,
									Graphics.TOP | Graphics.LEFT);
						}
						break;
						case 0x800:
						case 0xa00: {
							if (selectedRow > rowStart) {
								int ax = sx + ((len >> 1) + 1 - 7);
								sy -= 11;
								graphics.clipRect(ax, sy, 13, 8);
								graphics.drawImage(moaiImage, ax, sy - 37,
										Graphics.TOP | Graphics.LEFT);
							}
						}
						break;
						case 0x900:
						case 0xb00: {
							if (selectedRow < rowStart + rowCount - 1) {
								int ax = sx + ((len >> 1) + 1 - 7);
								int ay = sy + (hy + 2);
								graphics.clipRect(ax, ay, 13, 8);
								graphics.drawImage(moaiImage, ax, ay - 37 - 7,
										Graphics.TOP | Graphics.LEFT);
							}
						}
						break;
						default:
							break;
					}
					GameUtil.restoreClip(graphics);
				}
			}

			// The flash box is 4/3 of the text width, with a blue channel that falls from 255 by
			// 255 / height on each line.
			if (System.currentTimeMillis() <= flashUntil) {
				// Draw message box with a vertical gradient
				graphics.setFont(bigFont);
				int textWidth = (graphics.getFont().stringWidth(flashText) << 2) / 3;
				int left = (screenWidth >> 1) - (textWidth >> 1);
				int endX = left + textWidth;
				int top = (screenHeight >> 1) - ((graphics.getFont().getHeight()) << 1) / 3;
				int endY = (screenHeight >> 1) + (graphics.getFont().getHeight()) / 3;
				int blue = 0;
				int rangeY = 255 / (endY - top);
				for (int dy = top; dy <= endY; dy++) {
					graphics.setColor(0, 224, 255 - blue);
					blue += rangeY;
					graphics.drawLine(left, dy, endX, dy);
				}
				graphics.setColor(0);
				graphics.drawRect(left - 1, top - 1, textWidth + 2, endY - top + 2);
				graphics.setColor(0xffffff);
				GameUtil.drawOutlinedText(graphics, flashText, screenWidth >> 1,
						screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER, 0x000000);
			}

			// Draw display (score and goal)
			graphics.setFont(smallFont);

			// Score grows progressively and blinks while growing
			if (score > displayedScore) {
				// The shown score climbs 50 per frame, or 200 once the goal is reached and the gap
				// exceeds 200, and snaps to the score when less than 50 remains: a 1000-point gain
				// takes 20 frames.
				if (score - displayedScore < 50) {
					displayedScore = score;
				}
				else if (goalReached && score - displayedScore > 200) {
					displayedScore += 200;
				}
				else {
					displayedScore += 50;
				}

				if ((scoreBlink & 2) == 0) {
					graphics.setColor(0xff8810);
				}
				else {
					graphics.setColor(0xffffff);
				}
				scoreBlink++;
			}
			else {
				scoreBlink = 0;
				graphics.setColor(0xffffff);
			}

			String labelText;
			if (gameMode == 4) {
				labelText = "";
			}
			else {
				if (GameCanvas.isSmall()) {
					labelText = "Score:";
				}
				else {
					labelText = "Score: ";
				}
			}

			if (slowDevice) {
				graphics.drawString(
						new StringBuffer(labelText)
								.append(displayedScore).toString(), scoreX,
						scoreY, Graphics.TOP | Graphics.LEFT);
			}
			else {
				GameUtil.drawOutlinedText(graphics, new StringBuffer(labelText).append(displayedScore)
						.toString(), scoreX, scoreY, Graphics.TOP
						| Graphics.LEFT, 0x00000000);
			}

			// Check for highlighting
			if (collectedCount > shownCollected) {
				// Shows one more collected pearl per frame and restarts the counter blink each
				// time.
				shownCollected++;
				if (slowDevice) {
					goalBlink = 7;
				}
				else {
					goalBlink = 15;
				}
			}
			else if (collectedCount >= goalCount) {
				// Set only after the shown counter has caught up, so updateEndOfLevel waits for
				// the display too.
				goalReached = true;
			}

			// Blinking goal counter
			graphics.setColor(0x00000000);
			int lastColor = 0xffffff;
			if (goalBlink >= 0) {
				if ((goalBlink & 1) == 0) {
					if (slowDevice) {
						graphics.setColor(0xff8810);
					}
					else {
						lastColor = 0xff8810;
					}
				}
				goalBlink--;
			}

			if (gameMode == 4 && GameCanvas.isSmall()) {
				labelText = "";
			}
			else {
				if (GameCanvas.isSmall()) {
					labelText = "Goal:";
				}
				else {
					labelText = "Goal: ";
				}
			}

			if (slowDevice) {
				graphics.drawString(new StringBuffer(labelText).append(
						shownCollected).append("/").append(goalCount).toString(),
						goalX, goalY, Graphics.TOP | Graphics.RIGHT);
			}
			else {
				GameUtil.drawOutlinedText(graphics, new StringBuffer(labelText).append(shownCollected).append("/")
						.append(goalCount).toString(), goalX, goalY,
						Graphics.TOP | Graphics.RIGHT, lastColor);
			}

			// levelSeconds counts from phaseStart and stops once the goal is reached.
			if (playing && !goalReached) {
				levelSeconds = (int) ((System.currentTimeMillis() - phaseStart) / 1000);
			}

			// Run watch for Challenge Mode only
			if (gameMode == 4) {
				// Running out of time fails the challenge only when no pearl is gliding; otherwise
				// timeLeft stays at 0 and the check repeats on the next frame.
				if (playing && !goalReached) {
					timeLeft = timeLimit - levelSeconds;
					if (timeLeft <= 0) {
						if (glidingPearls.size() == 0) {
							failed = true;
						}
						timeLeft = 0;
					}
				}
				graphics.setColor(0);
				if (timeLeft > 10) {
					graphics.drawString(GameUtil.formatTime(timeLeft),
							timerX, timerY, Graphics.TOP | Graphics.HCENTER);
				}
				else {
					if (slowDevice) {
						graphics.setColor(0xff0000);
						graphics.drawString(GameUtil.formatTime(timeLeft),
								timerX, timerY, Graphics.TOP | Graphics.HCENTER);
					}
					else {
						GameUtil.drawOutlinedText(graphics, GameUtil.formatTime(timeLeft),
								timerX, timerY, Graphics.TOP | Graphics.HCENTER,
								0xff0000);
					}
				}
			}

			// Iterate through each active score popup (match combo labels)
			for (int i = 0; i < popups.size(); i++) {
				ScorePopup popup = (ScorePopup) popups.elementAt(i);
				// A finished popup becomes null and stays in the vector until collectMatches
				// pushes it out from the front.
				if (popup != null && popup.drawStep(graphics)) {
					popups.setElementAt(null, i);
				}
			}

			// Collected black pearls glide up to the goal counter
			for (int r = glidingPearls.size() - 1; r >= 0; r--) {
				// Each gliding pearl decodes its packed position, moves a tenth of the horizontal
				// gap and half a cell up per frame, and counts as collected once it is no longer
				// below the counter or is within one cell in both directions.
				Integer element = (Integer) glidingPearls.elementAt(r);
				int px = element.intValue() % screenWidth;
				int py = element.intValue() / screenWidth;
				int dx = goalX - px;
				int dy = goalY - py;
				if (dy < 0 && (Math.abs(dx) >= cellWidth || Math.abs(dy) >= cellHeight)) {
					px += dx / 10;
					py = py + (cellHeight >> 1) * (dy / Math.abs(dy));
					element = new Integer(py * screenWidth + px);
					blankGem.draw(graphics, px, py - boardY);
					glidingPearls.setElementAt(element, r);
				}
				else {
					collectedCount++;
					glidingPearls.removeElementAt(r);
				}
			}
		}
		else if (state == 0) {
			// On the title screen only the glitter and the GameUtil hint are drawn over the title.
			drawNudge(graphics);
			GameUtil.drawHint(graphics, screenWidth >> 1, screenHeight
					- (3 * smallFont.getHeight() >> 1), screenWidth, screenHeight);
		}
		else if (!introDone && menuBox.isActive() && !fullRepaint) {
			// Menu frames before any game rerun the slow-frame check that sets introDone.
			if (GameCanvas.slowFrame) {
				if (--introCounter <= 0) {
					introDone = true;
				}
			}
			else {
				introCounter = 2;
			}
		}

		menuBox.paint(graphics);
		levelSelector.paint(selectorMax, bestScores, graphics);
		messageBox.paint(graphics);
		fullRepaint = false;
	}

	/**
	 * Sets the rectangle that paint clips to for partial repaints outside play.
	 */
	public static void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipW = width;
		clipH = height;
	}

	/**
	 * Tiles lagoonTile across the whole back buffer from the top-left corner; tiles at the right
	 * and bottom edges may be cut off.
	 */
	public static void drawBackground() {
		Graphics backGraphics = backBuffer.getGraphics();
		int backgroundWidth = lagoonTile.getWidth();
		int backgroundHeight = lagoonTile.getHeight();
		for (int x = 0; x < screenWidth; x += backgroundWidth) {
			for (int y = 0; y < screenHeight; y += backgroundHeight) {
				backGraphics.drawImage(lagoonTile, x, y,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Rebuilds the back buffer for the current map: the lagoon background, then the empty-shell
	 * sprite under every used cell. The sprite size and its offset in the sheet follow tileSize,
	 * and 15-pixel tiles are drawn one pixel higher.
	 */
	public static void drawPearlTiles() {
		int clipOffset = 0;
		Graphics backGraphics = backBuffer.getGraphics();
		drawBackground();

		int pearlWidth, pearlHeight, imageY, imageX;
		if (tileSize == 11) {
			pearlWidth = 15;
			pearlHeight = 15;
			imageX = 81;
			imageY = 45;
			clipOffset = 0;
		}
		else if (tileSize == 15) {
			pearlWidth = 21;
			pearlHeight = 20;
			imageX = 75;
			imageY = 25;
			clipOffset = -1;
		}
		else {
			pearlWidth = 27;
			pearlHeight = 25;
			imageX = 69;
			imageY = 0;
		}

		// Draw the empty shell under each board cell
		for (int row = rowStart; row < rowStart + rowCount; row++) {
			for (int col = runStart[row]; col < runStart[row] + runLength[row]; col++) {
				int px = col * cellWidth - (pearlWidth - tileSize) / 2 + boardX;
				int py = row * cellHeight - (pearlHeight - tileSize) / 2 + boardY + clipOffset;
				backGraphics.setClip(px, py, pearlWidth, pearlHeight);
				backGraphics.drawImage(pearlsImage, px - imageX, py - imageY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws a framed scene into the back buffer. It places the overlay image centred at the top
	 * and fills rows, from above the shadow up to y + 1, with five randomly sized color bands,
	 * each blended into the next over eight steps. It then adds a gradient shadow, a palm for
	 * varIndex 1 and a black border. The scene becomes the clip rectangle, and the next paint
	 * copies the whole buffer.
	 */
	public static void drawScene(int x, int y, int width, int height, int varIndex) {
		Graphics backGraphics = backBuffer.getGraphics();
		backGraphics.drawImage(overlayImage, screenWidth >> 1, 0,
				Graphics.HCENTER | Graphics.TOP);

		for (int i = 0; i < 5; i++) {
			for (int k = 0; k < 3; k++) {
				paletteBuf[i][k] = palettes[varIndex][k];
			}
		}
		int shadowScale;
		if (varIndex == 1) {
			shadowScale = 34;
		}
		else {
			shadowScale = 24;
		}
		// Randomly varying color bands, one line at a time
		for (int ky = y + height - shadowScale - 1; ky > y; ky--) {
			int midX = x + 1;
			for (int i = 0; i < paletteBuf.length; i++) {
				// Only green and blue drift, by nextRandom() % 4 on each line, clamped to 0 to
				// 255; red keeps the palette value.
				for (int k = 1; k < 3; k++) {
					paletteBuf[i][k] += GameUtil.nextRandom() % 4;
					paletteBuf[i][k] = (short) Math.max(paletteBuf[i][k], 0);
					paletteBuf[i][k] = (short) Math.min(paletteBuf[i][k], 255);
				}
				// Each band but the last spans width / 8 plus up to width / 4 - 1 pixels, limited
				// by the space left, and the last band takes the rest of the line; the first entry
				// only sets the starting color.
				int diff = x + width - 1 - midX;
				if (i < paletteBuf.length - 1) {
					diff = Math.min(((width >> 3) + (Math.abs(GameUtil.nextRandom()) % (width >> 2))),
							diff);
				}
				if (i > 0 && diff > 0) {
					for (int k = 0; k < 8; k++) {
						backGraphics.setColor(paletteBuf[i - 1][0] + (k * (paletteBuf[i][0] - paletteBuf[i - 1][0]) >> 3),
								paletteBuf[i - 1][1] + (k * (paletteBuf[i][1] - paletteBuf[i - 1][1]) >> 3),
								paletteBuf[i - 1][2] + (k * (paletteBuf[i][2] - paletteBuf[i - 1][2]) >> 3));
						backGraphics.drawLine(midX + (k * diff >> 3), ky, midX + ((k + 1) * diff >> 3), ky);
					}
					midX += diff;
				}
			}
		}
		// Same one-column clip as drawTitle: kx - varIndex makes column varIndex of gradientsImage
		// fill the bottom shadowScale pixels.
		for (int kx = x; kx < x + width; kx++) {
			backGraphics.setClip(kx, y + height - shadowScale, 1, shadowScale);
			backGraphics.drawImage(gradientsImage, kx - varIndex, y + height - 1,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		backGraphics.setClip(x, y, width, height);
		if (varIndex == 1) {
			backGraphics.drawImage(palmImage, x - 29, y + height - 1,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		backGraphics.setColor(0x00000000);
		backGraphics.drawRect(x, y, width - 1, height - 1);
		setClipRect(x, y, width, height);
		fullRepaint = true;
	}

	/**
	 * Runs the glitter on the title pearl or on a random special pearl. In play a running glitter
	 * stops when the state leaves 10, the cursor moves onto its row or the pearl starts blinking.
	 * Frames advance on each call once nudgeDelay has passed, two per call on slow frames,
	 * skipping size 3 on tiles under 19. A new glitter starts only after nudgeDue and while bit 8
	 * of the clock is clear.
	 */
	private void drawNudge(Graphics graphics) {
		long now = System.currentTimeMillis();
		if (nudging) {
			if (state != 0
					&& (state != 10 || nudgeRow == selectedRow || nudgeGem.isBlinking())) {
				nudging = false;
				return;
			}
			int len;
			if (now - nudgeStart >= nudgeDelay) {
				do {
					if (GameCanvas.slowFrame) {
						nudgeFrame++;
					}
					nudgeFrame++;
					if (nudgeFrame >= nudgeFrames.length) {
						nudging = false;
						return;
					}
					len = nudgeFrames[nudgeFrame];
				}
				while (tileSize != 19 && len == nudgeSkip);
			}
			else {
				len = nudgeFrames[nudgeFrame];
			}
			GameUtil.saveClip(graphics);
			int cx = nudgeX - len;
			int cy = nudgeY - len;
			int size = nudgeSize + (len << 1);
			graphics.clipRect(cx, cy, size, size);
			graphics.drawImage(moaiImage, cx - nudgeOffX[len],
					cy - nudgeOffY[len], Graphics.TOP | Graphics.LEFT);
			GameUtil.restoreClip(graphics);
			return;
		}
		if ((state == 10 || state == 0)
				&& now > nudgeDue && ((int) now & 0x100) == 0) {
			// The title glitter reuses the position set by drawTitle and repeats 12 s after it
			// starts. In play a random row other than the selected one and a random column are
			// drawn, and only a non-blinking special pearl glitters, with the next one allowed 4 s
			// later; a miss simply waits for a later call.
			if (state == 0) {
				nudging = true;
				nudgeFrame = 0;
				nudgeStart = now + 58;
				nudgeDue = nudgeStart + 12000;
				return;
			}
			nudgeRow = Math.abs(GameUtil.nextRandom())
					% rowCount + rowStart;
			if (nudgeRow != selectedRow) {
				int col = Math.abs(GameUtil.nextRandom())
						% runLength[nudgeRow] + runStart[nudgeRow];
				nudgeGem = boardGrid[nudgeRow][col];
				if (nudgeGem != null && nudgeGem.isSpecial()
						&& !nudgeGem.isBlinking()) {
					nudging = true;
					nudgeFrame = 0;
					nudgeStart = now + 58;
					nudgeDue = nudgeStart + 4000;
					nudgeX = col * cellWidth + boardX + nudgeDX;
					nudgeY = nudgeRow * cellHeight + boardY + nudgeDY;
				}
			}
		}
	}

	/**
	 * A first press moves the cursor at once (offset 4 is one row) and enters state 11; each
	 * repeat adds one, so a held key moves a row every fourth repeat. Reaching the first or last
	 * used row clamps and returns to state 10. The remainder keeps its sign, so -5 moves one row
	 * up and leaves -1.
	 */
	private void moveCursor(int action, boolean firstPress) {
		lastActionTime = System.currentTimeMillis();

		switch (action) {
			case Canvas.UP: {
				if (firstPress) {
					moveOffset = -SCROLL_SPEED;
					state = 11;
				}
				else {
					moveOffset = moveOffset - 1;
				}
			}
			break;
			case Canvas.DOWN: {
				if (firstPress) {
					moveOffset = SCROLL_SPEED;
					state = 11;
				}
				else {
					moveOffset = moveOffset + 1;
				}
			}
			break;
			default: {
				state = 10;
				return;
			}
		}
		selectedRow += moveOffset / SCROLL_SPEED;
		if (selectedRow < rowStart) {
			selectedRow = rowStart;
			state = 10;
			return;
		}
		if (selectedRow >= rowStart + rowCount) {
			selectedRow = rowStart + rowCount - 1;
			state = 10;
			return;
		}
		moveOffset = moveOffset % SCROLL_SPEED;
	}

	/**
	 * Rotates the pearls of a row by one cell (1 to the left, -1 to the right).
	 */
	private void rotateRow(int row, int direction) {
		// Direction 1 saves the first pearl, shifts the rest one cell left and puts it at the end,
		// so ABCDE becomes BCDEA; -1 gives EABCD. One-cell rows and any other direction leave the
		// row unchanged.
		int len = runLength[row] - 1;
		if (len == 0) {
			return;
		}
		int targetColumn;
		switch (direction) {
			case -1: {
				targetColumn = runStart[row] + len;
			}
			break;
			case 1: {
				targetColumn = runStart[row];
			}
			break;
			default: {
				return;
			}
		}
		Gem temp = boardGrid[row][targetColumn];

		for (int k = targetColumn; (k - targetColumn) * direction < len; k += direction) {
			placeGem(k, row, boardGrid[row][k + direction]);
		}
		placeGem(targetColumn + (len * direction), row, temp);
	}

	/**
	 * Drives a slide through moveProgress 0 to 7. The first press starts at 3 in state 12; while
	 * the same key repeats, progress rises (two at a time below 4 on slow devices) and each pass
	 * through 7 rotates the row one cell. Any call with another action finishes the slide: below 2
	 * (below 3 on slow devices) it runs back to 0 without rotating, otherwise it completes the
	 * cell.
	 */
	private void pressRow(int action, boolean firstPress) {
		boolean rotate = false;
		lastActionTime = System.currentTimeMillis();
		idleSince = lastActionTime;
		int len = runLength[selectedRow] - 1;
		if (len == 0) {
			state = 10;
			return;
		}
		if (firstPress) {
			moveMode = action;
			moveSteps = 0;
			moveProgress = 3;
			reversed = false;
			state = 12;
			return;
		}
		if (moveMode != action) {
			// Key released early: slide back instead of completing
			if (moveProgress > 0 && (moveProgress < 2 || (slowDevice && moveProgress < 3))) {
				reversed = true;
			}
			rotate = true;
		}
		if (rotate && reversed) {
			moveProgress--;
			if (moveProgress > 0 && slowDevice) {
				moveProgress--;
			}
		}
		else {
			moveProgress++;
			if (moveProgress < 4 && slowDevice) {
				moveProgress++;
			}
		}
		// Release right after a rotation: progress 0 rises to 1, and the next call sees 1, sets
		// reversed and returns to 0 without rotating, so the slide ends on the cell already
		// rotated.
		if (moveProgress == SLIDE_STEPS_BASE || moveProgress == 0) {
			moveProgress = 0;
			if (!reversed) {
				if (moveMode == Canvas.LEFT) {
					rotateRow(selectedRow, 1);
					moveSteps++;
				}
				else {
					rotateRow(selectedRow, -1);
					moveSteps--;
				}
			}
			// Once finished, moveSteps is reduced modulo the row length, and zero means no net
			// move. Otherwise shells that can move take priority (state 14), then a match in the
			// selected row is scored (state 15); a slide with neither is undone in state 13. Both
			// successful outcomes raise difficulty.
			if (rotate) {
				moveSteps %= runLength[selectedRow];
				if (moveSteps == 0) {
					state = 10;
					moveMode = 0;
					return;
				}
				if (Shell.hasMoves(boardGrid)) {
					Shell.resetAnim();
					state = 14;
					moveMode = 0;
					difficulty++;
					Gem.setDifficulty(difficulty);
					return;
				}
				if (scanRow(selectedRow, true, true)) {
					collectMatches();
					Gem.setTimer(10);
					state = 15;
					moveMode = 0;
					difficulty++;
					Gem.setDifficulty(difficulty);
					return;
				}
				// No match: the row slides back
				state = 13;
			}
		}
	}

	/**
	 * Clears the match marks of all pearls on the board.
	 */
	private static void resetAllTiles() {
		for (int row = rowStart; row < rowStart + rowCount; row++) {
			for (int col = runStart[row]; col < runStart[row] + runLength[row]; col++) {
				Gem gem = boardGrid[row][col];
				if (gem != null) {
					gem.unmark();
				}
			}
		}
	}

	/**
	 * Scans a row searching for pearl groups with at least 3 pearls.
	 */
	private boolean scanRow(int row, boolean uncheckAll, boolean markMatched) {
		// Flood-fills from each cell of the row, and groups of 3 or more become a ScorePopup in
		// matches. Smaller groups keep their marks, so later cells of the same group are not
		// flooded again in this pass. With uncheckAll false, marks from earlier rows also stay,
		// which startNextPhase relies on. Every cell of the row's run must hold a gem.
		int currentColor;
		ScorePopup popup = new ScorePopup();
		// Resets the per-scan stolen counter that addStat raises.
		comboStolen = 0;

		if (uncheckAll) {
			matches.removeAllElements();
			resetAllTiles();
		}

		for (int col = runStart[row]; col < runStart[row] + runLength[row]; col++) {
			currentColor = boardGrid[row][col].getType();

			floodMatch(currentColor, col, row, popup);

			if (popup.size() >= 3) {
				matchCol = col;
				matchRow = row;
				hintColor = Gem.getColor(currentColor);
				int x = col * cellWidth + boardX;
				int y = row * cellHeight + boardY;
				// The popup starts at the screen position of the cell the group was found from.
				popup.start(x, y, GameCanvas.isSmall());
				matches.addElement(popup);

				if (markMatched) {
					for (int k = 0; k < popup.size(); k++) {
						Gem gem = popup.get(k);
						gem.startBlinking();
					}
				}
				popup = new ScorePopup();
			}
			else {
				popup.clear();
			}
		}
		if (matches.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Adds to the popup all connected pearls of the given color, starting at
	 * the given cell.
	 */
	private void floodMatch(int currentColor, int col, int row, ScorePopup popup) {
		// Walks upward in the loop and recurses right, down and left from each cell, so every
		// pearl of the color connected in four directions is reached. It stops at the board edge,
		// an empty cell, a Shell, a marked pearl or another color; marking a pearl before
		// recursing keeps it from being added twice. Recursion depth grows with the group size.
		for (; (col >= 0 && col < MAP_WIDTH && row >= 0 && row < MAP_WIDTH); row--) {
			Gem gem = boardGrid[row][col];
			if (gem == null || gem.isEmpty()) {
				return;
			}
			// If the tile has already been selected, then we abort this leg
			if (gem.isMarked() || gem.getType() != currentColor) {
				return;
			}

			gem.mark();
			popup.add(gem);
			floodMatch(currentColor, col + 1, row, popup);
			floodMatch(currentColor, col, row + 1, popup);
			floodMatch(currentColor, col - 1, row, popup);
		}
	}

	/**
	 * Creates a new playable board and moves it to the drop grid.
	 */
	private void fillDropGrid() {
		// Redraws the whole board in boardGrid until findMoves finds a move, then moves it into
		// dropGrid and empties boardGrid, so dropPearls brings it in starting from the bottom row
		// of each column.
		do {
			for (int row = rowStart; row < rowStart + rowCount; row++) {
				for (int col = runStart[row]; col < runStart[row] + runLength[row]; col++) {
					spawnGem(col, row, true, true, boardGrid);
				}
			}
		}
		while (!findMoves());
		for (int row = rowStart; row < rowStart + rowCount; row++) {
			for (int k = runStart[row]; k < runStart[row] + runLength[row]; k++) {
				dropGrid[row][k] = boardGrid[row][k];
				boardGrid[row][k] = null;
			}
		}
	}

	/**
	 * Drops pearls one step down in each column. Returns true when all
	 * columns are full.
	 */
	private boolean dropPearls() {
		// For each column, the lowest empty cell is found from the bottom, everything above it
		// moves down one, and the lowest staged pearl (dropGrid row top + fillCount - 1) enters at
		// the top. gaps stays true only when no column met another empty cell while shifting,
		// which means every column is now full.
		boolean gaps = true;
		for (int col = bandStart; col < bandStart + bandWidth; col++) {
			int gridStart = colTop[col];
			int end = gridStart + fillCount[col] - 1;
			int k = gridStart + colSpan[col] - 1;

			// Find the lowest empty cell in the current column
			while (k >= gridStart) {
				if (boardGrid[k][col] != null) {
					k--;
				}
				else {
					if (k > gridStart) {
						for (int r = k - 1; r >= gridStart; r--) {
							Gem gem = boardGrid[r][col];
							placeGem(col, k, gem);
							k--;
							if (gem == null) {
								gaps = false;
							}
						}
					}
					boardGrid[k][col] = dropGrid[end][col];
					fillCount[col] -= 1;
					break;
				}
			}
		}
		return gaps;
	}

	/**
	 * Shows help page menuStep; the last argument to show is true only for the automatic help
	 * before a first game.
	 */
	private void showHowToPlay() {
		boolean firstTime = (state == 2);

		switch (menuStep) {
			case 0: {
				messageBox.show("How to play", helpPage1, true, firstTime);
			}
			break;
			case 1: {
				messageBox.show("How to play", helpPage2, true, firstTime);
			}
			break;
			case 2: {
				messageBox.show("Controls", controlsPage1, true, firstTime);
			}
			break;
			case 3: {
				messageBox.show("Controls", controlsPage2, true, firstTime);
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Opens the level or challenge intro in state 9. Challenge intros list the three medal
	 * thresholds, which match medalFor, and use the short names on tiny screens.
	 */
	private void showLevelIntro() {
		state = 9;
		if (gameMode == 4) {
			if (GameCanvas.isTiny()) {
				challengeLines[4] = medalNamesShort[0];
				challengeLines[5] = medalNamesShort[1];
				challengeLines[6] = medalNamesShort[2];
			}
			else {
				challengeLines[4] = medalNames[0];
				challengeLines[5] = medalNames[1];
				challengeLines[6] = medalNames[2];
			}
			challengeLines[4] = new StringBuffer(challengeLines[4]).append(" at 5000").toString();
			challengeLines[5] = new StringBuffer(challengeLines[5]).append(" at 10000").toString();
			challengeLines[6] = new StringBuffer(challengeLines[6]).append(" at 20000").toString();

			messageBox.show(new StringBuffer("Challenge ").append(
					currentLevel + 1).toString(), challengeLines, true, true);
		}
		else {
			levelIntro[3] = new StringBuffer(String.valueOf(goalCount)).append(" black pearls").toString();
			messageBox
					.show(new StringBuffer("Level ").append(currentLevel + 1)
							.toString(), levelIntro, true, true);
		}

		paused = true;
	}

	/**
	 * Medal for a score: 0 below 5000, 1 below 10000, 2 below 20000, otherwise 3; 12000 gives 2,
	 * shown as medalNames[1].
	 */
	private static int medalFor(int score) {
		if (score < 5000) {
			return 0;
		}
		if (score < 10000) {
			return 1;
		}
		if (score < 20000) {
			return 2;
		}
		return 3;
	}

	/**
	 * Reports progress once the level, capped at 100, is at least 4 above the last reported one:
	 * from 8, level 12 is reported and becomes the new baseline. Exceptions from AppState are
	 * ignored.
	 */
	private void saveBestLevel() {
		// Report progress every 4 levels
		if (Math.min(currentLevel, 100) - highestLevel >= 4) {
			highestLevel = Math.min(currentLevel, 100);
			try {
				AppState.reportProgress(highestLevel, score, highestLevel);
				return;
			}
			catch (Exception e) {
				return;
			}
		}
	}

	/**
	 * Ends play in state 21 and adds the level's seconds to the game. Challenges save at once and
	 * give the reason, elapsed time when timeLeft is 0 and no move otherwise. The other modes
	 * insert the score into the zen or normal table and say whether it is a new best; an exit from
	 * the menu blanks the reason.
	 */
	private void showGameOver() {
		playing = false;
		state = 21;
		completedSeconds += levelSeconds;
		if (gameMode == 4) {
			saveStats();
			if (exitRequested) {
				gameOverLines[0] = "";
				gameOverLines[2] = "";
			}
			else {
				if (timeLeft == 0) {
					gameOverLines[0] = "Time elapsed";
				}
				else {
					gameOverLines[0] = "No more move";
				}
				gameOverLines[2] = "Try again!";
			}
			gameOverLines[1] = "";
			gameOverLines[3] = "";
			gameOverLines[4] = "";
		}
		else {
			boolean isBest;
			if (gameMode == 3) {
				isBest = insertScore(score, zenValues, zenLabels);
			}
			else {
				isBest = insertScore(score, scoreValues, scoreLabels);
			}
			if (exitRequested) {
				gameOverLines[0] = "";
			}
			else {
				gameOverLines[0] = "No more move";
			}
			gameOverLines[1] = "";

			if (isBest) {
				gameOverLines[2] = "New Best Score!";
			}
			else {
				gameOverLines[2] = "Score: ";
			}
			gameOverLines[3] = "";
			gameOverLines[4] = String.valueOf(score);
		}
		messageBox.show("Game Over", gameOverLines, true, true);
	}

	/**
	 * Fills the first 11 statLines for one of six pages and shows them titled with the page
	 * number; the averages divide by levelsPlayed.
	 */
	private void showStatsPage(int page) {
		switch (page) {
			case 0: {
				statLines[0] = "Number of matches";
				statLines[1] = new StringBuffer("total: ").append(
						totalMatches).toString();
				statLines[2] = new StringBuffer("max in a level: ").append(
						maxInLevel).toString();
				statLines[3] = new StringBuffer("avg. per level: ").append(
						totalMatches / levelsPlayed).toString();
				statLines[4] = "";
				statLines[5] = new StringBuffer("Biggest match: ").append(
						biggestMatch).toString();
				statLines[6] = new StringBuffer("Biggest combo: ").append(
						biggestCombo).toString();
				statLines[7] = new StringBuffer("Longest chain: ").append(
						longestChain).toString();
				statLines[8] = "";
				statLines[9] = "";
				statLines[10] = "";
			}
			break;
			case 1: {
				statLines[0] = "-Play time-";
				statLines[1] = new StringBuffer("Total: ").append(
						GameUtil.formatTime(totalSeconds)).toString();
				statLines[2] = new StringBuffer("Longest game: ").append(
						GameUtil.formatTime(longestGame)).toString();
				statLines[3] = new StringBuffer("Lgst Zen game: ").append(
						GameUtil.formatTime(longestZen)).toString();
				statLines[4] = new StringBuffer("Longest level: ").append(
						GameUtil.formatTime(longestLevel)).toString();
				statLines[5] = new StringBuffer("Avg. per level: ").append(
						GameUtil.formatTime(totalSeconds / levelsPlayed)).toString();
				statLines[6] = new StringBuffer("Quickest level: ").append(
						GameUtil.formatTime(quickestLevel)).toString();
				statLines[7] = "";
				statLines[8] = "";
				statLines[9] = "";
				statLines[10] = "";
			}
			break;
			case 2: {
				statLines[0] = "Number of...       ";
				statLines[1] = new StringBuffer("...games played: ").append(
						gamesPlayed).toString();
				statLines[2] = new StringBuffer("...levels played: ").append(
						levelsPlayed).toString();
				statLines[3] = "Highest score...    ";
				statLines[4] = new StringBuffer("...in a level: ").append(
						highestInLevel).toString();
				statLines[5] = new StringBuffer("...in a match: ").append(
						highestMatch).toString();
				statLines[6] = new StringBuffer("...in a combo: ").append(
						highestCombo).toString();
				statLines[7] = new StringBuffer("...in a chain: ").append(
						highestChain).toString();
				statLines[8] = "Total accumulated";
				statLines[9] = new StringBuffer("...scores: ").append(
						totalScore).toString();
				statLines[10] = "";
			}
			break;
			case 3: {
				statLines[0] = new StringBuffer("Moai defeated: ").append(
						moaiDefeated).toString();
				statLines[1] = new StringBuffer("...in a game: ").append(
						moaiInGame).toString();
				statLines[2] = new StringBuffer("...in a level: ").append(
						moaiInLevel).toString();
				statLines[3] = new StringBuffer("...in a combo: ").append(
						moaiInCombo).toString();
				statLines[4] = "";
				statLines[5] = "";
				statLines[6] = "";
				statLines[7] = "";
				statLines[8] = "";
				statLines[9] = "";
				statLines[10] = "";
			}
			break;
			case 4: {
				statLines[0] = new StringBuffer("Pearls collected: ").append(
						pearlsCollected).toString();
				statLines[1] = "";
				statLines[2] = "-Black Pearls-";
				statLines[3] = new StringBuffer("total collected: ").append(
						blackCollected).toString();
				statLines[4] = new StringBuffer("...in a game: ").append(
						blackInGame).toString();
				statLines[5] = new StringBuffer("...in a level: ").append(
						blackInLevel).toString();
				statLines[6] = new StringBuffer("...in a combo: ").append(
						blackInCombo).toString();
				statLines[7] = "";
				statLines[8] = "";
				statLines[9] = "";
				statLines[10] = "";
			}
			break;
			case 5: {
				statLines[0] = "Black pearls";
				statLines[1] = "stolen by Moai:";
				statLines[2] = "";
				statLines[3] = new StringBuffer("total: ").append(
						stolenTotal).toString();
				statLines[4] = new StringBuffer("...in a game: ").append(
						stolenInGame).toString();
				statLines[5] = new StringBuffer("...in a level: ").append(
						stolenInLevel).toString();
				statLines[6] = new StringBuffer("...in a combo: ").append(
						stolenInCombo).toString();
				statLines[7] = "";
				statLines[8] = "";
				statLines[9] = "";
				statLines[10] = "";
			}
			break;
			default:
				break;
		}
		messageBox.show(new StringBuffer("Lifetime Stats (").append(page + 1)
				.append('/').append(6).append(')').toString(), statLines, true, false);
	}

}
