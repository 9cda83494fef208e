import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainGameCanvas extends GameCanvas implements Runnable, CommandListener {

	public static final int NUM_SCORES = 10;

	// ============================================
	// APPLICATION STATE IDs
	// ============================================
	private static final int STATE_SPLASH = 0;
	private static final int STATE_LOGO = 1;
	private static final int STATE_LANGUAGE = 2;
	private static final int STATE_MENU = 3;
	private static final int STATE_HELP = 4;
	private static final int STATE_GALLERY = 5;
	private static final int STATE_PLAYING = 6;
	private static final int STATE_NAME_ENTRY = 7;
	private static final int STATE_HIGH_SCORES = 8;
	private static final int STATE_QUIT = 9;

	// High level references
	private Init midlet = null;
	private GameScreen engine = null;
	public ImageLoader loader = null;

	// Input (stores keycode between events)
	private int pendingKey = 0;

	// Game loop / rendering
	private Thread thread = null;
	private Font bodyFont = null;
	private Font smallFont = null; // small font used for the command buttons (Menu/Cancel/OK)

	// Temporary values for font calculations
	private int fontHeight = 0;
	private int spaceWidth = 0;
	private int menuWidth = 0;
	private int okWidth = 0;
	private int cancelWidth = 0;

	// Buffered graphics (not used by this class)
	public Image spareImage = null;
	public Graphics spareGraphics = null;

	// Input, audio, scores, notifications, language
	public KeyInput keyInput = null;

	public ScoreTable[] scoreTables = null;
	public ScoreTable scoreTable = null;

	public Notifier notifier = null;
	public Language language = null;

	public MusicPlayer music = null;
	public static Dialog dialog = null;

	public Display display = null;

	// Screen shown before this canvas (restored on exit)
	private Displayable previousDisplayable = null;

	// Screen size + frame pacing
	public int screenWidth;
	public int screenHeight;
	private int frameDelay = 100; // target delay between frames (ms)

	// Loading progress
	private int progress = 0; // 0..100
	private String loadingText = null; // description shown in splash

	// Language menu state
	private int languageIndex = 0;
	private int cachedLanguageIndex = -1;
	private int renderedLanguageIndex = 0; // cached languageIndex for last rendered list

	private int listTop = 0;
	/**
	 * -1 means not yet computed; computed once on first draw of the language list.
	 */
	private int lineSpacing = -1; // -1 means "auto"

	// Multi-color palette used for animated banners/glyphs
	private int[] wavePalette = { 0x123D61, 0x274F70, 0x4A6B87, 0x68849B, 0xD7DFE4, 0xF6F8F9, 0xFFFFFF, 0xF6F8F9, 0xD7DFE4, 0x68849B,
			0x4A6B87, 0x274F70, 0x123D61 };

	// Help/menu state
	private int helpScrollLine = -1;
	public Image menuImage = null;

	public int menuImageX = 0;
	public int menuImageY = 0;

	private int menuMode = 0; // 0=main menu, 1=mode selection
	private int menuItem = 1;
	private int modeIndex = 0;

	// Slot index of requested/selected game mode (0..2)
	private int selectedSlot = 0;
	private int scoreMode = 0;

	private String menuLabel = null; // currently active menu entry string

	// Animated palette for menu text
	private int[] menuPalette = { 0x123D61, 0x274F70, 0x4A6B87, 0x68849B, 0xD7DFE4, 0xF6F8F9, 0xFFFFFF, 0xF6F8F9, 0xD7DFE4, 0x68849B,
			0x4A6B87, 0x274F70, 0x123D61 };

	private int menuTextY = 0;

	private String menuCommandLabel = null; // in-game "Menu" label

	private String okLabel = null;
	private String cancelLabel = null;

	private Command leftCommand = null;
	private Command okCommand = null;
	private Command cancelCommand = null;

	// Animation helpers for scrolling arrows around the current text
	private int arrowWidth = 0;
	private int arrowCount = 0;
	private int arrowOffset = 0;
	private int textX = 0;
	private int textY = 0;
	private int paletteIndex = 0;
	private String currentText = null;

	// App state + flags
	private int state = STATE_SPLASH;
	private boolean initialized = false; // assets + score tables loaded
	/**
	 * Also checked by processKey, so input is not handled in the middle of a frame.
	 */
	private boolean painting = false; // prevents re-entrant paint
	private boolean paused = false; // set inside game when app sent to background
	public boolean soundOff = false; // persisted

	private boolean optionFlag = false; // persisted
	private boolean canResume = false; // true while a game exists and can resume

	private boolean hasSavedConfig = false;
	private boolean needsLayout = true;
	private boolean showWaitScreen = false;

	/**
	 * Starts true so paint does nothing until run() has read the screen size.
	 */
	public boolean busy = true;
	public int savedCount = 0;

	// When true, force full repaint (background + elements)
	public boolean needsRepaint = true;

	private boolean menuDirty = true;

	// Splash/progress images (de1/de2)
	private Image splashImage = null;
	private Image progressImage = null;

	private long splashStartTime = 0L;
	private int pendingSound = -1;

	// Title + score screens
	private Image titleImage = null;
	private long titleStartTime = 0L;

	private Font scoreFont = null;
	public Image scoreBackground = null;

	// High scores rendering (pre-generated list)
	private String modeLabel = null;
	private StringBuffer[] scoreRows = null;

	// Rainbow palette
	private int[] rainbowColors = { 0x123D61, 0x274F70, 0x4A6B87, 0x68849B, 0xD7DFE4, 0xF6F8F9, 0xFFFFFF, 0xF6F8F9, 0xD7DFE4, 0x68849B,
			0x4A6B87, 0x274F70, 0x123D61 };

	private int modeLabelX = 0;
	private int modeLabelY = 0;
	private int modeLabelEnd = 0;

	private int colorIndex = 0;
	private int rowWidth = 0; // width occupied by one score row
	private int listHeight = 0; // full height of stacked scores (or full height reference
								// when scrolling)

	private int scrollY = -1;
	private int scrollDirection = 0; // 0 = upwards, 1 = downwards

	private int columnWidth = 0;
	private int rowHeight = 0;

	private int gridX = 0;
	private int gridTop = 0;

	private int viewHeight = 0;
	private int charsPerRow = 0;
	private int scoreLength = 0; // character count of the first score
	private boolean proportional = false;

	private boolean submitRequested = false;
	private boolean nameReady = false;
	private boolean redrawName = true;

	// High score name entry
	private String alphabet = null;
	private String scoreTitle = null;
	private String scoreMessage = null;

	private String playerName = "Lucy ";

	private Font keyFont = null;

	private int titleX = 0;
	private int messageX = 0;

	private int titleY = 0;
	private int messageY = 0;

	private int pendingSlot = 0;
	private int cursorPos = 0;
	private int charIndex = 0;

	/**
	 * Fixed at 5; handleNameKey and the score row layout both assume 5 characters.
	 */
	private char[] nameChars = null;
	private int charCellWidth = 0;
	private int charHeight = 0;
	private int charGap = 0;
	private int charStartX = 0;
	private int charY = 0;
	private int cursorWidth = 0;
	/**
	 * Shared by the name entry chevrons and the score screen arrows.
	 */
	private int cursorOffset = 0;

	// In-game "Menu" button position
	public int buttonX = 0;
	public int buttonY = 0;
	public boolean skipTitle = false;

	// Cached graphics to avoid allocations in paint()
	private Graphics bufferGraphics = null;
	private Graphics paintGraphics = null;

	private boolean menuTextDirty = true;

	// ============================================
	// CONSTRUCTOR
	// ============================================
	public MainGameCanvas(Init midlet, Display display) {
		// false keeps normal key events, so keyPressed and keyReleased are called.
		super(false);

		setFullScreenMode(true);

		this.midlet = midlet;
		Runtime.getRuntime();

		this.display = display;
		previousDisplayable = this.display.getCurrent();

		// Bring this canvas to front immediately
		this.display.setCurrent(this);

		// Load splash + progress assets first
		loader = new ImageLoader();
		splashImage = loader.loadImage("/de1.png");
		progressImage = loader.loadImage("/de2.png");

		// Temporary buffer for high scores name entry
		nameChars = new char[5]; // fixed 5-character name

		// Create engine wrapper
		engine = new GameScreen(this);

		// Full GC before game starts
		System.gc();

		new Random();

		// Start background thread
		thread = new Thread(this);
		thread.start();
	}



	public final void run() {
		// Prepare a reusable buffered graphics
		if (bufferGraphics == null) {
			bufferGraphics = getGraphics();
		}

		repaint();

		// Determine screen size
		screenWidth = getWidth();
		screenHeight = getHeight();

		// paint and key handling stay blocked until the screen size is known.
		busy = false;

		// Load all assets / config / scores (heavy phase)
		loadResources();

		buttonX = screenWidth;
		buttonY = screenHeight;

		// ============================================
		// MAIN LOOP (input -> update -> render)
		// ============================================
		while (thread != null) {
			long startTime = System.currentTimeMillis();

			processKey();

			// Update the game simulation (only needed while playing)
			if (state == STATE_PLAYING) {
				engine.update();
			}

			paint(bufferGraphics);

			// Sleep the remaining frame time (if any)
			long elapsed;
			// Sleep only for the rest of the frame. Example: with frameDelay 100 and 30 ms used,
			// sleep 70; an overlong frame does not sleep.
			if ((elapsed = System.currentTimeMillis() - startTime) < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception e) {
				}
			}
		}
	}



	private void loadResources() {
		// Loading runs only once; initialized also lets a key press leave the splash.
		if (initialized) {
			return;
		}

		// Default UI font + cached metrics
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		spaceWidth = smallFont.charWidth(' ');
		fontHeight = smallFont.getHeight();

		// Font sizing based on screen size
		if (screenHeight > 120 && screenWidth > 120) {
			if (screenHeight > 230 && screenWidth > 230) {
				bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
				keyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			} else {
				bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				keyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			}
		} else {
			bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			keyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}

		setProgress(0, "[init Menu]");

		// Load persisted config
		hasSavedConfig = loadConfig();

		setProgress(5, "[init Menu]");

		music = new MusicPlayer(1 + engine.defaultMode);

		music.setVolume(45);

		// Apply persisted sound (after music is created)
		if (hasSavedConfig) {
			if (soundOff) {
				music.setMuted(true);
			}
		}

		setProgress(10, "[init Menu]");

		// The loading stages report as percentages of engine.progressScale; with progressScale
		// 100, this step shows 15.
		setProgress((engine.progressScale * 15) / 100, "[init Device]");

		notifier = new Notifier(display);

		setProgress((engine.progressScale * 20) / 100, "[init Device]");

		setProgress((engine.progressScale * 25) / 100, "[init Device]");

		keyInput = new KeyInput(this);

		setProgress((engine.progressScale * 30) / 100, "[reading Scores]");

		// Create three high score tables (one per game mode)
		scoreTables = new ScoreTable[3];
		for (int i = 0; i < 3; i++) {
			scoreTables[i] = new ScoreTable("Scores" + i, NUM_SCORES);
		}

		// Use first table as default
		scoreTable = scoreTables[0];

		setProgress((engine.progressScale * 40) / 100, "[reading Scores]");

		// If empty, fill with defaults
		for (int i = 0; i < 3; i++) {
			if (scoreTables[i].count() == 0) {
				setProgress((engine.progressScale * 50) / 100, "[init Scores]");

				scoreTable = scoreTables[i];
				engine.initHighScores();
			}
		}

		setProgress((engine.progressScale * 60) / 100, "[loading Language]");

		language = new Language("t");

		setProgress((engine.progressScale * 70) / 100, "[loading Language]");

		// Apply persisted language selection
		if (hasSavedConfig) {
			// A stored language index is applied only if it is still within the language list.
			if (languageIndex < Language.languageCount()) {
				Language.select((String) Language.languages().elementAt(languageIndex));
			}
		}

		// Create dialog helper for Help screen
		dialog = new Dialog();

		setProgress((engine.progressScale * 80) / 100, "[loading Images]");

		// Load menu image
		menuImage = loader.loadImage("/menu.png");
		if ("/menu.png".equals("/score.png")) {
			scoreBackground = menuImage;
		}

		setProgress((engine.progressScale * 90) / 100, "[loading Images]");

		// Load title image
		titleImage = loader.loadImage("/v.png");
		if ("/v.png".equals("/score.png")) {
			scoreBackground = titleImage;
		}

		setProgress(engine.progressScale, "[loading Images]");

		// Score screen background: if not loaded above, loads it
		if (scoreBackground == null) {
			scoreBackground = loader.loadImage("/score.png");
		}

		engine.loadResources();

		// Calculate scrolling arrow width (used by many menu screens)
		arrowWidth = bodyFont.charWidth('>');
		if (arrowWidth < bodyFont.charWidth('<')) {
			arrowWidth = bodyFont.charWidth('<');
		}

		setCommandListener(this);

		setProgress(100, "");

		System.gc();

		// Start splash display timer
		splashStartTime = System.currentTimeMillis();

		// Mark ready for splash -> next state
		initialized = true;
	}

	// ============================================
	// CONFIG LOAD / SAVE (RecordStore)
	// ============================================
	private boolean loadConfig() {
		RecordStore rs = null;
		int index = 1;
		boolean loaded = false;
		int recordCount;

		try {
			rs = RecordStore.openRecordStore("Config", true);
			recordCount = rs.getNumRecords();
		} catch (Exception e) {
			return false;
		}

		// Empty config -> defaults
		if (recordCount != 0) {
			try {
				// The config is always a single record with id 1, because saveConfig deletes and
				// recreates the store before adding it. Fields must be read in exactly the order
				// saveConfig writes them.
				ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);

				languageIndex = dis.readInt();
				soundOff = dis.readBoolean();

				optionFlag = dis.readBoolean();
				playerName = dis.readUTF();
				savedCount = dis.readInt();

				// If a read fails partway, fields read before the failure keep their new values,
				// but loaded stays false.
				loaded = true;
			} catch (Exception e) {
				// If read fails, ignore and continue with defaults
			}
		}

		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}

		return loaded;
	}

	public final void saveConfig() {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		byte[] data = null;

		boolean failed = false;

		// Delete + recreate store
		try {
			RecordStore.deleteRecordStore("Config");
		} catch (Exception e) {
		}

		try {
			rs = RecordStore.openRecordStore("Config", true);
		} catch (Exception e) {
			return;
		}

		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		// Field order must match loadConfig: int, boolean, boolean, UTF string, int.
		try {
			dos.writeInt(languageIndex);
			dos.writeBoolean(soundOff);

			dos.writeBoolean(optionFlag);
			dos.writeUTF(playerName);
			dos.writeInt(savedCount);
		} catch (Exception e) {
			failed = true;
		}

		if (!failed) {
			data = baos.toByteArray();

			try {
				rs.addRecord(data, 0, data.length);
			} catch (Exception e) {
			}
		}

		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private void exit() {
		// Restore previous Displayable
		display.setCurrent(previousDisplayable);

		// Clearing thread stops the main loop after the current frame.
		thread = null;

		midlet.destroyApp(false);
		midlet.notifyDestroyed();		
	}

	// ============================================
	// LOADING PROGRESS (forward-only)
	// ============================================
	public final void setProgress(int percent, String text) {
		// Progress only moves forward: a value at or below the current one is ignored, and
		// anything above 100 is shown as 100.
		if (percent <= progress) {
			return;
		}

		if (percent > 100) {
			percent = 100;
		}

		progress = percent;
		loadingText = text;
		repaint();
	}

	public final void sizeChanged(int w, int h) {
		screenWidth = w;
		screenHeight = h;

		needsRepaint = true;
		needsLayout = true;
	}

	// ============================================
	// COMMANDS
	// ============================================
	public final void commandAction(Command c, Displayable d) {
		// The Menu and Cancel soft keys both leave for the main menu; a running game is stopped
		// first.
		if (c == leftCommand || c == cancelCommand) {
			if (state == STATE_PLAYING) {
				engine.stopGame();
			}
			setState(STATE_MENU);
		}

		if (c == okCommand) {
			if (state == STATE_NAME_ENTRY) {
				submitRequested = true;
			}
		}
	}

	/**
	 * The score table follows the chosen mode: one table per mode slot.
	 */
	private void startSelectedGame() {
		selectedSlot = modeIndex;

		// Select matching score table
		scoreMode = selectedSlot;
		scoreTable = scoreTables[scoreMode];

		// Free menu image while playing
		menuImage = null;
		System.gc();

		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}

		// Start game
		engine.startGame(modeIndex);
		setState(STATE_PLAYING);

		paused = false;
		canResume = true;
	}



	public final void finishScoreEntry(boolean qualified, int slot) {
		// Once a game ends, "Resume" disappears by default
		canResume = false;

		if (qualified) {
			// A non-zero place means the score qualifies for the table, so name entry opens;
			// otherwise the table is shown directly.
			if (scoreTable.place(slot) != 0) {
				// Reset name entry UI/state
				cursorPos = 0;
				alphabet = null;
				nameReady = false;
				submitRequested = false;

				pendingSlot = slot;
				setState(STATE_NAME_ENTRY);
				return;
			} else {
				setState(STATE_HIGH_SCORES);
				return;
			}
		}

		setState(STATE_MENU);
	}

	// ============================================
	// COMMAND UI (Menu + Cancel/OK)
	// ============================================
	private void updateCommands(int newState) {
		// A new Command is created on each entry, so the previous one is removed first, otherwise
		// two would be shown.
		if (newState == STATE_PLAYING) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
			}
			leftCommand = new Command(menuCommandLabel, Command.EXIT, 1);
			addCommand(leftCommand);
		}

		if (newState == STATE_NAME_ENTRY) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
			}

			okCommand = new Command(okLabel, Command.EXIT, 1);
			addCommand(okCommand);

			cancelCommand = new Command(cancelLabel, Command.BACK, 1);
			addCommand(cancelCommand);
		}

		if (newState == STATE_MENU || newState == STATE_HIGH_SCORES) {
			if (leftCommand != null) {
				removeCommand(leftCommand);
			}

			if (okCommand != null) {
				removeCommand(okCommand);
			}

			if (cancelCommand != null) {
				removeCommand(cancelCommand);
			}
		}
	}

	private void setState(int next) {
		// Re-entering the current state does nothing, so labels, layout flags and frame delay are
		// not refreshed.
		if (state == next) {
			return;
		}

		needsLayout = true;

		// Labels and their widths must be set before updateCommands below, which builds Commands
		// from them.
		if (next == STATE_PLAYING) {
			menuCommandLabel = Language.text("menu");
			menuWidth = smallFont.stringWidth(menuCommandLabel);
			buttonX = screenWidth - menuWidth - spaceWidth;
			buttonY = screenHeight - fontHeight;
		}

		if (next == STATE_NAME_ENTRY) {
			okLabel = Language.text("menu_ok");
			cancelLabel = Language.text("menu_cancel");
			okWidth = smallFont.stringWidth(okLabel);
			cancelWidth = smallFont.stringWidth(cancelLabel);
		}

		if (next == STATE_HIGH_SCORES) {
			scoreMode = selectedSlot;
			scoreTable = scoreTables[scoreMode];
		}

		// When KeyInput reports hidden commands, no Commands are added, and the soft buttons are
		// only drawn by drawCommands.
		if (!KeyInput.commandsHidden()) {
			updateCommands(next);
		}

		if (next == STATE_MENU) {
			menuDirty = true;
		}

		if (next == STATE_HIGH_SCORES) {
			// A null scoreRows makes drawScoreTable rebuild the rows for the selected table.
			scoreRows = null;
		}

		state = next;
		needsRepaint = true;

		// Adjust frame pacing for gameplay
		if (state == STATE_PLAYING) {
			frameDelay = engine.baseSpeed;
		} else {
			frameDelay = 100;
		}

		System.gc();
	}

	public final void hideNotify() {
		if (state == STATE_PLAYING) {
			// paused prevents stopGame from running twice when several hide/show notifications
			// arrive.
			if (!paused) {
				engine.stopGame();
				paused = true;
			}
		}
	}

	public final void showNotify() {
		needsRepaint = true;

		// Coming back to the foreground during play always lands on the menu, where Resume
		// continues the stopped game.
		if (state == STATE_PLAYING) {
			if (!paused) {
				engine.stopGame();
				paused = true;
			}

			setState(STATE_MENU);
		}
	}

	// ============================================
	// PAINT (avoid re-entrancy)
	// ============================================
	public final void paint(Graphics g) {
		
		// paint runs both from the main loop and from system repaints. painting blocks re-entry,
		// and busy blocks drawing while resources load or a key is being handled, since both
		// change the state that drawing reads. A repaint of the host's own then shows the
		// off-screen buffer, as GameCanvas.paint does: flushGraphics asks for one while a frame is
		// painted, and the wait screen's while a key is handled.
		if (painting || busy) {
			if (g != paintGraphics) {
				super.paint(g);
			}
			return;
		}

		painting = true;

		// Ensure cached graphics is always available
		if (bufferGraphics == null) {
			bufferGraphics = getGraphics();
		}

		paintGraphics = bufferGraphics;

		// Apply base UI font
		if (bodyFont != null) {
			paintGraphics.setFont(bodyFont);
		}

		// Reset clip each frame (state drawers can alter it)
		paintGraphics.setClip(0, 0, screenWidth, screenHeight);

		// State-based rendering dispatch
		switch (state) {
		case STATE_SPLASH:
			drawSplash(paintGraphics);
			break;

		case STATE_LOGO:
			drawLogo(paintGraphics);
			break;

		case STATE_LANGUAGE:
			drawLanguageList(paintGraphics);
			break;

		case STATE_MENU:
			drawMenu(paintGraphics);
			break;

		case STATE_HELP:
			drawHelp(paintGraphics);
			break;

		case STATE_GALLERY:
			drawGallery(paintGraphics);
			break;

		case STATE_PLAYING:
			drawGame(paintGraphics);
			break;

		case STATE_NAME_ENTRY:
			drawNameEntry(paintGraphics);
			drawCommands(paintGraphics);
			break;

		case STATE_HIGH_SCORES:
			drawScoreTable(paintGraphics);
			break;

		case STATE_QUIT:
			// Quitting blanks the screen once, then exit() restores the previous screen and ends
			// the midlet.
			if (needsRepaint) {
				paintGraphics.setColor(0, 0, 0);
				paintGraphics.fillRect(0, 0, screenWidth, screenHeight);
			}

			exit();
			break;

		default:
			break;
		}

		// Present frame
		flushGraphics();
		painting = false;
	}

	private void drawCommands(Graphics g) {
		int boxWidth = 0;

		// Draw small "Menu" button when playing
		if (state == STATE_PLAYING) {
			g.setFont(smallFont);
			g.setColor(0x93A9BD);
			g.fillRoundRect(buttonX, buttonY, menuWidth + spaceWidth, fontHeight, 5, 5);
			g.setColor(0xFFFFFF);
			g.drawString(menuCommandLabel, screenWidth - menuWidth - (spaceWidth / 2), screenHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
		}

		// Draw Cancel/OK buttons during name entry
		if (state == STATE_NAME_ENTRY) {
			// Both soft buttons share the wider label's width plus one space; Cancel sits
			// bottom-right and OK bottom-left, each label centred in its box.
			if (cancelWidth > okWidth) {
				boxWidth = cancelWidth + spaceWidth;
			} else {
				boxWidth = okWidth + spaceWidth;
			}

			g.setFont(smallFont);
			g.setColor(0x93A9BD);
			g.fillRoundRect(screenWidth - boxWidth, screenHeight - fontHeight, boxWidth, fontHeight, 5, 5);
			g.setColor(0xFFFFFF);
			g.drawString(cancelLabel, (screenWidth - boxWidth) + (boxWidth - cancelWidth) / 2, screenHeight - fontHeight, Graphics.TOP | Graphics.LEFT);

			g.setColor(0x93A9BD);
			g.fillRoundRect(0, screenHeight - fontHeight, boxWidth, fontHeight, 5, 5);
			g.setColor(0xFFFFFF);
			g.drawString(okLabel, (boxWidth - okWidth) / 2, screenHeight - fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawGame(Graphics g) {
		boolean dirty;

		// Render only if needed or forced
		if ((dirty = engine.render(g, needsRepaint)) || needsRepaint) {
			// Draw "Menu" button
			drawCommands(g);
		}

		if (state == STATE_PLAYING) {
			needsRepaint = false;
		}

		frameDelay = engine.baseSpeed;
	}

	private void drawSplash(Graphics g) {

		// Auto-advance one second after loading is complete
		if (splashStartTime != 0L) {
			if (splashStartTime + (1000) < System.currentTimeMillis()) {
				onSplashDone();
				return;
			}
		}

		if (needsRepaint) {
			needsRepaint = false;

			// Background color
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		// Draw splash image centered (together with the loading bar below it)
		if (splashImage != null) {
			// The splash image and the progress bar are centred as one block with a 3-pixel gap
			// between them.
			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2, (screenHeight - (splashImage.getHeight() + progressImage.getHeight() + 3)) / 2,
					Graphics.TOP | Graphics.LEFT);
		}

		if (progressImage != null && progress != 0) {
			// Clip bar based on progress percentage (grows from the center)
			int visibleWidth = (progressImage.getWidth() * progress) / 100;

			g.setClip((screenWidth - visibleWidth) / 2,
					(screenHeight - (splashImage.getHeight() + progressImage.getHeight() + 3)) / 2 + splashImage.getHeight() + 3, visibleWidth,
					progressImage.getHeight());

			g.drawImage(progressImage, (screenWidth - progressImage.getWidth()) / 2,
					(screenHeight - (splashImage.getHeight() + progressImage.getHeight() + 3)) / 2 + splashImage.getHeight() + 3,
					Graphics.TOP | Graphics.LEFT);

		}

		g.setClip(0, 0, screenWidth, screenHeight);

		// Loading label
		if (loadingText != null) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			g.setColor(0xFFFFFF);
			g.fillRect(0, screenHeight - g.getFont().getHeight() - 10, screenWidth, g.getFont().getHeight());

			g.setColor(0x000000);
			g.drawString(loadingText, (screenWidth - g.getFont().stringWidth(loadingText)) / 2, screenHeight - g.getFont().getHeight() - 10,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawLogo(Graphics g) {
		// Start the countdown for the logo screen
		if (titleStartTime == 0L) {
			if (!skipTitle) {
				titleStartTime = System.currentTimeMillis();
			}
		}

		// Show the logo for about 3.3 seconds, then continue
		if (titleImage != null) {
			if (skipTitle || titleStartTime == 0L || titleStartTime + 3333 >= System.currentTimeMillis()) {
				if (needsRepaint) {
					needsRepaint = false;

					// Solid background behind the logo
					g.setColor(0xDC308C);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}

				// Centered game logo
				g.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, (screenHeight - titleImage.getHeight()) / 2,
						Graphics.LEFT | Graphics.TOP);

				return;
			}
		}

		advanceFromTitle();
	}

	private void drawLanguageList(Graphics g) {
		Vector list = null;
		Font font;
		int x = 0;
		int y = 0;
		int height = (font = g.getFont()).getHeight();

		// Show an intermediate screen while saving after a language change
		if (showWaitScreen) {
			showWaitScreen = false;

			x = 0;
			y = 0;

			g.setColor(0xDC308C);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);

			String text = Language.text("wait");
			g.drawString(text, x + (screenWidth - g.getFont().stringWidth(text)) / 2, y + (screenHeight - g.getFont().getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

			return;
		} else {
			// Rebuild the language menu when forced or when the selection changed
			if (needsRepaint || languageIndex != renderedLanguageIndex) {
				int count = Language.languageCount();
				list = Language.languages();
				renderedLanguageIndex = languageIndex;
				needsRepaint = false;

				// lineSpacing starts at -1 and is computed once. The division needs at least two
				// languages; this screen is reached only when languageCount() > 1. Example:
				// screenHeight 160, height 16, count 4 gives (160-64)/3 = 32, which is clamped to
				// 16, so listTop = (160-64-48)/2 = 24.
				if (lineSpacing < 0) {
					// Base spacing between items
					lineSpacing = (screenHeight - (height * count)) / (count - 1);
					if (lineSpacing > height) {
						lineSpacing = height;
					} else if (lineSpacing < 0) {
						lineSpacing = 0;
					}

					// Vertical center start
					listTop = ((screenHeight - (height * count)) - ((count - 1) * lineSpacing)) / 2;
					if (listTop < 0) {
						listTop = 0;
					}
				}

				x = 0;
				y = 0;

				// Clear full screen background
				g.setColor(0xDC308C);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);

				for (int i = 0; i < count; i++) {
					String labelText = (String) list.elementAt(i);
					int offset;

					// The selected language is drawn by the animated scroller below
					if (i == languageIndex) {
						// Center selected language horizontally
						offset = x;
						offset += (screenWidth - font.stringWidth(labelText)) / 2;

						textX = offset;
						textY = y + listTop + (height + lineSpacing) * i;
						// One arrow per arrowWidth of space left of the text, plus one. Example:
						// textX 50 and arrowWidth 8 give 7 arrows. arrowWidth must be non-zero
						// here.
						arrowCount = textX / arrowWidth + 1;
						currentText = labelText;

						continue;
					}

					offset = x;
					offset += (screenWidth - font.stringWidth(labelText)) / 2;

					// Drop shadow
					g.setColor(0x202020);
					g.drawString(labelText, offset - 1, (y + listTop + (height + lineSpacing) * i) - 1, Graphics.LEFT | Graphics.TOP);

					// Main text
					g.setColor(0xffffff);
					g.drawString(labelText, offset, y + listTop + (height + lineSpacing) * i, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		// Animated scroller line (always running)
		drawAnimatedText(g, wavePalette, -0x00000001, 0x202020, false);
	}

	private void updateMenuText() {
		menuTextDirty = true;

		if (menuMode == 0) {
			switch (menuItem) {
			case 0:
				if (canResume) {
					menuLabel = Language.text("menu_resume");
					break;
				}

				// If resume is disabled, fall through to Start
				menuItem = 1;
			case 1:
				menuLabel = Language.text("menu_start");
				break;

			case 2:
				menuLabel = Language.text("menu_help");
				break;

			case 3:
				menuLabel = Language.text("menu_gallery");
				break;

			case 4:
				menuLabel = Language.text("menu_sound") + " " + (soundOff ? Language.text("off") : Language.text("on"));
				break;

			case 5:
				menuLabel = Language.text("menu_scores");
				break;

			case 6:
				menuLabel = Language.text("menu_language");
				break;

			case 7:
				menuLabel = Language.text("menu_quit");
				break;

			default:
				break;
			}
		} else if (menuMode == 1) {
			if (modeIndex < 3) {
				menuLabel = Language.text("menu_mode_" + modeIndex);
			} else {
				menuLabel = Language.text("menu_back");
			}
		}
	}

	private void drawAnimatedText(Graphics g, int[] palette, int textColor, int shadowColor, boolean leftToRight) {
		int paletteStart = paletteIndex;
		// The arrows start 1.5 arrow widths left of the text and extend leftwards. arrowOffset
		// (0..arrowWidth-1) slides them by up to one arrow, so the pattern looks like it scrolls
		// continuously.
		int arrowX = textX - arrowWidth - (arrowWidth / 2) - (arrowCount * arrowWidth);

		// Animate palette
		if (++paletteIndex >= palette.length) {
			paletteIndex = 0;
		}

		// Animate arrows
		if (leftToRight) {
			if (++arrowOffset >= arrowWidth) {
				arrowOffset = 0;
			}
		} else if (--arrowOffset < 0) {
			arrowOffset = arrowWidth - 1;
		}

		// Animated arrows
		for (int i = 0; i < arrowCount; i++) {
			if (leftToRight) {
				if (--paletteStart < 0) {
					paletteStart = palette.length - 1;
				}

				g.setColor(palette[paletteStart]);
				g.drawChar('>', arrowX + (arrowWidth * i) + arrowOffset, textY, Graphics.LEFT | Graphics.TOP);
				continue;
			}

			if (++paletteStart >= palette.length) {
				paletteStart = 0;
			}

			g.setColor(palette[paletteStart]);
			g.drawChar('<', arrowX + (arrowWidth * i) + arrowOffset, textY, Graphics.LEFT | Graphics.TOP);
		}

		// Text shadow (optional)
		if (shadowColor != -0x01) {
			g.setColor(shadowColor);
			g.drawString(currentText, textX - 1, textY - 1, Graphics.LEFT | Graphics.TOP);
		}

		// Main text (fixed color or animated palette)
		if (textColor != -0x01) {
			g.setColor(textColor);
		} else {
			g.setColor(palette[paletteStart]);
		}

		g.drawString(currentText, textX, textY, Graphics.LEFT | Graphics.TOP);

		// Right-side mirrored arrows
		int arrowRightX = screenWidth - textX + arrowWidth + (arrowWidth / 2);
		for (int i = 0; i < arrowCount; i++) {
			if (leftToRight) {
				g.setColor(palette[paletteStart]);
				g.drawChar('<', arrowRightX + (arrowWidth * i) - arrowOffset, textY, Graphics.LEFT | Graphics.TOP);

				if (++paletteStart >= palette.length) {
					paletteStart = 0;
				}
			} else {
				g.setColor(palette[paletteStart]);
				g.drawChar('>', arrowRightX + (arrowWidth * i) - arrowOffset, textY, Graphics.LEFT | Graphics.TOP);

				if (--paletteStart < 0) {
					paletteStart = palette.length - 1;
				}
			}
		}
	}

	private void drawMenu(Graphics g) {

		// Ensure menu image is loaded
		if (menuImage == null) {
			menuImage = loader.loadImage("/menu.png");
		}

		// Recompute menu text only when needed
		if (menuDirty || needsRepaint || menuLabel == null) {

			// Center menu image on screen
			if (needsLayout) {
				// A layout change on entering the menu also resets music and recentres the menu
				// image.
				music.reset();
				needsLayout = false;

				if (menuImage != null) {
					menuImageX = (screenWidth - menuImage.getWidth()) / 2;
					menuImageY = (screenHeight - menuImage.getHeight()) / 2;
				}
			}

			updateMenuText();

			needsRepaint = true;
			menuDirty = false;

			int localY = 0;

			// menuTextY is computed once (0 means not yet): one font height above the bottom of
			// the centred menu image, and never below the screen bottom.
			if (menuTextY == 0) {
				// Baseline anchor (under menu image if present)
				if (menuImage != null) {
					localY += (screenHeight - menuImage.getHeight()) / 2 + menuImage.getHeight();
				} else {
					localY += screenHeight;
				}

				localY -= g.getFont().getHeight();

				// Clamp into screen bounds
				if (localY + g.getFont().getHeight() > screenHeight) {
					localY = screenHeight - g.getFont().getHeight();
				}

				menuTextY = localY;
			}
		}

		// Redraw menu image/background only when the menu text changed
		if (menuTextDirty) {
			// Center text horizontally for current menuLabel
			int localX = 0;

			menuTextDirty = false;

			localX += (screenWidth - g.getFont().stringWidth(menuLabel)) / 2;

			textX = localX;
			textY = menuTextY;

			arrowCount = textX / arrowWidth + 1;
			currentText = menuLabel;

			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (menuImage != null) {
				g.drawImage(menuImage, menuImageX, menuImageY, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		needsRepaint = false;

		// Animate menu text
		drawAnimatedText(g, menuPalette, 0xFFFFFF, 0x202020, true);
	}

	private void drawHelp(Graphics g) {
		// Reinitialize dialog after a language or layout change
		if (cachedLanguageIndex != languageIndex || needsLayout) {
			needsLayout = false;
			cachedLanguageIndex = languageIndex;

			// Force redraw
			helpScrollLine = -1;

			// Reset dialog contents
			dialog.reset();

			String helpText = Language.text("help");

			dialog.setTitle(helpText);

			// Pick bounds and font size depending on screen size
			if (screenHeight > 100 && screenWidth > 100) {
				if (screenHeight > 120 && screenWidth > 120) {
					if (screenHeight > 230 && screenWidth > 230) {
						dialog.setBounds(8, 8, screenWidth - 8, screenHeight - 8, Font.SIZE_LARGE);
					} else {
						dialog.setBounds(8, 8, screenWidth - 8, screenHeight - 8, Font.SIZE_MEDIUM);
					}
				} else {
					dialog.setBounds(8, 8, screenWidth - 8, screenHeight - 8, Font.SIZE_SMALL);
				}
			} else {
				dialog.setBounds(8, 0, screenWidth - 8, screenHeight - 1, Font.SIZE_SMALL);
			}
		}

		// The help screen is redrawn only when forced or when the dialog scroll position has
		// changed.
		if (!needsRepaint && helpScrollLine == dialog.scrollPos) {
			return;
		}

		helpScrollLine = dialog.scrollPos;
		needsRepaint = false;

		g.setColor(0xDC308C);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0xFFFFFF);

		// Actual help dialog drawing
		dialog.draw(g, true, true);
	}

	private void drawGallery(Graphics g) {
		// inGallery is true only during the preview call.
		GameScreen.inGallery = true;
		engine.drawLevelPreview(g, needsRepaint);
		GameScreen.inGallery = false;

		if (state == STATE_GALLERY) {
			needsRepaint = false;
		}

		// Arrow line without text
		arrowCount = 4;
		currentText = "";
		g.setColor(0xDC308C);
		g.fillRect(0, textY, screenWidth, screenHeight - (screenHeight - textY));

		if (savedCount > 1) {
			drawAnimatedText(g, wavePalette, -0x00000001, 0x202020, false);
		}

		frameDelay = engine.baseSpeed;
	}

	public final void goToMenu() {
		setState(STATE_MENU);
	}

	// ============================================
	// NAME ENTRY
	// ============================================
	private int indexOfChar(char c) {
		// Returns 0 when the character is not in the alphabet, so UP/DOWN then continue from the
		// first alphabet character.
		for (int i = 0; i < alphabet.length(); i++) {
			if (alphabet.charAt(i) != c) {
				continue;
			}

			return i;
		}

		// Fallback: use first character in alphabet
		return 0;
	}

	private void drawBackground(Graphics g) {
		// Fallback load if needed
		if (scoreBackground == null) {
			scoreBackground = loader.loadImage("/score.png");
		}

		// Last-resort fallback
		if (menuImage == null) {
			menuImage = loader.loadImage("/menu.png");
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// The score background is preferred; the menu image is the fallback when it could not be
		// loaded.
		if (scoreBackground != null) {
			g.drawImage(scoreBackground, (screenWidth - scoreBackground.getWidth()) / 2, (screenHeight - scoreBackground.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (menuImage != null) {
			g.drawImage(menuImage, (screenWidth - menuImage.getWidth()) / 2, (screenHeight - menuImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawNameEntry(Graphics g) {
		g.setFont(keyFont);

		// One-time init after opening the screen
		if (alphabet == null) {
			int cFont = 0, charW = 0;

			alphabet = Language.text("score_chars");
			scoreTitle = Language.text("score_title");
			scoreMessage = Language.text("score_grats");

			// Fill name buffer from the last name, pad with the first alphabet character
			for (cFont = 0; cFont < nameChars.length && cFont < playerName.length(); cFont++) {
				nameChars[cFont] = playerName.charAt(cFont);
			}

			// Positions not covered by the stored name are padded with the first alphabet
			// character.
			for (; cFont < nameChars.length; cFont++) {
				nameChars[cFont] = alphabet.charAt(0);
			}

			// UP/DOWN step from the letter under the cursor, as after LEFT/RIGHT.
			charIndex = indexOfChar(nameChars[cursorPos]);

			// Determine max character cell size
			charCellWidth = 0;
			for (int i = 0; i < alphabet.length(); i++) {
				if ((charW = keyFont.charWidth(alphabet.charAt(i))) > charCellWidth) {
					charCellWidth = charW;
				}
			}

			// Keep even width
			if ((charCellWidth & 1) != 0) {
				charCellWidth++;
			}

			charHeight = keyFont.getHeight();
			cursorWidth = charCellWidth;
			cursorWidth &= -2;

			// The gap is the width left after the 5 cells plus one cell margin on each side, split
			// over the 4 gaps and capped at one cell. Example: width 176, cell 12: 176-60-24 = 92,
			// 92/4 = 23, capped to 12, so charStartX = (176-60-48)/2 = 34.
			charGap = screenWidth - (charCellWidth * nameChars.length);
			charGap -= charCellWidth * 2;

			// If space remains, add gaps between letters
			if (charGap > 0) {
				charGap /= (nameChars.length - 1);

				if (charGap > charCellWidth) {
					charGap = charCellWidth;
				}
			} else {
				charGap = 0;
			}

			// Initial letters start
			charStartX = (screenWidth - (charCellWidth * nameChars.length) - (charGap * (nameChars.length - 1))) / 2;

			titleX = (screenWidth - bodyFont.stringWidth(scoreTitle)) / 2;
			messageX = (screenWidth - bodyFont.stringWidth(scoreMessage)) / 2;

			// On a short screen the title, message and letters sit in one centred block 5 rows
			// tall. Example: height 80, charHeight 14 gives charY 47, titleY 5, messageY 19.
			if (screenHeight < 100) {
				// Tight vertical budget: center letters
				charY = ((screenHeight - (5 * charHeight)) / 2) + (3 * charHeight);

				titleY = charY - (3 * charHeight);
				messageY = charY - (2 * charHeight);
			} else {
				// Normal: letters at two thirds of the screen height
				charY = ((screenHeight * 2) / 3);

				titleY = (charY - (2 * charHeight)) / 2;

				messageY = (((charY - titleY) - charHeight) / 2) + titleY;
			}
		}

		// Submission takes two frames: this frame only draws the wait text and sets nameReady, so
		// the text reaches the screen before the next frame blocks in saveConfig and the score
		// table writes.
		if (submitRequested) {
			// Show "Wait" overlay after pressing OK
			submitRequested = false;
			nameReady = true;

			drawBackground(g);

			String text = Language.text("wait");

			g.setFont(bodyFont);
			g.setColor(0x202020);

			g.drawString(text, (screenWidth - g.getFont().stringWidth(text)) / 2 - 1,
					(screenHeight - g.getFont().getHeight()) / 2 - 1, Graphics.LEFT | Graphics.TOP);

			g.setColor(0xFFFFFF);
			g.drawString(text, (screenWidth - g.getFont().stringWidth(text)) / 2, (screenHeight - g.getFont().getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);

			return;
		}

		if (nameReady) {
			nameReady = false;
			playerName = new String(nameChars);

			// Persist immediately
			saveConfig();

			// Insert into current score table and persist
			scoreTable.record(playerName.trim(), pendingSlot);
			scoreTable.save();

			// Show highscores
			setState(STATE_HIGH_SCORES);
			return;
		}

		if (needsRepaint) {
			if (needsLayout) {
				needsLayout = false;
			}

			needsRepaint = false;
			redrawName = true;

			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			// Clip bottom area for letters/cursor
			g.setClip(charStartX - charCellWidth, charY - charHeight, (charCellWidth * (nameChars.length + 2)) + ((nameChars.length - 1) * charGap),
					keyFont.getHeight() * 3);
		}

		if (redrawName) {
			redrawName = false;

			drawBackground(g);
			g.setColor(0xFFFFFF);

			// Draw each character of the name
			for (int i = 0; i < nameChars.length; i++) {
				int charOffset = 1 + (charCellWidth - keyFont.charWidth(nameChars[i])) / 2;

				g.setColor(0x202020);
				g.drawChar(nameChars[i], charStartX + (i * charCellWidth) + (i * charGap) + charOffset - 1, charY - 1, Graphics.LEFT | Graphics.TOP);

				g.setColor(0xFFFFFF);
				g.drawChar(nameChars[i], charStartX + (i * charCellWidth) + (i * charGap) + charOffset, charY, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			// Only redraw under cursor
			g.setClip((-2 + charStartX) + (cursorPos * charCellWidth) + (cursorPos * charGap), charY - charHeight, charCellWidth + 4, (3 * charHeight) + 1);
			drawBackground(g);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		colorIndex++;
		if (colorIndex >= rainbowColors.length) {
			colorIndex = 0;
		}

		// Title and message
		g.setFont(bodyFont);

		g.setColor(0x202020);
		g.drawString(scoreTitle, titleX - 1, titleY - 1, Graphics.LEFT | Graphics.TOP);
		g.drawString(scoreMessage, messageX - 1, messageY - 1, Graphics.LEFT | Graphics.TOP);

		g.setColor(0xFFFFFF);
		g.drawString(scoreTitle, titleX, titleY, Graphics.LEFT | Graphics.TOP);
		g.drawString(scoreMessage, messageX, messageY, Graphics.LEFT | Graphics.TOP);

		// Animated cursor (bouncing arrows above and below the letter)
		g.setFont(keyFont);
		g.setColor(rainbowColors[colorIndex]);

		// The chevrons bounce between offset 2 and cursorWidth/4+2 pixels away from the letter.
		// cursorOffset is shared with the score screen arrows.
		if (cursorOffset++ >= (cursorWidth / 4) + 2) {
			cursorOffset = 2;
		}

		int charOffset = 1 + (charCellWidth - keyFont.charWidth(nameChars[cursorPos])) / 2;

		int cursorX = charStartX + (cursorPos * charCellWidth) + (cursorPos * charGap);

		for (int dx = -1; dx < 2; dx++) {
			g.drawLine(-1 + cursorX + dx, charY - cursorOffset, -1 + cursorX + (cursorWidth / 2) + dx,
					charY - cursorOffset - (cursorWidth / 2));
			g.drawLine(-1 + cursorX + (cursorWidth / 2) + dx, charY - cursorOffset - (cursorWidth / 2), -1 + cursorX + cursorWidth + dx,
					charY - cursorOffset);

			g.drawLine(-1 + cursorX + dx, charY + cursorOffset + charHeight, -1 + cursorX + (cursorWidth / 2) + dx,
					charY + cursorOffset + charHeight + (cursorWidth / 2));
			g.drawLine(-1 + cursorX + (cursorWidth / 2) + dx, charY + cursorOffset + charHeight + (cursorWidth / 2), -1 + cursorX + cursorWidth + dx,
					charY + cursorOffset + charHeight);
		}

		// Shadow letter
		g.setColor(0x202020);
		g.drawChar(nameChars[cursorPos], cursorX + charOffset - 1, charY - 1, Graphics.LEFT | Graphics.TOP);

		// Main letter
		g.setColor(rainbowColors[colorIndex]);
		g.drawChar(nameChars[cursorPos], cursorX + charOffset, charY, Graphics.LEFT | Graphics.TOP);
	}

	// ============================================
	// HIGH SCORES DISPLAY
	// ============================================
	private void drawScoreTable(Graphics g) {
		g.setFont(scoreFont);

		// One-time init: build fixed-width text rows
		if (scoreRows == null) {
			int gapDots = 0;

			// Proportional when 'W' and '.' differ in width
			proportional = scoreFont.charWidth('W') - scoreFont.charWidth('.') != 0;

			// Temporary buffers for one row build
			StringBuffer sb = new StringBuffer(0x10);
			StringBuffer nb = new StringBuffer(0x10);

			scoreRows = new StringBuffer[scoreTable.count()];

			for (int i = 0; i < scoreRows.length; i++) {
				scoreRows[i] = new StringBuffer(20);
			}

			for (int i = 0; i < scoreTable.count(); i++) {
				// Name field is fixed to 5 chars: pad with '.'
				sb.setLength(0);
				// ScoreTable positions are 1-based here, while the loop index is 0-based.
				sb.append(scoreTable.nameAt(i + 1));
				for (int sLen = sb.length(); sLen < 5; sLen++) {
					sb.append('.');
				}

				sb.setLength(5);

				// Score field
				nb.setLength(0);
				nb.append(scoreTable.scoreAt(i + 1));

				// The first row sets the score column width; later scores are left-padded with '.'
				// to that length. Example: screenWidth 176, monospaced 'W' width 8, scoreLength 5:
				// 176/8 - 5 - 5 = 12, minus 1 gives 11 dots, so each row has 5+11+5 = 21
				// characters.
				if (i == 0) {
					// First record defines column width
					scoreLength = nb.length();

					if (proportional) {
						gapDots = screenWidth / (scoreFont.charWidth('W') - 1) - scoreLength - 5;
					} else {
						gapDots = screenWidth / scoreFont.charWidth('W') - scoreLength - 5;
					}

					// Tiny padding
					if (--gapDots < 0) {
						gapDots = 0;
					}
				} else {
					// Right-align numbers by padding with '.'
					for (int sLen = nb.length(); sLen < scoreLength; sLen++) {
						nb.insert(0, '.');
					}
				}

				// Final row string
				scoreRows[i].append(sb);

				// Insert gap between name and score (dotted)
				for (int col = 0; col < gapDots; col++) {
					scoreRows[i].append('.');
				}

				scoreRows[i].append(nb);
			}

			modeLabel = Language.text("score_mode_" + scoreMode);
			modeLabelX = (screenWidth - scoreFont.stringWidth(modeLabel)) / 2;
			modeLabelX += 0;

			// Mode selector arrows dimensions
			modeLabelEnd = modeLabelX + scoreFont.stringWidth(modeLabel);

			// Cache stats for drawing/scrolling
			rowHeight = scoreFont.getHeight();

			if (proportional) {
				columnWidth = scoreFont.charWidth('W') - 1;
			} else {
				columnWidth = scoreFont.charWidth('W');
			}

			// Build row height placeholder (will be recalculated)
			listHeight = scoreRows.length * rowHeight;

			// Total row width in characters
			rowWidth = columnWidth * scoreRows[0].length();

			// Center rows horizontally
			gridX = (screenWidth - rowWidth) / 2;
			charsPerRow = scoreRows[0].length();

			if (screenHeight < 100) {
				gridTop = (3 * rowHeight) / 2;
				viewHeight = ((screenHeight - gridTop) - (rowHeight / 2));
			} else {
				gridTop = 3 * rowHeight;
				viewHeight = (screenHeight - gridTop) - rowHeight;
			}

			// Add spacing between rows for readability
			rowHeight += rowHeight / 2;
			listHeight = scoreRows.length * rowHeight;

			if (listHeight < viewHeight) {
				rowHeight += (viewHeight - listHeight - 1) / scoreRows.length;
				listHeight = scoreRows.length * rowHeight;
			}

			// The list starts just below the view and scrolls into place.
			scrollY = viewHeight;
			modeLabelY = (gridTop - rowHeight) / 2;
		}

		if (needsRepaint) {
			if (needsLayout) {
				needsLayout = false;
			}

			needsRepaint = false;

			g.setClip(0, 0, screenWidth, screenHeight);
			drawBackground(g);

			// Clip list area to avoid overdraw
			g.setClip(0, gridTop - 1, screenWidth, viewHeight + 1);
		} else {
			// Redraw the background under the list area
			g.setClip(0, gridTop - 1, screenWidth, viewHeight + 1);
			drawBackground(g);
		}

		// Rainbow palette index advance (animated colors)
		if (++colorIndex >= rainbowColors.length) {
			colorIndex = 0;
		}

		// Scroll mechanics (up, then down, then up)
		if (scrollDirection == 0) {
			// If the list fits, it scrolls up from viewHeight to 0 and then stops, because the
			// downward branch only runs for lists taller than the view. A taller list scrolls up
			// to viewHeight-listHeight, then back down to 0, and repeats.
			if (viewHeight - listHeight > 0) {
				if (--scrollY <= 0) {
					scrollDirection ^= 1;
				}
			} else if (--scrollY < viewHeight - listHeight) {
				scrollDirection ^= 1;
			}
		} else if (viewHeight - listHeight < 0) {
			if (++scrollY >= 0) {
				scrollDirection ^= 1;
			}
		}

		int xOff = 0;

		for (int i = 0; i < scoreRows.length; i++) {
			int rowY = scrollY + gridTop + (i * rowHeight);

			// Skip rows outside the visible viewport
			if (gridTop <= rowY + rowHeight) {
				if (gridTop + viewHeight >= rowY) {
					if (!proportional) {

						// Draw a small shadow for legibility
						g.setColor(0x202020);
						g.drawString(scoreRows[i].toString(), gridX - 1, rowY - 1, Graphics.LEFT | Graphics.TOP);
					}

					if ((i & 1) == 0) {
						// Even rows: palette walks forward
						int palIndex = colorIndex;

						for (int col = 0; col < charsPerRow; col++) {
							char c = scoreRows[i].charAt(col);

							if (proportional) {
								xOff = (columnWidth - scoreFont.charWidth(c)) / 2;
							}

							g.setColor(rainbowColors[palIndex]);
							g.drawChar(c, gridX + (col * columnWidth) + xOff, rowY, Graphics.LEFT | Graphics.TOP);

							if (++palIndex >= rainbowColors.length) {
								palIndex = 0;
							}
						}
					} else {
						// Odd rows: palette walks backward from the opposite phase
						int palIndex = (colorIndex + (rainbowColors.length / 2)) % rainbowColors.length;

						for (int col = 0; col < charsPerRow; col++) {
							char c = scoreRows[i].charAt(col);

							if (proportional) {
								xOff = (columnWidth - scoreFont.charWidth(c)) / 2;
							}

							g.setColor(rainbowColors[palIndex]);
							g.drawChar(c, gridX + (col * columnWidth) + xOff, scrollY + gridTop + (i * rowHeight), Graphics.LEFT | Graphics.TOP);

							if (--palIndex < 0) {
								palIndex = rainbowColors.length - 1;
							}
						}
					}
				}
			}
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		int bandRow;
		if (screenHeight < 100) {
			bandRow = 0;
		} else {
			bandRow = 1;
		}

		// Animate arrows horizontally
		if (cursorOffset++ >= scoreFont.charWidth('>')) {
			cursorOffset = 0;
		}

		// Redraw the band behind the mode title to erase old arrows
		g.setClip(0, bandRow * rowHeight, screenWidth, rowHeight);
		drawBackground(g);
		g.setClip(0, 0, screenWidth, screenHeight);

		// Shadow title
		g.setColor(0x202020);
		g.drawString(modeLabel, modeLabelX - 1, modeLabelY - 1, Graphics.LEFT | Graphics.TOP);

		// Arrows appear only on sides where another table exists; tables are 0..2.
		if (scoreMode > 0) {
			// Left animated arrow
			g.drawChar('<', (modeLabelX - 1) - scoreFont.charWidth('<') - 3 - cursorOffset, modeLabelY - 1, Graphics.LEFT | Graphics.TOP);
		}

		if (scoreMode < 2) {
			// Right animated arrow
			g.drawChar('>', (modeLabelEnd - 1) + 3 + cursorOffset, modeLabelY - 1, Graphics.LEFT | Graphics.TOP);
		}

		// Draw title in rainbow color
		g.setColor(rainbowColors[colorIndex]);
		g.drawString(modeLabel, modeLabelX, modeLabelY, Graphics.LEFT | Graphics.TOP);

		if (scoreMode > 0) {
			// Left animated arrow
			g.drawChar('<', modeLabelX - scoreFont.charWidth('<') - 3 - cursorOffset, modeLabelY, Graphics.LEFT | Graphics.TOP);
		}

		if (scoreMode < 2) {
			// Right animated arrow
			g.drawChar('>', modeLabelEnd + 3 + cursorOffset, modeLabelY, Graphics.LEFT | Graphics.TOP);
		}
	}

	// ============================================
	// INPUT
	// ============================================
	public final void keyPressed(int keyCode) {
		// Feed input state
		KeyInput.press(keyCode);

		// Queue a single key per frame (consumed in run() loop)
		if (keyCode != 0) {
			// Only the latest key is kept. Several presses within one frame collapse into the last
			// one, and a key code of 0 is never queued because 0 means "no key".
			pendingKey = keyCode;
		}
	}

	public final void keyReleased(int keyCode) {
		KeyInput.release(keyCode);
	}

	private void processKey() {
		int key = 0;

		// Ignore input while painting or while busy
		if (pendingKey == 0 || painting || busy) {
			return;
		}

		key = pendingKey;
		pendingKey = 0;
		// busy makes paint skip frames while the handler changes state, and busy is cleared again
		// after the handler.
		busy = true;

		// State-based input handling
		switch (state) {
		case STATE_SPLASH:
			onSplashTick();
			break;

		case STATE_LOGO:
			onTitleTick();
			break;

		case STATE_LANGUAGE:
			handleLanguageKey(key);
			break;

		case STATE_MENU:
			handleMenuKey(key);
			break;

		case STATE_HELP:
			handleHelpKey(key);
			break;

		case STATE_GALLERY:
			handleGalleryKey(key);
			break;

		case STATE_PLAYING:
			handleGameKey(key);
			break;

		case STATE_NAME_ENTRY:
			handleNameKey(key);
			break;

		case STATE_HIGH_SCORES:
			handleScoreKey(key);
			break;

		case STATE_QUIT:
			exit();
			break;

		default:
			break;
		}

		busy = false;
	}

	// ============================================
	// STATE FLOW
	// ============================================
	private void onSplashDone() {
		// Show the logo screen if a logo image exists
		if (titleImage != null) {
			titleStartTime = 0L;
			setState(STATE_LOGO);
		} else {
			// If language was never selected, show language list on first run
			if (Language.languageCount() > 1) {
				// The language list is shown only with more than one language, and only when no
				// config was saved or the saved index is out of range.
				if (!hasSavedConfig || languageIndex >= Language.languageCount()) {
					languageIndex = 0;
					setState(STATE_LANGUAGE);
				} else {
					setState(STATE_MENU);
				}
			} else {
				setState(STATE_MENU);
			}
		}

		// Free splash images
		splashImage = null;
		progressImage = null;

		// Play pending sound, if any
		if (pendingSound >= 0) {
			music.play(pendingSound);
		}

		System.gc();
	}

	private void onSplashTick() {
		if (initialized) {
			onSplashDone();
		}
	}

	private void advanceFromTitle() {
		// If language was never selected, show language list on first run
		if (Language.languageCount() > 1) {
			if (!hasSavedConfig || languageIndex >= Language.languageCount()) {
				languageIndex = 0;
				setState(STATE_LANGUAGE);
				titleImage = null;
				System.gc();
				return;
			}
		}

		// Otherwise, go to menu
		setState(STATE_MENU);
		titleImage = null;
		System.gc();
	}

	private void onTitleTick() {
		advanceFromTitle();
	}

	// ============================================
	// KEY HANDLERS — one per state
	// ============================================

	private void handleLanguageKey(int keyCode) {
		// UP -> previous language
		if (KeyInput.isUp(keyCode)) {
			if (languageIndex > 0) {
				languageIndex--;
			}

			return;
		}

		// DOWN -> next language
		if (KeyInput.isDown(keyCode)) {
			languageIndex++;

			if (languageIndex >= Language.languageCount()) {
				languageIndex = Language.languageCount() - 1;
			}

			return;
		}

		// SELECT / FIRE -> apply
		if (KeyInput.isSelect(keyCode) || KeyInput.isFire(keyCode)) {
			// Apply selected language
			if (!hasSavedConfig || Language.selected() == null || Language.selected().compareTo((String) Language.languages().elementAt(languageIndex)) != 0) {
				// Apply new language immediately
				Language.select((String) Language.languages().elementAt(languageIndex));

				// The wait screen is drawn and flushed straight away, outside the main loop, so it
				// is visible while saveConfig blocks. showWaitScreen is cleared by that draw.
				showWaitScreen = true;
				drawLanguageList(getGraphics());
				flushGraphics();

				// Save config
				saveConfig();
			}

			// Always return to main menu
			updateMenuText();
			setState(STATE_MENU);
		}
	}

	private void handleMenuKey(int keyCode) {
		// Move selection DOWN / RIGHT
		if (KeyInput.isDown(keyCode) || KeyInput.isRight(keyCode)) {
			if (menuMode == 0) {
				menuItem++;

				if (menuItem >= 8) {
					menuItem = 0;
				}

				// Hidden entries are skipped by one extra step: 0 (Resume) when there is no game
				// to resume, 6 (Languages) when there is only one language. They are not adjacent,
				// so one step is enough.
				if (menuItem == 0 && !canResume || menuItem == 6 && Language.languageCount() <= 1) {
					if (++menuItem >= 8) {
						menuItem = 0;
					}
				}
			} else if (menuMode == 1) {
				// In mode selection, 0..2 are game modes and 3 is Back.
				modeIndex++;

				// Wrap around mode list (0..3 = BACK)
				if (modeIndex > 3) {
					modeIndex = 0;
				}
			}

			updateMenuText();
			return;
		}

		// Move selection UP / LEFT
		if (KeyInput.isUp(keyCode) || KeyInput.isLeft(keyCode)) {
			if (menuMode == 0) {
				menuItem--;

				if (menuItem < 0) {
					menuItem = 7;
				}

				if (menuItem == 0 && !canResume || menuItem == 6 && Language.languageCount() <= 1) {
					if (--menuItem < 0) {
						menuItem = 7;
					}
				}
			} else if (menuMode == 1) {
				modeIndex--;

				if (modeIndex < 0) {
					modeIndex = 3;
				}
			}

			updateMenuText();
			return;
		}

		// Select / execute menu entry
		if (KeyInput.isSelect(keyCode) || KeyInput.isFire(keyCode)) {
			if (menuMode == 0) {
				switch (menuItem) {
				case 0: // Resume
					// Sync score table to the paused game's mode
					scoreTable = scoreTables[selectedSlot];

					engine.resumeGame();
					paused = false;
					setState(STATE_PLAYING);
					break;

				case 1: // Start Game  ->  show mode selection submenu
					menuMode = 1;
					modeIndex = 0;
					updateMenuText();
					break;

				case 2: // Help
					setState(STATE_HELP);
					break;

				case 3: // Gallery
					setState(STATE_GALLERY);
					break;

				case 4: // Sound toggle
					// The sound setting is saved as soon as it changes.
					if (soundOff) {
						soundOff = false;
						music.setMuted(false);
					} else {
						soundOff = true;
						music.setMuted(true);
					}

					saveConfig();
					updateMenuText();
					break;

				case 5: // High Scores
					setState(STATE_HIGH_SCORES);
					break;

				case 6: // Languages
					setState(STATE_LANGUAGE);
					break;

				case 7: // Quit
					music.reset();
					setState(STATE_QUIT);
					break;

				default:
					break;
				}
			} else if (menuMode == 1) {
				// Leaving the mode submenu always returns to the main menu with Resume
				// highlighted; updateMenuText moves it to Start when resume is not possible.
				menuItem = 0;
				menuMode = 0;

				if (modeIndex < 3) {
					// Start game in selected mode
					startSelectedGame();
				} else {
					// BACK selected -> return to main menu
					updateMenuText();
				}
			}

			return;
		}
	}

	private void handleHelpKey(int keyCode) {
		if (KeyInput.isUp(keyCode)) {
			dialog.scroll(-1);
			return;
		}

		if (KeyInput.isDown(keyCode)) {
			dialog.scroll(1);
			return;
		}

		if (KeyInput.isLeft(keyCode)) {
			dialog.pageUp();
			return;
		}

		if (KeyInput.isRight(keyCode)) {
			dialog.pageDown();
			return;
		}

		// Any other key exits help
		setState(STATE_MENU);

		// setState has just set needsLayout, so the dialog is reset and rebuilt on the next visit.
		if (needsLayout) {
			dialog.reset();
		}
	}

	private void handleGalleryKey(int keyCode) {
		// BACK -> menu
		if (KeyInput.isBack(keyCode)) {
			setState(STATE_MENU);
			return;
		}

		// Other keys go to the gallery
		engine.onMenuKey(keyCode);
	}

	private void handleGameKey(int keyCode) {
		// BACK -> stop game -> menu
		if (KeyInput.isBack(keyCode)) {
			engine.stopGame();
			setState(STATE_MENU);
			return;
		}

		// SELECT while a key is held: forward the held key instead
		if (KeyInput.isSelect(keyCode) && KeyInput.hasHeldKey()) {
			keyCode = KeyInput.heldKey();
		}

		// All other keys forwarded to engine
		engine.onKeyPressed(keyCode);
	}

	private void handleNameKey(int keyCode) {
		// BACK -> menu
		if (KeyInput.isBack(keyCode)) {
			setState(STATE_MENU);
			return;
		}

		// LEFT -> move cursor left
		if (KeyInput.isLeft(keyCode)) {
			if (cursorPos > 0) {
				cursorPos--;
			}

			// charIndex is re-read from the character under the cursor so UP/DOWN step from that
			// letter rather than the previous position's.
			charIndex = indexOfChar(nameChars[cursorPos]);
			redrawName = true;
			return;
		}

		// RIGHT -> move cursor right
		if (KeyInput.isRight(keyCode)) {
			cursorPos++;

			// The cursor stays within 0..4, matching the 5-character nameChars buffer.
			if (cursorPos >= 5) {
				cursorPos = 5 - 1;
			}

			charIndex = indexOfChar(nameChars[cursorPos]);
			redrawName = true;
			return;
		}

		// DOWN -> previous character in alphabet
		if (KeyInput.isDown(keyCode)) {
			if (charIndex > 0) {
				charIndex--;
			} else {
				charIndex = alphabet.length() - 1;
			}

			nameChars[cursorPos] = alphabet.charAt(charIndex);
			redrawName = true;
			return;
		}

		// UP -> next character in alphabet
		if (KeyInput.isUp(keyCode)) {
			charIndex++;

			if (charIndex >= alphabet.length()) {
				charIndex = 0;
			}

			nameChars[cursorPos] = alphabet.charAt(charIndex);
			redrawName = true;
			return;
		}

		// SELECT / FIRE -> submit name
		if (KeyInput.isSelect(keyCode) || KeyInput.isFire(keyCode)) {
			submitRequested = true;
			return;
		}
	}

	private void handleScoreKey(int keyCode) {
		// SELECT / BACK / FIRE -> back to menu
		if (KeyInput.isSelect(keyCode) || KeyInput.isBack(keyCode) || KeyInput.isFire(keyCode)) {
			setState(STATE_MENU);
			music.reset();
			// Rows are cleared so the next visit rebuilds them for the table then selected.
			scoreRows = null;
			return;
		}

		// LEFT/RIGHT -> cycle score tables
		if (KeyInput.isLeft(keyCode)) {
			if (scoreMode > 0) {
				needsRepaint = true;

				scoreMode--;
				scoreTable = scoreTables[scoreMode];
				scoreRows = null;
			}

			return;
		}

		// Right is accepted only while a higher table exists (0..2).
		if (KeyInput.isRight(keyCode) && scoreMode + 1 < 3) {
			needsRepaint = true;

			scoreMode++;
			scoreTable = scoreTables[scoreMode];
			scoreRows = null;
		}
	}
}
