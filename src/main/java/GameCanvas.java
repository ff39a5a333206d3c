/*
 * Runs a falling-gem puzzle game on a fixed 320 by 240 logical screen, one frame per call of run,
 * which walks gameState from a timed splash through a language list and a single loading frame
 * into play, then queues itself again with callSerially. During play, updateGame turns the key
 * latched at the end of the previous frame into intentions and state changes. paint then advances
 * every timer, executes the step chosen by the integer screenState and draws through the
 * ScaledGraphics wrapper, so much of the game logic lives in paint. Both share one large pool of
 * static and instance fields, including the board arrays, the goal meters and scratch variables
 * that any step may overwrite. Settings and the high score persist as four 4-byte records in one
 * RecordStore, and sound requests left in pendingSoundEvent and soundCommand are handed to
 * SoundPlayer after each frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
	/**
	 * frameStartTime, frameEndTime and frameElapsed time the work done in one run call; run sleeps
	 * the rest of the 125 ms frame budget.
	 */
	private static long frameEndTime;
	private static long frameElapsed;
	private static long frameStartTime = 0L;
	/**
	 * Images decoded so far by the loader currently running; reset to 0 before each loader and
	 * read by paint to size the progress bar.
	 */
	private static int loadedCount = 0;
	/**
	 * Divisor for the progress bar while block.dat loads, just as loadMax is for obj.dat.
	 */
	static int blockLoadMax = 41;
	static String currentText;
	/**
	 * The 150-slot arrays only hold until loadSprites and loadBlocks replace them with arrays
	 * sized by the counts in their files. Sprite numbers used throughout are positions in obj.dat,
	 * and blockSprites[levelNumber * 5 + colour - 1] picks one of a level's five block images.
	 */
	private static Image[] sprites = new Image[150];
	private static Image[] blockSprites = new Image[150];
	private static Image bossImage;
	private static int animTick;
	/**
	 * Title menu item 1 to 5: 1 starts a game (state 110), 2 opens the help pages (100), 3 the
	 * info pages (300), 4 cycles musicSetting and 5 toggles soundOn; 0 is drawn like 1.
	 */
	private static int menuSelection = 1;
	/**
	 * Stored in record 2. The menu cycles it through 0, 1 and 2; at 2, run skips sound forwarding
	 * and forwardSoundEvent drops every event.
	 */
	private static int musicSetting;
	/**
	 * Capped at 99999999 at the start of each play frame in paint.
	 */
	private static int score;
	/**
	 * One shared countdown reused by almost every timed screenState; each state that uses it sets
	 * it on entry.
	 */
	private static int stateTimer;
	private static int digitIndex;
	/**
	 * tempA, tempRow, tempCol, tempIndex and tempB are scratch shared by paint and drawGame, so
	 * nothing held in them survives a call to drawGame.
	 */
	private static int tempA;
	private static int tempRow;
	private static int tempCol;
	private static int tempIndex;
	private static int tempB;
	private static int frameCounter;
	private static int hitCount;
	/**
	 * Selects the step run by updateGame and paint: 0 title, 1 active play, 2 to 10 throw, drop
	 * and match, 30 to 39 choosing a goal, 50 to 59 game over, 60 to 73 level clear and final
	 * bonus, 80 to 89 the 7-gem sequence, 100 help, 110 to 120 new game, 300 info, 301 quit
	 * prompt, 400 pause.
	 */
	static int screenState;
	/**
	 * Which looping track to restore: 1 or 2 for events 1 or 2, 3 for 256, 4 for 128, 0 for none;
	 * written by forwardSoundEvent and read by applySoundFlags and the pause resume.
	 */
	static int savedSoundFlags;
	static int highScore;
	/**
	 * columnSide 0 or 1 picks the player's side (columnPositions x 0 or 192); rowIndex 0 to 6 is
	 * the row the player stands on.
	 */
	static int columnSide;
	static int rowIndex;
	/**
	 * dropSide and savedRow copy the side and row when a throw starts; states 3 to 7 read only
	 * these.
	 */
	static int dropSide;
	static int savedRow;
	static int moveDirection;
	static int playerAnimState;
	static int frameSelect;
	static int tickCounter2;
	static int animHoldTimer;
	/**
	 * Set by fire in updateGame and consumed in paint's state 1, which turns it into a throw; it
	 * also blocks any move queued in the same frame.
	 */
	static int moveRequested;
	/**
	 * Value of the cell pushed off the board, carried by the flying piece and written back in
	 * state 7; 7 draws the animated gem sprites.
	 */
	static int pieceType;
	/**
	 * boardMode 0 is a plain round and 1 to 7 a goal kind from levelModeTable. When a goal is met,
	 * boardMode is copied into savedBoardMode and reset to 0 with levelMode 2, and drawGame keeps
	 * showing the saved goal meanwhile.
	 */
	static int savedBoardMode;
	static int boardMode;
	static int dirtyFlag;
	/**
	 * Position, velocity and gravity of the flying piece in play, and of sprite 105 in the title's
	 * start animation; both are advanced inside their draw methods.
	 */
	static int velocityX;
	static int velocityY;
	static int gravity;
	static int posX;
	static int posY;
	/**
	 * 0 nothing in flight, 1 piece on its arc, 2 piece dropping into the landing column.
	 */
	static int flyState;
	/**
	 * Colour 1 to colorCount that goal modes 1 and 6 ask for.
	 */
	static int targetColor;
	/**
	 * Set while time is pinned at 10; enables shaking gems, the warning text and 30 extra time per
	 * run.
	 */
	static int lowTimeFlag;
	/**
	 * Time bar value from 0 to 1000, clamped to 1000 in drawGame; state 1 moves to game over once
	 * it is at most 0.
	 */
	static int timeLeft;
	/**
	 * 0 while a round plays, 2 once a goal is met (state 1 then starts the level clear), 1 during
	 * the clear and level-up steps.
	 */
	static int levelMode;
	static int levelNumber;
	/**
	 * Number of colours in refills and random picks: 4 at the start, 5 from level index 2.
	 */
	static int colorCount;
	/**
	 * Boxes shown and cascade steps needed for goal modes 2 and 7.
	 */
	static int goalCount;
	/**
	 * Cascade steps scored in the current throw; multiplies run scores and is reset in state 10
	 * after updating bestCombo.
	 */
	static int clearedCount;
	/**
	 * Progress 0 to 3 through targetJewels for goal modes 3 and 4.
	 */
	static int jewelIndex;
	static int jewelColorA;
	static int jewelColorB;
	static int colorAFound;
	static int colorBFound;
	static int runFound;
	static int wantedJewelFound;
	static int firstJewelFound;
	/**
	 * Frames since the last key; at exactly 200 the player switches to animation 6.
	 */
	static int idleTimer;
	static int flashTimer2;
	static int flashOffset;
	static int popupScore;
	static int matchLength;
	static int matchCount;
	/**
	 * 10 frames after a new game; keys in state 1 are ignored and drawGame shows the start banner
	 * while it runs.
	 */
	static int introTimer;
	/**
	 * bonusTimer, bonusX, bonusY and bonusValue show the multi-run bonus text; it slides right 20
	 * per frame for its first frames.
	 */
	static int bonusTimer;
	static int bonusX;
	static int bonusY;
	static int bonusValue;
	/**
	 * Highest clearedCount reached in one throw, shown on the results screen.
	 */
	static int bestCombo;
	/**
	 * Cells cleared this game, counted once per cell, shown on the results screen.
	 */
	static int clearedCells;
	/**
	 * Frames during which the title ignores keys after returning from the final image.
	 */
	static int exitTimer;
	static int lives;
	static int hitFlash;
	static int frameOffset;
	/**
	 * Number of 7 cells queued to enter the board through the refill row; runs of five or more add
	 * one.
	 */
	static int garbageCount;
	static int matchFound;
	/**
	 * Vertical offset added to board, player and overlays.
	 */
	static int yOffset = 30;
	/**
	 * playerVx, playerGravity, playerX, playerY, playerVy and jumpStage drive the player's jump
	 * during game over.
	 */
	static int playerVx;
	static int playerGravity;
	static int playerX;
	static int playerY;
	static int playerVy;
	static int jumpStage;
	static int slideTimer;
	/**
	 * Frames the red marker at the end of the time bar stays after a throw.
	 */
	static int hitFlashTimer;
	/**
	 * While odd, the goal indicators are hidden; 18 after a new goal is chosen, counting down each
	 * frame.
	 */
	static int flashTimer;
	static int hasFlag;
	/**
	 * Frames the time drain is paused: 5 after each throw, 15 at a new game.
	 */
	static int inputLock;
	/**
	 * Frames before the pause keys are accepted and before play restores the left label after a
	 * resume.
	 */
	static int countdown;
	static int lastKey;
	/**
	 * Latest key from keyPressed; run copies it into lastKey at frame end and clears it. 0x20000
	 * and 0x40000 stand for the soft keys -6 and -7.
	 */
	static int keyEvent;
	/**
	 * Extra sound request: 1 also clears the remembered track in forwardSoundEvent; any nonzero
	 * value drops that frame's pendingSoundEvent after it is sent.
	 */
	static int soundCommand;
	/**
	 * Sound event for SoundPlayer, sent once after the frame that set it and then reset to 0.
	 */
	static int pendingSoundEvent;
	static Random random = new Random();
	/**
	 * Target frame length in milliseconds; run sleeps the remainder.
	 */
	static long frameInterval = 125L;
	/**
	 * tickCounter2 value of the last music change; the title waits 3 ticks before allowing
	 * another.
	 */
	static int lastCommandTick = 0;
	static String[] helpTexts = null;
	static String[] infoTexts = null;
	/**
	 * Frame counter that blinks the page arrows on the help and info pages.
	 */
	static short animCounter;
	final static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	final static Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static int fontHeightLarge;
	static int fontHeightSmall;
	static String[] menuItemTexts = null;
	static String[] scoreTexts = null;
	/**
	 * y of the row cursor for each player row, 24 apart.
	 */
	static int[] rowPositions = { 30, 54, 78, 102, 126, 150, 174 };
	/**
	 * x of the player on the left and right side.
	 */
	static int[] columnPositions = { 0, 192 };
	/**
	 * y of the player for each row.
	 */
	static int[] rowYPositions = { 2, 26, 50, 74, 98, 122, 143 };
	/**
	 * Extra y for frames 0 to 2 of a move up and a move down.
	 */
	static int[] moveUpOffsets = { -2, -8, -4 };
	static int[] moveDownOffsets = { -28, -16, -4 };
	/**
	 * Indexed by a cell's fallOffset (0 to 3); index 0 is a resting cell drawn one pixel up.
	 */
	static int[] fallOffsetTable = { -1, -3, -1, 0 };
	/**
	 * Triples of meter colours; plain rounds pick triple 0 to 3 (0 to 6 in the hard table from
	 * level index 3).
	 */
	static int[] jewelGroupsEasy = { 1, 2, 3, 1, 3, 4, 1, 2, 4, 2, 3, 4 };
	static int[] jewelGroupsHard = { 1, 2, 3, 1, 3, 4, 1, 2, 4, 1, 2, 5, 1,
			3, 5, 2, 3, 4, 2, 3, 5 };
	/**
	 * 24 ordered colour triples; goal mode 3 picks one at random as targetJewels.
	 */
	static int[] combinationTable = { 1, 2, 3, 1, 3, 2, 1, 2, 4, 1, 4, 2, 1,
			3, 4, 1, 4, 3, 2, 1, 3, 2, 3, 1, 2, 1, 4, 2, 4, 1, 2, 3, 4, 2, 4,
			3, 3, 2, 1, 3, 1, 2, 3, 2, 4, 3, 4, 2, 3, 1, 4, 3, 4, 1, 4, 2, 1,
			4, 3, 2, 4, 2, 1, 4, 1, 2, 4, 3, 1, 4, 1, 3 };
	/**
	 * Goal kind for each levelNumber, read in state 31.
	 */
	static int[] levelModeTable = { 1, 2, 5, 2, 3, 7, 6, 4, 4, 4, 4, 4 };
	static String[] gemNames = null;
	/**
	 * Indexed by goalCount in the goal text; slot 0 is empty.
	 */
	static String[] numberLabels = { "", "1", "2", "3", "4", "5" };
	/**
	 * offsetXTable, offsetYTable and pieceVXTable give each of the 42 board cells its start offset
	 * and sideways speed when the board scatters at game over; offsetY is negated when copied, so
	 * a cell in the top row starts 10 pixels up and one in the bottom row 4.
	 */
	static int[] offsetXTable = { -4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4,
			-4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4,
			-4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4 };
	static int[] offsetYTable = { 10, 10, 10, 10, 10, 10, 9, 9, 9, 9, 9, 9, 8,
			8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5,
			5, 4, 4, 4, 4, 4, 4 };
	static int[] pieceVXTable = { -4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4,
			-4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4,
			-4, -2, -1, 1, 2, 4, -4, -2, -1, 1, 2, 4 };
	/**
	 * Work buffer of splitText, reallocated with 16 slots on every call.
	 */
	private static String[] splitBuffer;
	/**
	 * loadStage 0 draws a black screen, 3 the obj.dat bar, 4 the block.dat bar, 10 play; loadMax
	 * is the obj.dat bar's full count.
	 */
	private int loadStage = 0;
	private int loadMax = 115;
	/**
	 * Only part is used: the first index is the horizontal cell 1 to 6, the second the vertical
	 * cell 0 to 8, where 0 is the hidden refill row and 8 holds 9 below the bottom. Values: 0
	 * empty, 1 to 5 colours, 7 the special gem, 10 the landing marker.
	 */
	int[][] board = new int[22][22];
	/**
	 * Per-cell fall animation counter, 3 when a cell drops and decremented per draw.
	 */
	int[][] fallOffset = new int[22][22];
	/**
	 * Per-cell clear countdown: 4 when matched, emptied when it reaches 0 in state 9.
	 */
	int[][] clearMark = new int[22][22];
	/**
	 * 1 when a cell was matched in a run along the first index, 2 along the second; such a cell
	 * cannot start another run in the same direction.
	 */
	int[][] clearDirection = new int[22][22];
	/**
	 * Rows 0 to 2 are the three meters: [i][0] colour, [i][1] fill 0 to 44, [i][2] 1 when full.
	 */
	int[][] matchBoard = new int[8][8];
	/**
	 * Ordered colours for goal modes 3 and 4; only slots 0 to 2 are read.
	 */
	int[] targetJewels = new int[5];
	/**
	 * popupActive, popupValue, popupX and popupY form a pool of 15 score popups; popupActive
	 * counts the frames left.
	 */
	int[] popupActive = new int[15];
	int[] popupValue = new int[15];
	int[] popupX = new int[15];
	int[] popupY = new int[15];
	/**
	 * offsetX, offsetY, pieceVX and pieceVY hold the scatter offsets of the 42 cells during game
	 * over.
	 */
	int[] offsetX = new int[55];
	int[] offsetY = new int[55];
	int[] pieceVX = new int[55];
	int[] pieceVY = new int[55];
	/**
	 * Seven of the 15 slots hold the bouncing sprites started by slideTimer.
	 */
	int[] fallActive = new int[15];
	int[] fallBounced = new int[15];
	int[] fallX = new int[15];
	int[] fallY = new int[15];
	int[] fallVy = new int[15];
	int[] fallGravity = new int[15];
	int[] fallBounceVy = new int[15];
	/**
	 * Blink counters for goal indicators; an odd value hides one. paint decrements slots 0 to 3.
	 */
	int[] lineFlash = new int[5];
	private static Image logoImage = null;
	/**
	 * texts holds the 61 strings of the chosen language; menuItems the five language names.
	 */
	private String[] texts;
	private String menuItems[];
	private int menuIndex = 0;
	/**
	 * Soft key labels: slot 0 is drawn at the left of the bar, slot 1 at the right.
	 */
	private String[] messages = new String[2];
	/**
	 * Logical size set in init; playAreaBottom is the top of the 22-pixel soft key bar.
	 */
	private int screenHeight;
	private int screenWidth;
	private int playAreaBottom;
	/**
	 * Milliseconds of splash left, reduced by frameInterval each frame.
	 */
	private long splashTimer = 1400L;
	private int stateSplash = 0;
	private int stateMenu = 1;
	private int stateStart = 2;
	private int stateGame = 3;
	/**
	 * Holds one of the four state constants above.
	 */
	private int gameState = 0;
	private SoundPlayer soundPlayer = null;
	private boolean soundOn = true;
	private String[] helpLines = null;
	/**
	 * Current page, line count, first line of each page and page count for the help pages.
	 */
	private int helpPage;
	private int helpCount = 0;
	private int[] helpPageStarts = null;
	private int helpPageCount = 0;
	private String[] infoLines = new String[5];
	private int infoPage;
	private int infoCount = 0;
	private int infoPageCount = 0;
	private int[] infoPageStarts = null;
	/**
	 * Frames run so far; every tenth frame calls System.gc.
	 */
	private int tickCounter = 0;
	public MIDlet midlet = null;
	/**
	 * levelNumber whose boss image is loaded; -1 forces a reload.
	 */
	short cachedCharacter = -1;
	/**
	 * paused stops sound forwarding while the canvas is hidden; pausedAgain defers a pause until
	 * play is back in state 1.
	 */
	private boolean paused = false;
	private boolean pausedAgain = false;
	/**
	 * musicSetting to restore when the in-game key switches music back on.
	 */
	int lastMusic = 0;
	ScaledGraphics renderer = new ScaledGraphics();
	/**
	 * Sideways arrow offsets on the title; bounceIndex 0 means at rest.
	 */
	byte[] bounceOffsets = { 0, 1, 3, 1, 0 };
	byte bounceIndex = 0;
	/**
	 * Frames spent on the info pages; drives the sideways scroll of wide lines.
	 */
	int scrollCounter = 0;
	// key sequence on the title screen that toggles the cheat
	private static final int[] cheatKeys = { '2', '4', '6', '3', '7', '9' };
	private static int cheatIndex = 0;
	private boolean cheatActive = false;
	/**
	 * Times of the last two paints, compared in paint.
	 */
	long lastTime = 0L, nowTime = 0L;
	/**
	 * Left soft key label on the language list, indexed by menuIndex.
	 */
	String[] menuLabels = { "QUIT", "QUITTER", "ESCI", "ENDE", "SALIR" };

	/**
	 * The first frame runs on the new thread; every later run is queued through callSerially,
	 * which serializes it with the display's key and paint events.
	 */
	public GameCanvas(MIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		Display.getDisplay(midlet).setCurrent(this);
		init();
		new Thread(this).start();
	}

	/**
	 * Fixes the logical screen at 320 by 240, so playAreaBottom is 218. The language list and
	 * sound players are ready before the first frame, and record 4 gives the last language, with
	 * -1 (no store or record) becoming 0.
	 */
	private void init() {
		screenHeight = 240;
		screenWidth = 320;
		playAreaBottom = screenHeight - 22;
		loadMenuTexts();
		fontHeightLarge = largeFont.getHeight();
		fontHeightSmall = smallFont.getHeight();
		soundPlayer = new SoundPlayer(this);
		soundPlayer.loadPlayers();
		menuIndex = loadRecord(4);
		if (menuIndex < 0)
			menuIndex = 0;
	}

	/**
	 * Needs texts filled by loadTexts first, which run does in that order. Slot 0 of gemNames and
	 * menuItemTexts is empty so colours 1 to 5 and item numbers index directly, and the two score
	 * labels get a trailing space before the number appended in state 58.
	 */
	private void buildMenuTexts() {
		gemNames = new String[6];
		gemNames[0] = "";
		gemNames[1] = texts[9];
		gemNames[2] = texts[10];
		gemNames[3] = texts[11];
		gemNames[4] = texts[12];
		gemNames[5] = texts[13];
		menuItemTexts = new String[10];
		menuItemTexts[0] = "";
		menuItemTexts[1] = texts[14];
		menuItemTexts[2] = texts[15];
		menuItemTexts[3] = texts[16];
		menuItemTexts[4] = texts[17];
		menuItemTexts[5] = texts[18];
		menuItemTexts[6] = texts[21];
		menuItemTexts[7] = texts[19];
		menuItemTexts[8] = texts[20];
		menuItemTexts[9] = texts[22];
		helpTexts = new String[5];
		helpTexts[0] = texts[23];
		helpTexts[1] = texts[24];
		helpTexts[2] = texts[25];
		helpTexts[3] = texts[26];
		helpTexts[4] = texts[27];
		infoTexts = new String[7];
		infoTexts[0] = texts[33];
		infoTexts[1] = texts[34];
		infoTexts[2] = texts[35];
		infoTexts[3] = texts[36];
		infoTexts[4] = texts[37];
		infoTexts[5] = texts[38];
		infoTexts[6] = texts[39];
		scoreTexts = new String[3];
		scoreTexts[0] = (new StringBuffer()).append(texts[40]).append(" ")
				.toString();
		scoreTexts[1] = (new StringBuffer()).append(texts[41]).append(" ")
				.toString();
		scoreTexts[2] = texts[42];
		buildHelpLines();
		buildInfoLines();
	}

	/**
	 * Flattens the help and info texts into display lines: headings carry a "[h]" prefix that the
	 * state-100 drawer strips and draws in the large font, and " " entries are blank spacers.
	 * Paragraphs wrap at 284 pixels (320 - 20 - 16); the arrays hold 60 lines and 10 page starts.
	 */
	private void buildHelpLines() {
		helpLines = new String[60];
		helpPageStarts = new int[10];
		helpLines[helpCount++] = (new StringBuffer()).append("[h]")
				.append(helpTexts[0]).toString();
		for (int j = 1; j < helpTexts.length; j++) {
			String lines[] = splitText(helpTexts[j], screenWidth - 20 - 16,
					smallFont);
			for (int k = 0; k < lines.length; k++)
				helpLines[helpCount++] = lines[k];

		}

		helpLines[helpCount++] = " ";
		helpLines[helpCount++] = (new StringBuffer()).append("[h]")
				.append(infoTexts[0]).toString();
		String lines[] = splitText(infoTexts[1], screenWidth - 20 - 16,
				smallFont);
		for (int k = 0; k < lines.length; k++)
			helpLines[helpCount++] = lines[k];

		helpLines[helpCount++] = " ";
		lines = splitText(infoTexts[2], screenWidth - 20 - 16, smallFont);
		for (int k = 0; k < lines.length; k++)
			helpLines[helpCount++] = lines[k];

		lines = splitText(infoTexts[3], screenWidth - 20 - 16, smallFont);
		for (int k = 0; k < lines.length; k++)
			helpLines[helpCount++] = lines[k];

		lines = splitText(infoTexts[4], screenWidth - 20 - 16, smallFont);
		helpLines[helpCount++] = " ";
		for (int k = 0; k < lines.length; k++)
			helpLines[helpCount++] = lines[k];

		lines = splitText(infoTexts[5], screenWidth - 20 - 16, smallFont);
		helpLines[helpCount++] = " ";
		for (int k = 0; k < lines.length; k++)
			helpLines[helpCount++] = lines[k];

		lines = splitText(infoTexts[6], screenWidth - 20 - 16, smallFont);
		helpLines[helpCount++] = " ";
		for (int k = 0; k < lines.length; k++)
			helpLines[helpCount++] = lines[k];

		// split the lines into pages that fit above the soft key bar
		for (int j = 0; j < helpCount - 1;) {
			int height = 0;
			for (helpPageStarts[helpPageCount++] = j; j < helpCount; j++) {
				// Same height test as the drawer in paint: a line is placed while 21 plus the
				// height so far is below 218 minus the large font height minus 4. On overflow j
				// steps back one line, and one more past a blank spacer, so the next page begins
				// with the last line shown here, or the one before it when that was a spacer.
				if (21 + height < playAreaBottom - fontHeightLarge - 4) {
					if (helpLines[j].startsWith("[h]"))
						height += fontHeightLarge;
					else
						height += fontHeightSmall;
					// Ending on the last line leaves j at helpCount - 1, which also ends the outer
					// loop.
					if (j >= helpCount - 1)
						break;
				} else {
					j--;
					if (helpLines[j].equals(" "))
						j--;
					break;
				}
			}

		}

	}

	/**
	 * Builds the info lines: the MIDlet-Name attribute as heading lines, a version line from
	 * texts[28] and the MIDlet-Version attribute, then further texts with spacers; texts[32] gets
	 * the "[scroll]" marker when it is too wide.
	 */
	private void buildInfoLines() {
		infoPageStarts = new int[10];
		infoLines = new String[60];
		String lines[] = splitText(midlet.getAppProperty("MIDlet-Name"),
				screenWidth - 20 - 16, smallFont);
		for (int l = 0; l < lines.length; l++)
			infoLines[infoCount++] = (new StringBuffer()).append("[h]")
					.append(lines[l]).toString();

		String versionLine = (new StringBuffer()).append(texts[28]).append(" ")
				.append(midlet.getAppProperty("MIDlet-Version")).toString();
		lines = splitText(versionLine, screenWidth - 20 - 16, smallFont);
		for (int l = 0; l < lines.length; l++)
			infoLines[infoCount++] = lines[l];

		infoLines[infoCount++] = " ";
		lines = splitText(texts[30], screenWidth - 20 - 16, smallFont);
		for (int l = 0; l < lines.length; l++)
			infoLines[infoCount++] = lines[l];

		lines = splitText(texts[29], screenWidth - 20 - 16, smallFont);
		for (int l = 0; l < lines.length; l++)
			infoLines[infoCount++] = lines[l];

		infoLines[infoCount++] = " ";
		lines = splitText(texts[31], screenWidth - 20 - 16, smallFont);
		for (int l = 0; l < lines.length; l++)
			infoLines[infoCount++] = lines[l];

		// a line too wide for the screen is marked to scroll sideways
		if (smallFont.stringWidth(texts[32]) + 20 >= screenWidth)
			infoLines[infoCount++] = (new StringBuffer()).append("[scroll]")
					.append(texts[32]).toString();
		else
			infoLines[infoCount++] = texts[32];
		// Same page test as the help pages, but here the inner loop advances l itself and steps
		// back exactly one line on overflow, without the spacer check.
		for (int l = 0; l < infoCount - 1;) {
			int height = 0;
			for (infoPageStarts[infoPageCount++] = l; l < infoCount;) {
				if (21 + height < playAreaBottom - fontHeightLarge - 4) {
					if (infoLines[l].startsWith("[h]"))
						height += fontHeightLarge;
					else
						height += fontHeightSmall;
					if (l >= infoCount - 1)
						break;
					l++;
				} else {
					l--;
					break;
				}
			}

		}

	}

	/**
	 * Runs one frame: the gameState branch does its work, then the tail latches the key, forwards
	 * sound, sleeps out the 125 ms budget and queues the next frame.
	 */
	public final void run() {
		frameStartTime = System.currentTimeMillis();

		if (gameState == stateSplash) {
			// splashTimer drops by 125 per frame, so 1400 first reaches zero or below on the 12th
			// frame (1400 - 12 * 125 = -100).
			splashTimer -= frameInterval;
			if (splashTimer <= 0L) {
				gameState = stateMenu;
				showMenuItem();
			}
			repaint();
			serviceRepaints();
		} else if (gameState == stateMenu) {
			updateMenu();
			repaint();
			serviceRepaints();
		} else if (gameState == stateStart) {
			repaint();

			// All loading happens within this one frame: texts first, since buildMenuTexts indexes
			// them, then obj.dat and block.dat, whose loaders repaint after each image so the bar
			// for loadStage 3 and then 4 is shown. An exception ends loading early, yet play still
			// starts.
			loadTexts();
			buildMenuTexts();

			try {
				loadStage = 3;
				loadedCount = 0;
				loadSprites();

				repaint();
				loadStage = 4;
				loadedCount = 0;
				loadBlocks();
			} catch (Exception e) {
			}

			loadStage = 10;
			menuSelection = 1;
			screenState = 0;
			pendingSoundEvent = 0;
			// Record ids: 1 high score, 2 music setting, 3 sound flag, 4 language index; a read
			// that fails gives -1.
			highScore = loadRecord(1);
			musicSetting = loadRecord(2);
			soundOn = loadRecord(3) != 0;
			lastMusic = musicSetting;

			repaint();

			// On a fresh store both reads give -1 and the four appends run in order 1, 2, 3, 4, so
			// addRecord hands out ids matching the numbers read above. Otherwise records 3 and 4
			// are overwritten in place with the current sound flag and language.
			boolean flag = false;
			if (highScore == -1) {
				highScore = 0;
				flag = true;
				saveRecord(0, 1, highScore);
			}
			if (musicSetting == -1) {
				musicSetting = 0;
				flag = true;
				lastMusic = musicSetting;
				saveRecord(0, 2, musicSetting);
			}

			if (flag) {
				saveRecord(0, 3, ((soundOn) ? 1 : 0));
				saveRecord(0, 4, menuIndex);
			} else {
				saveRecord(1, 3, ((soundOn) ? 1 : 0));
				saveRecord(1, 4, menuIndex);
			}
			// A key pressed during loading is dropped before play starts.
			keyEvent = 0;

			gameState = stateGame;

		} else {
			// A hide during the throw and cascade steps 2 to 10 only set pausedAgain; the pause is
			// applied once play is back in state 1 rather than in the middle of that sequence.
			if (pausedAgain && screenState == 1) {
				pausedAgain = false;
				pauseGame();
			}

			updateGame();
			repaint();
			serviceRepaints();
		}

		frameEndTime = System.currentTimeMillis();
		frameElapsed = frameEndTime - frameStartTime;
		// keyPressed can fire at any time and keeps only the latest key. Copying it here means
		// updateGame in the next frame sees at most one key, and clearing keyEvent stops one press
		// from acting twice.
		lastKey = keyEvent;
		keyEvent = 0;
		// sleepTime is the unused part of the 125 ms frame; a frame that overran still sleeps 50
		// ms so other threads get time.
		long sleepTime = frameInterval - frameElapsed;

		// Sound is forwarded after drawing, and only while the canvas is shown and music is not
		// off.
		if (!paused && musicSetting != 2) {
			forwardSoundEvent();
			soundPlayer.run();
		}

		if (tickCounter++ % 10 == 0)
			System.gc();
		try {
			if (sleepTime > 0L)
				Thread.sleep(sleepTime);
			else
				Thread.sleep(50);
		} catch (Exception ex) {
		}

		// Queues the next call of run; nothing else keeps frames coming.
		Display.getDisplay(midlet).callSerially(this);
	}

	/**
	 * Enters the pause screen: soundCommand 2 and event -1 go to forwardSoundEvent, both soft
	 * labels clear, and countdown 3 holds the pause keys for three frames.
	 */
	private void pauseGame() {
		soundCommand = 2;
		screenState = 400;
		pendingSoundEvent = -1;
		setMessage(null, 0);
		setMessage(null, 1);
		countdown = 3;
	}

	/**
	 * Only active play (state 1) pauses at once. In the throw and cascade steps 2 to 10 the pause
	 * waits through pausedAgain; sound stops either way, and paused blocks sound forwarding in
	 * run.
	 */
	protected final void hideNotify() {
		if (screenState == 1)
			pauseGame();
		else if (screenState > 1 && screenState < 11)
			pausedAgain = true;
		soundPlayer.stop();
		paused = true;
	}

	/**
	 * Nothing is restarted here directly; applySoundFlags only queues the remembered track for the
	 * next frame's forwardSoundEvent.
	 */
	protected final void showNotify() {
		if (soundPlayer != null)
			soundPlayer.stop();
		paused = false;
		applySoundFlags();
	}

	public static int getMusicSetting() {
		return musicSetting;
	}

	/**
	 * flag 0 appends a new record and ignores recordId; any other flag overwrites that record.
	 * Each value is a 4-byte int, and failures are swallowed.
	 */
	private static void saveRecord(int flag, int recordId, int value) {
		try {
			RecordStore recordstore = RecordStore.openRecordStore("reirei",
					true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream);
			dataoutputstream.writeInt(value);
			byte data[] = bytearrayoutputstream.toByteArray();
			dataoutputstream.close();
			bytearrayoutputstream.close();
			if (flag == 0)
				recordstore.addRecord(data, 0, data.length);
			else
				recordstore.setRecord(recordId, data, 0, data.length);
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Returns the stored int, or -1 when the store, record or read fails, so a stored -1 looks the
	 * same as a missing record. If opening failed, recordstore is still null; the close in the
	 * handler then throws a NullPointerException, which the inner catch absorbs.
	 */
	private static int loadRecord(int recordId) {
		byte data[] = null;
		RecordStore recordstore = null;
		int value = 0;

		try {
			recordstore = RecordStore.openRecordStore("reirei", true);
			data = recordstore.getRecord(recordId);
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					data);
			DataInputStream datainputstream = new DataInputStream(
					bytearrayinputstream);
			value = datainputstream.readInt();
			datainputstream.close();
			bytearrayinputstream.close();
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			value = -1;
			try {
				recordstore.closeRecordStore();
			} catch (Exception ignored) {
			}
		}

		return value;
	}

	/**
	 * Restores the track that forwardSoundEvent remembered. Flags 1 and 2 replay event 1 or 2 only
	 * when soundOn; flags 3 and 4 replay 256 or 128. Nothing resumes while paused (state 400).
	 */
	private void applySoundFlags() {
		if (screenState == 400)
			return;
		if (savedSoundFlags == 1) {
			if (soundOn)
				pendingSoundEvent = 1;
			return;
		}
		if (savedSoundFlags == 2) {
			if (soundOn)
				pendingSoundEvent = 2;
			return;
		}
		if (savedSoundFlags == 3)
			pendingSoundEvent = 256;
		else if (savedSoundFlags == 4)
			pendingSoundEvent = 128;
	}

	/**
	 * Takes coordinates in half units and doubles both: drawDoubled(g, img, 6, 80) draws at (12,
	 * 160).
	 */
	private static void drawDoubled(ScaledGraphics g, Image image, int x, int y) {
		g.drawImage(image, x << 1, y << 1,
				Graphics.TOP | Graphics.LEFT);
	}

	private static void drawImage(ScaledGraphics g, Image image, int x, int y) {
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Centres s across the 320-pixel width in the large font; centerY is the bottom of the text,
	 * since the top is placed one font height above it.
	 */
	private void drawCenteredText(ScaledGraphics g, String s, int centerY) {
		int x = (screenWidth - largeFont.stringWidth(s)) / 2;
		int y = centerY - fontHeightLarge;
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT,
				false);
	}

	/**
	 * With flag set, x and y pass through ScaledGraphics.scale and y is raised by one large-font
	 * height; otherwise they are used as given. The text is drawn white over a black copy one
	 * pixel down and to the right.
	 */
	private static void drawOutlinedText(ScaledGraphics g, String s, int x,
			int y, boolean flag) {
		if (flag) {
			x = ScaledGraphics.scale(x);
			y = ScaledGraphics.scale(y) - fontHeightLarge;
		}
		g.setColorRgb(0, 0, 0);
		g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT, false);
		g.setColorRgb(255, 255, 255);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT, false);
	}

	/**
	 * Outlines s by stamping the outline colour at the four orthogonal one-pixel neighbours before
	 * drawing the text colour. After optional scaling, y moves up by the font height less 2 and x
	 * moves 40 left, which cancels the 40-pixel origin shift drawGame applies; callers outside
	 * drawGame add about 40 to x themselves.
	 */
	private static void drawBorderedText(ScaledGraphics g, String s, int x,
			int y, int textR, int textG, int textB, int outlineR, int outlineG,
			int outlineB, boolean scale) {
		if (scale) {
			x = ScaledGraphics.scale(x);
			y = ScaledGraphics.scale(y);
		}
		y -= fontHeightLarge;
		y += 2;
		x -= 40;
		g.setColorRgb(outlineR, outlineG, outlineB);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT, false);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT, false);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT, false);
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT, false);
		g.setColorRgb(textR, textG, textB);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT, false);
	}

	/**
	 * Draws value right-aligned, ending at x: sprite 73 is always drawn at x as the last digit,
	 * then digits from the tens upward go 12 pixels further left each, until value is below the
	 * divisor. For 350: 0 at x, (350 % 100) / 10 = 5 at x - 12, 3 at x - 24, then 1000 > 350
	 * stops.
	 */
	private static void drawNumber(ScaledGraphics g, int value, int x, int y) {
		int divisor = 10;
		int modulo = 100;
		g.drawImage(sprites[73], x, y << 1,
				Graphics.TOP | Graphics.LEFT);
		int xOffset = 12;
		digitIndex = 0;
		while (digitIndex <= 8) {
			int remaining = value % modulo;
			int digit = remaining / divisor;
			if (value < divisor)
				break;
			g.drawImage(sprites[73 + digit], x - xOffset, y << 1,
					Graphics.TOP | Graphics.LEFT);
			xOffset += 12;
			divisor *= 10;
			modulo *= 10;
			digitIndex++;
		}
	}

	/**
	 * Doubles position and size, like drawDoubled.
	 */
	private static void fillRectDoubled(ScaledGraphics g, int x, int y, int w, int h) {
		g.fillRect(x << 1, y << 1, w << 1, h << 1);
	}

	/**
	 * Draws the play screen for every state that calls it and also moves several animations: fall
	 * offsets, the flying piece, the red time marker, the bouncing sprites and introTimer all
	 * advance here, so each call counts as one frame of them.
	 */
	private void drawGame(ScaledGraphics gfx) {
		String outlineLines[] = null;
		// While hasFlag is 1 the time bar refills to 1000 on every drawn play frame.
		if (screenState == 1 && hasFlag == 1)
			timeLeft = 1000;
		gfx.setColorRgb(0, 0, 0);
		gfx.fillRectScaled(0, 0, screenWidth, screenHeight, false);
		// Moves the origin to x 40 so board coordinates start there; later translateOrigin calls
		// set the same position again rather than adding to it.
		translateOrigin(gfx, 40, 1);
		if (screenState > 1 && screenState < 10)
			gfx.setClip(0, -10, screenWidth, screenWidth + 10);
		// The plain background, sprite 2, is used in plain rounds and in the level-up states 65
		// and 69; goal rounds use sprite 0 with a black band below it.
		if (boardMode == 0 && levelMode == 0 || screenState == 65
				|| screenState == 69)
			drawDoubled(gfx, sprites[2], 0, yOffset / 2);
		else {
			drawDoubled(gfx, sprites[0], 0, yOffset / 2);
			fillRectDoubled(gfx, 0, 120, 120, 40);
		}
		translateOrigin(gfx, 40, 1);

		// In goal rounds before state 50, texts[45] scrolls across in two copies 160 units apart
		// within a 320 wrap, so one enters as the other leaves; the clip limits them to the 240 by
		// 208 board area.
		if (boardMode != 0 && screenState < 50) {
			currentText = texts[45];
			gfx.setClip(0, 0, 240, 208);
			drawBorderedText(gfx, currentText, animTick % 320 - 60, 24 + yOffset
					- 3, 255, 51, 51, 102, 102, 102, true);
			drawBorderedText(gfx, currentText, (animTick + 160) % 320 - 60,
					24 + yOffset - 3, 255, 51, 51, 102, 102, 102, true);
			gfx.setClip(-40, 0, 320, 240);
		}
		// tempIndex numbers the cells column by column, (tempCol - 1) * 6 + (tempRow - 1),
		// matching the 42 scatter slots set in state 50; cell (3, 2) is index 8. A cell is drawn
		// at x = tempRow * 24 + 26 and y = (tempCol - 1) * 24 + 30 plus the fall offset and
		// yOffset.
		tempIndex = 0;
		tempCol = 1;
		while (tempCol <= 7) {
			tempRow = 1;
			while (tempRow <= 6) {
				// Empty cells (0) and the landing marker (10) are never drawn.
				if (board[tempRow][tempCol] != 0
						&& board[tempRow][tempCol] != 10) {
					// While a matched cell counts down, 3 and 2 show the burst sprites 107 and
					// 108, 1 shows nothing, and 4 or 0 show the gem, so it blinks before it is
					// removed.
					if (clearMark[tempRow][tempCol] == 3) {
						drawImage(gfx, sprites[107], tempRow * 24 + 25, (tempCol - 1)
								* 24 + 29 + fallOffsetTable[fallOffset[tempRow][tempCol]]
								+ yOffset);
					} else if (clearMark[tempRow][tempCol] == 2) {
						drawImage(gfx, sprites[108], tempRow * 24 + 25, (tempCol - 1)
								* 24 + 29 + fallOffsetTable[fallOffset[tempRow][tempCol]]
								+ yOffset);
					} else if (clearMark[tempRow][tempCol] % 2 == 0) {
						// A dropped cell starts at 3 and is decremented before it is drawn, so it
						// shows offsets -1 and -3 and then rests at index 0 (-1), a short dip
						// after landing.
						if (fallOffset[tempRow][tempCol] != 0)
							fallOffset[tempRow][tempCol]--;
						// During game over each cell is drawn at its scatter offset, which states
						// 51 and 52 move every frame.
						if (screenState >= 51 && screenState <= 59) {
							if (board[tempRow][tempCol] == 7) {
								tempA = tickCounter2 % 8 / 2;
								drawImage(gfx, sprites[69 + tempA], tempRow * 24 + 26
										+ offsetX[tempIndex], (tempCol - 1) * 24 + 30
										+ fallOffsetTable[fallOffset[tempRow][tempCol]]
										+ yOffset + offsetY[tempIndex]);
							} else if (boardMode == 0 && levelMode == 0
									|| screenState == 65 || screenState == 69)
								drawImage(gfx, sprites[2 + board[tempRow][tempCol]],
										tempRow * 24 + 26 + offsetX[tempIndex], (tempCol - 1)
												* 24
												+ 30
												+ fallOffsetTable[fallOffset[tempRow][tempCol]]
												+ yOffset + offsetY[tempIndex]);
							else
								drawImage(gfx, blockSprites[levelNumber * 5
										+ board[tempRow][tempCol] - 1], tempRow * 24 + 26
										+ offsetX[tempIndex], (tempCol - 1) * 24 + 30
										+ fallOffsetTable[fallOffset[tempRow][tempCol]]
										+ yOffset + offsetY[tempIndex]);
						} else if (board[tempRow][tempCol] == 7) {
							frameCounter = tickCounter2 % 8 / 2;
							// gems shake while time is nearly out
							if (lowTimeFlag == 1 && screenState == 1) {
								// nextInt() % 2 is -1, 0 or 1, so each gem shakes by up to one
								// pixel in each direction.
								tempA = random.nextInt() % 2;
								tempB = random.nextInt() % 2;
							} else {
								tempA = 0;
								tempB = 0;
							}
							drawImage(gfx, sprites[69 + frameCounter], tempRow * 24 + 26 + tempA,
									(tempCol - 1) * 24 + 30
											+ fallOffsetTable[fallOffset[tempRow][tempCol]]
											+ yOffset + tempB);
						} else {
							if (lowTimeFlag == 1 && screenState == 1) {
								tempA = random.nextInt() % 2;
								tempB = random.nextInt() % 2;
							} else {
								tempA = 0;
								tempB = 0;
							}
							if (boardMode == 0 && levelMode == 0
									|| screenState == 65 || screenState == 69)
								drawImage(gfx, sprites[2 + board[tempRow][tempCol]],
										tempRow * 24 + 26 + tempA, (tempCol - 1)
												* 24
												+ 30
												+ fallOffsetTable[fallOffset[tempRow][tempCol]]
												+ yOffset + tempB);
							else
								drawImage(gfx, blockSprites[levelNumber * 5
										+ board[tempRow][tempCol] - 1], tempRow * 24 + 26
										+ tempA, (tempCol - 1) * 24 + 30
										+ fallOffsetTable[fallOffset[tempRow][tempCol]]
										+ yOffset + tempB);
						}
					}
				}
				tempIndex++;
				tempRow++;
			}
			tempCol++;
		}

		// The thrown piece's physics run here once per drawn frame: vy -18 with gravity 15 gives a
		// brief rise, then a fall. Leaving past the left, right or bottom restarts it at y 0
		// falling at 10 per frame, above column 6 (x 170) or column 1 (x 50); a right exit goes to
		// x 50, which is the left side's landing column.
		if (flyState == 1) {
			velocityY += gravity;
			posY += velocityY;
			posX += velocityX;
			if (pieceType == 7) {
				tempA = tickCounter2 % 8 / 2;
				drawImage(gfx, sprites[69 + tempA], posX, posY + yOffset);
			} else if (boardMode == 0 && levelMode == 0 || screenState == 65
					|| screenState == 69)
				drawImage(gfx, sprites[2 + pieceType], posX, posY + yOffset);
			else
				drawImage(gfx, blockSprites[levelNumber * 5 + pieceType - 1], posX,
						posY + yOffset);
			if (posX < -20) {
				flyState = 2;
				posX = 170;
				velocityY = 10;
				posY = 0;
			}
			if (posX > 240) {
				flyState = 2;
				posX = 50;
				velocityY = 10;
				posY = 0;
			}
			if (posY > 240) {
				flyState = 2;
				if (dropSide == 0)
					posX = 50;
				else
					posX = 170;
				velocityY = 10;
				posY = 0;
			}
		}
		// Once posY reaches 18 the piece disappears and flyState 0 lets state 6 go on to 7, which
		// writes it into the board.
		if (flyState == 2) {
			posY += velocityY;
			if (posY >= 18)
				flyState = 0;
			else if (pieceType == 7) {
				tempA = tickCounter2 % 8 / 2;
				drawImage(gfx, sprites[69 + tempA], posX, posY + yOffset);
			} else if (boardMode == 0 && levelMode == 0 || screenState == 65
					|| screenState == 69)
				drawImage(gfx, sprites[2 + pieceType], posX, posY + yOffset);
			else
				drawImage(gfx, blockSprites[levelNumber * 5 + pieceType - 1], posX,
						posY + yOffset);
		}
		gfx.setColorRgb(0, 0, 0);
		// Score digits end at x 224, at y 32 after doubling.
		drawNumber(gfx, score, 224, 16);

		// State 86 draws a black line on every fourth pixel row over the board.
		if (screenState == 86) {
			gfx.setColorRgb(0, 0, 0);
			tempCol = 0;
			while (tempCol <= 120) {
				gfx.fillRect(0, tempCol * 2, 240, 1);
				tempCol += 2;
			}

		}
		// During game over the jumping player uses jumpStage sprites; otherwise playerAnimState
		// picks the sprite, with frameOffset 32 selecting the second sprite set while columnSide
		// is 1.
		if (screenState >= 51 && screenState <= 59)
			switch (jumpStage) {
			case 2:
				drawImage(gfx, sprites[29 + frameOffset], playerX, playerY
						+ yOffset + 14);
				break;

			case 3:
				drawImage(gfx, sprites[30 + frameOffset], playerX, playerY
						+ yOffset + 33);
				break;

			default:
				drawImage(gfx, sprites[20 + frameOffset], playerX, playerY
						+ yOffset);
				break;
			}
		else
			switch (playerAnimState) {
			case 0:
				frameSelect = tickCounter2 % 6 / 2;
				drawImage(gfx, sprites[26 + frameSelect + frameOffset],
						columnPositions[columnSide],
						rowYPositions[rowIndex] + yOffset);
				break;

			case 1:
				// animHoldTimer is 3, 2 and 1 during a move, so 3 - animHoldTimer picks frames 0
				// to 2: sprites 11 to 13 and the moveUp/moveDown offsets. The second frame of a
				// move up is drawn 8 pixels higher.
				drawImage(gfx, sprites[10 + (3 - animHoldTimer + 1) + frameOffset],
						columnPositions[columnSide],
						rowYPositions[rowIndex]
								+ moveUpOffsets[3 - animHoldTimer] + yOffset);
				break;

			case 2:
				drawImage(gfx, sprites[10 + (3 - animHoldTimer + 1) + frameOffset],
						columnPositions[columnSide],
						rowYPositions[rowIndex]
								+ moveDownOffsets[3 - animHoldTimer] + yOffset);
				break;

			case 3:
				// columnSide already holds the new side when this runs, so the jump is drawn at
				// the column being left.
				if (columnSide == 0)
					drawImage(gfx, sprites[13 + (3 - animHoldTimer + 1) + 32],
							columnPositions[1], rowYPositions[rowIndex]
									+ yOffset);
				else
					drawImage(gfx, sprites[13 + (3 - animHoldTimer + 1)],
							columnPositions[0], rowYPositions[rowIndex]
									+ yOffset);
				break;

			case 4:
				drawImage(gfx, sprites[16 + (3 - animHoldTimer + 1) + frameOffset],
						columnPositions[columnSide], rowYPositions[rowIndex]
								+ yOffset);
				break;

			case 5:
				frameSelect = tickCounter2 % 2;
				drawImage(gfx, sprites[20 + frameSelect + frameOffset],
						columnPositions[columnSide], rowYPositions[rowIndex]
								+ yOffset);
				break;

			case 6:
				frameSelect = tickCounter2 % 6 / 2;
				drawImage(gfx, sprites[63 + frameSelect], columnPositions[columnSide],
						rowYPositions[rowIndex] + yOffset);
				break;

			case 7:
				if (screenState == 86) {
					drawImage(gfx, sprites[23 + frameOffset],
							columnPositions[columnSide],
							rowYPositions[rowIndex] + yOffset);
					break;
				}
				if (columnSide == 0) {
					if (screenState == 87 && stateTimer >= 3)
						drawImage(gfx, sprites[24 + frameOffset],
								columnPositions[columnSide],
								rowYPositions[rowIndex] + yOffset);
					else
						drawImage(gfx, sprites[25 + frameOffset],
								columnPositions[columnSide],
								rowYPositions[rowIndex] + yOffset);
					break;
				}
				if (screenState == 87 && stateTimer >= 3)
					drawImage(gfx, sprites[24 + frameOffset],
							columnPositions[columnSide] - 16,
							rowYPositions[rowIndex] + yOffset);
				else
					drawImage(gfx, sprites[25 + frameOffset],
							columnPositions[columnSide] - 16,
							rowYPositions[rowIndex] + yOffset);
				break;

			default:
				break;
			}
		// The row cursor, sprite 1, is shown only during active play.
		if (screenState == 1)
			drawImage(gfx, sprites[1], 47, rowPositions[rowIndex] + yOffset - 4);

		translateOrigin(gfx, 40, 1);
		gfx.drawImage(
				sprites[22],
				3,
				12,
				Graphics.TOP | Graphics.LEFT);
		// timeLeft 0 to 1000 maps to a 200-pixel bar: the colour fills the full width and black
		// covers from 21 + timeLeft / 10 * 2, so 500 leaves x 20 to 120 coloured.
		if (timeLeft > 1000)
			timeLeft = 1000;
		gfx.setColorRgb(255, 255, 255);
		gfx.fillRect(19, 15, 204, 12);
		// In play the fill is yellow above 100, and at 100 or less the player switches to frame
		// set 5 (back to 0 above 100). Outside play it is cyan for one frame after dirtyFlag is
		// set in a plain round, otherwise grey.
		if (screenState == 1) {
			if (timeLeft <= 100) {
				if (playerAnimState == 0 || playerAnimState == 6)
					playerAnimState = 5;
			} else {
				gfx.setColorRgb(255, 255, 0);
				if (playerAnimState == 5)
					playerAnimState = 0;
			}
		} else if (dirtyFlag != 0 && boardMode == 0) {
			gfx.setColorRgb(0, 128, 128);
			dirtyFlag = 0;
		} else
			gfx.setColorRgb(128, 128, 128);
		// From 11 to 99 the bar is red and at 10 or less it alternates red and white each frame;
		// states 62 and 64 keep their colour while time is counted.
		if (screenState != 64 && screenState != 62) {
			if (timeLeft < 100 && timeLeft > 10)
				gfx.setColorRgb(255, 0, 0);
			if (timeLeft <= 10 && animTick % 2 == 0 || screenState == 51)
				gfx.setColorRgb(255, 0, 0);
		}
		gfx.fillRect(20, 16, 202, 10);
		if (timeLeft != 1000) {
			gfx.setColorRgb(0, 0, 0);
			gfx.fillRect(21 + timeLeft / 10 * 2, 17, 200 - timeLeft / 10 * 2, 8);
		}
		if (hitFlashTimer != 0) {
			hitFlashTimer--;
			gfx.setColorRgb(255, 0, 0);
			gfx.fillRect(21 + timeLeft / 10 * 2, 17, 2, 8);
		}
		if (screenState >= 50 && screenState <= 59) {
			gfx.setColorRgb(0, 0, 0);
			gfx.fillRect(21, 17, 200, 8);
		}
		// The goal indicators are hidden while flashTimer is odd and during level transitions
		// (levelMode 1); after a goal is met they blink with animTick. savedBoardMode overrides
		// boardMode so the goal just met stays visible after boardMode returns to 0.
		if ((levelMode == 0 || levelMode == 2)
				&& (savedBoardMode == 0 || levelMode != 2 || animTick % 2 != 1)
				&& flashTimer % 2 == 0) {
			tempA = boardMode;
			if (savedBoardMode != 0)
				tempA = savedBoardMode;
			// Case 0 draws the three meters: a grey frame until full, then white (blinking in
			// state 30), an inner bar in the meter colour (1 red, 2 blue, 3 yellow, 4 green, 5
			// cyan), and black over the part beyond the fill of 0 to 44.
			switch (tempA) {
			case 0:
				gfx.drawImage(sprites[54], ScaledGraphics.scale(18), 0, Graphics.TOP
						| Graphics.LEFT, false);
				gfx.drawImage(sprites[54], ScaledGraphics.scale(92), 0,
						Graphics.TOP | Graphics.LEFT, false);
				gfx.drawImage(sprites[54], ScaledGraphics.scale(166), 0, Graphics.TOP
						| Graphics.LEFT, false);
				tempCol = 0;
				while (tempCol <= 2) {
					if (matchBoard[tempCol][2] == 0)
						gfx.setColorRgb(128, 128, 128);
					else if (screenState == 30 && stateTimer % 2 != 0)
						gfx.setColorRgb(0, 0, 0);
					else
						gfx.setColorRgb(255, 255, 255);
					gfx.fillRectScaled(ScaledGraphics.scale(22) + ScaledGraphics.scale(tempCol * 74), ScaledGraphics.scale(2), ScaledGraphics.scale(48),
							ScaledGraphics.scale(8), false);
					switch (matchBoard[tempCol][0]) {
					case 1:
						gfx.setColorRgb(255, 0, 0);
						break;

					case 2:
						gfx.setColorRgb(0, 0, 255);
						break;

					case 3:
						gfx.setColorRgb(255, 255, 0);
						break;

					case 4:
						gfx.setColorRgb(0, 255, 0);
						break;

					case 5:
						gfx.setColorRgb(0, 255, 255);
						break;

					default:
						break;
					}
					gfx.fillRectScaled(ScaledGraphics.scale(22) + 1 + ScaledGraphics.scale(tempCol * 74), ScaledGraphics.scale(3), ScaledGraphics.scale(46),
							ScaledGraphics.scale(6), false);
					if (matchBoard[tempCol][1] > 44) {
						matchBoard[tempCol][1] = 44;
					}
					gfx.setColorRgb(0, 0, 0);
					int fill = ScaledGraphics.scale(matchBoard[tempCol][1]);
					gfx.fillRectScaled(ScaledGraphics.scale(22) + 2 + ScaledGraphics.scale(tempCol * 74) + fill,
							ScaledGraphics.scale(4), ScaledGraphics.scale(44) - fill, ScaledGraphics.scale(4), false);
					tempCol++;
				}
				break;

			// Goal modes 1 and 6 show four or five squares in targetColor; they differ only in how
			// long a run must be.
			case 1:
				tempCol = 0;
				while (tempCol <= 3) {
					gfx.setColorRgb(0, 0, 0);
					gfx.fillRectScaled(ScaledGraphics.scale(91) + tempCol * ScaledGraphics.scale(14),
							ScaledGraphics.scale(2), ScaledGraphics.scale(12), ScaledGraphics.scale(12),
							false);
					tempCol++;
				}
				switch (targetColor) {
				case 1:
					gfx.setColorRgb(255, 0, 0);
					break;

				case 2:
					gfx.setColorRgb(0, 0, 255);
					break;

				case 3:
					gfx.setColorRgb(255, 255, 0);
					break;

				case 4:
					gfx.setColorRgb(0, 255, 0);
					break;

				case 5:
					gfx.setColorRgb(0, 255, 255);
					break;

				default:
					break;
				}
				tempCol = 0;
				while (tempCol <= 3) {
					gfx.fillRectScaled(ScaledGraphics.scale(92) + tempCol * ScaledGraphics.scale(14),
							ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
					tempCol++;
				}
				break;

			// Goal modes 2 and 7 show goalCount boxes; a box turns white for each cascade step
			// already reached in the current throw.
			case 2:
				tempCol = 0;
				while (tempCol <= goalCount - 1) {
					gfx.setColorRgb(0, 0, 0);
					gfx.fillRectScaled(ScaledGraphics.scale(91) + tempCol * ScaledGraphics.scale(24),
							ScaledGraphics.scale(2), ScaledGraphics.scale(12), ScaledGraphics.scale(12), false);
					gfx.setColorRgb(255, 255, 255);
					gfx.fillRectScaled(ScaledGraphics.scale(92) + tempCol * ScaledGraphics.scale(24),
							ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
					gfx.setColorRgb(0, 0, 0);
					gfx.fillRectScaled(ScaledGraphics.scale(93 + tempCol * 24), ScaledGraphics.scale(4),
							ScaledGraphics.scale(8), ScaledGraphics.scale(8), false);
					tempCol++;
				}

				gfx.setColorRgb(255, 255, 255);
				tempCol = 0;
				while (tempCol <= goalCount - 1) {
					if (clearedCount > tempCol && lineFlash[tempCol] % 2 == 0) {
						gfx.fillRectScaled(ScaledGraphics.scale(92) + tempCol * ScaledGraphics.scale(24),
								ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
					}
					tempCol++;
				}
				break;

			// Goal modes 3 and 4 show the three target colours in order; boxes at or past
			// jewelIndex get a black centre, so only the steps completed show solid.
			case 3:
			case 4:
				tempCol = 0;
				while (tempCol <= 2) {
					gfx.setColorRgb(0, 0, 0);
					gfx.fillRectScaled(ScaledGraphics.scale(91) + tempCol * ScaledGraphics.scale(24),
							ScaledGraphics.scale(2), ScaledGraphics.scale(12), ScaledGraphics.scale(12), false);
					tempCol++;
				}
				tempCol = 0;
				while (tempCol <= 2) {
					if (lineFlash[tempCol] % 2 == 0) {
						switch (targetJewels[tempCol]) {
						case 1:
							gfx.setColorRgb(255, 0, 0);
							break;

						case 2:
							gfx.setColorRgb(0, 0, 255);
							break;

						case 3:
							gfx.setColorRgb(255, 255, 0);
							break;

						case 4:
							gfx.setColorRgb(0, 255, 0);
							break;

						case 5:
							gfx.setColorRgb(0, 255, 255);
							break;

						default:
							break;
						}
						if (targetJewels[tempCol] == 1) {
							gfx.fillRectScaled(ScaledGraphics.scale(92) + tempCol * ScaledGraphics.scale(24) - 1,
									ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
						} else {
							gfx.fillRectScaled(ScaledGraphics.scale(92) + tempCol * ScaledGraphics.scale(24),
									ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
						}
					}
					if (jewelIndex <= tempCol) {
						gfx.setColorRgb(0, 0, 0);
						gfx.fillRectScaled(ScaledGraphics.scale(93) + tempCol * ScaledGraphics.scale(24),
								ScaledGraphics.scale(4), ScaledGraphics.scale(8),
								ScaledGraphics.scale(8), false);
					}
					tempCol++;
				}
				break;

			// Goal mode 5 shows its two colours as thin bars, each hidden while its lineFlash
			// counter is odd.
			case 5:
				gfx.setColorRgb(0, 0, 0);
				if (lineFlash[0] % 2 == 0) {
					switch (jewelColorA) {
					case 1:
						gfx.setColorRgb(255, 0, 0);
						break;

					case 2:
						gfx.setColorRgb(0, 0, 255);
						break;

					case 3:
						gfx.setColorRgb(255, 255, 0);
						break;

					case 4:
						gfx.setColorRgb(0, 255, 0);
						break;

					case 5:
						gfx.setColorRgb(0, 255, 255);
						break;

					default:
						break;
					}
					gfx.fillRect(100, 2, 40, 4);
				}
				gfx.setColorRgb(0, 0, 0);
				if (lineFlash[1] % 2 == 0) {
					switch (jewelColorB) {
					case 1:
						gfx.setColorRgb(255, 0, 0);
						break;

					case 2:
						gfx.setColorRgb(0, 0, 255);
						break;

					case 3:
						gfx.setColorRgb(255, 255, 0);
						break;

					case 4:
						gfx.setColorRgb(0, 255, 0);
						break;

					case 5:
						gfx.setColorRgb(0, 255, 255);
						break;

					default:
						break;
					}
					gfx.fillRect(100, 7, 40, 4);
				}
				break;

			case 6:
				tempCol = 0;
				while (tempCol <= 4) {
					gfx.setColorRgb(0, 0, 0);
					gfx.fillRectScaled(ScaledGraphics.scale(91) + tempCol * ScaledGraphics.scale(14),
							ScaledGraphics.scale(2), ScaledGraphics.scale(12), ScaledGraphics.scale(12), false);
					tempCol++;
				}
				switch (targetColor) {
				case 1:
					gfx.setColorRgb(255, 0, 0);
					break;

				case 2:
					gfx.setColorRgb(0, 0, 255);
					break;

				case 3:
					gfx.setColorRgb(255, 255, 0);
					break;

				case 4:
					gfx.setColorRgb(0, 255, 0);
					break;

				case 5:
					gfx.setColorRgb(0, 255, 255);
					break;

				default:
					break;
				}
				tempCol = 0;
				while (tempCol <= 4) {
					gfx.fillRectScaled(ScaledGraphics.scale(92) + tempCol * ScaledGraphics.scale(14),
							ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
					tempCol++;
				}
				break;

			case 7:
				tempCol = 0;
				while (tempCol <= goalCount - 1) {
					if (lineFlash[tempCol] % 2 == 0) {
						gfx.setColorRgb(0, 0, 0);
						gfx.fillRectScaled(ScaledGraphics.scale(81) + tempCol * ScaledGraphics.scale(24),
								ScaledGraphics.scale(2), ScaledGraphics.scale(12), ScaledGraphics.scale(12), false);
						gfx.setColorRgb(255, 255, 255);
						gfx.fillRectScaled(ScaledGraphics.scale(82) + tempCol * ScaledGraphics.scale(24),
								ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
						gfx.setColorRgb(0, 0, 0);
						gfx.fillRectScaled(ScaledGraphics.scale(83) + tempCol * ScaledGraphics.scale(24),
								ScaledGraphics.scale(4), ScaledGraphics.scale(8),
								ScaledGraphics.scale(8), false);
					}
					tempCol++;
				}
				gfx.setColorRgb(255, 255, 255);
				tempCol = 0;
				while (tempCol <= goalCount - 1) {
					if (clearedCount > tempCol && lineFlash[tempCol] % 2 == 0) {
						gfx.fillRectScaled(ScaledGraphics.scale(82) + tempCol * ScaledGraphics.scale(24),
								ScaledGraphics.scale(3), ScaledGraphics.scale(10), ScaledGraphics.scale(10), false);
					}
					tempCol++;
				}
				break;

			default:
				break;
			}
		}
		// At low time in play texts[46] flashes between red and yellow each frame.
		if (lowTimeFlag == 1 && screenState == 1) {
			currentText = texts[46];
			if (animTick % 2 == 0)
				drawBorderedText(gfx, currentText, (screenWidth - largeFont
						.stringWidth(currentText)) / 2, ScaledGraphics.scale(32), 255, 0,
						0, 0, 0, 0, false);
			else
				drawBorderedText(gfx, currentText, (screenWidth - largeFont
						.stringWidth(currentText)) / 2, ScaledGraphics.scale(32), 255, 255,
						51, 0, 0, 0, false);
		}
		if (screenState == 86) {
			if (stateTimer == 9)
				drawImage(gfx, sprites[66], columnPositions[columnSide] + 5,
						rowYPositions[rowIndex] + yOffset);
			if (stateTimer == 8)
				drawImage(gfx, sprites[67], columnPositions[columnSide] + 5,
						rowYPositions[rowIndex] + yOffset);
			if (stateTimer == 7)
				drawImage(gfx, sprites[68], columnPositions[columnSide] + 5,
						rowYPositions[rowIndex] + yOffset);
		}
		// slideTimer is set to 24 in state 87; at 22 seven sprites spawn at staggered heights.
		// Each falls with gravity 7, bounces once at y 200 with vy -26, drifts sideways after the
		// bounce, and disappears on reaching the floor again.
		if (slideTimer > 0) {
			slideTimer--;
			if (slideTimer == 22) {
				tempCol = 0;
				while (tempCol <= 6) {
					fallActive[tempCol] = 1;
					fallGravity[tempCol] = 7;
					fallVy[tempCol] = 0;
					fallBounced[tempCol] = 0;
					tempCol++;
				}

				fallX[0] = 20;
				fallX[1] = 60;
				fallX[2] = 120;
				fallX[3] = 170;
				fallX[4] = 220;
				fallX[5] = 100;
				fallX[6] = 140;
				fallY[0] = -10;
				fallY[1] = -30;
				fallVy[1] = 8;
				fallY[2] = -24;
				fallY[3] = -8;
				fallVy[3] = -14;
				fallY[4] = -24;
				fallY[5] = -44;
				fallY[6] = -60;
				fallBounceVy[0] = 4;
				fallBounceVy[1] = -2;
				fallBounceVy[2] = -1;
				fallBounceVy[3] = 2;
				fallBounceVy[4] = -4;
				fallBounceVy[5] = -4;
				fallBounceVy[6] = -6;
			}
		}
		tempCol = 0;
		while (tempCol <= 6) {
			if (fallActive[tempCol] != 0) {
				fallVy[tempCol] += fallGravity[tempCol];
				fallY[tempCol] += fallVy[tempCol];
				if (fallY[tempCol] >= 200) {
					if (fallBounced[tempCol] == 0) {
						fallY[tempCol] = 199;
						fallVy[tempCol] = -26;
						fallBounced[tempCol] = 1;
					} else
						fallActive[tempCol] = 0;
				}
				// Only bounced sprites move sideways and alternate sprites 38 and 39 each frame.
				if (fallBounced[tempCol] == 1) {
					fallX[tempCol] += fallBounceVy[tempCol];
					if (animTick % 2 == 0)
						gfx.drawImage(sprites[39], fallX[tempCol],
								fallY[tempCol],
								Graphics.TOP | Graphics.LEFT);
					else
						gfx.drawImage(sprites[38], fallX[tempCol],
								fallY[tempCol],
								Graphics.TOP | Graphics.LEFT);
				} else
					gfx.drawImage(sprites[38], fallX[tempCol],
							fallY[tempCol],
							Graphics.TOP | Graphics.LEFT);
			}
			tempCol++;
		}
		// Popups rise one pixel per frame (moved in paint) during their 6-frame life; none are
		// drawn from state 85 on.
		if (screenState < 85) {
			tempCol = 0;
			while (tempCol <= 14) {
				if (popupActive[tempCol] != 0) {
					currentText = (new StringBuffer()).append(popupValue[tempCol])
							.append("").toString();
					drawBorderedText(gfx, currentText, popupX[tempCol], popupY[tempCol]
							+ yOffset, 0, 0, 255, 255, 255, 255, true);
				}
				tempCol++;
			}
		}
		if (bonusTimer != 0) {
			currentText = (new StringBuffer()).append(texts[47])
					.append(bonusValue).toString();
			drawBorderedText(gfx, currentText, bonusX + 40, bonusY - 1
					+ yOffset, 255, 0, 0, 255, 255, 255, true);
		}
		// States 30 and 31 overlay the sky, the level's boss image and a two-part banner.
		if (screenState >= 30 && screenState <= 31) {
			drawSky(gfx);
			drawBackground(gfx);
			drawDoubled(gfx, sprites[90], 2, 55 + yOffset / 2);
			drawDoubled(gfx, sprites[94], 71, 55 + yOffset / 2);
		}
		// The goal sentence is built from texts and gemNames for the current boardMode, wrapped at
		// 304 pixels and drawn in the panel; gemNames is indexed by colour, so targetColor and
		// targetJewels must hold 1 to 5 here.
		if (screenState == 32) {
			drawSky(gfx);
			drawBackground(gfx);
			String s;
			switch (boardMode) {
			case 1:
				s = texts[50] + " " + gemNames[targetColor] + " " + texts[58];
				outlineLines = splitText(s, screenWidth - 16, largeFont);
				break;

			case 2:
				if (levelNumber == 1) {
					s = texts[51] + " " + numberLabels[goalCount] + texts[60];
					outlineLines = splitText(s, screenWidth - 16, largeFont);
					break;
				}
				s = texts[52] + " " + numberLabels[goalCount] + texts[60];
				outlineLines = splitText(s, screenWidth - 16, largeFont);
				break;

			case 3:
				s = (new StringBuffer()).append(texts[53]).append(" ")
						.append(texts[54]).append(" ")
						.append(gemNames[targetJewels[0]]).append(", ")
						.append(gemNames[targetJewels[1]]).append(", ")
						.append(gemNames[targetJewels[2]]).append(".")
						.toString();
				outlineLines = splitText(s, screenWidth - 16, largeFont);
				break;

			case 4:
				s = (new StringBuffer()).append(texts[56]).append(" ")
						.append(texts[54]).append(" ")
						.append(gemNames[targetJewels[0]]).append(", ")
						.append(gemNames[targetJewels[0]]).append(", ")
						.append(gemNames[targetJewels[0]]).append(".")
						.toString();
				currentText = s;
				outlineLines = splitText(currentText, screenWidth - 16, largeFont);
				break;

			case 5:
				s = (new StringBuffer()).append(texts[55]).append(" ")
						.append(gemNames[jewelColorA]).append(" + ")
						.append(gemNames[jewelColorB]).append(" ")
						.append(texts[57]).toString();
				outlineLines = splitText(s, screenWidth - 16, largeFont);
				break;

			case 6:
				s = texts[59] + " " + gemNames[targetColor] + " " + texts[58];
				outlineLines = splitText(s, screenWidth - 16, largeFont);
				break;

			case 7:
				s = texts[52] + " " + numberLabels[goalCount] + texts[60];
				outlineLines = splitText(s, screenWidth - 16, largeFont);
				break;

			default:
				break;
			}
			drawPanel(gfx, outlineLines.length);
			// Two or fewer lines use a lift of 15; each line beyond two raises the text one more
			// font height, matching the panel raised in drawPanel.
			int lift = 15;
			if (outlineLines.length > 2)
				lift = (outlineLines.length - 2) * fontHeightLarge + 15;
			if (hitCount <= 17) {
				for (int k = 0; k < outlineLines.length; k++)
					drawBorderedText(gfx, outlineLines[k], (screenWidth - largeFont
							.stringWidth(outlineLines[k])) / 2 + 1, ScaledGraphics.scale(132
							+ yOffset * 2)
							+ k * fontHeightLarge - lift + 17, 255, 255, 255, 255, 128,
							128, false);

			}
		}
		// For its first frames state 60 shows a banner; once stateTimer is below 10 it shows
		// sprite 96 and the level bonus (levelNumber + 1) * 1000 that is added when the timer
		// ends.
		if (screenState == 60) {
			drawSky(gfx);
			drawBackground(gfx);
			if (stateTimer >= 10) {
				drawDoubled(gfx, sprites[90], 3, 55 + yOffset / 2);
				drawDoubled(gfx, sprites[93], 74, 55 + yOffset / 2);
			} else {
				drawDoubled(gfx, sprites[96], 6, 80);
				drawNumber(gfx, (levelNumber + 1) * 1000, 200, 84);
			}
		}
		// introTimer runs down from 10 in this method: above 5 it shows sprite 88, then sprites 85
		// and 83.
		if (introTimer > 0) {
			if (introTimer > 5) {
				drawDoubled(gfx, sprites[88], 40, 44);
			} else {
				drawDoubled(gfx, sprites[85], 24, 44);
				drawDoubled(gfx, sprites[83], 84, 44);
			}
			introTimer--;
		}
		if (screenState >= 61 && screenState <= 64) {
			drawSky(gfx);
			if (screenState != 64)
				drawBackground(gfx);
			if (screenState >= 61 && screenState <= 63)
				drawDoubled(gfx, sprites[92], 8, 55 + yOffset / 2);
			if (screenState == 64 || screenState == 65) {
				gfx.drawImage(sprites[40],
						(screenWidth - sprites[40].getWidth()) / 2 - 30,
						ScaledGraphics.scale(24 + yOffset),
						Graphics.TOP | Graphics.LEFT, false);
				drawDoubled(gfx, sprites[91], 6, 55 + yOffset / 2);
			}
		}
		if (screenState >= 50 && screenState <= 53)
			drawDoubled(gfx, sprites[86], 14, 33 + yOffset / 2);
		// Soft labels: outside play and pause both are cleared every frame; in play, once
		// countdown is 0, the left one shows texts[3]. During pause or the intro they are left as
		// they are.
		if (screenState != 400 && introTimer == 0) {
			if (screenState != 1 || introTimer != 0) {
				setMessage(null, 1);
				setMessage(null, 0);
				return;
			}
			if (countdown == 0) {
				setMessage(null, 1);
				setMessage(texts[3], 0);
			}
		}
	}

	/**
	 * Each later band is shorter and starts at the same top, so the five colours stack into a
	 * gradient that is darkest at the top.
	 */
	private void drawSky(ScaledGraphics gfx) {
		gfx.setColorRgb(210, 235, 255);
		gfx.fillRectScaled(-40, ScaledGraphics.scale(20 + yOffset),
				screenWidth, ScaledGraphics.scale(140), false);
		gfx.setColorRgb(180, 220, 255);
		gfx.fillRectScaled(-40, ScaledGraphics.scale(20 + yOffset),
				screenWidth, ScaledGraphics.scale(100), false);
		gfx.setColorRgb(180, 200, 255);
		gfx.fillRectScaled(-40, ScaledGraphics.scale(20 + yOffset),
				screenWidth, ScaledGraphics.scale(80), false);
		gfx.setColorRgb(180, 180, 255);
		gfx.fillRectScaled(-40, ScaledGraphics.scale(20 + yOffset),
				screenWidth, ScaledGraphics.scale(60), false);
		gfx.setColorRgb(150, 180, 255);
		gfx.fillRectScaled(-40, ScaledGraphics.scale(20 + yOffset),
				screenWidth, ScaledGraphics.scale(40), false);
	}

	// framed message box built from border tiles
	private void drawPanel(ScaledGraphics gfx, int lineCount) {
		gfx.translate(0, 2);
		// The panel's top edge starts at scale(163) and rises one font height for each text line
		// beyond two, matching the text in state 32; it is drawn from corner, edge and fill tiles
		// one scale(15) tile wide, and the 2-pixel shift down is undone at the end.
		int tile = ScaledGraphics.scale(15);
		int top = ScaledGraphics.scale(163);
		if (lineCount > 2)
			top -= (lineCount - 2) * fontHeightLarge;
		gfx.drawImage(sprites[104], -40, top,
				Graphics.TOP | Graphics.LEFT, false);
		int columns = screenWidth - 80 + 1 / tile + 3;
		tempA = 0;
		while (tempA < columns) {
			gfx.drawImage(sprites[97], tile + tempA * tile - 40, top,
					Graphics.TOP | Graphics.LEFT, false);
			tempA++;
		}
		gfx.drawImage(sprites[98], screenWidth - tile - 40, top,
				Graphics.TOP | Graphics.LEFT, false);
		gfx.setColorRgb(0, 0, 71);
		gfx.fillRectScaled(-40 + tile, top + tile, screenWidth - tile * 2,
				lineCount * fontHeightLarge, false);
		int y = top + tile;
		// Side tiles repeat downward one tile at a time until they reach the bottom edge.
		int bottom = top + lineCount * fontHeightLarge;
		int row = 0;
		while (y < bottom) {
			gfx.drawImage(sprites[103], -40, top + tile + tile * row,
					Graphics.TOP | Graphics.LEFT, false);
			gfx.drawImage(sprites[99], screenWidth - tile - 40, top + tile + tile * row,
					Graphics.TOP | Graphics.LEFT, false);
			y += tile;
			row++;
		}
		gfx.drawImage(sprites[102], -40, bottom,
				Graphics.TOP | Graphics.LEFT, false);
		tempA = 0;
		while (tempA < columns) {
			gfx.drawImage(sprites[101], tile + tempA * tile - 40, bottom,
					Graphics.TOP | Graphics.LEFT, false);
			tempA++;
		}
		gfx.drawImage(sprites[100], screenWidth - tile - 40, bottom,
				Graphics.TOP | Graphics.LEFT, false);
		gfx.translate(0, -2);
	}

	/**
	 * Reloads the boss image only when levelNumber differs from cachedCharacter; state 120 sets
	 * that to -1, so a new game always reloads.
	 */
	private void drawBackground(ScaledGraphics gfx) {
		if (cachedCharacter != levelNumber) {
			loadBossImage(levelNumber);
			cachedCharacter = (short) levelNumber;
		}
		int y = ScaledGraphics.scale(24 + yOffset);
		gfx.drawImage(bossImage, (screenWidth - bossImage.getWidth()) / 2 - 40,
				y, Graphics.TOP | Graphics.LEFT, false);
	}

	/**
	 * Draws the title screen and, in states 110 and 111, also runs the start animation: sprite
	 * 105's position advances here once per drawn frame.
	 */
	private void drawTitle(ScaledGraphics gfx) {
		gfx.setColorRgb(255, 0, 0);
		gfx.fillRectScaled(0, 0, screenWidth, screenHeight, false);
		drawBackground(gfx, 5);
		if (screenState == 111 && stateTimer == 5)
			gfx.drawImage(sprites[10], 42, 5,
					Graphics.TOP | Graphics.LEFT, false);
		else
			gfx.drawImage(sprites[10], 40, 5,
					Graphics.TOP | Graphics.LEFT, false);

		gfx.setColorRgb(255, 255, 255);
		currentText = texts[48];
		gfx.drawString(currentText, (screenWidth - largeFont
				.stringWidth(currentText)) / 2,
				126, Graphics.TOP | Graphics.LEFT, false);
		currentText = (new StringBuffer()).append("").append(highScore)
				.toString();
		gfx.drawString(currentText, (screenWidth - largeFont
				.stringWidth(currentText)) / 2,
				126 + fontHeightLarge + 2,
				Graphics.TOP | Graphics.LEFT, false);
		setMessage(null, 1);
		if ((messages[0] == null || messages[0] == "") && screenState == 0)
			setMessage(texts[2], 0);
		else if (screenState == 111)
			setMessage(null, 0);
		// The label under the title follows menuSelection: the start item blinks with stateTimer
		// in state 111, item 4 names the current music setting and item 5 the sound setting.
		switch (menuSelection) {
		case 0:
		case 1:
			if (screenState == 111 && stateTimer % 2 == 1)
				currentText = menuItemTexts[0];
			else
				currentText = menuItemTexts[1];
			break;

		case 2:
			currentText = menuItemTexts[6];
			break;

		case 3:
			currentText = menuItemTexts[9];
			break;

		case 4:
			if (musicSetting == 0)
				currentText = menuItemTexts[2];
			else if (musicSetting == 1)
				currentText = menuItemTexts[3];
			else if (musicSetting == 2)
				currentText = menuItemTexts[4];
			else
				currentText = menuItemTexts[5];
			break;

		case 5:
			if (soundOn)
				currentText = menuItemTexts[7];
			else
				currentText = menuItemTexts[8];
			break;

		default:
			break;
		}
		gfx.drawString(currentText, (screenWidth - largeFont
				.stringWidth(currentText)) / 2,
				175,
				Graphics.TOP | Graphics.LEFT, false);
		// arrowX is capped at maxArrowX, so for short labels the arrows stay that far from the edges
		// rather than moving inward.
		int arrowX = (screenWidth - largeFont.stringWidth(currentText)) / 2;
		int maxArrowX = ScaledGraphics.scale(22) + sprites[111].getWidth();
		if (arrowX > maxArrowX)
			arrowX = maxArrowX;
		// stepBounce runs once per drawn title frame, so after resetBounce the arrows stand out 3,
		// then 1, then 0 pixels, and then rest at index 0.
		stepBounce();
		gfx.drawImage(sprites[110], arrowX - bounceOffsets[bounceIndex]
				- sprites[111].getWidth() + 30,
				176,
				Graphics.TOP | Graphics.LEFT, false);
		gfx.drawImage(sprites[111], screenWidth - arrowX + bounceOffsets[bounceIndex]
				- 30, 176,
				Graphics.TOP | Graphics.LEFT, false);

		// In state 111 stateTimer counts from 8 down to 0: at 8 and 7 sprite 105 rests next to
		// sprite 17; at 6 the pose changes and event 8 is queued; at 5 paint launches sprite 105
		// from (179, 54) with vx 12, vy -24 and gravity 21, and it flies until state 120.
		if (screenState == 111)
			switch (stateTimer) {
			case 5:
				velocityY += gravity;
				posY += velocityY;
				posX += velocityX;
				gfx.drawImage(sprites[105], ScaledGraphics.scale(posX) + 40,
						ScaledGraphics.scale(posY) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				gfx.drawImage(sprites[18], ScaledGraphics.scale(16) + 40,
						ScaledGraphics.scale(27) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				return;

			case 6:
				gfx.drawImage(sprites[105], ScaledGraphics.scale(179) + 40,
						ScaledGraphics.scale(54) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				gfx.drawImage(sprites[18], ScaledGraphics.scale(16) + 40,
						ScaledGraphics.scale(27) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				pendingSoundEvent = 8;
				return;

			case 7:
			case 8:
				gfx.drawImage(sprites[105], ScaledGraphics.scale(179) + 40,
						ScaledGraphics.scale(54) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				gfx.drawImage(sprites[17], ScaledGraphics.scale(16) + 40,
						ScaledGraphics.scale(27) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				return;

			default:
				velocityY += gravity;
				posY += velocityY;
				posX += velocityX;
				gfx.drawImage(sprites[105], ScaledGraphics.scale(posX) + 40,
						ScaledGraphics.scale(posY) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				gfx.drawImage(sprites[19], ScaledGraphics.scale(16) + 40,
						ScaledGraphics.scale(27) + 5, Graphics.TOP
								| Graphics.LEFT, false);
				return;
			}
		gfx.drawImage(sprites[105], ScaledGraphics.scale(179) + 40,
				ScaledGraphics.scale(54) + 5, Graphics.TOP
						| Graphics.LEFT, false);
		gfx.drawImage(sprites[106], ScaledGraphics.scale(4) + 40,
				ScaledGraphics.scale(26) + 5, Graphics.TOP
						| Graphics.LEFT, false);
		gfx.drawImage(sprites[26], ScaledGraphics.scale(5) + 40,
				ScaledGraphics.scale(20) + 5, Graphics.TOP
						| Graphics.LEFT, false);
	}

	/**
	 * Folds raw key codes into a small set: some codes become -5, and the 2, 8, 4 and 6 digit keys
	 * with some other codes become -1 to -4. Other codes below 32, including negative ones such as
	 * the soft keys -6 and -7, pass unchanged, and everything else becomes -300, which keyPressed
	 * ignores.
	 */
	private static int keyMap(int k) {
		if (k == 103 || k == -5 || k == KEY_NUM5)
			return -5;
		if (k == 116 || k == KEY_NUM2 || k == -1 || k == 1)
			return -1;
		if (k == 98 || k == KEY_NUM8)
			return -2;
		if (k == 102 || k == KEY_NUM4)
			return -3;
		if (k == 104 || k == KEY_NUM6)
			return -4;
		if (k < 32)
			return k;
		else
			return -300;
	}

	/**
	 * Keeps at most one pending key in keyEvent for run to latch. The soft keys become 0x20000 and
	 * 0x40000 so they cannot clash with game-action codes, which getGameAction supplies for the
	 * mapped code.
	 */
	public final void keyPressed(int keyCode) {
		int k = keyMap(keyCode);
		if (k == -300)
			return;
		if (cheatActive && k == KEY_NUM0)
			if (boardMode != 0)
				levelMode = 2;
			else {
				matchBoard[0][2] = 1;
				matchBoard[1][2] = 1;
				matchBoard[2][2] = 1;
			}
		if (screenState == 0)
			if (cheatKeys[cheatIndex] == k)
				if (cheatIndex == cheatKeys.length - 1)
					cheatActive = !cheatActive;
				else
					cheatIndex++;
			else
				cheatIndex = 0;
		if (k == -6) {
			keyEvent = 0x20000;
			return;
		}
		if (k == -7) {
			keyEvent = 0x40000;
			return;
		}
		int gameAction = getGameAction(k);
		switch (gameAction) {
		case UP:
		case LEFT:
		case RIGHT:
		case DOWN:
		case FIRE:
			keyEvent = gameAction;
			return;
		default:
			switch (k) {
			case KEY_POUND:
			case KEY_STAR:
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM2:
			case KEY_NUM3:
			case KEY_NUM4:
			case KEY_NUM5:
			case KEY_NUM6:
			case KEY_NUM7:
			case KEY_NUM8:
			case KEY_NUM9:
				keyEvent = k;
				break;

			default:
				break;
			}
			return;
		}
	}

	/**
	 * Reads lastKey, the key latched at the end of the previous frame, and mostly records
	 * intentions (moveDirection, moveRequested, state changes) that paint acts on in the same
	 * frame.
	 */
	private void updateGame() {
		if (screenState != 50 && screenState != 51 && screenState != 85
				&& screenState != 86 && screenState != 87 && screenState != 88
				&& screenState != 400) {
			// Direction keys set moveDirection 1 (switch side), 2 (up) or 3 (down), except in the
			// fixed sequences listed; paint applies it outside states 50 to 55.
			if (LEFT == lastKey || KEY_NUM4 == lastKey || RIGHT == lastKey
					|| KEY_NUM6 == lastKey) {
				moveDirection = 1;
				idleTimer = 0;
			}
			if (UP == lastKey || KEY_NUM2 == lastKey) {
				moveDirection = 2;
				idleTimer = 0;
			}
			if (DOWN == lastKey || KEY_NUM8 == lastKey) {
				moveDirection = 3;
				idleTimer = 0;
			}
		}
		switch (screenState) {
		case 0:
			// exitTimer keeps the title from reacting for two frames after the final image.
			if (exitTimer == 0) {
				if (0x20000 == lastKey) {
					screenState = 301;
					setMessage(texts[6], 0);
					setMessage(texts[5], 1);
				}
				// Every key except left and right is handled in this block and then cleared, so it
				// never reaches the scrolling code below.
				if (RIGHT != lastKey && LEFT != lastKey && KEY_NUM4 != lastKey
						&& KEY_NUM6 != lastKey) {
					if (FIRE == lastKey || KEY_NUM5 == lastKey) {
						if (menuSelection == 1) {
							if (musicSetting == 0)
								soundCommand = 80;
							else if (musicSetting == 1)
								soundCommand = 120;
							else if (musicSetting == 2)
								soundCommand = 0;
							else
								soundCommand = 33;
							lastMusic = musicSetting;
							soundCommand = 0;
							screenState = 110;
						}
						if (menuSelection == 2)
							screenState = 100;
						if (menuSelection == 3) {
							scrollCounter = 0;
							screenState = 300;
						}
						if (menuSelection == 4) {
							// Music changes are limited to one per three paint ticks; the cycle is
							// 0, 1, 2 because 3 folds back to 0, and each change is written to
							// record 2.
							if (lastCommandTick + 3 > tickCounter2)
								return;
							musicSetting++;
							musicSetting %= 4;
							if (musicSetting == 3)
								musicSetting = 0;
							lastMusic = musicSetting;
							saveRecord(1, 2, musicSetting);
							lastCommandTick = tickCounter2;
							soundCommand = 1;
							resetBounce();
						}
						if (menuSelection == 5) {
							soundOn = !soundOn;
							saveRecord(1, 3, ((soundOn) ? 1 : 0));
							resetBounce();
						}
					}
					lastKey = 0;
					return;
				}
				if (RIGHT == lastKey || KEY_NUM6 == lastKey) {
					menuSelection++;
					if (menuSelection > 5)
						menuSelection = 1;
					resetBounce();
				}
				if (LEFT == lastKey || KEY_NUM4 == lastKey) {
					menuSelection--;
					if (menuSelection < 1)
						menuSelection = 5;
					resetBounce();
				}
			}
			break;

		case 1:
			// In play the left soft key pauses, as pauseGame does, and the right soft key steps
			// audio through three states: music off (2) restores lastMusic with sound on and
			// restarts track 1 or 2 by boardMode, sound on turns sound off, and sound off sets
			// music off. Both wait for introTimer.
			if (0x20000 == lastKey && introTimer == 0) {
				soundCommand = 2;
				screenState = 400;
				pendingSoundEvent = -1;
				setMessage(null, 0);
				setMessage(null, 1);
				countdown = 3;
			}
			if (0x40000 == lastKey && introTimer == 0)
				if (musicSetting == 2) {
					musicSetting = ((lastMusic != 2) ? lastMusic : 0);
					soundOn = true;
					soundPlayer.stop();
					if (boardMode == 0) {
						pendingSoundEvent = 1;
						soundPlayer.requestTrack(pendingSoundEvent);
					} else {
						pendingSoundEvent = 2;
						soundPlayer.requestTrack(pendingSoundEvent);
					}
				} else if (soundOn) {
					soundOn = false;
					soundPlayer.stop();
				} else if (!soundOn) {
					musicSetting = 2;
					soundPlayer.stop();
					pendingSoundEvent = 0;
				}
			// Fire requests a throw; paint starts it in the same frame unless the intro is
			// running.
			if ((FIRE == lastKey || KEY_NUM5 == lastKey) && introTimer == 0) {
				moveRequested = 1;
				idleTimer = 0;
			}
			break;

		case 8:
			return;

		case 58:
			// The results screen accepts fire only once stateTimer has run out, so a key held from
			// play does not skip it; state 71 does the same.
			if (stateTimer <= 0 && (FIRE == lastKey || KEY_NUM5 == lastKey)) {
				pendingSoundEvent = 512;
				screenState = 59;
				stateTimer = 32;
				return;
			}
			break;

		case 71:
			if (stateTimer <= 0 && (FIRE == lastKey || KEY_NUM5 == lastKey)) {
				screenState = 73;
				return;
			}
			break;

		case 99:
			lastKey = 0;
			return;

		case 100:
			if (0x20000 == lastKey) {
				screenState = 0;
				helpPage = 0;
				setMessage(texts[2], 0);
			}
			// Fire pages forward and wraps to the first page; down stops at the last page and up
			// at the first.
			if (FIRE == lastKey || KEY_NUM5 == lastKey) {
				helpPage++;
				if (helpPage >= helpPageCount)
					helpPage = 0;
			}
			if (DOWN == lastKey || KEY_NUM8 == lastKey) {
				helpPage++;
				if (helpPage >= helpPageCount)
					helpPage = helpPageCount - 1;
			}
			if (UP == lastKey || KEY_NUM2 == lastKey) {
				helpPage--;
				if (helpPage < 0) {
					helpPage = 0;
					return;
				}
			}
			break;

		case 300:
			if (0x20000 == lastKey) {
				screenState = 0;
				infoPage = 0;
				setMessage(texts[2], 0);
			}
			if (FIRE == lastKey || KEY_NUM5 == lastKey) {
				infoPage++;
				if (infoPage >= infoPageCount)
					infoPage = 0;
			}
			if (DOWN == lastKey || KEY_NUM8 == lastKey) {
				infoPage++;
				if (infoPage >= infoPageCount)
					infoPage = infoPageCount - 1;
			}
			if (UP == lastKey || KEY_NUM2 == lastKey) {
				infoPage--;
				if (infoPage < 0) {
					infoPage = 0;
					return;
				}
			}
			break;

		case 301:
			if (0x20000 == lastKey) {
				screenState = 0;
				setMessage(texts[2], 0);
				setMessage(null, 1);
				return;
			}
			if (0x40000 == lastKey) {
				midlet.notifyDestroyed();
				return;
			}
			break;

		case 400:
			// Pause keys count only after countdown reaches 0. Resuming restarts the remembered
			// looping track (1 or 2) when sound is on; quitting to the title sends event -1 and
			// soundCommand 1.
			if (countdown == 0) {
				if (0x20000 == lastKey) {
					setMessage(null, 0);
					setMessage(null, 1);
					countdown = 3;
					if (soundOn && savedSoundFlags != 0)
						if (savedSoundFlags == 1)
							pendingSoundEvent = 1;
						else
							pendingSoundEvent = 2;
					screenState = 1;
				}
				if (0x40000 == lastKey) {
					setMessage(texts[2], 0);
					setMessage(null, 1);
					screenState = 0;
					pendingSoundEvent = -1;
					soundCommand = 1;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Besides drawing, paint advances every game timer and executes the screenState step, so game
	 * time moves once per paint; run calls repaint and then serviceRepaints each frame to keep
	 * that in step.
	 */
	protected final synchronized void paint(Graphics g) {
		// With SoundSettings.enabled, a gap of more than two seconds between paints runs the same
		// stop-and-restore path as hiding and showing the canvas.
		if (SoundSettings.enabled) {
			nowTime = System.currentTimeMillis();
			if (nowTime - lastTime > 2000L) {
				hideNotify();
				showNotify();
			}
			lastTime = nowTime;
		}
		renderer.graphics = g;
		renderer.setFont(largeFont);
		if (gameState == stateSplash) {
			drawSplash(renderer);
		} else if (gameState == stateMenu) {
			drawMenu(renderer);
		} else if (loadStage < 10) {
			if (loadStage == 0) {
				renderer.setColorRgb(0, 0, 0);
				renderer.fillRectScaled(0, 0, screenWidth, screenHeight, false);
			}
			if (loadStage >= 2) {
				renderer.setColorRgb(0, 0, 0);
				renderer.fillRectScaled(0, 0, screenWidth, screenHeight, false);
				if (loadStage == 3) {
					if (texts[7] != null) {
						currentText = texts[7];
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(currentText,
								(screenWidth - largeFont
										.stringWidth(currentText)) / 2,
								screenHeight / 2 - fontHeightLarge - 8,
								Graphics.TOP | Graphics.LEFT, false);
					}
					renderer.drawRectScaled(20, screenHeight / 2 - 5,
							screenWidth - 41, 9, false);
					renderer.fillRectScaled(22, screenHeight / 2 - 3,
							(screenWidth - 44) * loadedCount / loadMax, 6, false);
				} else {
					if (texts[8] != null) {
						currentText = texts[8];
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(currentText,
								(screenWidth - largeFont
										.stringWidth(currentText)) / 2,
								screenHeight / 2 - fontHeightLarge - 8,
								Graphics.TOP | Graphics.LEFT, false);
					}
					renderer.drawRectScaled(20, screenHeight / 2 - 5,
							screenWidth - 41, 9, false);
					// The block stage divides by blockLoadMax instead of loadMax.
					renderer.fillRectScaled(22, screenHeight / 2 - 3,
							(screenWidth - 44) * loadedCount / blockLoadMax, 6, false);
				}
			}
		} else {
			if (score >= 99999999)
				score = 99999999;
			// animHoldTimer is decremented before the state step, so a move that sets it to 3
			// below is drawn at 3, 2 and 1, and the player is back in idle state 0 on the fourth
			// frame.
			if (animHoldTimer > 0) {
				animHoldTimer--;
				if (animHoldTimer == 0)
					playerAnimState = 0;
			}
			animTick++;
			tickCounter2++;
			idleTimer++;
			if (flashTimer > 0)
				flashTimer--;
			// The idle animation starts at exactly 200 frames without a key, unless the low-time
			// frames are showing.
			if (playerAnimState != 5 && idleTimer == 200)
				playerAnimState = 6;
			if (hitFlash > 0)
				hitFlash--;
			if (flashTimer2 > 0) {
				flashTimer2--;
				flashOffset -= 2;
			}
			if (bonusTimer > 0) {
				bonusTimer--;
				if (bonusTimer > 6)
					bonusX += 20;
			}
			tempCol = 0;
			while (tempCol <= 3) {
				if (lineFlash[tempCol] > 0)
					lineFlash[tempCol]--;
				tempCol++;
			}
			tempCol = 0;
			while (tempCol <= 14) {
				if (popupActive[tempCol] > 0) {
					popupActive[tempCol]--;
					popupY[tempCol]--;
				}
				tempCol++;
			}
			// A queued direction is applied only when no throw is pending and is discarded either
			// way. A side switch flips columnSide and picks frame set 0 or 32.
			if ((screenState < 50 || screenState > 55)
					&& moveDirection != 0) {
				if (moveRequested == 0) {
					if (moveDirection == 1) {
						columnSide++;
						columnSide %= 2;
						animHoldTimer = 3;
						playerAnimState = 3;
						if (columnSide == 0)
							frameOffset = 0;
						else
							frameOffset = 32;
					}
					if (moveDirection == 2) {
						rowIndex--;
						// rowIndex is clamped to 0..6, the seven rows; a blocked move plays no
						// animation.
						if (rowIndex < 0) {
							rowIndex = 0;
						} else {
							animHoldTimer = 3;
							playerAnimState = 1;
						}
					}
					if (moveDirection == 3) {
						rowIndex++;
						if (rowIndex > 6) {
							rowIndex = 6;
						} else {
							animHoldTimer = 3;
							playerAnimState = 2;
						}
					}
				}
				moveDirection = 0;
			}
			if (exitTimer > 0)
				exitTimer--;
			switch (screenState) {
			case 0:
				drawTitle(renderer);
				break;

			case 1:
				// dropSide and savedRow freeze the throw, so moving during the throw sequence
				// does not change which row is pushed.
				if (moveRequested != 0) {
					moveRequested = 0;
					animHoldTimer = 3;
					dropSide = columnSide;
					savedRow = rowIndex;
					playerAnimState = 4;
					screenState = 2;
				}
				// Here countdown times the return from pause; at 0 the left label returns to
				// texts[3].
				if (countdown > 0) {
					countdown--;
					if (countdown == 0) {
						setMessage(texts[3], 0);
						setMessage(null, 1);
					}
				}
				if (inputLock > 0)
					inputLock--;
				// Running out of time leads to game over at state 50, whose stateTimer is replaced
				// when state 50 runs.
				if (timeLeft <= 0) {
					timeLeft = 0;
					stateTimer = 14;
					screenState = 50;
				}
				if (lives <= 0)
					lives = 0;
				// levelMode 2 is set when a goal is met. This branch clears the meters and
				// targets, stops the music and starts the level clear at state 60 with a 24-frame
				// timer.
				if (levelMode == 2) {
					stateTimer = 24;
					soundCommand = 1;
					boardMode = 0;
					savedBoardMode = 0;
					levelMode = 1;
					matchBoard[0][1] = 0;
					matchBoard[1][1] = 0;
					matchBoard[2][1] = 0;
					matchBoard[0][2] = 0;
					matchBoard[1][2] = 0;
					matchBoard[2][2] = 0;
					targetJewels[0] = 0;
					targetJewels[1] = 0;
					targetJewels[2] = 0;
					targetJewels[3] = 0;
					targetJewels[4] = 0;
					screenState = 60;
				}
				// Plain rounds drain 2 + 2 * levelNumber per frame (at most 30) while time is at
				// or above 100, so level index 3 drains 8; below 100 they drain 2 and stop at 10.
				// Goal rounds drain 9 and also stop at 10. Only the throw cost in state 2 takes
				// time to 0; inputLock and the intro pause the drain.
				if (boardMode == 0) {
					if (timeLeft >= 100) {
						tempA = 2 + levelNumber * 2;
						if (tempA >= 30)
							tempA = 30;
						if (introTimer == 0 && inputLock == 0
								&& screenState != 60
								&& screenState != 61
								&& screenState != 62
								&& screenState != 63
								&& screenState != 85) {
							timeLeft -= tempA;
						}
					} else {
						if (inputLock == 0)
							timeLeft -= 2;
						if (timeLeft <= 10) {
							timeLeft = 10;
							lowTimeFlag = 1;
						} else
							lowTimeFlag = 0;
					}
				} else {
					if (screenState != 60 && screenState != 61
							&& screenState != 62 && screenState != 63
							&& inputLock == 0)
						timeLeft -= 9;
					if (timeLeft <= 10) {
						timeLeft = 10;
						lowTimeFlag = 1;
					} else
						lowTimeFlag = 0;
				}
				// When all three meters are full the plain round ends: state 30 flashes them for 8
				// frames before a goal is chosen.
				if (matchBoard[0][2] == 1 && matchBoard[1][2] == 1
						&& matchBoard[2][2] == 1) {
					stateTimer = 8;
					screenState = 30;
					pendingSoundEvent = 4;
				}
				if (screenState == 2 && !soundOn)
					pendingSoundEvent = 8;
				drawGame(renderer);
				break;

			case 2:
				// Each throw costs 10 time, shows the red marker for 3 frames, pauses the drain
				// for 5 frames and takes a life, and the found flags for goal modes 3 to 5 restart
				// so each throw is judged on its own cascade.
				timeLeft -= 10;
				if (timeLeft < 0)
					timeLeft = 0;
				hitFlashTimer = 3;
				lowTimeFlag = 0;
				inputLock = 5;
				lives--;
				runFound = 0;
				wantedJewelFound = 0;
				firstJewelFound = 0;
				colorAFound = 0;
				colorBFound = 0;
				drawGame(renderer);
				screenState = 3;
				break;

			case 3:
				// The player's row is pushed away from the player. From the left, the cell at x 6
				// becomes pieceType and the rest move one step right, leaving x 1 empty; the
				// refill cell board[1][0] gets marker 10, which state 5 drops onto board[1][1] as
				// the column above the gap shifts down, and state 7 puts the piece there. The
				// right side mirrors this.
				if (dropSide == 0) {
					posX = 186;
					posY = savedRow * 24 + 30;
					velocityX = 2;
					velocityY = -18;
					gravity = 15;
					flyState = 1;
					// savedRow is the player's 0-based row, so adding 1 turns it into board y
					// 1..7.
					pieceType = board[6][savedRow + 1];
					tempRow = 5;
					while (tempRow >= 1) {
						board[tempRow + 1][savedRow + 1] = board[tempRow][savedRow + 1];
						tempRow--;
					}

					board[1][savedRow + 1] = 0;
					board[1][0] = 10;
				} else {
					posX = 34;
					posY = savedRow * 24 + 30;
					velocityX = -2;
					velocityY = -18;
					gravity = 15;
					flyState = 1;
					pieceType = board[1][savedRow + 1];
					tempRow = 1;
					while (tempRow <= 6) {
						board[tempRow][savedRow + 1] = board[tempRow + 1][savedRow + 1];
						tempRow++;
					}

					board[6][savedRow + 1] = 0;
					board[6][0] = 10;
				}
				drawGame(renderer);
				screenState = 4;
				break;

			case 4:
				screenState = 5;
				// fall through

			case 5:
				// let gems fall into empty cells and refill the top row
				tempIndex = 0;
				// Scanning from the bottom (y 7) up, each empty cell pulls every cell above it in
				// its column down one step and sets fallOffset 3 on them. The refill row at y 0
				// feeds the top; while garbageCount is positive, a refill cell without marker 10
				// turns into a 7 just before it is pulled in.
				tempCol = 7;
				while (tempCol >= 1) {
					tempRow = 1;
					while (tempRow <= 6) {
						if (board[tempRow][tempCol] == 0) {
							tempIndex = 1;
							tempA = tempCol;
							while (tempA >= 1) {
								if (tempA == 1 && board[tempRow][tempA - 1] != 10
										&& garbageCount > 0) {
									board[tempRow][tempA - 1] = 7;
									garbageCount--;
								}
								board[tempRow][tempA] = board[tempRow][tempA - 1];
								board[tempRow][tempA - 1] = 0;
								fallOffset[tempRow][tempA] = 3;
								tempA--;
							}
						}
						tempRow++;
					}
					tempCol--;
				}
				// tempIndex stays 0 only when no cell was empty, which ends the drop. Otherwise
				// each emptied refill cell gets a random colour 1 to colorCount (nextInt() %
				// colorCount, negated when negative, plus 1), and the step repeats next frame.
				if (tempIndex == 0) {
					screenState = 6;
				} else if (dropSide == 0) {
					tempRow = 6;
					while (tempRow >= 1) {
						if (board[tempRow][0] == 0) {
							tempA = random.nextInt() % colorCount;
							if (tempA < 0)
								tempA = -tempA;
							tempA++;
							board[tempRow][0] = tempA;
						}
						tempRow--;
					}
				} else {
					tempRow = 1;
					while (tempRow <= 6) {
						if (board[tempRow][0] == 0) {
							tempA = random.nextInt() % colorCount;
							if (tempA < 0)
								tempA = -tempA;
							tempA++;
							board[tempRow][0] = tempA;
						}
						tempRow++;
					}
				}
				drawGame(renderer);
				break;

			case 6:
				drawGame(renderer);
				if (flyState == 2 || flyState == 0)
					screenState = 7;
				break;

			case 7:
				// Writes the thrown piece over the landing marker, then looks only for runs of
				// three or more 7 cells; any such run starts the special sequence at 85, and
				// otherwise the normal match pass runs in state 8.
				if (dropSide == 0) {
					if (board[1][1] == 10)
						board[1][1] = pieceType;
					if (board[1][0] == 7)
						garbageCount++;
				} else {
					if (board[6][1] == 10)
						board[6][1] = pieceType;
					if (board[6][0] == 7)
						garbageCount++;
				}
				matchFound = 0;
				tempCol = 1;
				while (tempCol <= 7) {
					tempRow = 1;
					while (tempRow <= 6) {
						if (board[tempRow][tempCol] == 7) {
							if (tempRow <= 5) {
								matchLength = 0;
								tempB = 1;
								while (tempB <= 6) {
									if (clearDirection[tempRow][tempCol] != 1) {
										if (board[tempRow][tempCol] != board[tempRow + tempB][tempCol])
											break;
										matchLength++;
									}
									tempB++;
								}
								if (matchLength >= 2) {
									matchFound = 1;
									tempB = 0;
									while (tempB <= matchLength) {
										if (clearMark[tempRow + tempB][tempCol] != 4)
											clearMark[tempRow + tempB][tempCol] = 4;
										tempB++;
									}
								}
							}
							if (tempCol >= 1) {
								matchLength = 0;
								tempB = 1;
								while (tempB <= 6) {
									if (clearDirection[tempRow][tempCol] != 2) {
										if (board[tempRow][tempCol] != board[tempRow][tempCol + tempB])
											break;
										matchLength++;
									}
									tempB++;
								}
								if (matchLength >= 2) {
									matchFound = 1;
									tempB = 0;
									while (tempB <= matchLength) {
										if (clearMark[tempRow][tempCol + tempB] != 4)
											clearMark[tempRow][tempCol + tempB] = 4;
										tempB++;
									}
								}
							}
						}
						tempRow++;
					}
					tempCol++;
				}

				if (matchFound == 0) {
					screenState = 8;
				} else {
					stateTimer = 5;
					screenState = 85;
					if (!soundOn)
						pendingSoundEvent = 1024;
				}
				drawGame(renderer);
				break;

			case 8:
				// Finds every run of three or more equal non-empty cells along both board
				// directions, marks them with clearMark 4, scores them and updates the goal
				// trackers; tempA ends at 1 if any run was found.
				tempA = 0;
				matchCount = 0;
				matchFound = 0;
				tempCol = 1;
				while (tempCol <= 7) {
					tempRow = 1;
					while (tempRow <= 6) {
						if (board[tempRow][tempCol] != 0) {
							if (tempRow <= 5) {
								// matchLength counts the equal cells after the starting one, so 2
								// means three in a row. A starting cell already marked in this
								// direction gets length 0, so a run is not counted again from its
								// middle.
								matchLength = 0;
								tempB = 1;
								while (tempB <= 6) {
									if (clearDirection[tempRow][tempCol] != 1) {
										if (board[tempRow][tempCol] != board[tempRow + tempB][tempCol])
											break;
										matchLength++;
									}
									tempB++;
								}

								// Plain gems in plain rounds score (10 + (matchLength - 2) * 10) *
								// (clearedCount + 1): a run of four in the second cascade step
								// scores 20 * 2 = 40. A run of 7 cells scores 1000 + (matchLength
								// - 2) * 500 in any round.
								if (matchLength >= 2) {
									if (board[tempRow][tempCol] == 7)
										matchFound = 1;
									// Goal mode 1 needs a run of at least four in targetColor;
									// mode 6 below needs five.
									if (matchLength >= 3 && boardMode == 1
											&& board[tempRow][tempCol] == targetColor) {
										savedBoardMode = boardMode;
										boardMode = 0;
										levelMode = 2;
									}
									// A run of five or more queues one 7 cell through
									// garbageCount.
									if (matchLength >= 4) {
										garbageCount++;
										if (boardMode == 6
												&& board[tempRow][tempCol] == targetColor) {
											savedBoardMode = boardMode;
											boardMode = 0;
											levelMode = 2;
										}
									}
									tempB = 0;
									// Only cells not yet marked add to clearedCells, so a cell in
									// both a horizontal and a vertical run counts once.
									while (tempB <= matchLength) {
										if (clearMark[tempRow + tempB][tempCol] != 4) {
											clearMark[tempRow + tempB][tempCol] = 4;
											clearDirection[tempRow + tempB][tempCol] = 1;
											clearedCells++;
											if (!soundOn)
												pendingSoundEvent = 16;
										}
										tempB++;
									}

									tempA = 1;
									// Every run adds 30 time in plain rounds or while time is low.
									if (boardMode == 0 || lowTimeFlag == 1)
										timeLeft += 30;
									if (boardMode == 0 && levelMode == 0) {
										if (matchFound == 1) {
											if (board[tempRow][tempCol] == 7) {
												popupScore = 1000 + (matchLength - 2)
														* 500;
												score = score + 1000
														+ (matchLength - 2) * 500;
											} else {
												popupScore = (10 + (matchLength - 2)
														* 10)
														* (clearedCount + 1);
												score += (10 + (matchLength - 2) * 10)
														* (clearedCount + 1);
											}
										} else {
											popupScore = (10 + (matchLength - 2) * 10)
													* (clearedCount + 1);
											score += (10 + (matchLength - 2) * 10)
													* (clearedCount + 1);
										}
										// The popup takes the first free slot of 15; when all are
										// busy none is shown, but the score still counts.
										for (tempIndex = 0; tempIndex <= 14; tempIndex++)
											if (popupActive[tempIndex] == 0) {
												popupActive[tempIndex] = 6;
												popupValue[tempIndex] = popupScore;
												popupX[tempIndex] = 30 + tempRow * 24
														+ 12;
												popupY[tempIndex] = 20 + tempCol * 24
														- 6 + tempRow % 2 * 3;
												break;
											}

										matchCount++;
									} else if (matchFound == 1
											&& board[tempRow][tempCol] == 7) {
										popupScore = 1000 + (matchLength - 2) * 500;
										score = score + 1000 + (matchLength - 2) * 500;
									}
									if (boardMode == 5) {
										if (board[tempRow][tempCol] == jewelColorA) {
											colorAFound = 1;
											lineFlash[0] = 4;
										}
										if (board[tempRow][tempCol] == jewelColorB) {
											colorBFound = 1;
											lineFlash[1] = 4;
										}
									}
									// A run of targetJewels[0] lets goal modes 3 and 4 restart the
									// sequence, and a run of targetJewels[jewelIndex] advances it;
									// both are judged after the pass.
									if (targetJewels[0] == board[tempRow][tempCol]) {
										firstJewelFound = 1;
										lineFlash[0] = 4;
									}
									if (targetJewels[jewelIndex] == board[tempRow][tempCol]) {
										wantedJewelFound = 1;
										lineFlash[jewelIndex] = 4;
									}
									runFound = 1;
									// Each run in a meter's colour adds 5 + clearedCount * 2 to
									// its fill, capped at 44 with the full flag set; a run in the
									// third cascade step (clearedCount 2) adds 9.
									if (board[tempRow][tempCol] == matchBoard[0][0]) {
										matchBoard[0][1] = matchBoard[0][1] + 5 + clearedCount
												* 2;
										if (matchBoard[0][1] >= 44) {
											matchBoard[0][1] = 44;
											matchBoard[0][2] = 1;
										}
									}
									if (board[tempRow][tempCol] == matchBoard[1][0]) {
										matchBoard[1][1] = matchBoard[1][1] + 5 + clearedCount
												* 2;
										if (matchBoard[1][1] >= 44) {
											matchBoard[1][1] = 44;
											matchBoard[1][2] = 1;
										}
									}
									if (board[tempRow][tempCol] == matchBoard[2][0]) {
										matchBoard[2][1] = matchBoard[2][1] + 5 + clearedCount
												* 2;
										if (matchBoard[2][1] >= 44) {
											matchBoard[2][1] = 44;
											matchBoard[2][2] = 1;
										}
									}
									dirtyFlag = 1;
								}
							}
							if (tempCol >= 1) {
								matchLength = 0;
								tempB = 1;
								while (tempB <= 6) {
									if (clearDirection[tempRow][tempCol] != 2) {
										if (board[tempRow][tempCol] != board[tempRow][tempCol + tempB])
											break;
										matchLength++;
									}
									tempB++;
								}

								if (matchLength >= 2) {
									if (board[tempRow][tempCol] == 7)
										matchFound = 1;
									if (matchLength >= 3 && boardMode == 1
											&& board[tempRow][tempCol] == targetColor) {
										savedBoardMode = boardMode;
										boardMode = 0;
										levelMode = 2;
									}
									if (matchLength >= 4) {
										garbageCount++;
										if (boardMode == 6
												&& board[tempRow][tempCol] == targetColor) {
											savedBoardMode = boardMode;
											boardMode = 0;
											levelMode = 2;
										}
									}
									tempB = 0;
									while (tempB <= matchLength) {
										if (clearMark[tempRow][tempCol + tempB] != 4) {
											clearMark[tempRow][tempCol + tempB] = 4;
											clearDirection[tempRow][tempCol + tempB] = 2;
											if (!soundOn)
												pendingSoundEvent = 16;
											clearedCells++;
										}
										tempB++;
									}

									tempA = 1;
									if (boardMode == 0 || lowTimeFlag == 1)
										timeLeft += 30;
									if (boardMode == 0 && levelMode == 0) {
										if (matchFound == 1) {
											if (board[tempRow][tempCol] == 7) {
												popupScore = 1000 + (matchLength - 2)
														* 500;
												score = score + 1000
														+ (matchLength - 2) * 500;
											} else {
												popupScore = (10 + (matchLength - 2)
														* 10)
														* (clearedCount + 1);
												score += (10 + (matchLength - 2) * 10)
														* (clearedCount + 1);
											}
										} else {
											popupScore = (10 + (matchLength - 2) * 10)
													* (clearedCount + 1);
											score += (10 + (matchLength - 2) * 10)
													* (clearedCount + 1);
										}
										for (tempIndex = 0; tempIndex <= 14; tempIndex++)
											if (popupActive[tempIndex] == 0) {
												popupActive[tempIndex] = 6;
												popupValue[tempIndex] = popupScore;
												popupX[tempIndex] = 30 + tempRow * 24;
												popupY[tempIndex] = 20 + tempCol * 24
														+ tempRow % 2 * 3;
												break;
											}

										matchCount++;
									} else if (matchFound == 1
											&& board[tempRow][tempCol] == 7) {
										popupScore = 1000 + (matchLength - 2) * 500;
										score = score + 1000 + (matchLength - 2) * 500;
									}
									if (boardMode == 5) {
										if (board[tempRow][tempCol] == jewelColorA) {
											lineFlash[0] = 4;
											colorAFound = 1;
										}
										if (board[tempRow][tempCol] == jewelColorB) {
											lineFlash[1] = 4;
											colorBFound = 1;
										}
									}
									if (targetJewels[0] == board[tempRow][tempCol]) {
										firstJewelFound = 1;
										lineFlash[0] = 4;
									}
									if (targetJewels[jewelIndex] == board[tempRow][tempCol]) {
										wantedJewelFound = 1;
										lineFlash[jewelIndex] = 4;
									}
									runFound = 1;
									if (board[tempRow][tempCol] == matchBoard[0][0]) {
										matchBoard[0][1] = matchBoard[0][1] + 5 + clearedCount
												* 2;
										if (matchBoard[0][1] >= 44) {
											matchBoard[0][1] = 44;
											matchBoard[0][2] = 1;
										}
									}
									if (board[tempRow][tempCol] == matchBoard[1][0]) {
										matchBoard[1][1] = matchBoard[1][1] + 5 + clearedCount
												* 2;
										if (matchBoard[1][1] >= 44) {
											matchBoard[1][1] = 44;
											matchBoard[1][2] = 1;
										}
									}
									if (board[tempRow][tempCol] == matchBoard[2][0]) {
										matchBoard[2][1] = matchBoard[2][1] + 5 + clearedCount
												* 2;
										if (matchBoard[2][1] >= 44) {
											matchBoard[2][1] = 44;
											matchBoard[2][2] = 1;
										}
									}
									dirtyFlag = 1;
								}
							}
						}
						tempRow++;
					}
					tempCol++;
				}

				// Outside plain rounds the meter fills are reset after every pass, so they only
				// build up in plain rounds.
				if (boardMode != 0) {
					matchBoard[0][1] = 0;
					matchBoard[1][1] = 0;
					matchBoard[2][1] = 0;
				}
				// No run ends the cascade at state 10; otherwise this step counts in clearedCount
				// and state 9 removes the marked cells.
				if (tempA == 0)
					screenState = 10;
				else {
					screenState = 9;
					clearedCount++;
					// In plain rounds each cascade step also adds 30 time and a life; goal rounds
					// give a life only at 0 lives.
					if (boardMode == 0) {
						timeLeft += 30;
						lives++;
						hitFlash = 4;
					} else {
						if (lives == 0) {
							lives++;
							hitFlash = 4;
						}
						if (timeLeft <= 0)
							timeLeft += 30;
					}
					// From the second cascade step on, a flash starts and goal rounds get 20 extra
					// time.
					if (clearedCount >= 2) {
						flashTimer2 = 8;
						flashOffset = 80;
						if (boardMode != 0)
							timeLeft += 20;
					}
					// Several runs in one pass earn (matchCount - 1) * 10 more, shown by the
					// sliding bonus: three runs give 20. matchCount only grows in plain rounds.
					if (matchCount >= 2) {
						score += (matchCount - 1) * 10;
						bonusValue = (matchCount - 1) * 10;
						bonusTimer = 10;
						bonusX = -50;
						bonusY = 22;
					}
					// Goal modes 2 and 7 light one box per cascade step and are met when
					// clearedCount reaches goalCount in one throw.
					if (boardMode == 7 || boardMode == 2)
						lineFlash[clearedCount - 1] = 4;
					if ((boardMode == 7 || boardMode == 2)
							&& clearedCount >= goalCount) {
						if (boardMode == 2)
							lineFlash[2] = 4;
						else
							lineFlash[3] = 4;
						savedBoardMode = boardMode;
						boardMode = 0;
						levelMode = 2;
						matchBoard[0][1] = 0;
						matchBoard[1][1] = 0;
						matchBoard[2][1] = 0;
					}
					// A scoring pass that holds the wanted colour advances jewelIndex, and the
					// goal is met at 3; a pass with only the first colour restarts at 1; any other
					// scoring pass resets to 0.
					if (boardMode == 3 || boardMode == 4) {
						if (runFound == 1) {
							if (wantedJewelFound == 1) {
								lineFlash[jewelIndex] = 4;
								jewelIndex++;
								if (jewelIndex >= 3) {
									savedBoardMode = boardMode;
									boardMode = 0;
									levelMode = 2;
								}
							} else if (firstJewelFound == 1) {
								jewelIndex = 1;
								lineFlash[0] = 4;
							} else {
								jewelIndex = 0;
							}
						}
						runFound = 0;
						wantedJewelFound = 0;
						firstJewelFound = 0;
					}
					// Goal mode 5 is met when both colours are matched before state 9 resets their
					// flags, that is within one cascade step.
					if (boardMode == 5 && colorAFound == 1 && colorBFound == 1) {
						savedBoardMode = boardMode;
						boardMode = 0;
						levelMode = 2;
					}
					// A run of 7 cells goes through states 80 to 82, which fall straight through
					// to state 9.
					if (matchFound == 1) {
						matchFound = 0;
						screenState = 80;
					}
				}
				drawGame(renderer);
				break;

			case 9:
				tempA = 0;
				// Every marked cell counts down once per frame, so a cell marked 4 is emptied on
				// the fourth frame. When no marks remain the board drops again in state 5, and the
				// mode 5 flags reset.
				for (tempCol = 7; tempCol >= 1; tempCol--)
					for (tempRow = 1; tempRow <= 6; tempRow++)
						if (clearMark[tempRow][tempCol] != 0) {
							clearMark[tempRow][tempCol]--;
							tempA = 1;
							if (clearMark[tempRow][tempCol] == 0) {
								board[tempRow][tempCol] = 0;
								clearDirection[tempRow][tempCol] = 0;
							}
						}

				if (tempA == 0) {
					screenState = 5;
					colorAFound = 0;
					colorBFound = 0;
				}
				drawGame(renderer);
				break;

			case 10:
				// A finished throw updates bestCombo, resets the cascade count and returns to
				// active play.
				if (clearedCount > bestCombo)
					bestCombo = clearedCount;
				clearedCount = 0;
				screenState = 1;
				break;

			case 30:
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0)
						screenState = 31;
				}
				drawGame(renderer);
				break;

			case 31:
				// Picks a random target colour and the goal kind from levelModeTable. Mode 3 takes
				// one of the 24 ordered triples, mode 4 repeats one colour 1 to 4 three times, and
				// mode 5 picks two colours, bumping the second when it equals the first.
				tempA = random.nextInt() % colorCount;
				if (tempA < 0)
					tempA = -tempA;
				tempA++;
				targetColor = tempA;
				boardMode = levelModeTable[levelNumber];
				goalCount = 3;
				levelMode = 0;
				jewelIndex = 0;
				if (boardMode == 3) {
					tempA = random.nextInt() % 24;
					if (tempA < 0)
						tempA = -tempA;
					targetJewels[0] = combinationTable[tempA * 3];
					targetJewels[1] = combinationTable[tempA * 3 + 1];
					targetJewels[2] = combinationTable[tempA * 3 + 2];
				}
				tempA = random.nextInt() % 4;
				if (tempA < 0)
					tempA = -tempA;
				if (boardMode == 4) {
					tempA++;
					targetJewels[0] = tempA;
					targetJewels[1] = tempA;
					targetJewels[2] = tempA;
				}
				if (boardMode == 5) {
					tempA = random.nextInt() % colorCount;
					if (tempA < 0)
						tempA = -tempA;
					tempA++;
					jewelColorA = tempA;
					tempA = random.nextInt() % colorCount;
					if (tempA < 0)
						tempA = -tempA;
					// With colorCount 4, colour A 3 and a draw of 2 (colour 3), tempA becomes (2 +
					// 1) % 4 = 3, so colour B is 4.
					if (jewelColorA == tempA + 1) {
						tempA++;
						tempA %= colorCount;
					}
					tempA++;
					jewelColorB = tempA;
				}
				if (boardMode == 7)
					goalCount = 4;
				drawGame(renderer);
				stateTimer = 20;
				flashTimer = 18;
				screenState = 32;
				break;

			case 32:
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0)
						screenState = 39;
				}
				drawGame(renderer);
				break;

			case 39:
				// Before the goal round starts, the meters are emptied and track 2 is queued when
				// sound is on.
				matchBoard[0][1] = 0;
				matchBoard[1][1] = 0;
				matchBoard[2][1] = 0;
				matchBoard[0][2] = 0;
				matchBoard[1][2] = 0;
				matchBoard[2][2] = 0;
				if (soundOn)
					pendingSoundEvent = 2;
				screenState = 1;
				break;

			case 50:
				soundCommand = 1;
				tempA = 0;
				// Copies the first 42 scatter offsets and speeds, one per board cell, then
				// launches the player from its spot toward the other side with vy -22 and gravity
				// 7.
				while (tempA <= 41) {
					offsetX[tempA] = offsetXTable[tempA];
					offsetY[tempA] = -offsetYTable[tempA];
					pieceVX[tempA] = pieceVXTable[tempA];
					pieceVY[tempA] = 14;
					tempA++;
				}

				playerX = columnPositions[columnSide];
				playerY = rowYPositions[rowIndex] + yOffset - 30;
				if (columnSide == 0)
					playerVx = 5;
				else
					playerVx = -5;
				playerGravity = 7;
				playerVy = -22;
				jumpStage = 0;
				screenState = 51;
				stateTimer = 20;
				drawGame(renderer);
				break;

			case 51:
				pendingSoundEvent = 4096;
				screenState = 52;
				// fall through

			case 52:
				tempA = 0;
				while (tempA <= 41) {
					// Every cell drifts by its speed each frame. The player's first landing at y
					// 150 bounces it up with -20 and undoes that frame's sideways step; the second
					// stops the fall and slides it at 6 per frame for 4 frames before state 53.
					offsetX[tempA] += pieceVX[tempA];
					offsetY[tempA] += pieceVY[tempA];
					tempA++;
				}

				playerVy += playerGravity;
				playerX += playerVx;
				playerY += playerVy;
				if (jumpStage == 0 && playerY >= 150) {
					playerY = 149;
					playerX -= playerVx;
					playerGravity = 7;
					playerVy = -20;
					jumpStage = 1;
				}
				if (jumpStage == 1 && playerY >= 150) {
					playerY = 149;
					if (columnSide == 0)
						playerVx = 6;
					else
						playerVx = -6;
					playerGravity = 0;
					playerVy = 0;
					jumpStage = 2;
					stateTimer = 4;
				}
				if (jumpStage == 2 && stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0) {
						stateTimer = 12;
						jumpStage = 3;
						screenState = 53;
					}
				}
				drawGame(renderer);
				break;

			case 53:
				// State 53 holds the last jump frame for 12 frames, then stops the sound and moves
				// on to the end screens.
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0) {
						soundCommand = 1;
						screenState = 56;
					}
				}
				drawGame(renderer);
				break;

			case 56:
				screenState = 57;
				pendingSoundEvent = 256;
				break;

			case 57:
				// The high score is written to record 1 only when beaten.
				if (score > highScore) {
					highScore = score;
					System.gc();
					saveRecord(1, 1, highScore);
				}
				stateTimer = 3;
				screenState = 58;
				break;

			case 58: {
				renderer.setColorRgb(0, 0, 0);
				renderer.fillRectScaled(0, 0, screenWidth, playAreaBottom, false);
				int tileWidth = sprites[42].getWidth();
				int tileHeight = sprites[42].getHeight();
				int tileX = 0;
				// Sprite 42 is tiled across the screen row by row; tileX is reset after each row
				// because the inner loop leaves it past the right edge.
				for (int tileY = 0; tileY < screenHeight; tileY += tileHeight) {
					for (; tileX < screenWidth; tileX += tileWidth)
						renderer.drawImage(sprites[42], tileX, tileY,
								Graphics.TOP | Graphics.LEFT, false);
					tileX = 0;
				}
				renderer.translate(0, 0);
				renderer.drawImage(sprites[40],
						(screenWidth - sprites[40].getWidth()) / 2,
						ScaledGraphics.scale(56), Graphics.TOP | Graphics.LEFT,
						false);
				drawDoubled(renderer, sprites[89], screenWidth / 2
						- sprites[89].getWidth() / 2 - 60, 2);
				renderer.setColorRgb(0, 0, 0);
				renderer.setFont(largeFont);
				String comboLines[] = splitText((new StringBuffer())
						.append(scoreTexts[0]).append(clearedCells)
						.toString(), screenWidth - 16, largeFont);
				String bestLines[] = splitText((new StringBuffer())
						.append(scoreTexts[1]).append(bestCombo)
						.toString(), screenWidth - 16, largeFont);
				// lineCount is the wrapped label lines plus two for the total's label and value,
				// and top places that block so it ends 10 pixels above the bottom.
				int lineCount = comboLines.length + bestLines.length + 2;
				int top = screenHeight - 10 - lineCount * fontHeightLarge;
				int line = 0;
				for (int i = 0; i < comboLines.length; i++)
					drawBorderedText(renderer, comboLines[i],
							8 + (screenWidth - largeFont.stringWidth(comboLines[i])) / 2 + 30,
							top + line++ * fontHeightLarge + 20, 255, 255, 255, 0, 0, 0, false);
				for (int i = 0; i < bestLines.length; i++)
					drawBorderedText(renderer, bestLines[i],
							(screenWidth - largeFont.stringWidth(bestLines[i])) / 2 + 38,
							top + line++ * fontHeightLarge + 18, 255, 255, 255, 0, 0, 0, false);
				drawBorderedText(renderer, scoreTexts[2],
						(screenWidth - largeFont.stringWidth(scoreTexts[2])) / 2 + 38,
						top + line++ * fontHeightLarge + 10 + 17, 255, 255, 255, 0, 0, 0, false);
				drawBorderedText(
						renderer,
						(new StringBuffer()).append("").append(score)
								.toString(),
						(screenWidth - largeFont.stringWidth((new StringBuffer())
								.append("").append(score).toString())) / 2 + 38,
						top + line * fontHeightLarge + 10 + 15, 255, 255,
						255, 0, 0, 0, false);
				if (stateTimer != 0)
					stateTimer--;
				renderer.translate(0, 0);
				break;
			}

			case 59:
				renderer.setColorRgb(0, 0, 0);
				renderer.fillRectScaled(0, 0, screenWidth, screenHeight, false);
				renderer.drawImage(sprites[84],
						(screenWidth - sprites[84].getWidth()) / 2,
						(screenHeight - sprites[84].getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT, false);
				// Sprite 84 stays for 32 frames, then the title returns with music stopped and a
				// 2-frame input delay.
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer <= 0) {
						screenState = 0;
						pendingSoundEvent = -1;
						exitTimer = 2;
					}
				}
				break;

			case 60:
				lowTimeFlag = 0;
				levelMode = 1;
				// 24 frames long: at 22 event 128 is queued, and at the end (levelNumber + 1) *
				// 1000 is added, 3000 for level index 2.
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 22)
						pendingSoundEvent = 128;
					if (stateTimer == 0) {
						stateTimer = 4;
						score += (levelNumber + 1) * 1000;
						screenState = 61;
					}
				}
				drawGame(renderer);
				break;

			case 61:
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0)
						screenState = 62;
				}
				drawGame(renderer);
				break;

			case 62:
				// convert the remaining lives into bonus points
				tempRow = 0;
				while (tempRow <= 2) {
					// Each pass takes 10 time and a life and adds 100 points, up to three passes
					// per frame, until time is at or below 0; 300 time gives 30 passes, 3000
					// points over 10 frames.
					if (timeLeft <= 0) {
						screenState = 63;
						stateTimer = 4;
					} else {
						lives--;
						timeLeft -= 10;
						if (timeLeft < 0) {
							screenState = 63;
							stateTimer = 4;
						} else {
							score += 100;
						}
					}
					tempRow++;
				}
				drawGame(renderer);
				break;

			case 63:
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0) {
						screenState = 64;
						// Level index 7 or higher goes to the final bonus at state 70 instead of
						// the next level, and drawGame is skipped once 70 is chosen.
						if (levelNumber >= 7) {
							screenState = 70;
							soundCommand = 1;
						}
					}
				}
				if (screenState != 70)
					drawGame(renderer);
				break;

			case 64:
				// Time refills by 50 per frame up to 1000, 20 frames from 0; once full, new meter
				// colours are picked from the easy triples before level index 3 and from the hard
				// ones after.
				if (timeLeft >= 1000) {
					timeLeft = 1000;
					if (levelNumber >= 3) {
						tempA = random.nextInt() % 7;
						if (tempA < 0)
							tempA = -tempA;
						matchBoard[0][0] = jewelGroupsHard[tempA * 3];
						matchBoard[1][0] = jewelGroupsHard[tempA * 3 + 1];
						matchBoard[2][0] = jewelGroupsHard[tempA * 3 + 2];
					} else {
						tempA = random.nextInt() % 4;
						if (tempA < 0)
							tempA = -tempA;
						matchBoard[0][0] = jewelGroupsEasy[tempA * 3];
						matchBoard[1][0] = jewelGroupsEasy[tempA * 3 + 1];
						matchBoard[2][0] = jewelGroupsEasy[tempA * 3 + 2];
					}
					stateTimer = 4;
					soundCommand = 1;
					screenState = 65;
				} else {
					timeLeft += 50;
					dirtyFlag = 1;
					if (timeLeft >= 1000)
						timeLeft = 1000;
				}
				drawGame(renderer);
				break;

			case 65:
				if (stateTimer != 0) {
					// Track 1 is queued on the first frame of this step when sound is on.
					if (soundOn && stateTimer == 4)
						pendingSoundEvent = 1;
					stateTimer--;
					if (stateTimer == 0) {
						levelNumber++;
						// The fifth colour joins refills from level index 2.
						if (levelNumber >= 2)
							colorCount = 5;
						screenState = 69;
					}
				}
				drawGame(renderer);
				break;

			case 69:
				levelMode = 0;
				screenState = 1;
				if (!soundOn)
					soundPlayer.stop();
				break;

			case 70:
				// The last level adds 10000 points and queues event 8192 before the final screen.
				score += 10000;
				pendingSoundEvent = 8192;
				screenState = 71;
				stateTimer = 15;
				break;

			case 71: {
				renderer.translate(0, 0);
				// Three bands of screenHeight / 3 + 1 = 81 pixels give a stepped backdrop.
				int band = screenHeight / 3 + 1;
				renderer.setColorRgb(0, 240, 230);
				renderer.fillRectScaled(0, 0, screenWidth, band, false);
				renderer.setColorRgb(0, 220, 210);
				renderer.fillRectScaled(0, band, screenWidth, band, false);
				renderer.setColorRgb(0, 200, 190);
				renderer.fillRectScaled(0, band * 2, screenWidth, band, false);
				renderer.drawImage(sprites[8],
						(screenWidth - sprites[8].getWidth()) / 2,
						(screenHeight - sprites[8].getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT, false);
				drawDoubled(renderer, sprites[95], 38, 2);
				drawDoubled(renderer, sprites[93], 79, 2);
				String bonusLines[] = splitText((new StringBuffer())
						.append(texts[47]).append(" 10000").toString(),
						screenWidth - 16, largeFont);
				int lineCount = bonusLines.length + 1;
				int top = screenHeight - 10 - lineCount * fontHeightLarge;
				currentText = texts[43];
				drawOutlinedText(
						renderer,
						currentText,
						(screenWidth - largeFont.stringWidth(currentText)) / 2,
						top, false);
				for (int i = 0; i < bonusLines.length; i++)
					drawOutlinedText(
							renderer,
							bonusLines[i],
							(screenWidth - largeFont
									.stringWidth(bonusLines[i]))
									/ 2, top
									+ fontHeightLarge * (i + 1),
							false);
				if (stateTimer != 0)
					stateTimer--;
				renderer.translate(0, 0);
				break;
			}

			case 73:
				soundCommand = 1;
				screenState = 56;
				break;

			case 80:
				screenState = 81;
				// fall through

			case 81:
				screenState = 82;
				// fall through

			case 82:
				screenState = 9;
				drawGame(renderer);
				break;

			case 85:
				// Counts the marks set in state 7 down for 5 frames while drawing, then moves to
				// 86 with the player in animation 7.
				for (tempCol = 7; tempCol >= 1; tempCol--)
					for (tempRow = 1; tempRow <= 6; tempRow++)
						if (clearMark[tempRow][tempCol] != 0)
							clearMark[tempRow][tempCol]--;

				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer <= 0) {
						screenState = 86;
						playerAnimState = 7;
						stateTimer = 10;
					} else {
						drawGame(renderer);
					}
				}
				break;

			case 86:
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0) {
						screenState = 87;
						stateTimer = 4;
					}
				}
				drawGame(renderer);
				break;

			case 87:
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0) {
						stateTimer = 18;
						slideTimer = 24;
						if (!soundOn)
							pendingSoundEvent = 2048;
						screenState = 88;
					}
				}
				drawGame(renderer);
				break;

			case 88:
				if (stateTimer != 0) {
					stateTimer--;
					if (stateTimer == 0)
						screenState = 89;
				}
				drawGame(renderer);
				break;

			case 89:
				// Every cell whose colour is none of the three meter colours and is not a 7 is
				// marked for clearing, earning 100 points and 5 time each; with meters 1, 2 and 3,
				// all 4s and 5s go. State 8 then scores runs as usual and state 9 removes
				// everything marked.
				for (tempCol = 1; tempCol <= 7; tempCol++)
					for (tempRow = 1; tempRow <= 6; tempRow++)
						if (board[tempRow][tempCol] != matchBoard[0][0]
								&& board[tempRow][tempCol] != matchBoard[1][0]
								&& board[tempRow][tempCol] != matchBoard[2][0]
								&& board[tempRow][tempCol] != 7) {
							clearMark[tempRow][tempCol] = 4;
							score += 100;
							timeLeft += 5;
						}

				screenState = 8;
				playerAnimState = 0;
				drawGame(renderer);
				break;

			case 100: {
				drawBackground(renderer, 5);
				int y = 0;
				int k;
				// The loop stops at the same height limit used when the pages were built; k ends
				// at the first line not shown, which decides whether the down arrow appears.
				for (k = helpPageStarts[helpPage];
					 k < helpCount && 21 + y < playAreaBottom - fontHeightLarge - 4; k++)
					if (helpLines[k].startsWith("[h]")) {
						renderer.setFont(largeFont);
						renderer.setColorRgb(84, 84, 84);
						renderer.drawString(helpLines[k].substring(3), 21, 21 + y,
								Graphics.TOP | Graphics.LEFT, false);
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(helpLines[k].substring(3), 20, 20 + y,
								Graphics.TOP | Graphics.LEFT, false);
						y += fontHeightLarge;
					} else {
						renderer.setFont(smallFont);
						renderer.setColorRgb(84, 84, 84);
						renderer.drawString(helpLines[k], 21, 21 + y,
								Graphics.TOP | Graphics.LEFT, false);
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(helpLines[k], 20, 20 + y,
								Graphics.TOP | Graphics.LEFT, false);
						y += fontHeightSmall;
					}

				// blinking arrows for more pages below and above
				if (animCounter++ % 8 != 4) {
					int arrow = ScaledGraphics.scale(10);
					if (k < helpCount) {
						renderer.drawRectScaled(screenWidth / 2 - 2,
								playAreaBottom - arrow, 5, 1, false);
						renderer.drawRectScaled(screenWidth / 2 - 1,
								playAreaBottom - (arrow - 1), 3, 1, false);
						renderer.drawRectScaled(screenWidth / 2,
								playAreaBottom - (arrow - 2), 1, 1, false);
					}
					if (helpPage != 0) {
						renderer.drawRectScaled(screenWidth / 2, arrow - 2, 1, 1, false);
						renderer.drawRectScaled(screenWidth / 2 - 1, arrow - 1, 3, 1, false);
						renderer.drawRectScaled(screenWidth / 2 - 2, arrow, 5, 1, false);
					}
				}
				renderer.setFont(largeFont);
				setMessage(texts[1], 0);
				setMessage(null, 1);
				break;
			}

			case 110:
				stateTimer = 9;
				screenState = 111;
				// fall through

			case 111:
				// Starting at 9, stateTimer is first drawn as 8 and the new game begins once it
				// reaches 0.
				if (stateTimer != 0)
					stateTimer--;
				if (stateTimer == 5) {
					posX = 179;
					posY = 54;
					velocityX = 12;
					velocityY = -24;
					gravity = 21;
				}
				drawTitle(renderer);
				if (stateTimer <= 0)
					screenState = 120;
				break;

			case 120:
				// start a new game with a random board
				for (tempCol = 0; tempCol <= 8; tempCol++) {
					for (tempRow = 1; tempRow <= 6; tempRow++) {
						tempA = random.nextInt() % 4;
						if (tempA < 0)
							tempA = -tempA;
						tempA++;
						board[tempRow][tempCol] = tempA;
						fallOffset[tempRow][tempCol] = 0;
						clearMark[tempRow][tempCol] = 0;
						clearDirection[tempRow][tempCol] = 0;
					}

				}

				for (tempRow = 1; tempRow <= 6; tempRow++)
					board[tempRow][8] = 9;

				tempA = random.nextInt() % 4;
				if (tempA < 0)
					tempA = -tempA;
				matchBoard[0][0] = jewelGroupsEasy[tempA * 3];
				matchBoard[1][0] = jewelGroupsEasy[tempA * 3 + 1];
				matchBoard[2][0] = jewelGroupsEasy[tempA * 3 + 2];
				matchBoard[0][1] = 0;
				matchBoard[1][1] = 0;
				matchBoard[2][1] = 0;
				matchBoard[0][2] = 0;
				matchBoard[1][2] = 0;
				matchBoard[2][2] = 0;
				targetJewels[0] = 0;
				targetJewels[1] = 0;
				targetJewels[2] = 0;
				targetJewels[3] = 0;
				targetJewels[4] = 0;
				for (tempCol = 0; tempCol <= 14; tempCol++)
					popupActive[tempCol] = 0;

				columnSide = 0;
				rowIndex = 0;
				score = 0;
				frameOffset = 0;
				playerAnimState = 0;
				boardMode = 0;
				savedBoardMode = boardMode;
				levelNumber = 0;
				cachedCharacter = -1;
				colorAFound = 0;
				colorBFound = 0;
				levelMode = 0;
				timeLeft = 1000;
				lives = 5;
				hitFlash = 0;
				colorCount = 4;
				clearedCount = 0;
				flashTimer2 = 0;
				idleTimer = 0;
				bestCombo = 0;
				clearedCells = 0;
				garbageCount = 0;
				slideTimer = 0;
				lowTimeFlag = 0;
				// introTimer 10 holds keys for 10 frames and inputLock 15 holds the time drain for
				// 15.
				introTimer = 10;
				inputLock = 15;
				if (soundOn)
					pendingSoundEvent = 1;
				screenState = 1;
				hasFlag = 0;
				break;

			case 300: {
				drawBackground(renderer, 5);
				int y = 0;
				scrollCounter++;
				int k;
				for (k = infoPageStarts[infoPage];
					 k < infoCount && 21 + y < playAreaBottom - fontHeightLarge - 4; k++)
					if (infoLines[k].startsWith("[h]")) {
						renderer.setFont(largeFont);
						renderer.setColorRgb(84, 84, 84);
						renderer.drawString(infoLines[k].substring(3), 21, 21 + y,
								Graphics.TOP | Graphics.LEFT, false);
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(infoLines[k].substring(3), 20, 20 + y,
								Graphics.TOP | Graphics.LEFT, false);
						y += fontHeightLarge;
					} else if (infoLines[k].startsWith("[scroll]")) {
						// A "[scroll]" line is drawn twice, one period (text width + 16) apart,
						// shifted left by scrollCounter mod period, so it wraps without a gap; a
						// 400-pixel text has period 416.
						String text = infoLines[k].substring(8);
						int period = smallFont.stringWidth(text) + 16;
						renderer.setFont(smallFont);
						renderer.setColorRgb(84, 84, 84);
						renderer.drawString(text, 21 - scrollCounter % period, 21 + y,
								Graphics.TOP | Graphics.LEFT,
								false);
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(text, 20 - scrollCounter % period, 20 + y,
								Graphics.TOP | Graphics.LEFT,
								false);
						renderer.setColorRgb(84, 84, 84);
						renderer.drawString(text, 21 + period - scrollCounter % period, 21 + y,
								Graphics.TOP | Graphics.LEFT,
								false);
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(text, 20 + period - scrollCounter % period, 20 + y,
								Graphics.TOP | Graphics.LEFT,
								false);
						y += fontHeightSmall;
					} else {
						renderer.setFont(smallFont);
						renderer.setColorRgb(84, 84, 84);
						renderer.drawString(infoLines[k], 21, 21 + y,
								Graphics.TOP | Graphics.LEFT, false);
						renderer.setColorRgb(255, 255, 255);
						renderer.drawString(infoLines[k], 20, 20 + y,
								Graphics.TOP | Graphics.LEFT, false);
						y += fontHeightSmall;
					}

				if (animCounter++ % 8 != 4) {
					int arrow = ScaledGraphics.scale(10);
					if (k < infoCount) {
						renderer.drawRectScaled(screenWidth / 2 - 2,
								playAreaBottom - arrow, 5, 1, false);
						renderer.drawRectScaled(screenWidth / 2 - 1,
								playAreaBottom - (arrow - 1), 3, 1, false);
						renderer.drawRectScaled(screenWidth / 2,
								playAreaBottom - (arrow - 2), 1, 1, false);
					}
					if (infoPage != 0) {
						renderer.drawRectScaled(screenWidth / 2, arrow - 2, 1, 1, false);
						renderer.drawRectScaled(screenWidth / 2 - 1, arrow - 1, 3, 1, false);
						renderer.drawRectScaled(screenWidth / 2 - 2, arrow, 5, 1, false);
					}
				}
				renderer.setFont(largeFont);
				setMessage(texts[1], 0);
				setMessage(null, 1);
				break;
			}

			case 301: {
				drawBackground(renderer, 5);
				String lines[] = splitText(texts[44], screenWidth - 10, largeFont);
				renderer.setColorRgb(255, 255, 255);
				for (int i = 0; i < lines.length; i++)
					renderer.drawString(
							lines[i],
							(screenWidth - largeFont.stringWidth(lines[i])) / 2,
							(screenHeight - fontHeightLarge) / 2 + i
									* fontHeightLarge,
							Graphics.TOP | Graphics.LEFT, false);
				break;
			}

			case 400:
				drawGame(renderer);
				// countdown runs 3 frames, then shows texts[1] and texts[4] as the soft labels
				// whose keys updateGame's state 400 waits for.
				if (countdown > 0) {
					countdown--;
					if (countdown == 0) {
						setMessage(texts[1], 0);
						setMessage(texts[4], 1);
					}
				}
				renderer.setColorRgb(0, 255, 255);
				renderer.fillRectScaled(ScaledGraphics.scale(19),
						ScaledGraphics.scale(19 + yOffset),
						ScaledGraphics.scale(200) + 2,
						ScaledGraphics.scale(180) + 2, false);
				renderer.setColorRgb(0, 128, 0);
				renderer.fillRectScaled(ScaledGraphics.scale(19) + 1,
						ScaledGraphics.scale(19 + yOffset) + 1,
						ScaledGraphics.scale(200),
						ScaledGraphics.scale(180), false);
				if (boardMode == 0)
					renderer.drawImage(sprites[40],
							(screenWidth - sprites[40].getWidth()) / 2 - 35,
							ScaledGraphics.scale(24 + yOffset),
							Graphics.TOP | Graphics.LEFT, false);
				else
					drawBackground(renderer);
				currentText = texts[49];
				renderer.setColorRgb(0, 0, 0);
				renderer.drawString(currentText,
						(screenWidth - largeFont.stringWidth(currentText)) / 2 - 40,
						ScaledGraphics.scale(160 + yOffset * 2) - fontHeightLarge + 1,
						Graphics.TOP | Graphics.LEFT, false);
				renderer.setColorRgb(255, 255, 255);
				renderer.drawString(currentText,
						(screenWidth - largeFont.stringWidth(currentText)) / 2 - 40,
						ScaledGraphics.scale(160 + yOffset * 2) - fontHeightLarge,
						Graphics.TOP | Graphics.LEFT, false);
				break;

			default:
				break;
			}
		}
		// The soft key bar and sound icon are drawn over every screen except the splash.
		if (gameState != stateSplash)
			drawHud(renderer);
	}

	private void loadSprites() {
		try {
			System.gc();
			// obj.dat holds a 2-byte big-endian image count, one 2-byte big-endian size per image,
			// then the images back to back, each decoded from exactly its size. An image that
			// fails to decode stays null and loading goes on; each one bumps loadedCount and
			// repaints so the progress bar advances.
			InputStream inputstream = getClass().getResourceAsStream("obj.dat");
			byte abyte0[] = new byte[2];
			inputstream.read(abyte0);
			int num = 0;
			num |= (abyte0[0] & 0xff) << 8;
			num |= abyte0[1] & 0xff;
			int i1 = 0;
			int sizes[] = new int[num];
			for (i1 = 0; i1 < num; i1++) {
				inputstream.read(abyte0);
				sizes[i1] = 0;
				sizes[i1] |= (abyte0[0] & 0xff) << 8;
				sizes[i1] |= abyte0[1] & 0xff;
			}

			sprites = new Image[num];
			for (i1 = 0; i1 < num; i1++) {
				System.gc();
				byte abyte1[] = new byte[sizes[i1]];
				inputstream.read(abyte1);
				try {
					sprites[i1] = Image.createImage(abyte1, 0, sizes[i1]);
				} catch (Exception exception) {
				}
				loadedCount++;
				repaint();
				serviceRepaints();
			}

			inputstream.close();
			System.gc();
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * block.dat has the same layout as obj.dat and fills blockSprites.
	 */
	private void loadBlocks() {
		try {
			System.gc();
			InputStream inputstream = getClass().getResourceAsStream(
					"block.dat");
			byte abyte0[] = new byte[2];
			inputstream.read(abyte0);
			int num = 0;
			num |= (abyte0[0] & 0xff) << 8;
			num |= abyte0[1] & 0xff;
			int k = 0;
			int sizes[] = new int[num];
			for (k = 0; k < num; k++) {
				inputstream.read(abyte0);
				sizes[k] = 0;
				sizes[k] |= (abyte0[0] & 0xff) << 8;
				sizes[k] |= abyte0[1] & 0xff;
			}

			blockSprites = new Image[num];
			for (k = 0; k < num; k++) {
				System.gc();
				byte abyte1[] = new byte[sizes[k]];
				inputstream.read(abyte1);
				try {
					blockSprites[k] = Image.createImage(abyte1, 0, sizes[k]);
				} catch (Exception exception) {
				}
				loadedCount++;
				repaint();
				serviceRepaints();
			}

			inputstream.close();
			System.gc();
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * boss.dat starts with an 8-byte entry per level: a 4-byte big-endian offset and a 4-byte
	 * size. After a level's entry is read the stream sits at level * 8 + 8, and the offset is
	 * skipped from there, so it counts from the end of that entry. Level 2 reads bytes 16..23 and
	 * skips from 24.
	 */
	private void loadBossImage(int level) {
		InputStream inputstream = null;
		try {
			inputstream = getClass().getResourceAsStream("boss.dat");
			inputstream.skip(level * 8);
			byte abyte0[] = new byte[4];
			inputstream.read(abyte0);
			int offset = (abyte0[0] & 0xff) << 24 | (abyte0[1] & 0xff) << 16
					| (abyte0[2] & 0xff) << 8 | abyte0[3] & 0xff;
			inputstream.read(abyte0);
			int size = (abyte0[0] & 0xff) << 24 | (abyte0[1] & 0xff) << 16
					| (abyte0[2] & 0xff) << 8 | abyte0[3] & 0xff;
			byte abyte1[] = new byte[size];
			inputstream.skip(offset);
			inputstream.read(abyte1);
			inputstream.close();
			bossImage = Image.createImage(abyte1, 0, size);
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Translates by the difference between the target and the offsets g reports, so several calls
	 * with the same target leave the origin at that one position.
	 */
	private static void translateOrigin(ScaledGraphics g, int x2, int y2) {
		g.translate(x2 - g.getOffsetX(), y2
				- g.getOffsetY());
	}

	/**
	 * Sends this frame's pendingSoundEvent (0 when nothing was asked) to SoundPlayer and records
	 * which looping track applySoundFlags should restore: 1 and 2 keep flags 1 and 2, 128 gives 4,
	 * 256 gives 3, and 4, 512, 8192 or soundCommand 1 clear it. The event is then consumed, so
	 * each request goes out once.
	 */
	private void forwardSoundEvent() {
		if (musicSetting == 2) {
			pendingSoundEvent = -1;
			return;
		}
		soundPlayer.requestTrack(pendingSoundEvent);
		if (pendingSoundEvent == 1)
			savedSoundFlags = 1;
		if (pendingSoundEvent == 2)
			savedSoundFlags = 2;
		if (pendingSoundEvent == 4)
			savedSoundFlags = 0;
		if (pendingSoundEvent == 128)
			savedSoundFlags = 4;
		if (pendingSoundEvent == 256)
			savedSoundFlags = 3;
		if (pendingSoundEvent == 512)
			savedSoundFlags = 0;
		if (pendingSoundEvent == 8192)
			savedSoundFlags = 0;
		if (soundCommand != 0) {
			if (soundCommand == 1)
				savedSoundFlags = 0;
			soundCommand = 0;
			pendingSoundEvent = 0;
		}
		pendingSoundEvent = 0;
	}

	/**
	 * Each band is blended with ratio band * step, capped at 255, so with step 5 band 10 is at ratio 50.
	 */
	private void drawBackground(ScaledGraphics gfx, int step) {
		translateOrigin(gfx, 0, 0);
		int bands = ScaledGraphics.scale(30);
		// bandHeight adds 1 to the integer quotient so the bands cover the full height.
		int bandHeight = screenHeight / bands + 1;
		for (int band = 0; band <= bands; band++) {
			gfx.setColor(blendColor(102, 204, 255, 0, 0, 255, band * step));
			gfx.fillRectScaled(0, bandHeight * band, screenWidth, bandHeight, false);
		}

	}

	private int blendColor(int fromR, int fromG, int fromB, int toR, int toG,
			int toB, int ratio) {
		if (ratio > 255)
			ratio = 255;
		// Mixes channel by channel out of 255: ratio 50 from (102, 204, 255) toward (0, 0, 255)
		// gives (205 * 102 / 255, 205 * 204 / 255, 255) = (82, 164, 255).
		return packRgb(((255 - ratio) * fromR + ratio * toR) / 255,
				((255 - ratio) * fromG + ratio * toG) / 255,
				((255 - ratio) * fromB + ratio * toB) / 255);
	}

	private static int packRgb(int r, int g, int b) {
		// Packs channels as 0xRRGGBB; (255, 0, 0) becomes 16711680.
		return r * 65536 + g * 256 + b;
	}

	/**
	 * all.txt is a run of UTF strings: the five language names first, then a block of 61 strings
	 * per language; only the names are read here.
	 */
	private final void loadMenuTexts() {
		DataInputStream datainputstream = null;
		menuItems = new String[5];
		try {
			datainputstream = new DataInputStream(getClass()
					.getResourceAsStream("/all.txt"));
			for (int i = 0; i < 5; i++)
				menuItems[i] = datainputstream.readUTF();

		} catch (Throwable throwable) {
			return;
		} finally {
			if (datainputstream != null)
				try {
					datainputstream.close();
				} catch (Exception exception) {
				}
		}
	}

	private final void loadTexts() {
		DataInputStream datainputstream = null;
		texts = new String[61];
		try {
			datainputstream = new DataInputStream(getClass()
					.getResourceAsStream("/all.txt"));
			for (int i = 0; i < 5; i++) {
				datainputstream.readUTF();
			}

			// Skips the blocks of earlier languages: for language index 2 that is 5 + 122 strings
			// before reading begins.
			for (int i = 0; i < 61 * menuIndex; i++) {
				datainputstream.readUTF();
			}

			System.out.println("Reading texts");
			for (int i = 0; i < 61; i++) {
				texts[i] = datainputstream.readUTF();
				System.out.println((new StringBuffer()).append("").append(i)
						.append(" - ").append(texts[i]).toString());
			}

		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append(">>ERR reading texts: ")
					.append(exception.getMessage()).toString());
			exception.printStackTrace();
			return;
		} finally {
			if (datainputstream != null)
				try {
					datainputstream.close();
				} catch (Exception exception1) {
				}
		}
	}

	private void drawMenu(ScaledGraphics g) {
		g.setColorRgb(0, 0, 0);
		g.fillRectScaled(0, 0, screenWidth, screenHeight, false);
		// Five entries spaced (218 - fontHeightLarge) / 5 apart; the current language is yellow,
		// the others light grey.
		for (int i = 0; i < 5; i++)
			if (menuIndex == i) {
				g.setColorRgb(255, 255, 0);
				drawCenteredText(
						g,
						menuItems[i],
						(playAreaBottom - fontHeightLarge) / 5 * (i + 1) + 8);
			} else {
				g.setColorRgb(220, 220, 220);
				drawCenteredText(
						g,
						menuItems[i],
						(playAreaBottom - fontHeightLarge) / 5 * (i + 1) + 8);
			}

	}

	/**
	 * Up and down wrap through the five languages and update the left label, fire starts loading
	 * in that language through stateStart, and the left soft key (0x20000) quits.
	 */
	private void updateMenu() {
		if (UP == lastKey || KEY_NUM2 == lastKey) {
			if (menuIndex == 0)
				menuIndex = 4;
			else
				menuIndex--;
			showMenuItem();
			return;
		}
		if (DOWN == lastKey || KEY_NUM8 == lastKey) {
			if (menuIndex == 4)
				menuIndex = 0;
			else
				menuIndex++;
			showMenuItem();
			return;
		}
		if (FIRE == lastKey || KEY_NUM5 == lastKey) {
			gameState = stateStart;
			setMessage(null, 0);
			return;
		}
		if (131072 == lastKey)
			midlet.notifyDestroyed();
	}

	private void showMenuItem() {
		setMessage(menuLabels[menuIndex], 0);
	}

	private void drawSplash(ScaledGraphics g) {
		try {
			g.setColorRgb(0, 0, 0);
			g.fillRectScaled(0, 0, screenWidth, screenHeight, false);
			if (logoImage == null)
				logoImage = Image.createImage("/logo.png");
			g.drawImage(logoImage,
					(screenWidth - logoImage.getWidth()) / 2,
					(screenHeight - logoImage.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT, false);
		} catch (Exception e) {
		}
	}

	private void drawHud(ScaledGraphics g) {
		translateOrigin(g, 0, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColorRgb(255, 255, 255);
		if (messages[0] != null)
			g.drawString(messages[0], 3, playAreaBottom + 1,
					Graphics.TOP | Graphics.LEFT, false);
		if (messages[1] != null)
			g.drawString(
					messages[1],
					screenWidth - 1 - largeFont.stringWidth(messages[1]),
					playAreaBottom + 1,
					Graphics.TOP | Graphics.LEFT, false);
		// The bottom-right icon shows sprite 114 with music off, 112 with sound on and 113
		// otherwise, only during active play.
		int k1 = 113;
		if (musicSetting == 2)
			k1 = 114;
		else if (soundOn)
			k1 = 112;
		if (screenState == 1)
			g.drawImage(sprites[k1],
					screenWidth - sprites[k1].getWidth() - 2,
					playAreaBottom + 1 + 2,
					Graphics.TOP | Graphics.LEFT, false);
	}

	private void stepBounce() {
		if (bounceIndex == 0 || bounceIndex >= bounceOffsets.length - 1)
			bounceIndex = 0;
		else
			bounceIndex++;
	}

	private void resetBounce() {
		bounceIndex = 1;
	}

	/**
	 * Index 0 is the left soft label, 1 the right; drawHud shows them every frame.
	 */
	private void setMessage(String s, int i) {
		messages[i] = s;
	}

	// wraps text at spaces so each line fits the given width; '\n' forces a break
	private static String[] splitText(String s, int maxWidth, Font font) {
		String lines[] = null;
		int lineStart = 0;
		int count = 0;
		int width = 0;
		int lastBreak = 0;
		splitBuffer = new String[16];
		// Only spaces and newlines are break points. At each one, if the text since lineStart is
		// already as wide as maxWidth, the line is cut at the previous break point; a newline that
		// fits cuts right there. For "aa bb cc" where "aa bb" is too wide, the second space emits
		// "aa" and the next line starts at "bb".
		for (int pos = 0; pos < s.length(); pos++)
			if (s.charAt(pos) == ' ' || s.charAt(pos) == '\n') {
				width = font.stringWidth(s.substring(lineStart, pos));
				if (width >= maxWidth) {
					splitBuffer[count++] = s.substring(lineStart, lastBreak);
					lineStart = lastBreak + 1;
				} else if (s.charAt(pos) == '\n') {
					splitBuffer[count++] = s.substring(lineStart, pos);
					lineStart = pos + 1;
				}
				lastBreak = pos;
			}

		width = font.stringWidth(s.substring(lineStart, s.length() - 1));
		if (width >= maxWidth) {
			splitBuffer[count++] = s.substring(lineStart, lastBreak);
			lineStart = lastBreak + 1;
		}
		// Whatever remains after the last cut becomes the final line, so the result has at least
		// one line; the 16-slot buffer holds at most 16.
		splitBuffer[count++] = s.substring(lineStart);
		lines = new String[count];
		System.arraycopy(splitBuffer, 0, lines, 0, lines.length);
		return lines;
	}

}
