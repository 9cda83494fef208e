/*
 * Runs a level-based matching game on an 8 by 11 grid of tile numbers held in the static cells
 * array, which is registered with a Board through setGrid. The canvas must call loadResources once
 * and then startGame, because startGame uses the loader and sizes that loadResources stores. After
 * that it drives the game by calling update for logic, render for drawing and onKeyPressed for
 * input, with stopGame and resumeGame around a pause. update and render both read and change the
 * shared state code, so a step often starts in one method and ends in the other: render animates a
 * clear, for example, and update scores it. The flags boardHeld and pushingKey block cursor moves
 * and the select key while such steps run.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most board data is static, including cells, gridBackup, savedRow, state and the bonus counters,
 * so every GameScreen instance works on the same grid and state.
 */
public final class GameScreen {
	private MainGameCanvas canvas = null;
	private ImageLoader imageLoader = null;
	private static KeyInput keys = null;
	private ScoreTable scores = null;
	private Language text = null;
	private MusicPlayer music = null;
	private static Dialog dialog;
	private TextRenderer textRenderer = null;
	private Random random = null;
	private int screenWidth, screenHeight;
	/**
	 * Set to 40 while state 10 counts the end-of-level bonus cells, and back to 100 when that
	 * count is over.
	 */
	public int dropSpeed = 100;
	public int baseSpeed = 70;
	public int defaultMode = 2;
	// the loading stages in MainGameCanvas.loadResources are percentages of this
	public int progressScale = 100;
	// true while MainGameCanvas.drawGallery draws the level preview
	public static boolean inGallery = false;
	public boolean paused;
	private Board board;
	private final Font gameFont = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int spaceWidth = gameFont.charWidth(' ');
	private int fontHeight = gameFont.getHeight();
	private int textWidth;
	private int textX;
	private int textY;
	private int textScrollOffset = 0;
	private boolean textBarVisible;
	public boolean statusVisible = false;
	// label of the soft key shown in the bottom corner
	private String menuText;
	// board cells: row 0 is the drop row, rows 1..10 are the playfield
	private static short[] cells = new short[88];
	/**
	 * Scratch copy that drawBoardBlink uses to put the real cells back after it paints an
	 * all-empty board.
	 */
	private static short[] gridBackup = new short[88];
	/**
	 * Copy of the full drop row taken by updateDrop. shiftRows writes it one row lower on each
	 * frame of state 20.
	 */
	private static short[] savedRow = new short[8];
	private static short maxCellIndex = 87;
	/**
	 * Number of drop-row cells filled since the last shift, 0 to 8. At 8 the next drop tick ends
	 * the row.
	 */
	private short rowsDropped;
	/**
	 * Frame of the state 20 row shift. It counts up to 10, where finishDrop runs and sets it to 0.
	 */
	private short animFrame;
	/**
	 * Set by loadResources to the count of 16-pixel tiles in the background and stone sheets plus
	 * one. State 4 writes it into a cell to hide a stone for a moment, and only saved tiles below
	 * it are written back.
	 */
	private static int blankTile;
	private Image	stoneImage;
	public  Image	surroundImage;
	private Image	backgroundImage = null;
	private Image	girlImage = null;
	public  Image	levelImage;
	private Image	errorImage, plateImage = null, barImage;
	private int 	levelCount;
	/**
	 * Thirteen colours running from dark to white and back. drawMessage and the row counter both
	 * step through them with the shared colorIndex, one entry per call or frame.
	 */
	private final int colors[] = { 
			0x123D61, 0x274F70, 0x4A6B87, 0x68849B, 0xD7DFE4,
			0xF6F8F9, 0xFFFFFF,
			0xF6F8F9, 0xD7DFE4, 0x68849B, 0x4A6B87, 0x274F70,
			0x123D61, 
	};
	private int colorIndex = 0;
	private String statusText;
	private String scoreText;
	// remaining rows of the current level
	private String counterText;
	private int menuFontHeight;
	private int surroundX;
	private int surroundY;
	private int boardX;
	private int boardY;
	private int cursor;
	private int cursorX;
	private int cursorY;
	private static int previousCursor;
	private int selectedItem;
	private int shownItem;
	private static boolean pushingKey = false;
	public static boolean boardHeld = false;
	private boolean levelComplete = false;
	private boolean bonusPlaced = false;
	private int tileCounter = 0;
	private int groupSize = 0;
	/**
	 * Cell indices of the group being cleared, with -1 in unused slots. groupSize tells how many
	 * entries are valid, and the 80 slots match the 80 playfield cells.
	 */
	private int[] combo = new int[80];
	private int clearFrame = 0;
	private int groupColor = 0;
	private int edgePairs = 0;
	/**
	 * Stone queue: [0] is the newest random stone, [1] sits on the upper plate and [2] on the
	 * lower plate, and [2] is the stone that a swap puts on the board. -1 marks an empty slot
	 * while state 23 refills it.
	 */
	private short[] nextStones = new short[3];
	private Image[] animImages = new Image[11];
	private int previewX;
	private int previewY;
	private int previewYAnim;
	private int previewXAnim;
	/**
	 * Set once the cursor cell has been exchanged, or once render lets a pending swap finish.
	 * update's state 4 then checks the outcome.
	 */
	private boolean swapDone;
	/**
	 * Set in state 21 when the cell below the placed stone is empty. render then moves the stone
	 * down one row and clears the flag.
	 */
	private boolean dropPending;
	private int placedCell;
	/**
	 * Tile that was under the cursor before a swap, or -1 when there is none. It is written back
	 * when a swap is undone.
	 */
	private short targetTile;
	private boolean slideDone;
	/**
	 * Pixel offset of the level picture reveal. setupLevel sets it to 160, and drawSlide lowers it
	 * by its step until it drops below 0.
	 */
	private int slide;
	/**
	 * Frame of the preview stone that falls to the next plate, 0 to 6. It moves 10 pixels per
	 * frame.
	 */
	private int queueFrame;
	private short lastSpecialType;
	private short dragTile;
	private int gameMusic 			= 0;
	private int highScoreMusic 		= 0;
	private boolean highScorePlay 	= false;
	private boolean isGameMusic;
	private long musicDebounceTime;
	/**
	 * Current step of the game, shared by update, render and onKeyPressed. 0 shows the level
	 * intro, 1 ends the game, 2 resumes, 3 is play and 4 swaps. 6 is game over, 7 collapses, 8 is
	 * stopped and 9 starts the next level. 10 counts bonus cells, 11 waits for select, 12 checks
	 * the bottom row, 13 animates a clear and 14 reveals the level picture. 19 applies a special
	 * stone, 20 shifts the drop row, 21 settles a placed stone and 23 refills the queue.
	 */
	private static short state;
	private static short previousState;
	/**
	 * Last bonus awarded and its kind: 10 for leftover empty cells, 15 for a cleared bottom row,
	 * 16 and 17 for large groups. resumeGame uses both to rebuild the message.
	 */
	private static int bonusScore;
	private static short bonusType;
	private int currentLevel = -1;
	// rows to survive per level, by difficulty
	private final byte[] rowTargetEasy = { 10, 20, 40, 20, 30, 40 };
	private final byte[] rowTargetNormal = { 20, 40, 30, 40, 50, 60 };
	private final byte[] rowTargetHard = { 30, 40, 50, 60, 70, 80 };
	private byte rowsSurvived;
	/**
	 * Counts completed passes through all levels. It adds levelRound * levelCount to the shown
	 * level number and takes 50 ms more off maxDrop per round.
	 */
	private int levelRound;
	/**
	 * Number of filled rows fillBoard lays at the bottom. It is set to 4 on level 0, raised by one
	 * on level 7 and otherwise kept from the level before.
	 */
	private byte rowCount;
	private byte colorCount;
	/**
	 * 0, 1 and 2 select the easy, normal and hard tables. Mode 4 drops the preview plate and skips
	 * both the place step and the queue refill.
	 */
	private int mode;
	/**
	 * True while a render pass runs past its pause check. stopGame waits on it.
	 */
	private boolean rendering;
	private long statusStartTime = 0L;
	/**
	 * Milliseconds between drop-row stones. setupLevel derives it from level, mode and round:
	 * level 3 in hard mode on the first round gives 380 - 50 = 330.
	 */
	private static long maxDrop;
	private long dropDelay;
	/**
	 * Set when a special stone is picked up. The next play tick then hands over to state 19.
	 */
	private boolean specialActive = false;
	private short specialType;
	/**
	 * When true, onKeyPressed swaps up with down and left with right. Special type 0 toggles it.
	 */
	private boolean controlsMirrored = false;
	private int score;
	/**
	 * Points per cleared stone, indexed by mode.
	 */
	private static final int matchBonus[] = { 1, 2, 4 };
	/**
	 * Extra points for a group of 15 to 20 stones, indexed by mode. The next table is for groups
	 * over 20.
	 */
	private static final int groupBonus15To20[] = { 100, 200, 300 };
	private static final int groupBonusOver20[] = { 250, 400, 500 };
	/**
	 * Points for a bottom row with no colour stone left, indexed by level. There is one table per
	 * difficulty.
	 */
	private static final int bottomBonusEasy[] = { 300, 600, 900, 1200, 1500, 1800 };
	private static final int bottomBonusNormal[] = { 400, 800, 1200, 1600, 2000, 2400 };
	private static final int bottomBonusHard[] = { 500, 1000, 1500, 2000, 2500, 3000 };

	/**
	 * Empty cells counted at level end. Each one is worth currentLevel + 1 points.
	 */
	private static int bonusStones;
	/**
	 * Requests a repaint of the score area in the next render.
	 */
	private boolean statusDirty = true;
	/**
	 * Requests a repaint of the row counter. It also starts a colour pulse through the palette.
	 */
	private boolean counterDirty = true;
	/**
	 * While set, render draws the message box every frame until messageFrames reaches 0.
	 */
	private boolean dlgShowing = false;
	private boolean redrawAll = false;
	private boolean needRedraw = false;
	/**
	 * Render passes since setupLevel or resumeGame. State 0 uses it to time the intro, and
	 * spawnStone uses frame 0 to seed lastSpecialType.
	 */
	private int frameCount = 0;
	private int messageFrames = 0;
	private short cursorPulseTile;
	private boolean pulseFalling;
	
	/**
	 * Two key sequences, of 11 and 10 entries, that checkCheatCode compares with the most recent
	 * keys.
	 */
	private static final byte[][] code = { 
			{ 48, 50, 51, 48, 52, 57, 52, 53, 51, 56, 48 }, 
			{ 57, 54, 55, 53, 51, 54, 51, 57, 50, 55 } };
	/**
	 * The last 11 key codes, oldest first. Each is stored as a byte, so codes outside the byte
	 * range are cut down to their low 8 bits.
	 */
	private static byte[] keyHistory = new byte[11];

	/**
	 * Only keeps the canvas and seeds the random source. Every other collaborator is fetched in
	 * loadResources, so the game methods need that call first.
	 */
	public GameScreen(MainGameCanvas canvas) {
		Font.getFont(0, 0, 8);
		Font.getFont(0, 1, 0);

		textRenderer = null;
		random = null;

		this.canvas = canvas;

		// Seeding with the clock gives a different stone sequence on each run.
		random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Fills the score table with ten default entries, from 5000 down to 500 in steps of 500, and
	 * saves it. It reads scoreTable from the canvas itself, so it does not depend on
	 * loadResources.
	 */
	public final void initHighScores() {
		scores = canvas.scoreTable;
		scores.add("JADE", 5000);
		scores.add("XERA", 4500);
		scores.add("MIRA", 4000);
		scores.add("JULIE", 3500);
		scores.add("CRISS", 3000);
		scores.add("ANN", 2500);
		scores.add("CONNY", 2000);
		scores.add("SHIVA", 1500);
		scores.add("BRIT", 1000);
		scores.add("LISA", 500);

		scores.save();
	}
	
		
	/**
	 * Fetches the shared helpers from the canvas, loads the stone, background, preview and bar
	 * images and the two tunes, and builds the Board. It reports progress at 70 and then 100.
	 */
	public final void loadResources() {

		imageLoader = canvas.loader;
		scores = canvas.scoreTable;
		music = canvas.music;
		text = canvas.language;
		keys = canvas.keyInput;
		dialog = MainGameCanvas.dialog;
		canvas.setProgress(70, "[init Game]");
		textRenderer = new TextRenderer();

		colorCount = 3;

		stoneImage = imageLoader.loadImage("/steine2.png");
		backgroundImage = imageLoader.loadImage("/background.png");
		animImages[0] = imageLoader.loadImage("/blue.png");
		animImages[1] = imageLoader.loadImage("/red.png");
		animImages[2] = imageLoader.loadImage("/green.png");
		animImages[3] = imageLoader.loadImage("/yellow.png");
		barImage = imageLoader.loadImage("/bar.png");
		errorImage = imageLoader.loadImage("/error.png");
		// levelCount is how many consecutive girlN images exist. It limits level unlocking,
		// previews and rounds.
		levelCount = countLevelImages("girl");
		gameMusic 		= music.load("/12thwgame.mid");
		highScoreMusic 	= music.load("/12thwhighscore.mid");

		// Counts the 16-pixel tiles of both sheets. As an example, a 128x160 background and a
		// 64x64 stone sheet would give 80 + 16 + 1 = 97.
		if (backgroundImage != null && stoneImage != null) {
			blankTile = (backgroundImage.getWidth() / 16 * (backgroundImage.getHeight() / 16)
							+ stoneImage.getWidth() / 16 * (stoneImage.getHeight() / 16)
							+ 1);
		}

		// The sheets and the error image are added one after another, and each addImage result
		// plus one is passed as the start of the next.
		board = new Board(16, 16, 3, blankTile, 0);
		tileCounter = board.addImage(0, stoneImage) + 1;

		tileCounter = board.addImage(tileCounter, backgroundImage) + 1;

		board.addImage(tileCounter, errorImage);
		// 8 columns by 11 rows covers all 88 cells, drop row included.
		board.setGrid(cells, 8, 11); // columns, rows

		screenWidth = canvas.screenWidth;
		screenHeight = canvas.screenHeight;
		canvas.setProgress(100, "");
	}						
	/**
	 * Lays out the screen for a new game and starts level 0 in round 0, which also resets the
	 * score.
	 */
	public final void startGame(int gameMode) {

		menuText = Language.text("menu");
		menuFontHeight = Font.getFont(0, 0, 16).getHeight();
		levelRound = 0;

		musicDebounceTime = System.currentTimeMillis();
		mode = gameMode;
		surroundImage = imageLoader.loadImage("/sourrounding.png");
		plateImage = imageLoader.loadImage("/schale.png");
		if (surroundImage != null) {
			// The frame image is centred on the screen, and the board sits 8 pixels right of its
			// edge and 3 pixels down from its top.
			surroundX = (screenWidth - surroundImage.getWidth()) / 2;
			surroundY = (screenHeight - surroundImage.getHeight()) / 2;
			boardX = surroundX + 8;
			boardY = surroundY + 3;
		}

		// The stone preview column begins right of the 8 board columns. The plate is centred in 40
		// pixels, and the lower plate is 64 pixels below the upper one.
		previewX = boardX + 16 * 8;
		previewY = boardY;
		if (plateImage != null) {
			previewXAnim = previewX + (40 - plateImage.getWidth()) / 2;
		}
		previewYAnim = previewY + 16 * 4;
		board.setBounds(boardX, boardY, 16 * 8, 16 * 11);
		// The first drop stone comes two seconds after the start. The soft-key label starts
		// sliding away after five.
		dropDelay = System.currentTimeMillis() + 2000L;
		statusVisible = true;
		textBarVisible=true;
		// a message that a stopped game left showing ends with it
		dlgShowing = false;
		statusStartTime = System.currentTimeMillis() + 5000L;
		setupLevel(0);

		music.setVolume(45);
		if (paused) {
			paused = false;
		}
	}

	/**
	 * Resets all per-level state, lays a new bottom fill and stone queue, and enters state 0,
	 * which shows the level text before play. startGame calls it with 0 and state 9 calls it with
	 * currentLevel + 1.
	 */
	private void setupLevel(int level) {
		isGameMusic = false;
		selectedItem = 0;
		frameCount = 0;
		tileCounter = 73;
		currentLevel = level;
		girlImage = imageLoader.loadImage("/girl" + String.valueOf(currentLevel + 1));

		for (int index = 0; index < combo.length; index++) {
			combo[index] = -1;
		}

		if (mode == 0)
			counterText = new StringBuffer().append("").append(rowTargetEasy[level]).toString();
		if (mode == 1)
			counterText = new StringBuffer().append("").append(rowTargetNormal[level]).toString();
		if (mode == 2)
			counterText = new StringBuffer().append("").append(rowTargetHard[level]).toString();

		switch (level) {
		case 0:
			// currentLevel is raised only while the level text is built, so the shown number
			// counts from 1 and adds levelRound * levelCount. Level 2 in round 1 with six levels
			// shows 3 + 6 = 9.
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			// The score restarts only in the first round. Later rounds keep adding to it.
			if (levelRound == 0) {
				score = 0;
				scoreText = "0";
			}
			rowCount = 4;
			colorCount = 3;
			// Easy mode in the first round gives 1000 - 50 = 950 ms per stone, and every round
			// after that takes 50 ms more off.
			if (mode == 0)
				maxDrop = 1000 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 800 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 600 - (levelRound + 1) * 50;

			break;
		case 1:
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			if (mode == 0)
				maxDrop = 900 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 650 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 550 - (levelRound + 1) * 50;

			break;
		case 2:
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			if (mode == 0)
				maxDrop = 800 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 600 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 500 - (levelRound + 1) * 50;

			break;
		case 3:
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			// From level 3 on, stones come in four colours instead of three.
			colorCount = 4;
			if (mode == 0)
				maxDrop = 600 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 450 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 380 - (levelRound + 1) * 50;
			break;
		case 4:
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			if (mode == 0)
				maxDrop = 500 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 400 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 350 - (levelRound + 1) * 50;

			break;
		case 5:
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			if (mode == 0)
				maxDrop = 450 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 370 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 320 - (levelRound + 1) * 50;

			break;
		case 6:
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			if (mode == 0)
				maxDrop = 450 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 370 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 320 - (levelRound + 1) * 50;

			break;
		case 7:
			currentLevel++;
			statusText = new StringBuffer().append(
					Language.text("game_level") + " ").append(
					String.valueOf(currentLevel + levelRound * levelCount))
					.toString();

			currentLevel--;
			// Level 7 adds one more filled row to the count left by the level before.
			rowCount++;
			if (mode == 0)
				maxDrop = 450 - (levelRound + 1) * 50;
			if (mode == 1)
				maxDrop = 370 - (levelRound + 1) * 50;
			if (mode == 2)
				maxDrop = 320 - (levelRound + 1) * 50;
			break;
		default:
			break;
		}

		// The configuration is saved when each level from the second on starts.
		if (currentLevel >= 1) {
			canvas.saveConfig();
		}

		if (mode == 4) {
			plateImage = null;
			System.gc();
		}

		// % keeps the sign of the random value, so the remainder lies between -(colorCount - 1)
		// and colorCount - 1. Math.abs maps it to 0 to colorCount - 1, and with three colours a
		// remainder of -2 gives stone 3.
		nextStones[0] = (short) (1 + Math.abs(random.nextInt() % colorCount));
		nextStones[1] = (short) (1 + Math.abs(random.nextInt() % colorCount));
		nextStones[2] = (short) (1 + Math.abs(random.nextInt() % colorCount));

		dropPending = false;
		swapDone = false;
		animFrame = 1;
		// 0x24 is 36, the lowest cursor pulse tile.
		cursorPulseTile = 0x24;
		pulseFalling = false;
		slideDone = false;
		slide = 160;
		queueFrame = 0;
		rowsDropped = 0;
		specialType = -1;
		edgePairs = 0;
		// Cursor 44 is row 5, column 4. The pixel position must match: 4 * 16 across and 5 * 16
		// down. previousCursor is the previous cell, which gets repainted.
		cursorX = boardX + (16 * 4);
		cursorY = boardY + (16 * 5);
		cursor = 44;
		previousCursor = cursor + 1;
		bonusStones = 0;
		statusDirty = true;
		counterDirty = true;
		levelComplete = false;
		clearFrame = 0;
		groupColor = 0;
		colorIndex = 0;
		groupSize = 0;
		// The board stays held until render reaches state 3, which releases it.
		boardHeld = true;
		rowsSurvived = 0;
		targetTile = -1;

		dropDelay = System.currentTimeMillis() + 2000L;
		pushingKey = false;
		// fillBoard uses rowCount and colorCount from the switch above, so it has to run after it.
		fillBoard();
		state = 0;
		needRedraw = true;
		board.clear();
		bonusPlaced = false;
		controlsMirrored = false;

		System.gc();
	}

	public final void stopGame() {
		// Stopping twice does nothing. previousState holds the state to return to, and state 8
		// marks the game as stopped.
		if (state == 8) {
			return;
		}

		// boardHeld and pushingKey block cursor moves and the select key while stopped. paused
		// makes render return at once, so no new render pass can begin during the wait below.
		boardHeld = true;

		paused = true;
		pushingKey = true;
		// wait until a running render pass has finished
		while (rendering) {
			sleep(50);
		}

		// These images are dropped to free memory, and resumeGame loads them again.
		girlImage = null;
		surroundImage = null;

		System.gc();
		sleep(500);

		// Both branches stop the music and clear highScorePlay, so the high-score tune starts
		// again when state 14 is next reached.
		if (state == 14 && levelComplete) {
			music.stop();
			highScorePlay = false;
			System.gc();
			sleep(100);
		} else {
			music.stop();
			isGameMusic = false;
			highScorePlay = false;
		}

		if (state != 8) {
			previousState = state;
		}
		state = 8;
	}

	/**
	 * Undoes stopGame: it restores the message text, reloads the images and sets state 2. The next
	 * full render then restores previousState and repaints everything.
	 */
	public final void resumeGame() {

		// A bonus message that was showing is rebuilt from the stored kind and amount, with the
		// same text that state 4, 10 or 12 composed.
		if (dlgShowing) {
			if (bonusType == 10) {
				statusText = new StringBuffer().append(
						Language.text("game_bonus") + " ").append(
						bonusScore).toString();
			}
			if (bonusType == 16) {
				statusText = new StringBuffer().append(
						Language.text("game_stone_1520") + " ").append(
						bonusScore).toString();
			}
			if (bonusType == 17) {
				statusText = new StringBuffer().append(
						Language.text("game_stone_20") + " ").append(
						bonusScore).toString();
			}
			if (bonusType == 15) {
				statusText = new StringBuffer().append(
						Language.text("game_bonus") + " ").append(
						bonusScore).toString();
			}

		}
		menuText = Language.text("menu");
		frameCount = 0;
		boardHeld = true;
		levelImage = null;
		canvas.menuImage = null;
		System.gc();
		sleep(500);
		// The message depends on the stopped state unless play was interrupted. A finished level
		// in state 11 restarts the high-score tune and marks the slide done, so render's state 11
		// redraws the picture once.
		if ((previousState != 3) || levelComplete) {
			if (previousState == 11 && levelComplete) {
				music.play(highScoreMusic, 0);
				highScorePlay = true;
				slideDone = true;
			} else if (previousState == 11 && !levelComplete) {
				statusText = Language.text("game_start");
			} else if (previousState == 6) {
				statusText = Language.text("game_over");
			}
		}
		// These are the images stopGame released.
		surroundImage = imageLoader.loadImage("/sourrounding.png");
		girlImage = imageLoader.loadImage("/girl" + String.valueOf(currentLevel + 1));
		sleep(200);
		pushingKey = false;
		// State 2 makes the next full render restore previousState and repaint the whole screen.
		state = 2;
		
		needRedraw = true;
		redrawAll = true;
		statusVisible = true;
		textBarVisible=true;
		statusStartTime = System.currentTimeMillis() + 5000L;
		paused = false;
	}
	
	/**
	 * Runs on every key, even while the board is held: the key joins a sliding window of the last
	 * 11 keys, and each sequence in code is compared with the window's tail. A match during play
	 * starts the end-of-level bonus at once and sets savedCount to 6.
	 */
	private void checkCheatCode(int inputKey) {
		int i, j;

		// scroll character array
		for (i = 0; i < (keyHistory.length - 1); i++) {
			keyHistory[i] = keyHistory[i + 1];
		}

		// store the latest character
		keyHistory[i] = (byte) inputKey;

		// find matching cheat codes
		for (i = 0; i < code.length; i++) {
			// keyHistory holds the last 11 keys. Each entry of code is compared with the tail of
			// keyHistory, so a 10-key entry matches the last 10 keys. A match only has an effect
			// during play (state 3).
			for (j = 0; (j < code[i].length)
					&& (code[i][j] == keyHistory[(keyHistory.length - code[i].length)
							+ j]); j++) {
			}

			// if complete cheat code was entered, perform associated action
			if (j == code[i].length) {
				switch (i) {
				case 0:
					if (state == 3) {
						startBonus();
						canvas.savedCount = 6;
					}
					break;
				case 1:
					if (state == 3) {
						startBonus();
						canvas.savedCount = 6;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Blocks the calling thread for the given time. An interruption ends the wait early and is
	 * otherwise ignored.
	 */
	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	private void decreaseCounter(int level) {
		// This gives rows back. The remaining count grows by level + 1, and rowsSurvived stops at 0.
		// Hard mode, third level: rowsSurvived 10 becomes 7 and the counter shows 50 - 7 = 43.
		rowsSurvived -= (level + 1);
		if (rowsSurvived < 0) {
			rowsSurvived = 0;
		}

		if (mode == 0) {
			counterText = new StringBuffer().append("").append(
					rowTargetEasy[level] - rowsSurvived).toString();
		}
		if (mode == 1) {
			counterText = new StringBuffer().append("").append(
					rowTargetNormal[level] - rowsSurvived).toString();
		}
		if (mode == 2) {
			counterText = new StringBuffer().append("").append(
					rowTargetHard[level] - rowsSurvived).toString();
		}
		counterDirty = true;
	}

	private void increaseCounter(int level) {
		// This counts level + 1 rows as survived. rowsSurvived is capped at the target, so the counter
		// never goes below 0.
		rowsSurvived += (level + 1);
		// Normal mode, level 0: target 20, and rowsSurvived 19 + 1 = 20 shows 0. State 12 then
		// sees the zero and starts the bonus.
		if (mode == 0) {
			if (rowsSurvived > rowTargetEasy[level]) {
				rowsSurvived = rowTargetEasy[level];
			}
			counterText = new StringBuffer().append("").append(
					rowTargetEasy[level] - rowsSurvived).toString();
		}
		if (mode == 1) {
			if (rowsSurvived > rowTargetNormal[level]) {
				rowsSurvived = rowTargetNormal[level];
			}
			counterText = new StringBuffer().append("").append(
					rowTargetNormal[level] - rowsSurvived).toString();
		}
		if (mode == 2) {
			if (rowsSurvived > rowTargetHard[level]) {
				rowsSurvived = rowTargetHard[level];
			}
			counterText = new StringBuffer().append("").append(
					rowTargetHard[level] - rowsSurvived).toString();
		}
		counterDirty = true;
	}

	/**
	 * Advances the game by one tick according to state. Most cases only request a redraw, because
	 * render performs the frame-based part and often changes state itself.
	 */
	public final void update() {
		switch (state) {
		case 0:
			needRedraw = true;
			canvas.menuImage = null;
			canvas.scoreBackground = null;
			return;
		case 1:
			dlgShowing = false;
			needRedraw = true;
			music.stop();
			endLevel();
			return;
		case 2:
			needRedraw = true;
			return;
		case 3:
			// Game music starts on the first tick that is not paused and past the debounce time.
			// While music plays or the game is paused the deadline is kept at the current time, so
			// a restart waits for a later tick.
			if (isGameMusic == false && paused == false) {
				if (musicDebounceTime < System.currentTimeMillis()) {
					music.play(gameMusic, 0);
					isGameMusic = true;
					musicDebounceTime = System.currentTimeMillis() + 2000L;
				}
			} else {
				musicDebounceTime = System.currentTimeMillis();
			}
			needRedraw = true;

			// A special stone was picked up in state 4, and state 19 applies its effect.
			if (specialActive) {
				state = 19;
				return;
			}
			updateDrop();
			return;
		case 4:
			// swap state
			if (swapDone == true) {
				swapDone = false;

				// A colour stone is now under the cursor and is flood-filled. Three or more start
				// the clear animation in state 13, and fewer go to state 21 so the stone can
				// settle.
				if (cells[cursor] < 5) {

					markGroup(cursor);

					if (groupSize >= 3) {

						// Groups of 15 to 20, or of more than 20, add the mode's extra bonus and
						// hold the board for 20 message frames. A group of 16 in normal mode adds
						// 200 at once; the per-stone points come later in state 13.
						if (checkBonus(16) == 16) {
							statusText = Language.text("game_stone_1520");
							dlgShowing = true;
							boardHeld = true;
							messageFrames = 20;
							score += groupBonus15To20[mode];
							statusText = new StringBuffer().append(statusText + " ").append(
									groupBonus15To20[mode]).toString();
							bonusType = 16;
							bonusScore = groupBonus15To20[mode];
							statusDirty = true;
						} else if (checkBonus(17) == 17) {
							statusText = Language.text("game_stone_20");
							dlgShowing = true;
							boardHeld = true;
							messageFrames = 20;
							score += groupBonusOver20[mode];
							statusText = new StringBuffer().append(statusText + " ").append(
									groupBonusOver20[mode]).toString();
							bonusType = 17;
							bonusScore = groupBonusOver20[mode];
							statusDirty = true;
						}

						state = 13;
						return;
					}

					combo[0] = -1;
					combo[1] = -1;
					groupSize = 0;

					// Enter place mode
					if (mode < 4) {
						state = 21;
						placedCell = cursor;
						return;
					}
					state = 3;
					return;
				}

				// Invalid position, go back to game
				if (combo[0] != -1 && (cells[combo[0]] < 5 || cells[combo[0]] == blankTile)) {
					combo[0] = -1;
					groupSize = 0;
				}

				// The tile saved before the swap goes back. This also brings back the stone that a
				// same-colour pick hid behind blankTile.
				if (mode < 4 && targetTile >= 0 && targetTile < blankTile)
					cells[cursor] = targetTile;
				state = 3;
				pushingKey = false;
				needRedraw = true;
				return;
			}

			// special stone picked up
			if (cells[cursor] >= 5 && cells[cursor] < 12) {
				// The special stone becomes the first group cell. Play resumes with specialActive
				// set, so the next play tick moves on to state 19.
				dragTile = cells[cursor];
				combo[0] = cursor;
				groupSize++;
				specialActive = true;
				state = 3;
				pushingKey = true;
				boardHeld = true;
				bonusPlaced = false;
				return;
			}

			// An empty cell or a stone of another colour receives the lower queued stone, and that
			// queue slot becomes empty. A stone of the same colour is instead hidden behind
			// blankTile for maxDrop ms, after which render lets the swap finish.
			if (cells[cursor] != blankTile && nextStones[2] != -1) {

				targetTile = cells[cursor];

				// swap current item with first 'pending' item
				if (targetTile >= 73 && targetTile < blankTile) {
					cells[cursor] = nextStones[2];
					dragTile = cells[cursor];
					nextStones[2] = -1;
					swapDone = true;
					boardHeld = true;
					pushingKey = true;
				}
				else if (targetTile != nextStones[2]) {
					cells[cursor] = nextStones[2];
					dragTile = cells[cursor];
					nextStones[2] = -1;
					swapDone = true;
					boardHeld = true;
					pushingKey = true;
				}
				else {
					dragTile = cells[cursor];
					cells[cursor] = (short) blankTile;
					dropDelay = System.currentTimeMillis() + maxDrop;
					boardHeld = true;
					pushingKey = true;
				}
				needRedraw = true;
				return;
			}

			// Reached with an empty lower queue slot or a hidden stone. Once the queue animation
			// is at frame 6 the swap may finish.
			if (queueFrame == 6) {
				swapDone = true;
				return;
			}

			boardHeld = true;
			needRedraw = true;
			return;

		case 5:
			updateDrop();
			return;
		case 7:
			needRedraw = true;
			return;
		case 9:
			currentLevel++;
			setupLevel(currentLevel);
			System.gc();
			sleep(200);
			return;
		case 10:

			boardHeld = true;
			pushingKey = true;
			dropSpeed = 40;

			// While render walks cursor across cells 8 to 87, this case only redraws. At 88 the
			// cursor is set to 0 and the bonus is added: 12 empty cells on level index 2 give 12 *
			// 3 = 36 points.
			if (cursor <= maxCellIndex && cursor >= 8) {
				needRedraw = true;
				return;
			}

			cursor = 0;
			if (bonusStones > 0) {
				statusText = Language.text("game_bonus");
				scoreText = "" + bonusStones * (currentLevel + 1);
				statusText += " " + scoreText;
				score += bonusStones * (currentLevel + 1);
				bonusStones = 0;
				statusDirty = true;
				needRedraw = true;
				music.stop();
				dropDelay = System.currentTimeMillis() + 1500L;
			} else {
				needRedraw = true;
			}

			// The message render opened at cell 88 keeps this case waiting. Later ticks, with
			// cursor 0 and bonusStones 0, take the else branch until the 20 message frames end and
			// state 14 begins.
			if (!dlgShowing) {
				state = 14;
				boardHeld = true;
				advanceLevel();
				needRedraw = true;
				dropSpeed = 100;
				return;
			}
			break;

		case 11:
			needRedraw = true;
			break;

		case 12:

			// Counts bottom-row pairs: a stone in one of the three left columns with an empty cell
			// to its right, or an empty cell in columns 4 to 6 with a stone to its right. render's
			// state 12 moves those columns while the count is above 0 and this tick counts again,
			// so the loop ends when no pair is left.
			edgePairs = 0;
			for (int i = 0; i < 8; i++) {
				// left border
				if (i < 3 && ((cells[80 + i] < 12) & (cells[80 + i + 1] > 72))) {
					edgePairs++;
				}
				// right border
				if ((i >= 4) && (((i + 1) % 8) != 0)
						&& ((cells[80 + i + 1] < 12) & (cells[80 + i] > 72))) {
					edgePairs++;
				}
			}

			needRedraw = true;
			return;
		case 13:

			// render advances clearFrame, and at 5 each group cell earns matchBonus[mode]. Four
			// stones in normal mode add 4 * 2 = 8.
			if (clearFrame == 5) {
				for (int i = 0; i < groupSize; i++) {
					score += matchBonus[mode];

					clearFrame = 0;
					groupColor = 0;
					scoreText = new StringBuffer().append("").append(score)
							.toString();
					// 24 marks a cleared cell. collapseGroups drops the stones above into it and
					// counts groupSize back down.
					cells[combo[i]] = 24;
					combo[i] = -1;
					targetTile = -1;
				}

				sleep(100);
				// State 7 then drops the stones above into the cleared cells.
				state = 7;
				specialActive = false;
			}

			needRedraw = true;
			return;
		case 14:
			needRedraw = true;
			// The high-score tune starts once per level end. highScorePlay stops it from
			// restarting on every tick.
			if (!highScorePlay) {
				music.play(highScoreMusic, 0);
				highScorePlay = true;
			}

			// Once the picture reveal is done, state 11 waits for the select key to go on.
			if (levelComplete && slideDone) {
				pushingKey = false;
				state = 11;
				return;
			}

			break;
		case 19:

			needRedraw = true;
			// specialType 0 toggles mirrored controls, 1 and 2 change the row counter, and 3..6
			// gather every stone of colour 1..4 into combo for clearing.
			switch (specialType) {
			case 0:
				if (controlsMirrored == false) {
					controlsMirrored = true;
				} else {
					controlsMirrored = false;
				}
				state = 13;
				break;
			case 1:
				increaseCounter(currentLevel);
				needRedraw = true;
				state = 13;
				break;
			case 2:
				decreaseCounter(currentLevel);
				needRedraw = true;
				state = 13;
				break;
			case 3:
				collectStones(1);
				state = 13;
				break;
			case 4:
				collectStones(2);
				state = 13;
				break;
			case 5:
				collectStones(3);
				state = 13;
				break;
			case 6:
				collectStones(4);
				state = 13;
				break;
			default:
				break;
			}

			return;
		case 20:
			// Frames 1 to 9 shift the saved row down, and frame 1 also resets the drop row. After
			// finishDrop animFrame is 0, so later drops begin by writing the row into row 1; the
			// first drop of a level starts at frame 1, as setupLevel leaves it.
			if (animFrame < 10) {

				shiftRows();

				if (animFrame == 1) {
					clearTopRow();
				}
				animFrame++;
			} else {
				finishDrop();
				animFrame = 0;
			}

			needRedraw = true;
			return;
		case 21:
			needRedraw = true;
			// A stone placed above an empty cell sinks one row per render through dropPending.
			// Once the cell below holds a stone, or the bottom row is reached, placeGroup decides
			// whether it formed a group.
			if (placedCell + 8 < 88) {
				if (cells[placedCell + 8] >= 73) {
					dropPending = true;
					return;
				}
				placeGroup();
				return;
			}
			placeGroup();
			return;

		case 23:
			needRedraw = true;
			return;
		default:
			break;
		}

	}

	/**
	 * Unlocks the next level when the finished one is the last unlocked. With savedCount 2,
	 * currentLevel 2 and six levels, savedCount becomes 3.
	 */
	private void advanceLevel() {
		if (canvas.savedCount == currentLevel && canvas.savedCount < levelCount) {
			for (int i = 0; i < levelCount; i++) {
				if (currentLevel == i) {
					canvas.savedCount = i + 1;
				}
			}
		}

		// Saved at once, with the levels a key code unlocked, so that leaving the game now keeps
		// them.
		canvas.saveConfig();
	}

	/**
	 * Resets the eight drop-row cells to tile 12.
	 */
	private static void clearTopRow() {
		for (int i = 0; i < 8; i++) {

			cells[i] = 12;
		}
	}

	private void finishDrop() {
		rowsDropped = 0;
		clearTopRow();
		// Each finished drop counts as one survived row. The level ends once rowsSurvived reaches the
		// target. Mode 4 uses the easy targets.
		rowsSurvived++;

		counterDirty = true;
		needRedraw = true;
		// Easy level 0 has a target of 10, so the tenth finished drop shows 0 and starts the
		// bonus.
		if (mode == 0) {
			counterText = new StringBuffer().append("").append(
					rowTargetEasy[currentLevel] - rowsSurvived).toString();
			if (rowsSurvived >= rowTargetEasy[currentLevel]) {
				startBonus();
			} else {
				state = 3;
				pushingKey = false;
			}
		}
		if (mode == 1) {
			counterText = new StringBuffer().append("").append(
					rowTargetNormal[currentLevel] - rowsSurvived).toString();
			if (rowsSurvived >= rowTargetNormal[currentLevel]) {
				startBonus();
			} else {
				state = 3;
				pushingKey = false;
			}
		}
		if (mode == 2) {
			counterText = new StringBuffer().append("").append(
					rowTargetHard[currentLevel] - rowsSurvived).toString();
			if (rowsSurvived >= rowTargetHard[currentLevel]) {
				startBonus();
			} else {
				state = 3;
				pushingKey = false;
			}
		}
		if (mode == 4) {
			counterText = new StringBuffer().append("").append(
					rowTargetEasy[currentLevel] - rowsSurvived).toString();
			if (rowsSurvived >= rowTargetEasy[currentLevel]) {
				startBonus();
				return;
			}
			state = 3;
			pushingKey = false;
		}
	}

	/**
	 * Ends the level: input is blocked and the walk cursor starts at cell 8 for render's state 10.
	 * previousCursor keeps the play cursor so the cell it left gets repainted. maxDrop stays at
	 * 300 ms until setupLevel sets the next level's value.
	 */
	private void startBonus() {

		pushingKey = true;
		boardHeld = true;
		countBonusStones();
		clearTopRow();
		previousCursor = cursor;
		cursor = 8;
		state = 10;
		maxDrop = 300L;
	}

	public final void onKeyPressed(int inputKey) {
		checkCheatCode(inputKey);

		if (!boardHeld) {
			final boolean KEY_DOWN 	= KeyInput.isDown(inputKey);
			final boolean KEY_UP 	= KeyInput.isUp(inputKey);
			final boolean KEY_LEFT 	= KeyInput.isLeft(inputKey);
			final boolean KEY_RIGHT = KeyInput.isRight(inputKey);

			// directions are mirrored while the reverse effect is active
			if (KEY_DOWN) {

				// Row moves change cursor by 8 and cursorY by 16, and column moves change cursor
				// by 1 and cursorX by 16, so index and pixel position stay in step. Up stops at
				// index 8, so the drop row is never selected. Left and right stop at the row edges
				// through % 8.
				if (!controlsMirrored) {
					if (cursor + 8 <= maxCellIndex) {
						cursorY += 16;
						previousCursor = cursor;
						cursor += 8;
					}
				} else {
					if (cursor - 8 >= 8) {
						cursorY -= 16;
						previousCursor = cursor;
						cursor -= 8;
					}
				}

				needRedraw = true;
			}

			if (KEY_UP) {

				if (!controlsMirrored) {
					if (cursor - 8 >= 8) {
						cursorY -= 16;
						previousCursor = cursor;
						cursor -= 8;
					}
				} else {
					if (cursor + 8 <= maxCellIndex) {
						cursorY += 16;
						previousCursor = cursor;
						cursor += 8;
					}
				}

				needRedraw = true;
			}

			if (KEY_LEFT) {

				if (!controlsMirrored) {
					if ((cursor % 8) != 0) {
						cursorX -= 16;
						previousCursor = cursor;
						cursor--;
					}
				} else {
					if (((cursor + 1) % 8) != 0) {
						cursorX += 16;
						previousCursor = cursor;
						cursor++;
					}
				}

				needRedraw = true;
			}

			if (KEY_RIGHT) {

				if (!controlsMirrored) {
					if (((cursor + 1) % 8) != 0) {
						cursorX += 16;
						previousCursor = cursor;
						cursor++;
					}
				} else {
					if ((cursor % 8) != 0) {
						cursorX -= 16;
						previousCursor = cursor;
						cursor--;
					}
				}

				needRedraw = true;
			}

		}

		// OK pressed
		if ((!pushingKey) && KeyInput.isSelect(inputKey)) {

			// Select only acts while pushingKey is clear. Animations set it and play clears it
			// again, so a press during a swap or clear is ignored.
			switch (state) {
			case 3:
				if (cursor >= 88 && (mode >= 4 || nextStones[2] == -1) && nextStones[1] == -1) {
					break;
				}
				// Starts a swap at the cursor, which update handles in state 4.
				state = 4;
				return;
			case 6:
				state = 1;
				return;
			case 8:
				state = 3;
				break;
			case 11:
				if (levelComplete) {
					music.stop();
					highScorePlay = false;
					// After the last level, currentLevel becomes -1 and the round grows, so state
					// 9 starts level 0 again. With six levels, finishing level 5 in round 0 leads
					// to the text for level 1 + 6 = 7.
					if (currentLevel < levelCount - 1) {
						state = 9;
					} else {
						currentLevel = -1;
						levelRound++;
						state = 9;
					}

					needRedraw = true;
					dropDelay = System.currentTimeMillis() + maxDrop;
					levelComplete = false;
					return;
				}
				// The start message is dismissed and play begins. Releasing the board lets
				// render's state 11 switch to state 3.
				dropDelay = System.currentTimeMillis() + maxDrop;
				boardHeld = false;
				needRedraw = true;
				return;
			case 14:
				needRedraw = true;
				state = 11;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Draws text in a pink box with a three-pixel black frame, centred over the background image.
	 */
	private void drawMessage(Graphics g, final String text) {
		dialog.clear();
		dialog.addText(text);

		if (backgroundImage != null) {
			int yoff = (backgroundImage.getHeight() - (3 * menuFontHeight)) / 2;
			int i = 0;
			dialog.setBounds(boardX + 3, boardY + yoff + 3, boardX
					+ backgroundImage.getWidth() - 6, boardY + yoff + 3 + (4 * menuFontHeight),
					17);
			// grow the box when the text needs more than four lines
			if (dialog.lineCount > 4) {
				// Six lines give i = 2: the box is 6 font lines plus 3 pixels tall, and yoff
				// centres it using 5 lines.
				i = dialog.lineCount - 4;
				yoff = (backgroundImage.getHeight() - ((3 + i) * menuFontHeight)) / 2;
				dialog.clear();
				dialog.addText(text);
				dialog.setBounds(boardX + 3, boardY + yoff + 3, boardX
						+ backgroundImage.getWidth() - 6, boardY + yoff + 3
						+ ((i + 4) * menuFontHeight), 17);
			}
			ImageLoader.setColor(g, 0xDC308C);
			g.fillRect(boardX, boardY + yoff, backgroundImage.getWidth(), ((i + 4) * menuFontHeight) + 3);
			ImageLoader.setColor(g, 0x000000);
			for(int w=0;w<3;w++){
				g.drawRect(boardX + w, boardY + yoff + w, backgroundImage.getWidth()
						-(2*w)-1, ((4 + i) * menuFontHeight) - (2 * w) + 3);
			}
			
			// Each call leaves g on the next palette colour, and the index wraps after the 13th
			// entry.
			ImageLoader.setColor(g, colors[colorIndex]);
			if (colorIndex < colors.length - 1) {
				colorIndex++;
			} else {
				colorIndex = 0;
			}
		}
	dialog.draw(g,true,true);
	}

	/**
	 * The group is marked again at the landing cell only if that cell still holds the dragged
	 * stone. Fewer than three stones send the game to the queue refill, and more start the clear.
	 */
	private void placeGroup() {

		if (dragTile == cells[placedCell]) {
			markGroup(placedCell);
		}
		if (groupSize < 3) {

			if (dlgShowing) {
				boardHeld = true;
			} else {

				boardHeld = false;
			}
			state = 23;
			combo[0] = -1;
			combo[1] = -1;
			groupSize = 0;
			return;
		}

		state = 13;
	}

	/**
	 * Used when a stop during a swap or clear is resumed, to find which cell the moving stone
	 * should settle from.
	 */
	private void findEmptySlot() {
		if (cells[cursor] < 5) {
			placedCell = cursor;
			if (state == 4) {
				cells[cursor] = dragTile;
			}
		} else {
			placedCell = 0;
			int i;
			// placedCell 0 means "no stone found", because the scan starts at cursor (8 or
			// more) and never visits index 0.
			for (i = cursor; i < 88; i += 8) {

				if (cells[i] < 5 && placedCell == 0) {
					placedCell = i;
				}

			}

			// Column scan without a stone: cursor 19 visits 19 to 83 and leaves i at 91, so the
			// fallback picks 83, the bottom cell of that column.
			if (placedCell == 0) {
				if (i < 80) {
					placedCell = i;
				} else {
					placedCell = i - 8;
				}
			}

		}

	}

	/**
	 * Draws one frame, and for many states also moves the state on. It returns true at once while
	 * paused; otherwise the result is true only if redrawAll is still set at the end.
	 */
	public final boolean render(Graphics g, final boolean flush) {
		if (paused) {
			return true;
		}

		rendering = true;

		if (flush || redrawAll) {
			// A full repaint draws the frame image, background, board and preview. State 2 instead
			// also restores the state that was interrupted.
			if ((state != 2)) {

				// reset clipping area
				g.setClip(0, 0, screenWidth, screenHeight);

				// draw background
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				if (surroundImage != null) {
					g.drawImage(surroundImage, surroundX, surroundY, 0);
				}

				if (backgroundImage != null) {
					g.drawImage(backgroundImage, boardX, boardY + 16, 0);
				}

				board.paint(g);
				drawPreview(g, 1);
			} else {

				redrawAll = false;
				// reset clipping area
				g.setClip(0, 0, screenWidth, screenHeight);

				// draw background
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, screenHeight);

				if (surroundImage != null) {
					g.drawImage(surroundImage, surroundX, surroundY, 0);
				}

				// restore the board state interrupted by the pause
				if (previousState == 13) {
					// The stopped clear is undone: group cells get their stones back, and a picked
					// special stone is put back with its counter change applied again. State 21
					// then settles the stone from findEmptySlot's cell.
					clearFrame = 0;
					state = 21;

					if (cells[cursor] < 5) {
						nextStones[2] = cells[cursor];
					}

					if (groupSize > 0) {

						for (int i = 0; i < groupSize; i++) {

							if (i == 0 && dragTile >= 5) {
								cells[combo[i]] = dragTile;
								specialActive = false;
								bonusPlaced = true;
								if (dragTile == 6) {
									decreaseCounter(currentLevel);
								} else if (dragTile == 7) {
									increaseCounter(currentLevel);
								}
							} else if (targetTile != dragTile) {
								cells[combo[i]] = dragTile;
							} else {
								cells[combo[i]] = (short) groupColor;
							}
						}
					}

					for (int i = 0; i < groupSize; i++) {

						combo[i] = -1;
					}
					groupSize = 0;
					groupColor = 0;

					swapDone = false;

					findEmptySlot();

				} else if (previousState == 4) {
					// The swap is undone: a hidden stone gets its old tile back and play goes on,
					// while an exchanged stone stays and settles through state 21.
					swapDone = false;

					if (cells[cursor] == blankTile) {
						state = 3;
						cells[cursor] = targetTile;

					} else {
						state = 21;
						cells[cursor] = dragTile;

						findEmptySlot();

					}
					for (int i = 0; i < groupSize; i++) {

						combo[i] = -1;
					}
					groupSize = 0;
				} else {
					state = previousState;
				}

				if (backgroundImage != null) {
					g.drawImage(backgroundImage, 
							boardX, boardY + 16, 0);
				}

				if (!levelComplete || !paused) {
					board.clear();
					board.paint(g);
				}

				needRedraw = true;
				statusDirty = true;

				// After a finished level the counter is not repainted, so it keeps whatever was
				// last drawn.
				if (levelComplete) {
					counterDirty = false;
				} else {

					counterDirty = true;
				}

			}
		}

		if (needRedraw) {

			switch (state) {
			case 0:
				// The intro draws the frame once, shows the level text for 15 frames and then
				// moves on to state 11 with the start message.
				if (frameCount == 0) {

					if (surroundImage != null) {
						g.drawImage(surroundImage, surroundX, surroundY, 0);
					}
					counterDirty = true;

					if (backgroundImage != null) {
						g.drawImage(backgroundImage, boardX, boardY + 16, 0);
					}
					board.clear();
				}

				drawMessage(g, statusText);

				if (frameCount == 15) {
					drawBoardBlink(g);

					statusText = Language.text("game_start");
					state = 11;
					needRedraw = true;
				}

				break;

			case 3:

				// The board flashes while the first stone of the level's first drop row is
				// showing.
				if (rowsDropped == 1 && rowsSurvived == 0) {
					drawBoardBlink(g);
				}

				// Reaching play releases both input flags that animations set.
				if (pushingKey) {
					pushingKey = false;
				}

				if (boardHeld) {
					boardHeld = false;
				}

				drawPreview(g, 1);
				// Every tenth frame the lower plate area is redrawn as well.
				if (frameCount % 10 == 0) {
					drawPreview(g, 0);
				}
				break;

			case 4:
				
				// A hidden stone lets the swap finish after its delay, while an exchange lets it
				// finish at once.
				if (cells[cursor] == blankTile) {
					if (dropDelay <= System.currentTimeMillis()) {
						swapDone = true;
					}

					break;
				}
				if (nextStones[2] != -1) {
					swapDone = true;
				}

				if (slide == 6) {
					swapDone = true;
				}

				break;

			case 7:

				statusDirty = true;
				pushingKey = true;
				// State 7 repeats each frame until collapseGroups reports no cleared cell left.
				if (collapseGroups(g) == false) {
					state = 12;
					groupSize =0;
				}

				break;
			case 10: {
				short tile = 0;

				// Cell 8 starts the count afresh, so the value counted by startBonus is discarded.
				if (cursor == 8) {
					bonusStones = 0;
					repaintPreviousCell(g);
				}

				if (cursor <= maxCellIndex && cursor >= 8) {
					tile = cells[cursor];
				}

				// every empty cell left counts as a bonus stone
				if (tile >= 73) {
					bonusStones++;
					// Tile 48 marks a counted cell on screen.
					cells[cursor] = 48;
				}

				if (cursor < 88 && cursor >= 8) {
					cursor++;
				}

				if (cursor == 88) {
					messageFrames = 20;
					statusText = Language.text("game_bonus") + " "
							+ (bonusStones * (currentLevel + 1));
					dlgShowing = true;
					bonusType = 10;
					bonusScore = bonusStones * (currentLevel + 1);
				}

				break;
			}

			case 11:

				// After a finished level the picture is drawn once when a resume marked the slide
				// done; otherwise the start or status message is shown until select releases the
				// board.
				if (levelComplete) {
					pushingKey = false;
					if (girlImage != null && slideDone) {
						g.drawImage(girlImage, boardX, boardY + 16, 0);
						slideDone = false;
					}
				} else {
					drawMessage(g, statusText);
				}

				if (!boardHeld) {
					drawBoardBlink(g);
					state = 3;
				}

				break;
			case 12:

				// Columns are moved until state 12's recount finds no pair, and only then are the
				// bonus and the row counter checked.
				if (edgePairs > 0) {
					drawCollapse(g);
					break;
				}
				if (checkBonus(15) == 15) {
					statusText = Language.text("game_bonus");
					if (mode == 0) {
						score += bottomBonusEasy[currentLevel];
						statusText += " " + bottomBonusEasy[currentLevel];
						bonusScore = bottomBonusEasy[currentLevel];
					}
					if (mode == 1) {
						score += bottomBonusNormal[currentLevel];
						statusText += " " + bottomBonusNormal[currentLevel];
						bonusScore = bottomBonusNormal[currentLevel];
					}
					if (mode == 2) {
						score += bottomBonusHard[currentLevel];
						statusText += " " + bottomBonusHard[currentLevel];
						bonusScore = bottomBonusHard[currentLevel];
					}

					statusDirty = true;
					scoreText = new StringBuffer().append("").append(
							score).toString();
					dlgShowing = true;
					bonusType = 15;
					boardHeld = true;
					messageFrames = 20;
				}

				// all rows of the level survived
				if (Integer.valueOf(counterText).intValue() == 0) {
					startBonus();
					break;
				}
				// The queue refill comes next. A bonus message keeps the board held until it
				// closes.
				state = 23;

				if (dlgShowing) {
					boardHeld = true;
				} else {

					boardHeld = false;
				}

				pushingKey = true;

				break;

			case 13:

				if (!specialActive) {

					// groupColor keeps the group's colour from the first frame, because every later
					// frame overwrites the cells with animation tiles.
					if (0 == clearFrame) {
						groupColor = cells[combo[0]];
					}

					for (int i = 0; i < groupSize; i++) {
						// Each cell first shows its empty tile, then tile 12 * clearFrame + colour.
						// Colour 2 gives tiles 14, 26, 38 and 50 for clearFrame 1..4. update() scores
						// the group when clearFrame reaches 5.
						cells[combo[i]] = (short) (combo[i] - 8 + 73);
					}

					board.paint(g);

					clearFrame++;

					if (clearFrame < 5) {
						for (int i = 0; i < groupSize; i++) {
							cells[combo[i]] = (short) (12 * clearFrame + groupColor);
						}
					}
					break;
				}

				// For a special stone, the first cell animates with its own tile in targetTile and
				// the rest use the colour of the second cell. update scores them the same way when
				// clearFrame reaches 5.
				if (clearFrame == 0) {
					targetTile = cells[combo[0]];

					if (groupSize > 1) {
						groupColor = cells[combo[1]];
					}
				}

				for (int i = 0; i < groupSize; i++) {
					cells[combo[i]] = (short) (combo[i] - 8 + 73);
				}

				board.paint(g);

				clearFrame++;

				cells[combo[0]] = (short) (12 * clearFrame + targetTile);

				if (groupSize > 1) {
					for (int i = 1; i < groupSize; i++) {
						cells[combo[i]] = (short) (12 * clearFrame + groupColor);
					}
				}

				break;

			case 14:

				// drawSlide steps by 5 pixels. One frame resets the grid, 32 frames reveal offsets
				// 155 down to 0, and the next frame sets slideDone.
				if (!levelComplete) {
					levelComplete = true;
				}
				drawBoardBlink(g);
				scoreText = new StringBuffer().append("")
						.append(score).toString();
				statusDirty = true;
				dropDelay = System.currentTimeMillis() - 500L;

				drawSlide(g, 5);

				counterDirty = false;

				break;

			case 21:

				// The stone moves one row down and leaves its cell's empty tile behind. placedCell
				// follows it.
				if (dropPending) {

					if (placedCell + 8 <= blankTile - 1) {
						cells[placedCell + 8] = cells[placedCell];
						cells[placedCell] = (short) (placedCell - 8 + 73);
						placedCell += 8;
					}
					dropPending = false;
				}

				break;

			case 22:
				drawMessage(g, statusText);
				if (levelComplete) {
					needRedraw = true;
					break;
				}
				state = 1;
				needRedraw = true;
				break;
				
			case 23:

				// The queue refill animates one plate at a time. While slot 2 is empty, stone [1]
				// falls to the lower plate and moves there at frame 6; then, while slot 1 is
				// empty, stone [0] falls to the upper plate, moves there at frame 5, and a new [0]
				// is drawn. Play resumes when both plates hold stones.
				if (mode < 4) {

					if (nextStones[1] == -1 && queueFrame == 5) {
						nextStones[1] = nextStones[0];
						nextStones[0] = (short) (1 + Math
								.abs(random.nextInt() % colorCount));
						queueFrame = 0;
					}
					if (nextStones[2] == -1 && queueFrame == 6) {
						nextStones[2] = nextStones[1];
						queueFrame = 0;
						nextStones[1] = -1;
					}
					g.setClip(previewX, previewY, 48, 176);

					if (surroundImage != null) {
						g.drawImage(surroundImage, surroundX, surroundY, 0);
					}

					if (plateImage != null) {
						g.drawImage(plateImage, previewXAnim, previewYAnim, 0);
						g.drawImage(plateImage, previewXAnim, 64 + previewYAnim, 0);
					}

					if (nextStones[2] == -1) {
						drawPreview(g, 0);
						drawNextStone(g, 2);
					}

					if (nextStones[1] == -1) {
						drawNextStone(g, 1);
						drawPreview(g, 1);
					}

					if (nextStones[1] != -1 && nextStones[2] != -1) {
						drawPreview(g, 3);
					}

					g.setClip(0, 0, screenWidth, screenHeight);

					if (queueFrame == 0 && bonusStones != 0) {
						state = 3;
						pushingKey = false;
					}

					if (nextStones[1] > 0 && nextStones[2] > 0) {
						state = 3;
					}
				}
				break;
			default:
				break;
			}

			// Paints the board with the cell changes made above.
			if (!levelComplete || !paused) {
				board.paint(g);
			}

			// Selection cursor
			if (state == 3 || state == 20 || state == 23) {

				// The cell the cursor left is repainted before the new cursor is drawn.
				if (!boardHeld) {
					// previousCursor is the cell the cursor came from.
					short previousTile = cells[previousCursor];
					short cursorTile = cells[cursor];

					// repaint the cell the cursor left
					if (previousTile > 72) {
						// An empty cell is painted as tile 24 and then as its own empty tile. A
						// stone cell is painted empty and then as the stone, so both cases end
						// with the real tile.
						cells[previousCursor] = 24;

						board.paint(g);

						cells[previousCursor] = (short) (previousCursor - 8 + 73);

						board.paint(g);

					} else {
						cells[previousCursor] = (short) (previousCursor - 8 + 73);

						board.paint(g);

						cells[previousCursor] = previousTile;

						board.paint(g);
					}

					// The red frame marks the cursor while the row shifts or the queue refills.
					if (state == 20 || state == 23) {

						g.setColor(255, 0, 0);
						g.drawRect(cursorX, cursorY, 15, 15);
					} else {

						// pulse the cursor tile through the highlight frames
						for (int i = 0; i <= 4; i++) {
							// cursorPulseTile bounces between 36 and 72 in steps of 12. The real tile is
							// written back afterwards.
							cells[cursor] = cursorPulseTile;

							// From 36 the first pass paints 36, 48, 60, 72, 60 and the second pass
							// 48, 36, 48, 60, 72, so the pulse keeps its phase across frames.
							if (cursorPulseTile == 72) {
								pulseFalling = true;
								cursorPulseTile -= 12;
							}

							else if (!pulseFalling) {
								cursorPulseTile += 12;
							} else if (pulseFalling) {
								cursorPulseTile -= 12;
								if (cursorPulseTile == 36) {
									pulseFalling = false;
								}
							}
							board.paint(g); // paint this cell

						}

						// The real tile is back in cells, but an empty cell is not painted again,
						// so the last pulse frame stays on screen there.
						cells[cursor] = cursorTile;
						if (cursorTile < 72) {
							board.paint(g);
						}

					}

				} else if (state != 0 && state != 14 && state != 10 && state != 11) {
					// While the board is held, only the previous cell is repainted and no cursor
					// is drawn.
					repaintPreviousCell(g);
				}

			}
		}

		if (statusDirty) {

			// The score line sits just below the board's 176 pixels, and scoreX is the middle of
			// the frame image.
			int scoreY = boardY + 176 + 16 - 4;
			int scoreX = 0;
			if(surroundImage!=null){
				scoreX= surroundImage.getWidth() / 2 + surroundX;
			}

			if (surroundImage != null) {
				g.setClip(surroundX, scoreY, surroundImage.getWidth(), 14);
				g.drawImage(surroundImage, surroundX, surroundY, 0);
				g.setColor(255, 255, 255);
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			
			// shift the score left by its number of digits
			int shift = 1;
			// Exactly one decade (i, 10i] can hold the score, so the text is drawn at most once
			// per pass. 250 falls in (100, 1000] on the third pass and is drawn at scoreX - 5.
			for (int i = 1; i < 100000; i *= 10) {
				if (score > i && score <= i * 10 || score == 0 && i == 1) {
					textRenderer.draw(g, scoreX - shift, scoreY, scoreX + 70, 1, scoreText);
				}
				shift += 2;
			}

			statusDirty = false;
		}

		if (counterDirty) {
			
			// The counter is drawn at a fixed offset from the frame image's corner.
			final int counterX=150;
			final int counterY=7;

			g.setClip(counterX + surroundX, counterY + surroundY, 32, 20);
			if (surroundImage != null) {
				g.drawImage(surroundImage, surroundX, surroundY, 0);
			}
			g.setClip(0, 0, screenWidth, screenHeight);

			// The counter pulses through the 13 palette colours, one per frame. It then stays
			// white until counterDirty is set again.
			if (colorIndex < colors.length - 1) {

				g.setColor(colors[colorIndex]);
				colorIndex++;

			} else {
				g.setColor(255, 255, 255);
				colorIndex = 0;
				counterDirty = false;
			}

			textRenderer.draw(g, counterX + surroundX, counterY + surroundY, counterX + surroundX + 10,
					2, counterText);

		} else {
			g.setColor(255, 255, 255);
			
			final int counterX=150;
			final int counterY=7;

			textRenderer.draw(g, counterX + surroundX, counterY + surroundY, counterX + surroundX + 10,
						2, counterText);

		}
		if (dlgShowing) {

			drawMessage(g, statusText);
			// After 20 frames the message closes, the board is released and it flashes once.
			if (messageFrames == 0) {

				boardHeld = false;
				drawBoardBlink(g);
				dlgShowing = false;
			}
			else { 
				messageFrames--;
			}

		}
		needRedraw = false;
		frameCount++;

		// The soft-key label is drawn until drawStatus has slid it out of view.
		if (textBarVisible) {
			drawStatus(g);
		}

		if (state == 6) {
			drawMessage(g, statusText);
		}

		rendering = false;

		if (redrawAll == true) {
			redrawAll = false;
			return true;
		}

		return false;
	}

	/**
	 * Paints the cell the cursor left twice, so its real tile ends on screen, with an empty cell
	 * first flashing tile 24.
	 */
	private void repaintPreviousCell(Graphics g) {
		short previousTile = cells[previousCursor];

		if (previousTile >= 73) {
	
			cells[previousCursor] = 24;

			board.paint(g);

			cells[previousCursor] = (short) (previousCursor - 8 + 73);

			board.paint(g);

		} else {

			cells[previousCursor] = (short) (previousCursor - 8 + 73);

			board.paint(g);

		cells[previousCursor] = previousTile;
		board.paint(g);

		}
	}

	private void drawNextStone(Graphics g, int slot) {
		final int h=animImages[0].getHeight() / 2;
		int yCoord;
		// Slot 1 starts the falling stone at the board's top row and slot 2 at the upper plate,
		// each half a stone higher. The stone moves 10 pixels per queueFrame, and y uses the frame
		// before it is advanced.
		int x = (previewXAnim + h);
		if (slot == 1) {
			yCoord = (boardY + 16 + queueFrame * 10 - h); 
		} else {
			yCoord = (previewYAnim + queueFrame * 10 - h); 
		}

		// queueFrame runs from 0 to 6 and moves the falling stone 10 px per frame. State 23 waits for
		// frames 5 and 6 before it shifts the queue.
		if (queueFrame < 6) {
			queueFrame++;
		}

		// Slot n draws nextStones[n - 1], the stone on its way to that slot, and colours 1 to 4
		// select animImages 0 to 3.
		if (nextStones[slot - 1] == 1) {
			if (animImages[0] != null) {
				g.drawImage(animImages[0], x ,yCoord , 0);
			}
		} else if (nextStones[slot - 1] == 2) {
			if (animImages[1] != null) {
				g.drawImage(animImages[1], x,yCoord , 0);
			}
		} else if (nextStones[slot - 1] == 3) {
			if (animImages[2] != null) {
				g.drawImage(animImages[2], x, yCoord, 0);
			}
		} else if (nextStones[slot - 1] == 4) {
			if (animImages[3] != null) {
				g.drawImage(animImages[3], x,yCoord , 0);
			}
		}

	}

	private void drawPreview(Graphics g, int part) {

		int lowerPlateY = previewYAnim + 64;
		int lowerStoneY = previewYAnim + 64 - animImages[0].getHeight() / 2;
		int stoneX = previewXAnim + animImages[0].getHeight() / 2;

		switch (part) {
		// Clears the lower plate area by redrawing the frame image under a clip, then redraws the
		// empty plate.
		case 0:
			if (plateImage != null) {
				g.setClip(previewXAnim, lowerPlateY - animImages[0].getHeight(), plateImage.getWidth() * 2, plateImage.getHeight() * 3);
				
				if (surroundImage != null) {
					g.drawImage(surroundImage, surroundX, surroundY, 0);
				}
				
				g.drawImage(plateImage, previewXAnim, lowerPlateY, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			return;
		case 1:

			if (nextStones[1] == 1) {
				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, previewYAnim, 0);
				}
				if (animImages[0] != null) {
					g.drawImage(animImages[0], stoneX, previewYAnim - animImages[0].getHeight() / 2, 0);
				}

			} else if (nextStones[1] == 2) {
				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, previewYAnim, 0);
				}
				if (animImages[1] != null) {
					g.drawImage(animImages[1], stoneX, previewYAnim - animImages[1].getHeight() / 2, 0);
				}

			} else if (nextStones[1] == 3) {
				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, previewYAnim, 0);
				}
				if (animImages[2] != null) {
					g.drawImage(animImages[2], stoneX, previewYAnim - animImages[2].getHeight() / 2, 0);
				}
			} else if (nextStones[1] == 4) {

				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, previewYAnim, 0);
				}
				if (animImages[3] != null) {
					g.drawImage(animImages[3], stoneX, previewYAnim - animImages[3].getHeight() / 2, 0);
				}
			}
			
		// Part 1 has no break, so after the upper stone it also draws the lower one.
		case 2:
			if (nextStones[2] == 1) {
				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, lowerPlateY, 0);
				}
				if (animImages[0] != null) {
					g.drawImage(animImages[0], stoneX, lowerStoneY, 0);
				}

			} else if (nextStones[2] == 2) {
				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, lowerPlateY, 0);
				}
				if (animImages[1] != null) {
					g.drawImage(animImages[1], stoneX, lowerStoneY, 0);
				}
			} else if (nextStones[2] == 3) {
				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, lowerPlateY, 0);
				}
				if (animImages[2] != null) {
					g.drawImage(animImages[2], stoneX, lowerStoneY, 0);
				}
			} else if (nextStones[2] == 4) {

				if (plateImage != null) {
					g.drawImage(plateImage, previewXAnim, lowerPlateY, 0);
				}
				if (animImages[3] != null) {
					g.drawImage(animImages[3], stoneX, lowerStoneY, 0);
				}
			}

		
			break;
		// Only the lower plate, without a stone.
		case 3:
			if (plateImage != null) {
				g.drawImage(plateImage, previewXAnim, lowerPlateY, 0);
				g.setClip(0, 0, screenWidth, screenHeight);
			}
			return;
		default:
			return;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void drawSlide(Graphics g, int step) {
		if (slide >= 0) {
			// Slide 160 is the first frame, and it resets the board to empty tiles. After that the
			// picture is revealed from the bottom up, by step.
			if (slide == 160) {

				initCells();
			} else {
				if (surroundImage != null) {
					g.drawImage(surroundImage, surroundX, surroundY, 0);
				}

				// The bar sits just above the revealed edge, and the clip shows the picture only
				// below it.
				if (barImage != null) {
					g.drawImage(barImage, boardX, boardY +
							slide + 16 - barImage.getHeight(), 0);
				}
				g.setClip(boardX, boardY + slide + 16, girlImage.getWidth(),
						girlImage.getHeight() - slide);
				if (girlImage != null) {
					g.drawImage(girlImage, boardX, boardY + 16, 0);
				}

			}

			slide -= step;
		} else {

			g.setClip(0, 0, screenWidth, screenHeight);
			if (surroundImage != null) {
				g.drawImage(surroundImage, surroundX, surroundY, 0);
			}
			if (girlImage != null) {
				g.drawImage(girlImage, boardX, boardY + 16, 0);
			}
			slideDone = true;
		}
	}

	/**
	 * Sets each playfield cell to its own empty tile and leaves the drop row as it is.
	 */
	private static void initCells() {
		for (int i = 8; i < 88; i++) {
			cells[i] = (short) ((i - 8) + 73);
		}
	}

	/**
	 * Draws the selected level's picture centred and 10 pixels above the middle, inside five
	 * frames growing outward in slightly lighter colours. It redraws only on clear or when the
	 * selection has changed since the last draw.
	 */
	public final boolean drawLevelPreview(Graphics g, boolean clear) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL));

		if (clear) {
			g.setColor(0xDC308C);
			g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
			
			shownItem = selectedItem;
			setPreviewImage(selectedItem);

			for (int i = 1; i < 6; i++) {
				g.setColor(117 + 2 * i, 1 + 2 * i, 58 + 2 * i);
				if (levelImage != null) {
					g.drawRect(
							((canvas.screenWidth - levelImage.getWidth()) / 2) - i,
							((canvas.screenHeight - levelImage.getHeight()) / 2) - i
									- 10,
							levelImage.getWidth() + 2 * i - 1,
							levelImage.getHeight() + 2 * i - 1);
				}
			}

			g.setColor(0xDC308C);
			if (levelImage != null) {
				g.drawImage(levelImage, (canvas.screenWidth - levelImage
						.getWidth()) / 2,
						(canvas.screenHeight - levelImage.getHeight()) / 2 - 10,
						0);
			}
		}

		else if (selectedItem != shownItem) {
			for (int i = 1; i < 6; i++) {
				g.setColor(117 + 2 * i, 1 + 2 * i, 58 + 2 * i);
				if (levelImage != null) {
					g.drawRect(
							((canvas.screenWidth - levelImage.getWidth()) / 2) - i,
							((canvas.screenHeight - levelImage.getHeight()) / 2) - i
									- 10,
							levelImage.getWidth() + 2 * i - 1,
							levelImage.getHeight() + 2 * i - 1);
				}
			}
			g.setColor(0xDC308C);
			if (levelImage != null) {
				g.drawImage(
						levelImage,
						(canvas.screenWidth - levelImage.getWidth()) / 2,
						(canvas.screenHeight - levelImage.getHeight()) / 2 - 10,
						0);
			}
			shownItem = selectedItem;
		}

		return true;
	}

	/**
	 * Any key other than left or right leaves for the menu. Left and right cycle through the
	 * unlocked levels 0 to savedCount - 1 and wrap; with savedCount 3, left at 0 gives 2.
	 */
	public final void onMenuKey(int keyEvent) {
		if (!KeyInput.isLeft(keyEvent) && !KeyInput.isRight(keyEvent)) {
			selectedItem = 0;
			canvas.goToMenu();
		} else {

			if (KeyInput.isLeft(keyEvent)) {
				if (selectedItem == 0) {
					shownItem = selectedItem;
					selectedItem = canvas.savedCount - 1;
				} else {
					shownItem = selectedItem;
					selectedItem--;
				}

				setPreviewImage(selectedItem);
			}
			if (KeyInput.isRight(keyEvent)) {
				if (selectedItem == canvas.savedCount - 1) {
					shownItem = selectedItem;
					selectedItem = 0;
				} else {
					shownItem = selectedItem;
					selectedItem++;
				}

				setPreviewImage(selectedItem);
			}
		}
	}

	/**
	 * Counts consecutive images named prefix1, prefix2 and so on, as png or jpg. It returns 0 when
	 * the first one is missing.
	 */
	private int countLevelImages(String prefix) {
		int i = 1;
		while (ImageLoader.resourceExists(prefix + i + ".png")
				|| ImageLoader.resourceExists(prefix + i
						+ ".jpg")) {
			i++;
		}

		return i - 1;
	}
	
	/**
	 * An unlocked level shows its picture, and with nothing unlocked the forbid image is shown. A
	 * locked level otherwise leaves the previous image.
	 */
	private void setPreviewImage(final int item) {
		for (int n = 0; n < levelCount; n++) {
			if (item == n) {
				if (canvas.savedCount > n) {
					levelImage = null;
					sleep(100);
					System.gc();
					levelImage = imageLoader.loadImage("/girl"
							+ String.valueOf(n + 1));
				} else if (canvas.savedCount == 0) {
					
					levelImage = null;
					sleep(100);
					System.gc();
					levelImage = imageLoader.loadImage("/forbid.png");

				}
			}
		}
	}

	/**
	 * Saves the configuration, passes the score to the canvas for entry, and frees the game
	 * images.
	 */
	private void endLevel() {
		canvas.saveConfig();
		canvas.finishScoreEntry(true, score);
		girlImage = null;
		surroundImage = null;

		System.gc();
		sleep(100);
	}

	/**
	 * Resets every playfield cell to its empty tile, fills the bottom rowCount rows with random
	 * colours and resets the drop row.
	 */
	private void fillBoard() {
		int lastIndex = 0;
		tileCounter = 73;
		// Init bg tiles
		for (int i = 8; i < 88; i++) {
			cells[i] = (short) tileCounter;
			tileCounter++;
		}

		// Fill the bottom rows with stones
		for (int i = rowCount - 1; i >= 0; i--) {
			for (int j = 0; j < 8; j++) {
				short number = (short) (1 + Math.abs(random.nextInt() % colorCount));
				// Rows are filled top first. With rowCount 4 the first index is 80 - 24 = 56 and
				// the last is 87.
				int index = 80 + j - i * 8;
				// A colour equal to the previously written cell is drawn once more, and the second
				// draw is kept even if it matches again.
				if (number == cells[lastIndex]) {
					short replacement = (short) (1 + Math
							.abs(random.nextInt() % colorCount));
					cells[index] = replacement;
					lastIndex = index;
				} else {
					cells[index] = number;

					lastIndex = index;
				}

			}
		}
		// Init top row
		for (int i = 0; i < 8; i++) {

			cells[i] = 12;
		}
		needRedraw = true;
	}

	/**
	 * Each maxDrop ms, one stone goes into drop-row cell rowsDropped. At 950 ms the eight cells
	 * fill in 7.6 seconds. The tick after that either ends the game or starts the shift.
	 */
	private void updateDrop() {
		if (System.currentTimeMillis() >= dropDelay) {

			dropDelay = System.currentTimeMillis();
			dropDelay += maxDrop;
			if (rowsDropped < 8) {

				short number = (short) (1 + Math.abs(random.nextInt() % colorCount));

				// From level index 2 on, spawnStone chooses the stone, which can be a special one.
				if (currentLevel >= 2) {

					spawnStone();
				} else {
					// place stone
					cells[rowsDropped] = number;
				}

				rowsDropped++;
				needRedraw = true;
				return;
			}

			boolean hasStone = false;
			pushingKey = true;
			// Any stone, colour or special, in row 1 means the shifted row would have no room.
			for (int y = 8; y < 16; y++) {
				if (cells[y] <= 11) {
					hasStone = true;
				}
			}
			// the top playfield row is occupied
			if (hasStone) {
				statusText = Language.text("game_over");
				pushingKey = false;
				boardHeld = true;
				state = 6;
				music.stop();
				needRedraw = true;
				return;
			}

			// The row is saved before state 20 starts writing over cells.
			for (int y = 0; y < 8; y++) {
				savedRow[y] = cells[y];
			}

			state = 20;
		}
	}

	/**
	 * Performs one frame of the state 20 row shift for each of the eight columns.
	 */
	private void shiftRows() {
		for (int i = 0; i < 8; i++) {
			// Frame n writes the saved drop row into row n+1 and resets row n to its empty tiles,
			// but only in columns where the target cell is empty (above 72) or cleared (24). A
			// stone below stops that column. animFrame stays below 10, so lower reaches at most 8 + 7
			// + 72 = 87.
			int upper = i + (animFrame * 8);
			int lower = (8 + i) + (animFrame * 8);
			if ((cells[lower] > 72 || (cells[lower] == 24))) {

				cells[lower] = savedRow[i];

				if (animFrame != 0) {
					cells[upper] = (short) ((upper - 8) + 73);
				}

			}
		}

	}

	/**
	 * Recursive flood fill. Starting at 81 with equal stones at 80, 81 and 82, it records 81, then
	 * 82 from the right step, then 80 from the left step, leaving groupSize 3.
	 */
	private void markGroup(int cursor) {
		combo[groupSize] = cursor;
		groupSize++;

		// Flood fill over cells equal to the start cell. combo collects the visited indices and
		// groupSize counts them. The upward step stops at row 1, so the drop row never joins a group.
		if ((cursor - 8) >= 8 && cells[cursor - 8] == cells[cursor]) {
			boolean found = false;
			for (int i = 0; i < groupSize; i++) {
				if (combo[i] == cursor - 8) {
					found = true;
				}
			}

			if (!found) {
				markGroup(cursor - 8);
			}
		}

		if (cursor + 8 <= maxCellIndex && cells[cursor + 8] == cells[cursor]) {
			boolean found = false;
			for (int i = 0; i < groupSize; i++) {
				if (combo[i] == cursor + 8) {
					found = true;
				}
			}
			if (!found) {
				markGroup(cursor + 8);
			}
		}

		if (cursor + 1 <= maxCellIndex && cells[cursor + 1] == cells[cursor]) {
			boolean found = false;
			for (int i = 0; i < groupSize; i++) {
				if (combo[i] == cursor + 1) {
					found = true;
				}
			}
			// The % 8 check stops a group from wrapping from the end of one row to the start of
			// the next.
			if (!found && ((cursor + 1) % 8) != 0) {
				markGroup(cursor + 1);
			}
		}

		if ((cursor - 1 >= 8)&(cells[cursor - 1] == cells[cursor])) {
			boolean found = false;
			for (int i = 0; i < groupSize; i++) {
				if (combo[i] == cursor - 1) {
					found = true;
				}
			}
			if (!found && (cursor % 8) != 0) {
				markGroup(cursor - 1);
			}
		}

	}

	/**
	 * One pass from the bottom up. A stone above a cleared cell moves into it, and special stones
	 * flash twice as they move. A cleared cell with an empty cell above, or in row 1, becomes
	 * empty and lowers groupSize. It returns false once every cleared cell has become empty.
	 */
	private boolean collapseGroups(Graphics g) {
		for (int index = maxCellIndex; index >= 16; index--) {
			if (cells[index - 8] < 12 & cells[index] == 24) {
				short special = 0;
				if (cells[index - 8] < 12 && cells[index - 8] > 5) {
					special = cells[index - 8];
				}
				cells[index] = cells[index - 8];
				if (cells[index] >= 5) {
					cells[index - 8] = (short) ((index - 16) + 73);
					board.paint(g);
				}
				if (cells[index - 8] >= 5) {
					cells[index] = (short) ((index - 8) + 73);

					board.paint(g);
					cells[index] = special;
				}
				cells[index - 8] = 24;
			}

			else if (cells[index - 8] > 72 & cells[index] == 24) {
				groupSize--;
				cells[index] = (short) ((index - 8) + 73);

			} else if (index >= 16 & index < 24 & cells[index - 8] == 24) {

				cells[index - 8] = (short) ((index - 16) + 73);
				groupSize--;

			}

		}

		if (groupSize <= 0) {

			return false;
		}

		return true;
	}

	/**
	 * Moves whole columns one step sideways where state 12 found a pair. Stones in columns 0 to 2
	 * shift right and stones in columns 5 to 7 shift left, with one paint per moved stone.
	 */
	private void drawCollapse(Graphics g) {

		for (int i = 0; i < 8; i++) {
			int rightCell = 80 + i + 1;
			int cell = 80 + i;
			// left border
			if (i < 3 && cells[rightCell] > 72 && cells[cell] < 12) {
				for (int f = i + 8; f <= maxCellIndex; f += 8) {

					if (cells[f] < 12) {

						cells[f + 1] = (short) ((f + 1) - 8 + 73);
						board.paint(g);
						cells[f + 1] = cells[f];
						cells[f] = (short) ((f - 8) + 73);
					}
				}
			}
			// right border
			if ((i >= 4) && (((80 + i + 1) % 8) != 0)
					&& (cells[cell] > 72)
					&& (cells[rightCell] < 12)) {
				for (int f = i + 8; f <= maxCellIndex; f += 8) {

					if (cells[f + 1] < 12) {

						cells[f] = (short) ((f - 8) + 73);
						board.paint(g);
						cells[f] = cells[f + 1];
						cells[f + 1] = (short) ((f + 1) - 8 + 73);
					}
				}
			}

		}

	}

	/**
	 * Adds every cell of the given colour to combo after the entries already there, so the special
	 * stone stays first.
	 */
	private void collectStones(int type) {
		for (int i = 8; i < 88; i++) {
			if (cells[i] == type) {
				combo[groupSize] = i;
				groupSize++;
			}
		}
	}

	/**
	 * Colour 3 is placed as drawn. Other colours are replaced by the last of currentLevel + 3 new
	 * draws, or by a special stone once a colour stone reaches row 7 and no special is pending.
	 */
	private void spawnStone() {
		short rerolled;
		short number;

		if (((number = (short) (1 + Math.abs(random.nextInt() % colorCount))) % 3) != 0) {

			rerolled = (short) (1 + Math.abs(random.nextInt()
					% colorCount));

			for (int i = 0; i < currentLevel + 2; i++) {
				rerolled = (short) (1 + Math.abs(random.nextInt()
						% colorCount));
			}

			// bonusPlaced allows one pending special stone. Picking one up or starting a level
			// clears it.
			if (bonusPlaced) {
				cells[rowsDropped] = rerolled;
				return;
			}

			boolean rowSevenEmpty = true;
			for (int i = 0; i < 8; i++) {

				if (cells[56 + i] < 5) {
					rowSevenEmpty = false;
				}
			}
			// a special stone appears once stones reach row 7
			if (!rowSevenEmpty) {

				bonusPlaced = true;
				if (currentLevel < 4) {
					// frameCount 0 occurs only right after a level start or resume, so
					// lastSpecialType is seeded then.
					if (frameCount == 0) {
						lastSpecialType = (short) (1 + Math.abs(random
								.nextInt() % 5));
					}
					// Each round draws a type and redraws once if it equals the last one. Only the
					// final round's value is kept.
					for (int a = 0; a < 5; a++) {

						specialType = (short) (1 + Math.abs(random.nextInt() % 5));

						if (lastSpecialType == specialType) {
							specialType = (short) (1 + Math.abs(random
									.nextInt() % 5));
						}

					}
				} else {

					if (frameCount == 0) {
						lastSpecialType = (short) (1 + Math.abs(random
								.nextInt() % 6));
					}

					for (int a = 0; a < 10; a++) {

						specialType = (short) (1 + Math.abs(random.nextInt() % 6));

						if (lastSpecialType == specialType) {
							specialType = (short) (1 + Math.abs(random
									.nextInt() % 6));
						}

					}

				}

				lastSpecialType = specialType;
				// Special stones are 5 + specialType: 6..10 before level 4 and 6..11 from level 4 on.
				// Both ranges stay below 12, which the stone checks treat as the limit.
				cells[rowsDropped] = (short) (5 + specialType);
				return;
			}

			cells[rowsDropped] = rerolled;
			return;
		}

		cells[rowsDropped] = number;
	}

	/**
	 * Draws the soft-key label in the bottom right corner. After statusStartTime it slides down
	 * one pixel per frame, and once it has moved a full font height it is hidden.
	 */
	private void drawStatus(Graphics g) {
		textWidth = gameFont.stringWidth(menuText);
		textX = screenWidth - textWidth - spaceWidth;
		textY = screenHeight - fontHeight;

		if (statusVisible) {
			g.setColor(0);
			g.fillRect(textX, textY, textWidth + spaceWidth, fontHeight);
			g.setClip(textX, textY, textWidth + spaceWidth, fontHeight);

			if (surroundImage != null) {

				g.drawImage(surroundImage, surroundX, surroundY, 0);
			}
			if (System.currentTimeMillis() > statusStartTime) {
				textScrollOffset++;
			}
		}

		g.setFont(gameFont);
		g.setColor(0x93A9BD);
		g.fillRoundRect(textX, textY + textScrollOffset, textWidth + spaceWidth, fontHeight, 5, 5);	
		g.setColor(0xffffff);
		g.drawString(menuText, screenWidth - textWidth - spaceWidth / 2, screenHeight - fontHeight+textScrollOffset, 0);

		if (textScrollOffset >= fontHeight){ 
			textScrollOffset=0;
			statusVisible = false;
			textBarVisible=false;
		}
	}

	/**
	 * Counts the empty cells in rows 1 to 10; i takes the row starts 8, 16 and so on up to 80.
	 */
	private static void countBonusStones() {
		bonusStones = 0;
		for (int i = 8; i < 87; i += 8) {
			for (int a = 0; a < 8; a++) {
				if (cells[i + a] > 72) {
					bonusStones++;
				}
			}
		}

	}

	/**
	 * Paints the board once with every playfield cell empty and then again with the real cells,
	 * which gives a short flash.
	 */
	private void drawBoardBlink(Graphics g) {
		board.clear();
		for (int index = 8; index < 88; index++) {
			gridBackup[index] = cells[index];

			cells[index] = (short) ((index - 8) + 73);
		}

		board.paint(g);
		for (int index = 8; index < 88; index++) {

			cells[index] = gridBackup[index];
		}

		board.paint(g);
	}

	/**
	 * Returns the requested code when its condition holds. 15 needs a bottom row with no colour
	 * stone, 16 a group of 15 to 20, 17 a group over 20, and 18 a colour stone in cells 0 to 22.
	 * Otherwise it returns 0, or -1 for a failed 15.
	 */
	private int checkBonus(int bonus) {
		int k;

		// bottom row fully cleared
		if (bonus == 15) {
			k = 1;
			for (int i = 80; i < 88; i++) {
				if (cells[i] < 5) {
					k = 0;
				}
			}
			if (k != 0) {

				return 15;
			} else {

				return -1;
			}
		} else if ((bonus == 16) && groupSize <= 20 && groupSize >= 15) {

			return 16;
		} else if (bonus == 17 && groupSize > 20) {

			return 17;
		} else if (bonus == 18) {
			k = 0;
			for (int i = 0; i < 23; i++) {

				if (cells[i] < 5) {
					k = 1;

				}
			}
			if (k != 0) {
				return 18;
			}
		}

		return 0;
	}

}
