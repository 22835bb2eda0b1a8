/*
 * Runs a board-and-question game on a full-screen GameCanvas from one game thread. run loads the
 * packed index, strings, tiles and sounds, then loops: it drains queued keys, advances a smoothed
 * clock, updates the menus or the game, and waits until paint has drawn the frame. Tiles are
 * rebuilt as uncompressed PNG files in imageBuffer, with rotated and mirrored variants, before the
 * platform decodes them. Every screen's text goes through wrapLines, whose runs and inline items
 * drawLines paints later. Game flow follows screenState, and cardState on the question card.
 * Options, scores, roster, question usage and a saved game persist in record stores.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Built on first use by buildCrcTable when updateCrc first runs. It holds 256 entries for the
   * byte-at-a-time CRC that every PNG chunk ends with.
   */
  public static int[] crcTable;
  /**
   * writeChunk sets this to -1 before each chunk and writes its complement after the type and data
   * have been folded in.
   */
  public static int runningCrc;
  /**
   * Write cursor into imageBuffer while encodePng assembles a file. It is reset to 0 at the start
   * of each encode, so the PNG always starts at index 0.
   */
  public static int pngWritePos;
  public static int pngLength;
  /**
   * Set by encodePng from the palette byte. It also tells mirrorImage and rotateImage whether a
   * pixel takes four bytes or one.
   */
  public static boolean tileHasAlpha;
  /**
   * Four-byte chunk type tags passed to writeChunk, which writes each tag and includes it in the
   * chunk's CRC.
   */
  public static final byte[] chunkTypeIhdr = "IHDR".getBytes();
  public static final byte[] chunkTypePlte = "PLTE".getBytes();
  public static final byte[] chunkTypeTrns = "tRNS".getBytes();
  public static final byte[] chunkTypeIend = "IEND".getBytes();
  public static final byte[] chunkTypeIdat = "IDAT".getBytes();
  /**
   * One array of RGB565 entries per palette, read from resource "p". loadPalette never fills entry
   * 0, so it stays 0, and encodePng starts expanding from entry 1.
   */
  public static short[][] colorPalettes;
  /**
   * Guards loadPalette so resource "p" is read only once successfully.
   */
  public static boolean palettesLoaded = false;
  /**
   * Staging area for the data of one chunk. IHDR, PLTE, tRNS, each deflate block and the checksum
   * trailer are all built here in turn, so each chunk overwrites the last.
   */
  public static byte[] chunkDataBuffer = new byte[4096];
  /**
   * Holds both the raw tile pixels and the PNG built from them. loadTile places pixels at the
   * tail, and encodePng writes the file from index 0 upward while reading pixels further along, so
   * the growing PNG must stay behind the pixels still to be read.
   */
  public static byte[] imageBuffer = new byte[233474];
  /**
   * Palette of the tile being built. 255 means the pixels are four-byte RGBA values rather than
   * palette indexes.
   */
  public static int tilePaletteIndex;
  /**
   * Set by rotateImage so that encodePng writes width and height swapped. mirrorImage and loadTile
   * clear it.
   */
  public static boolean tileTransposed;
  public static int tileWidth;
  public static int tileHeight;
  /**
   * Untouched copy of the current tile's raw pixels, taken by backupTilePixels. Every variant is
   * rebuilt from this copy.
   */
  public static byte[] tileSourcePixels = new byte[233474];
  /**
   * Offset in imageBuffer where the current tile's raw bytes begin. transformImage writes each
   * variant back over this same region.
   */
  public static int rawTileStart;
  /**
   * Image slots. Tile groups fill ranges of slots with base images followed by their variants, and
   * initLayout makes 220 and 221 mutable card images. A slot stays null until it is loaded or
   * created.
   */
  public static Image[] images = new Image[222];
  public static int[] tileVariantModes = new int[220];
  public static int tilePixelOffset;
  /**
   * soundEndTime is the gameTime until which the last non-type-3 sound counts as playing, and
   * soundPriority is that sound's priority. playSound compares a new sound against both.
   */
  public static int soundEndTime = 0;
  public static int soundPriority = 0;
  /**
   * One state per sound group: 0 not requested, 1 requested but not loaded, 2 loaded.
   */
  public static byte[] soundGroupStates;
  /**
   * The single Player created on demand for sounds kept as raw bytes. Starting another such sound
   * closes this one first.
   */
  public static Player streamPlayer;
  /**
   * Level from 0 to 100 that setVolume pushes to every player's VolumeControl. Newly created
   * players also get it.
   */
  public static int volume = 100;
  /**
   * Nine sound slots. Each is null, a prefetched Player for type 3 sounds, or the raw bytes of a
   * sound that playSound wraps in streamPlayer.
   */
  public static Object[] soundData;
  public static boolean soundInitialized = false;
  /**
   * Four fonts indexed by getFont: ids 0, 1 and 2 are proportional bold in small, medium and
   * large, and id 16 is small plain.
   */
  public static Font fontSmallBold = Font.getFont(64, 1, 8);
  public static Font fontMediumBold = Font.getFont(64, 1, 0);
  public static Font fontLargeBold = Font.getFont(64, 1, 16);
  public static Font fontSmallPlain = Font.getFont(0, 0, 8);
  /**
   * Colour of the four offset copies drawText draws behind outlined text. Several colour tags in
   * getItemColor change it while a layout is drawn.
   */
  public static int outlineColor;
  /**
   * Caches the font id last set on fontGraphics during frame fontFrame, so applyFont can skip
   * redundant setFont calls. paint resets currentFontId, so each paint sets the font at least
   * once.
   */
  public static int currentFontId = -1;
  public static int fontFrame = -1;
  public static Graphics fontGraphics = null;
  /**
   * Last clip rectangle, kept so applyClip can push it to graphics again after graphics is
   * swapped.
   */
  public static int clipX = 0;
  public static int clipY = 0;
  public static int clipWidth = 240;
  public static int clipHeight = 320;
  public static int frameCount;
  /**
   * Smoothed milliseconds since startTime, advanced by updateFrameTiming. Blinking, pulsing
   * colours and the intro timeline read it.
   */
  public static int gameTime;
  /**
   * Sum of frameDelta while a game runs and timerPaused is clear. The card states, answer timer
   * and score animations are timed against it.
   */
  public static int playTime;
  /**
   * Milliseconds gameTime advanced during the last frame. It is never negative, and it becomes 10
   * after a real-time jump of more than a second.
   */
  public static int frameDelta;
  /**
   * Flips every 300 ms of gameTime. Cursors, markers and arrows blink with it, and several
   * handlers set it back on so a moved cursor shows at once.
   */
  public static boolean blinkOn;
  public static int lastBlinkTime;
  public static boolean timerPaused;
  public static int realTime;
  public static int lastGameTime;
  public static int sampleCount;
  /**
   * Mean spacing of the stamps held in frameTimes, the base step gameTime advances by each frame.
   */
  public static int averageFrameTime;
  public static int startTime;
  /**
   * The last four realTime stamps, oldest first. sampleCount says how many of them are valid.
   */
  public static int[] frameTimes = new int[4];
  // [0] sound on, [1] vibration on, [2] volume
  public static byte[] options;
  /**
   * One type code per sound from resource "i". 0 means no sound, 3 is kept as a prefetched Player,
   * other codes are kept as bytes, and getMimeType maps codes to MIME types.
   */
  public static byte[] soundTypes;
  // menu definitions: item records start at 378, menu records at 287, menu index at 363
  public static short[] dataShorts;
  /**
   * 139 ints from resource "i". dataInts[0] is the offset of the string table in resource "l",
   * entries from 112 are sound offsets in resource "s", entries from 121 are durations, and
   * entries from 130 are byte sizes.
   */
  public static int[] dataInts;
  /**
   * Set once loadData has read the options, index and strings. Until then advanceFrame does
   * nothing, so loading cannot repaint too early.
   */
  public static boolean started;
  /**
   * Volume read from the options record, held aside until command 9 turns sound on.
   */
  public static byte savedVolume;
  /**
   * Set by showLoading so the next paint draws the small loading box instead of the full loading
   * screen. paintScreen and wrapLines clear it.
   */
  public static boolean loadingPending;
  public static int loadingDots;
  /**
   * The one open resource stream. openResource closes any earlier stream before replacing it, so
   * only one resource is read at a time.
   */
  public static DataInputStream dataIn;
  /**
   * All 2805 strings, read in one pass by loadStrings. Menu labels, messages, questions and
   * answers are all addressed by index into this array.
   */
  public static String[] strings = new String[2805];
  /**
   * Key events from the UI thread, queued until processKeyQueue drains them on the game thread.
   * Codes are stored plus 50, so key codes -50 to 60 become indexes 0 to 110 of keyStates.
   */
  public static int[] keyQueue = new int[20];
  public static boolean[] keyStates = new boolean[111];
  public static boolean[] keyQueuePressed = new boolean[20];
  public static int keyQueueLength = 0;
  /**
   * Set by every key event. The wait-for-paint loops keep yielding while it is set, so a key that
   * arrives during the wait lengthens it.
   */
  public static boolean keyEventPending;
  /**
   * Target of all drawing helpers. It is the screen during paint, or a card image between
   * selectTileGraphics and restoreScreenGraphics.
   */
  public static Graphics graphics;
  public static Graphics screenGraphics;
  /**
   * Handshake with paint. requestRepaint clears paintDone and sets needsRedraw; paint draws only
   * while needsRedraw is set and then sets paintDone, which the game thread spins on.
   */
  public static boolean needsRedraw = false;
  public static boolean paintDone;
  /**
   * Scratch streams shared by every record store reader and writer. Each user creates fresh ones
   * and sets them back to null when done.
   */
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static ByteArrayInputStream byteIn;
  public static DataInputStream dataStream;
  /**
   * A game session exists, even while the pause menu covers it.
   */
  public static boolean inGame;
  /**
   * The game is being updated and drawn instead of the menus. It is false while a menu is open and
   * while editText runs.
   */
  public static boolean gameRunning;
  public static boolean drawingLoading;
  /**
   * Set between hideNotify and showNotify. run only polls while it is set, so nothing is updated
   * or painted.
   */
  public static boolean hidden;
  /**
   * Asks run to request a repaint and wait for it after this update.
   */
  public static boolean repaintNeeded;
  public static GameMidlet midlet;
  public static Thread gameThread;
  public static GameScreen instance;
  /**
   * Time of the last key press. run lets an idle menu wait on keyLock only once ten seconds have
   * passed since this time.
   */
  public static int lastKeyTime;
  /**
   * keyPressed notifies this lock, waking a menu that waits in run.
   */
  public static Object keyLock = new Object();
  /**
   * Set by drawMenu on a plain menu page and cleared at the top of each loop pass. Together with
   * gameRunning being false, it allows run to sleep.
   */
  public static boolean menuIdle;
  /**
   * When set, updateMenu returns false, and run leaves the menu for the game. openStartMenu clears
   * it again.
   */
  public static boolean resumeRequested;
  /**
   * True from resetMenus until the intro is left with its key. While it is set, the menu code
   * shows the intro instead of a menu page.
   */
  public static boolean inSplash;
  /**
   * confirmItem is the item waiting for a yes or no, and confirmText is its question laid out in
   * the box.
   */
  public static boolean confirmVisible;
  public static boolean introStarted;
  public static boolean menuShown;
  public static int confirmItem;
  public static String confirmText;
  /**
   * Menu ids and saved cursors for up to five nested menus. menuDepth indexes the top entry and is
   * -1 when the stack is empty.
   */
  public static int[] menuStack = new int[5];
  public static int[] cursorStack = new int[5];
  /**
   * Ids of the current list menu's items that are not hidden, in display order. The array holds at
   * most eight.
   */
  public static int[] visibleItems = new int[8];
  public static int menuDepth;
  public static int cursor;
  public static int itemCount;
  /**
   * Kind of the top menu: 0 list, 1 text page, 2 dialog handled by openDialog, drawDialog and
   * dialogKey.
   */
  public static int menuType;
  public static int menuTitle;
  public static int scrollTop;
  /**
   * Menus pushed the next time openStartMenu builds the start or pause menu. -1 means none.
   */
  public static int pendingMenu;
  public static int pendingPauseMenu;
  public static int textScroll;
  public static int visibleRows;
  /**
   * Y of the cursor row as computed by updateMenu. It is -1 when nothing is highlighted.
   */
  public static int highlightY;
  public static int confirmScroll;
  /**
   * Number of the high score table held in recordScores and recordNames.
   */
  public static int currentTable;
  public static int[] recordScores;
  public static String[] recordNames;
  /**
   * Text last passed to wrapLines. Runs in lineRuns hold offsets into this string, so drawLines
   * must draw against the same text.
   */
  public static String laidOutText;
  /**
   * Fixed capacities with no bounds checks: lineRuns takes 6 shorts per run plus 1 per font or
   * colour switch, lineTops one top per line plus the final bottom, glyphRuns 4 per image,
   * boxRuns 3 per box. Overflow throws ArrayIndexOutOfBoundsException.
   */
  public static short[] lineRuns = new short[600];
  /**
   * lineTops[i] is the top of line i relative to the layout. Scrolling and paging use these values
   * to turn a line number into a pixel offset.
   */
  public static short[] lineTops = new short[100];
  public static short[] glyphRuns = new short[120];
  public static short[] boxRuns = new short[100];
  public static int lineRunsLength;
  public static int glyphRunsLength;
  public static int scrollLineCount;
  public static int boxRunsLength;
  public static int lineTopCount;
  /**
   * Height given to the last layout. drawLines draws nothing that does not fit under it.
   */
  public static int viewHeight;
  /**
   * Total height of the last layout, including lines added for a floating image.
   */
  public static int layoutHeight;
  public static int layoutMode;
  /**
   * Arguments of the last wrapLines call made with store set. run uses them to lay the same
   * message out again after the menu has replaced the layout.
   */
  public static int messageMode;
  /**
   * Set to -1 by every layout. When it is 0 or more, drawLines stops at that line's top instead of
   * just below viewHeight.
   */
  public static int clipLine;
  /**
   * linesPerPage, confirmLines and confirmPages come from layoutText and page the confirmation
   * box. maxTextScroll limits scrolling on text pages.
   */
  public static int linesPerPage;
  public static int confirmLines;
  public static int confirmPages;
  public static int maxTextScroll;
  public static int messageFont;
  public static int messageWidth;
  public static int messageHeight;
  public static String messageText;
  public static boolean messageCentred;
  public static int layoutWidth;
  public static int pageStartLine;
  /**
   * False while wrapLines runs, so a paint during a long layout draws nothing from the half-built
   * runs.
   */
  public static boolean layoutDone;
  /**
   * Text being typed in editText, limited to inputMaxLength characters.
   */
  public static String inputBuffer;
  public static boolean textEntryActive;
  public static int inputMaxLength;
  /**
   * lastTapKey is the digit last pressed, or -1 when none. lastTapTime is when it was pressed, and
   * cycleIndex is which of that key's letters is shown.
   */
  public static int lastTapKey;
  public static int lastTapTime;
  public static int cycleIndex;
  public static byte[] keyOffsets;
  public static byte[] keyChars;
  public static boolean textEntryDone;
  /**
   * Created on first use by randomNonNegative.
   */
  public static Random random;
  /**
   * Parallel ring of 20 particles: particleKind holds the kind (0 marks a free slot), particleOriginX and
   * particleOriginY hold the origin x and y, and particleTimeLeft holds the milliseconds left.
   */
  public static int[] particleKind;
  public static int[] particleOriginX;
  public static int[] particleOriginY;
  public static int[] particleTimeLeft;
  /**
   * Next slot spawnParticle overwrites, cycling from 0 to 19. Once all twenty slots are used, a
   * new spawn replaces the oldest.
   */
  public static int particleHead;
  /**
   * Camera offset: cameraOffsetX/cameraOffsetY hold the current offset, cameraStartX/cameraStartY the
   * start of the ease, cameraTargetX/cameraTargetY the target, and cameraEaseTimeLeft the milliseconds left of a
   * 1000 ms ease.
   */
  public static int cameraOffsetX;
  public static int cameraOffsetY;
  public static int cameraEaseTimeLeft;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int cameraStartX;
  public static int cameraStartY;
  /**
   * Content of each board slot, 12 ints per column indexed cellCol * 12 + level, read from data
   * block 0 at offset 62.
   */
  public static int[] squareType;
  /**
   * Flat board point where the die lands, chosen by pickDieLandingSpot.
   */
  public static int dieLandX;
  public static int dieLandY;
  /**
   * Point the throw is mirrored about. updateAnimation starts the die at twice this point minus
   * the landing spot.
   */
  public static int dieThrowMidX;
  public static int dieThrowMidY;
  /**
   * Screen position of the die before the camera offset and the screen centre are added.
   */
  public static int dieProjectedX;
  public static int dieProjectedY;
  /**
   * Throw progress from 0 to 65536 that drives drawDie. -1 hides the die, because drawGame then
   * passes false to drawAllPieces.
   */
  public static int dieRollProgress;
  /**
   * Duration of the current piece move in ms. It stays 1 until a move sets it, so divisions by it
   * stay safe.
   */
  public static int travelTime;
  /**
   * Set while the diagonal digit keys pan the board freely. mapCursorX and mapCursorY hold the pan
   * position in 8.8 fixed point.
   */
  public static boolean freeCursor;
  public static int mapCursorX;
  public static int mapCursorY;
  /**
   * Output of projectCell and projectPoint, relative to the screen centre. Every call overwrites
   * it, so callers copy it before projecting again.
   */
  public static int projectedX;
  public static int projectedY;
  public static int[] playerOrder;
  /**
   * Cell the moving piece left, used to slide it during screen 3.
   */
  public static int moveFromCol;
  public static int moveFromLevel;
  /**
   * 108 flags indexed category * 18 + difficulty * 6 + set. Each category and difficulty has six
   * question sets.
   */
  public static boolean[] usedQuestionSets;
  /**
   * Current choice per cell, indexed cx*3 + cy. A negative value makes pickQuestionSet skip
   * releaseQuestionSet.
   */
  public static int[] currentQuestionSet;
  /**
   * 90 flags indexed category * 15 + difficulty * 5 + entry, covering the five entries of each
   * cell's current set.
   */
  public static boolean[] usedQuestions;
  /**
   * Rank per option slot, as set by shuffleOrder. Slots beyond answerCount hold -1.
   */
  public static int[] answerOrder;
  /**
   * Slot of answerOrder that holds rank 0, the right answer.
   */
  public static int correctAnswerRow;
  public static int answerCount;
  /**
   * Two ints per question set, 216 in all, read from data block 0. The even one is passed to
   * loadStrings, and the odd one is the base string index of the set's entries.
   */
  public static int[] questionSetTable;
  /**
   * Category, difficulty and entry of the question on the card, set by pickQuestion.
   */
  public static int questionCategory;
  public static int questionDifficulty;
  public static int currentQuestion;
  // State of all player seats.
  public static PlayerSlot[] players;
  // Candidate moves and the selected one, first the recommended move, for the current player.
  public static int[] moveTargets;
  /**
   * Number of moves in moveTargets, with two ints (column, slot) per move.
   */
  public static int moveCount;
  /**
   * Position in moveOrder of the highlighted move.
   */
  public static int selectedMove;
  // The order in which moves are sorted and the current animation state for
  // the player's score and bonus.
  public static int[] moveOrder;
  public static int animCurrent;
  public static int animTarget;
  public static int animStartTick;
  /**
   * Streak multiplier shown in the status bar. -1 hides it.
   */
  public static int streakMultiplier;
  public static int animSpeed;
  /**
   * First line shown in a framed message. messageVerticallyCentred centres short messages in the
   * frame.
   */
  public static int messageScrollLine;
  public static boolean messageVerticallyCentred;
  /**
   * State of the question card, 1 to 13. updateCardState moves it on by time and handleGameKey by
   * keys.
   */
  public static int cardState;
  /**
   * Milliseconds spent in the current card state. setCardState resets it to 0.
   */
  public static int phaseTime;
  /**
   * First line shown of the card's text.
   */
  public static int scrollY;
  /**
   * Answer slot highlighted on the back of the card.
   */
  public static int selectedRow;
  public static boolean answerCorrect;
  public static boolean timeRanOut;
  public static boolean categoryWon;
  /**
   * Card colours set by applyTheme from the question's category and difficulty.
   */
  public static int panelColorFrom;
  public static int panelColorTo;
  public static int colorBase;
  public static int colorAccent;
  public static int stripColorFrom;
  public static int stripColorTo;
  public static int bgColorTop;
  public static int bgColorBottom;
  /**
   * phaseTime at which the last white flash began. -100000 means no flash is running.
   */
  public static int fadeStart;
  public static int questionShownTime;
  /**
   * In card state 4, the playTime when answering started. After an answer in mode 1, it holds the
   * milliseconds left of the 7000, which setCardState(6) turns into the time bonus.
   */
  public static int answerTimer;
  /**
   * Bonuses of the current answer. They are -1 until setCardState(6) sets them.
   */
  public static int answerBonus;
  public static int categoryBonus;
  public static int timeBonus;
  public static int nextStreak;
  /**
   * Hearts drawn while lives are banked, in the low four bits. Bit 0x10 asks drawMenuItem for a
   * burst of sparks.
   */
  public static int displayedLives;
  public static int[] shapeTemplate;
  public static int[] shapePoints;
  /**
   * Distance the card slide has covered and its full length. drawGameplay offsets the card by
   * their difference.
   */
  public static int cardSlideDone;
  public static int cardSlideTotal;
  /**
   * Vertical centre of the card on screen, fixed by initLayout from the font height.
   */
  public static int baseY;
  public static int obstacleCount;
  public static int spawnCountdown;
  public static int[] obstacles;
  /**
   * Current game screen. Small numbers are turn phases (1 throw, 2 choose a move, 3 move, 4
   * question card, 21 high scores). Values with bit 0x80 set are framed messages drawn by
   * drawMainFrame.
   */
  public static int screenState;
  /**
   * Milliseconds since setScreenState last ran.
   */
  public static int animationTick;
  /**
   * 0, 1 or MODE_SKIRMISH (2). Mode 1 times each answer. Modes 1 and 2 take a life for a wrong
   * answer. Mode 2 draws no board.
   */
  public static int gameMode;
  public static int currentPlayerIndex;
  public static int dieRoll;
  public static int drawnDifficulty;
  public static int activePlayers;
  /**
   * Set when a finished game put any score into the high score table.
   */
  public static boolean highScoreEntered;
  /**
   * Unlock messages still to be shown, one bit each (1, 2, 4). Screen 150 shows the lowest set bit
   * and clears it.
   */
  public static int pendingUnlocks;
  /**
   * Row of the player setup list: 0 start, 1 player count, from 2 up the players.
   */
  public static int cursorIndex;
  /**
   * Player whose name is being edited, or -1.
   */
  public static int editingPlayer;
  public static int setupScroll;
  public static int[] colorSlots;
  /**
   * Width of "M" in the outlined font. It sizes the player setup columns.
   */
  public static int emWidth;
  /**
   * High score table on show. recordsBrowsable allows switching tables with keys, and
   * recordsScroll is the first record shown.
   */
  public static int recordsMode;
  public static boolean recordsBrowsable;
  public static int recordsScroll;
  /**
   * Player colour of each of the ten records, or -1 to draw that record in the default colour.
   */
  public static int[] recordColors;
  public static int lastTickTime;
  public static int spinnerFrame;
  /**
   * sineTable[a] is the sine of a/512 of a turn, scaled so the peak is 1024. Index (a + 128) & 511
   * gives the cosine.
   */
  public static short[] sineTable;
  /**
   * Set by leaveGame. updateFrame then returns false, and run ends the session on the game thread.
   */
  public static boolean suspended;
  /**
   * Nine colours from data block 0. They are indexed by player colour, and also by category for
   * the category bars.
   */
  public static int[] barColors;
  public static byte[] wedgeOffsets;
  /**
   * Bytes of record "s" as last read or written, or null when no game is saved.
   */
  public static byte[] savedGame;
  public static int answersGiven;
  public static int introStart;
  /**
   * Intro spark timing. nextSparkTime is the next burst time, and lastSparkTime is the time of the
   * last burst or -1.
   */
  public static int nextSparkTime;
  public static int lastSparkTime;

	/**
	 * Font id 0 with the 0x400 outline bit that drawText tests. getFont and fontHeight mask the
	 * bit off.
	 */
	private static final int FONT_SMALL_OUTLINED = 1024;
	private static final int MODE_SKIRMISH = 2;
  /**
   * Fills the reflected CRC table that PNG chunks use. Each entry comes from its byte value
   * shifted right eight times, with the polynomial applied whenever the low bit falls out as 1.
   */
  private static void buildCrcTable() {
    crcTable = new int[256];

    for (int n = 0; n < 256; ++n) {
      int crc = n;

      for (int bit = 0; bit < 8; ++bit) {
        if ((crc & 1) != 0) {
          crc = 0xEDB88320 ^ crc >>> 1;
        } else {
          crc >>>= 1;
        }
      }

      crcTable[n] = crc;
    }
  }

  /**
   * Builds the table on first use, then folds the first length bytes of buffer into runningCrc one
   * byte at a time.
   */
  private static void updateCrc(byte[] buffer, int length) {
    if (crcTable == null) {
      buildCrcTable();
    }

    for (int i = 0; i < length; ++i) {
      // runningCrc carries the running CRC between calls, so type and data can be fed
      // separately.
      runningCrc = crcTable[(runningCrc ^ buffer[i]) & 0xFF] ^ runningCrc >>> 8;
    }
  }

  /**
   * Stores val big-endian at chunkDataBuffer[pos..pos+3], the byte order PNG uses for all
   * integers.
   */
  private static void writeIntAt(int pos, int val) {
    chunkDataBuffer[pos] = (byte)(val >>> 24);
    chunkDataBuffer[pos + 1] = (byte)(val >>> 16 & 255);
    chunkDataBuffer[pos + 2] = (byte)(val >>> 8 & 255);
    chunkDataBuffer[pos + 3] = (byte)(val & 255);
  }

  /**
   * Copies the first count bytes of arr into imageBuffer at pngWritePos and advances the cursor.
   */
  private static void appendBytes(byte[] arr, int count) {
    for (int i = 0; i < count; ++i) {
      imageBuffer[pngWritePos++] = arr[i];
    }
  }

  /**
   * Appends val big-endian at pngWritePos.
   */
  private static void appendInt(int val) {
    imageBuffer[pngWritePos++] = (byte)(val >>> 24);
    imageBuffer[pngWritePos++] = (byte)(val >>> 16);
    imageBuffer[pngWritePos++] = (byte)(val >>> 8);
    imageBuffer[pngWritePos++] = (byte)val;
  }

  // Appends a PNG chunk (length, type, data from chunkDataBuffer, CRC) to imageBuffer.
  private static void writeChunk(byte[] type, int length) {
    // -1 is the CRC start value, and the complement written at the end finishes it. The length
    // field is written outside the CRC, as PNG requires.
    runningCrc = -1;
    appendInt(length);
    appendBytes(type, 4);
    // Data always comes from chunkDataBuffer, so callers stage it at chunkDataBuffer[0], and length must not
    // exceed 4096.
    appendBytes(chunkDataBuffer, length);
    updateCrc(type, 4);
    updateCrc(chunkDataBuffer, length);
    appendInt(~runningCrc);
  }

  // Builds a PNG file at the start of imageBuffer from the raw pixels at bufOffset,
  // using uncompressed deflate blocks; returns the offset just past the pixels read.
  private static int encodePng(int bufOffset) throws Exception {
    pngWritePos = 0;
    // The fixed eight-byte PNG file signature.
    byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    appendBytes(signature, 8);
    // After a transpose, width and height change places.
    int width = tileTransposed ? tileHeight : tileWidth;
    int height = tileTransposed ? tileWidth : tileHeight;
    int paletteIndex = tilePaletteIndex;
    // IHDR data: width and height, bit depth 8, colour type 6 (RGBA) or 3 (palette), then
    // compression, filter and interlace all 0.
    writeIntAt(0, width);
    writeIntAt(4, height);
    chunkDataBuffer[8] = 8;
    // Palette index 255 marks a 32-bit RGBA tile, so a palette at index 255 is never used.
    // mirrorImage and rotateImage read tileHasAlpha to step 4 bytes per pixel.
    tileHasAlpha = paletteIndex == 255;
    if (tileHasAlpha) {
      chunkDataBuffer[9] = 6;
    } else {
      chunkDataBuffer[9] = 3;
    }

    chunkDataBuffer[10] = 0;
    chunkDataBuffer[11] = 0;
    chunkDataBuffer[12] = 0;
    writeChunk(chunkTypeIhdr, 13);
    if (paletteIndex != 255) {
      // RGB565 palette entries expanded to 8 bits per channel
      for (int i = 1; i < colorPalettes[paletteIndex].length; ++i) {
        int color = colorPalettes[paletteIndex][i];
        // Each 5- or 6-bit field is widened to 8 bits by appending its own top bits, so full scale
        // maps to 255: (31 << 3) + (31 >> 2) = 248 + 7.
        int component = color >> 11 & 31;
        chunkDataBuffer[i * 3] = (byte)((component << 3) + (component >> 2));
        component = color >> 5 & 63;
        chunkDataBuffer[i * 3 + 1] = (byte)((component << 2) + (component >> 4));
        component = color & 31;
        chunkDataBuffer[i * 3 + 2] = (byte)((component << 3) + (component >> 2));
      }

      writeChunk(chunkTypePlte, colorPalettes[paletteIndex].length * 3 + 3);
      // A one-byte tRNS chunk gives palette index 0 the alpha value currently at
      // chunkDataBuffer[0]. The other entries stay opaque.
      writeChunk(chunkTypeTrns, 1);
    }

    // tilePixelOffset is where pixels start relative to rawTileStart; mirrorImage and rotateImage begin
    // there.
    tilePixelOffset = bufOffset - rawTileStart;
    // The two zlib header bytes go in their own IDAT chunk. The stored deflate blocks follow in
    // later IDAT chunks, and the Adler-32 trailer goes in the last.
    chunkDataBuffer[0] = 120;
    chunkDataBuffer[1] = (byte)-38;
    writeChunk(chunkTypeIdat, 2);
    // Adler-32 checksum of the uncompressed scanlines
    int adlerA = 1;
    int adlerB = 0;
    // Each scanline is a filter byte plus width pixel positions, so the stream holds (width + 1) *
    // height positions. For width 3 and height 2 that is 8, with positions 0 and 4 as filter
    // bytes.
    int remaining = (width + 1) * height;
    int offset = 0;

    do {
      int dataLen = remaining;
      // These caps keep each block inside chunkDataBuffer. An RGBA position expands to 4 bytes, so 1015
      // positions give at most 4060 bytes; the indexed cap is 4087 bytes. With the 5-byte block
      // header, both stay within 4092 of the 4096 bytes.
      if (paletteIndex == 255 && dataLen > 1015) {
        dataLen = 1015;
      } else if (dataLen > 4087) {
        dataLen = 4087;
      }

      remaining -= dataLen;
      if (paletteIndex == 255) {
        int i = 0;
        int j = 0;

        while (i < dataLen) {
          int val = 0;
          // A position at a multiple of width + 1 is a scanline's filter byte. It emits 0 (no
          // filter) and reads no input.
          if (offset % (width + 1) != 0) {
            // Source pixels are stored blue, green, red, alpha and are written out as red, green,
            // blue, alpha.
            int pixelBlue = imageBuffer[bufOffset++];
            int pixelGreen = imageBuffer[bufOffset++];
            int pixelRed = imageBuffer[bufOffset++];
            int pixelAlpha = imageBuffer[bufOffset++];
            // Java bytes are signed, so 256 is added to get the 0..255 value the checksum needs.
            if (pixelAlpha < 0) {
              pixelAlpha += 256;
            }

            if (pixelRed < 0) {
              pixelRed += 256;
            }

            if (pixelGreen < 0) {
              pixelGreen += 256;
            }

            if (pixelBlue < 0) {
              pixelBlue += 256;
            }

            chunkDataBuffer[j + 5] = (byte)pixelRed;
            // Adler-32 step per output byte: A sums the bytes and B sums the running A values,
            // each modulo 65521.
            int sum = adlerA + pixelRed;
            adlerB += sum;
            adlerA = sum % 65521;
            adlerB %= 65521;
            ++j;
            chunkDataBuffer[j + 5] = (byte)pixelGreen;
            sum = adlerA + pixelGreen;
            adlerB += sum;
            adlerA = sum % 65521;
            adlerB %= 65521;
            ++j;
            chunkDataBuffer[j + 5] = (byte)pixelBlue;
            sum = adlerA + pixelBlue;
            adlerB += sum;
            adlerA = sum % 65521;
            adlerB %= 65521;
            ++j;
            // The alpha byte is written by the shared code after this block, the same way a filter
            // byte is. An RGBA position therefore emits four bytes and a filter position one.
            val = pixelAlpha;
          }

          ++offset;
          chunkDataBuffer[j + 5] = (byte)val;
          if (val < 0) {
            val += 256;
          }

          int sum = adlerA + val;
          adlerB += sum;
          adlerA = sum % 65521;
          adlerB %= 65521;
          ++i;
          ++j;
        }

        // For RGBA tiles the block length is the count of bytes emitted, which is larger than the
        // count of positions.
        dataLen = j;
      } else {
        for (int i = 0; i < dataLen; ++i) {
          int val = 0;
          if (offset % (width + 1) != 0) {
            val = imageBuffer[bufOffset++];
          }

          ++offset;
          chunkDataBuffer[i + 5] = (byte)val;
          if (val < 0) {
            val += 256;
          }

          int sum = adlerA + val;
          adlerB += sum;
          adlerA = sum % 65521;
          adlerB %= 65521;
        }
      }

      // Stored-block header: byte 0 is 1 on the last block and 0 otherwise, followed by LEN and
      // its ones' complement NLEN, both little-endian.
      if (remaining == 0) {
        chunkDataBuffer[0] = 1;
      } else {
        chunkDataBuffer[0] = 0;
      }

      chunkDataBuffer[1] = (byte)(dataLen & 255);
      chunkDataBuffer[2] = (byte)(dataLen >>> 8 & 255);
      chunkDataBuffer[3] = (byte)(65535 - dataLen & 255);
      chunkDataBuffer[4] = (byte)(65535 - dataLen >>> 8 & 255);
      writeChunk(chunkTypeIdat, dataLen + 5);
    } while (remaining > 0);

    // The Adler-32 value, B in the high half, written big-endian as the zlib trailer.
    writeIntAt(0, (adlerB << 16) + adlerA);
    writeChunk(chunkTypeIdat, 4);
    writeChunk(chunkTypeIend, 0);
    // pngLength is the PNG's byte length, which callers pass to Image.createImage.
    pngLength = pngWritePos;
    // The returned offset lets a caller keep reading after this tile's pixels.
    return bufOffset;
  }

  /**
   * Reads resource "p": a count byte, then for each palette a colour-count byte followed by that
   * count minus one shorts. Both counts are read as unsigned bytes.
   */
  private static void loadPalette() {
    // After a failure palettesLoaded stays false, and the next call retries.
    if (!palettesLoaded) {
      try {
        // The stream is left open here. The next openResource call closes it.
        openResource("p", 0L);
        int paletteCount;
        if ((paletteCount = dataIn.readByte()) < 0) {
          paletteCount += 256;
        }

        colorPalettes = new short[paletteCount][];

        for (int i = 0; i < paletteCount; ++i) {
          int colorCount;
          if ((colorCount = dataIn.readByte()) < 0) {
            colorCount += 256;
          }

          colorPalettes[i] = new short[colorCount];

          for (int j = 1; j < colorCount; ++j) {
            colorPalettes[i][j] = dataIn.readShort();
          }
        }

        palettesLoaded = true;
      } catch (Exception e) {
        return;
      }
    }
  }

  private static Image loadImage(byte[] data, int offset, int length) {
    return Image.createImage(data, offset, length);
  }

  /**
   * Copies length bytes from imageBuffer[start] to tileSourcePixels[0] and remembers start, so
   * later transforms can rewrite the same region from the copy.
   */
  private static void backupTilePixels(int start, int length) {
    rawTileStart = start;
    for (int i = 0; i < length; ++i) {
      tileSourcePixels[i] = imageBuffer[i + start];
    }
  }

  // Writes the pixels from tileSourcePixels back into imageBuffer, mirrored horizontally and/or vertically.
  private static void mirrorImage(boolean flipX, boolean flipY) {
    tileTransposed = false;
    // writeStep moves along a row, and rowStep is added after each row to reach the start of the
    // next one. With flipX alone a row ends one before its own first byte, and adding 2 *
    // tileWidth lands on the last pixel of the next row. flipY alone walks forward and steps back
    // two rows. With both flips the backward walk runs on without a jump.
    int writeStep = 1;
    int rowStep = 0;
    int writePos = rawTileStart + tilePixelOffset;
    int readPos = tilePixelOffset;
    if (flipX) {
      writeStep = -1;
      writePos = writePos + (tileHasAlpha ? (tileWidth - 1) * 4 : tileWidth - 1);
      if (!flipY) rowStep = tileWidth * 2;
    }

    if (flipY) {
      writePos = writePos + (tileHasAlpha ? tileWidth * (tileHeight - 1) * 4 : tileWidth * (tileHeight - 1));
      if (!flipX) rowStep = -tileWidth * 2;
    }

    for (int cy = 0; cy < tileHeight; ++cy) {
      for (int cx = 0; cx < tileWidth; ++cx) {
        // writePos is the write position in imageBuffer, while readPos reads tileSourcePixels in plain row
        // order.
        imageBuffer[writePos] = tileSourcePixels[readPos];
        if (tileHasAlpha) {
          imageBuffer[writePos + 1] = tileSourcePixels[readPos + 1];
          imageBuffer[writePos + 2] = tileSourcePixels[readPos + 2];
          imageBuffer[writePos + 3] = tileSourcePixels[readPos + 3];
          writePos += writeStep * 4;
          readPos += 4;
        } else {
          writePos += writeStep;
          ++readPos;
        }
      }
      writePos += tileHasAlpha ? rowStep * 4 : rowStep;
    }

  }

  // Writes the pixels from tileSourcePixels back into imageBuffer transposed (rotated), swapping the size header.
  private static void rotateImage(boolean flipX, boolean flipY) {
    tileTransposed = true;
    imageBuffer[rawTileStart] = tileSourcePixels[2];
    imageBuffer[rawTileStart + 1] = tileSourcePixels[3];
    imageBuffer[rawTileStart + 2] = tileSourcePixels[0];
    imageBuffer[rawTileStart + 3] = tileSourcePixels[1];
    int writeStep = tileHeight;
    // By default this is a plain transpose: step tileHeight per pixel, then go back a whole image
    // plus one to the next column. With width 2 and height 3, source row 0 fills slots 0 and 3,
    // and row 1 fills slots 1 and 4.
    int rowJump = -tileWidth * tileHeight + 1;
    int writePos = rawTileStart + tilePixelOffset;
    int readPos = tilePixelOffset;
    // Both flips walk the output backward from the last pixel. With width 2 and height 3, source
    // row 0 fills slots 5 and 2, row 1 fills slots 4 and 1, and row 2 fills slots 3 and 0, a
    // transpose turned half a turn.
    if (flipX && flipY) {
      writeStep = -tileHeight;
      rowJump = tileHeight * tileWidth - 1;
      writePos += tileHasAlpha ? (tileWidth * tileHeight - 1) * 4 : tileWidth * tileHeight - 1;
    } else if (flipX) {
      rowJump = -tileHeight * tileWidth - 1;
      writePos += tileHasAlpha ? (tileHeight - 1) * 4 : tileHeight - 1;
    } else if (flipY) {
      rowJump = tileHeight * tileWidth + 1;
      writeStep = -tileHeight;
      writePos += tileHasAlpha ? tileHeight * (tileWidth - 1) * 4 : tileHeight * (tileWidth - 1);
    }

    for (int ry = 0; ry < tileHeight; ++ry) {
      for (int rx = 0; rx < tileWidth; ++rx) {
        imageBuffer[writePos] = tileSourcePixels[readPos];
        if (tileHasAlpha) {
          imageBuffer[writePos + 1] = tileSourcePixels[readPos + 1];
          imageBuffer[writePos + 2] = tileSourcePixels[readPos + 2];
          imageBuffer[writePos + 3] = tileSourcePixels[readPos + 3];
          writePos += writeStep * 4;
          readPos += 4;
        } else {
          writePos += writeStep;
          ++readPos;
        }
      }
      writePos += tileHasAlpha ? rowJump * 4 : rowJump;
    }

  }

  /**
   * Mode 1 puts source pixel (x, y) at column tileHeight-1-y, row x. Mode 3 puts it at column y,
   * row tileWidth-1-x. Mode 2 is a half turn, 4 and 5 are mirrors, and 6 and 7 transpose. The
   * result replaces the PNG at the head of imageBuffer.
   */
  private static void transformImage(int mode) throws Exception {
    // Restores the bytes before the pixels from the untouched copy. mirrorImage or rotateImage
    // then rewrites the pixels themselves.
    for (int i = 0; i < tilePixelOffset; ++i) {
      imageBuffer[i + rawTileStart] = tileSourcePixels[i];
    }

    switch (mode) {
      case 1:
        rotateImage(true, false);
        break;
      case 2:
        mirrorImage(true, true);
        break;
      case 3:
        rotateImage(false, true);
        break;
      case 4:
        mirrorImage(true, false);
        break;
      case 5:
        mirrorImage(false, true);
        break;
      case 6:
        rotateImage(false, false);
        break;
      case 7:
        rotateImage(true, true);
    }

    // Encodes the rewritten region again. The caller then decodes imageBuffer[0..pngLength] into
    // the variant's slot.
    encodePng(rawTileStart);
  }

  /**
   * Maps a tile number and transform variant to an image slot. Numbers from 129 up are already
   * slots, including the card images 220 and 221. Otherwise the scan steps from the base slot
   * until the recorded mode equals variant, or until it meets the end marker 15. Example: base 40
   * with variants 2 and 4 in slots 41 and 42 has modes 2, 4, 15 at slots 40 to 42. Variant 4 then
   * returns 42, and a missing variant 1 also stops at 42.
   */
  private static int findTileIndex(int tileIndex, int variant) {
    if (tileIndex >= 129) {
      return tileIndex;
    }

    // dataShorts[145 + n] is tile n's base image slot; variant 0 draws that base image.
    int index = dataShorts[145 + tileIndex];
    if (variant != 0) {
      int slotMode;
      do {
        if ((slotMode = tileVariantModes[index]) == 15) {
          return index;
        }

        ++index;
      } while (slotMode != variant);

      return index;
    }

    return index;
  }

  /**
   * Height of the tile's base image, before any transform.
   */
  private static int getTileHeight(int tileIndex) {
    return images[findTileIndex(tileIndex, 0)].getHeight();
  }

  /**
   * Width of the tile's base image, before any transform.
   */
  private static int getTileWidth(int tileIndex) {
    return images[findTileIndex(tileIndex, 0)].getWidth();
  }

  private static void loadTileGroup(int groupIndex) {
    int startIndex = dataShorts[141 + groupIndex];
    // Palettes must be in colorPalettes before any indexed tile is encoded.
    loadPalette();
    // A group's slots run from dataShorts[141+g] up to dataShorts[142+g]. The group loads only if
    // its first slot is empty.
    if (images[startIndex] == null) {
      try {
        // Group g is stored as resource "g" followed by its number.
        openResource(new StringBuffer("g").append(groupIndex).toString(),
            0L);

        // loadTile returns the slot after the tile and its variants, so each pass starts the next
        // tile. advanceFrame keeps the clock and the loading screen moving during long loads.
        for (int i = startIndex; i < dataShorts[141 + (groupIndex + 1)]; i = loadTile(i)) {
          advanceFrame(2, i);
        }

        closeResourceStream();
      } catch (Exception e) {
        return;
      }
    }
  }

  /**
   * Reads one tile record: width and height as unsigned shorts, a palette byte and the pixels. A
   * byte whose low four bits count variants follows, then one transform mode byte per variant.
   * Returns the first free slot after the tile.
   */
  private static int loadTile(int tileIndex) {
    try {
      tileWidth = dataIn.readUnsignedShort();
      tileHeight = dataIn.readUnsignedShort();
      tilePaletteIndex = dataIn.readUnsignedByte();
      int pixelCount = tilePaletteIndex == 255
          ? tileWidth * 4 * tileHeight
          : tileWidth * tileHeight;
      // The pixels go at the tail of imageBuffer, one byte short of its end, so the PNG can grow
      // from index 0 without overwriting them.
      int offset = 233474 - pixelCount - 1;
      readResourceBytes(offset, pixelCount, imageBuffer);
      tileTransposed = false;
      // tileSourcePixels keeps the untouched pixels, so every variant is built from this copy, not from the
      // previous variant.
      backupTilePixels(offset, pixelCount);
      encodePng(offset);
      images[tileIndex] = loadImage(imageBuffer, 0, pngLength);
      int variantCount;
      if ((variantCount = dataIn.readByte() & 15) > 0) {
        int[] variantModes = new int[variantCount];

        for (int i = 0; i < variantCount; ++i) {
          variantModes[i] = dataIn.readByte();
        }

        for (int i = 0; i < variantCount; ++i) {
          transformImage(variantModes[i]);
          images[tileIndex + 1] = loadImage(imageBuffer, 0, pngLength);
          // tileVariantModes[k] holds the mode of the image at k+1. The list ends with 15, which is no
          // mode, so findTileIndex can stop on it.
          tileVariantModes[tileIndex] = variantModes[i];
          ++tileIndex;
        }

        tileVariantModes[tileIndex] = 15;
      }
    } catch (Exception e) {
    }
    return tileIndex + 1;
  }

  /**
   * Draws a tile at (x, y) with a MIDP-style anchor. The anchor is resolved here because drawImage
   * always gets anchor 0, which MIDP treats as top left.
   */
  private static void drawTile(int tileIndex, int x, int y,
      int anchor, int variant) {
    int width;
    int height;
    // Modes 1, 3, 6 and 7 transpose the image, so the base image's width and height swap for
    // anchoring.
    if (variant != 1 && variant != 3 && variant != 6
        && variant != 7) {
      width = getTileWidth(tileIndex);
      height = getTileHeight(tileIndex);
    } else {
      width = getTileHeight(tileIndex);
      height = getTileWidth(tileIndex);
    }

    x -= anchorOffsetX(anchor, width);
    y -= anchorOffsetY(anchor, height);
    int index = findTileIndex(tileIndex, variant);
    graphics.drawImage(images[index], x, y, 0);
  }

  /**
   * Creates a blank mutable image in the slot. selectTileGraphics can then draw into it.
   */
  private static void createTileImage(int tileIndex, int width, int height) {
    images[tileIndex] = Image.createImage(width, height);
  }

  private static void releaseTile(int tileIndex) {
    images[tileIndex] = null;
  }

    // Releases the images of a tile group, so that loadTileGroup loads them again when asked.
    private static void releaseTileGroup(int group) {
        for (int i = dataShorts[141 + group]; i < dataShorts[142 + group]; i++) {
            releaseTile(i);
        }
    }

  /**
   * Sends all following drawing into the image in the slot until restoreScreenGraphics.
   */
  private static void selectTileGraphics(int tileIndex) {
    graphics = images[tileIndex].getGraphics();
  }

  private static void restoreScreenGraphics() {
    graphics = screenGraphics;
  }

  /**
   * MIME type for a sound type code. Codes without their own case give null.
   */
  private static String getMimeType(int type) {
    switch (type) {
      case 1:
        return "audio/midi";
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      default:
        return null;
      case 3:
        return "audio/x-wav";
      case 4:
        return "audio/amr";
      case 9:
        return "audio/mpeg";
      case 15:
        return "audio/aac";
      case 16:
        return "audio/mp4";
    }
  }

  /**
   * Turns a 0..64 option value into a 0..100 player level: vol * 100 >> 6, then * 256 >> 8, which
   * leaves the value unchanged. 64 gives 100, and 32 gives 50. The result is clamped to 0..100.
   */
  private static void setVolume(int vol) {
    int level;
    if (!soundInitialized) {
      initSound();
    }

    if ((level = (vol * 100 >> 6) * 256 >> 8) > 100) {
      level = 100;
    } else if (level < 0) {
      level = 0;
    }

    volume = level;

    // A device without VolumeControl throws here, and the player simply keeps its level.
    for (int i = 0; i < 9; ++i) {
      if (soundData[i] instanceof Player) {
        try {
          ((VolumeControl) ((Player) soundData[i])
              .getControl("VolumeControl"))
              .setLevel(volume);
        } catch (Exception e) {
        }
      }
    }

    if (streamPlayer != null) {
      try {
        ((VolumeControl) streamPlayer
            .getControl("VolumeControl"))
            .setLevel(volume);
      } catch (Exception e) {
      }

    }
  }

  /**
   * Creates the sound tables with both groups not yet requested.
   */
  private static void initSound() {
    soundGroupStates = new byte[2];
    soundData = new Object[9];

    for (int i = 0; i < 2; ++i) {
      soundGroupStates[i] = 0;
    }

    // setVolume calls this once, before it scans the 9 soundData slots.
    soundInitialized = true;
  }


    // Loads every sound of the groups that were requested but not loaded yet.
    private static void loadPendingSounds() {
        if (!soundInitialized) {
            initSound();
        }
        for (int group = 0; group < 2; group++) {
            if (soundGroupStates[group] == 1) {
                // dataShorts[276 + g] is the group's first sound index and dataShorts[274 + g] its
                // count. The group's sounds lie back to back in resource "s", starting at
                // dataInts[112 + first].
                short first = dataShorts[276 + group];
                short count = dataShorts[274 + group];
                openResource("s", dataInts[112 + first]);
                System.gc();
                for (int index = first; index < first + count; index++) {
                    advanceFrame(3, index);
                    byte type = soundTypes[index];
                    int size = dataInts[130 + index];
                    short slot = dataShorts[278 + index];
                    try {
                        byte[] data = new byte[size];
                        readResourceBytes(0, size, data);
                        try {
                            // Type 0 leaves the slot empty. Type 3 becomes a prefetched Player
                            // now. Any other type keeps its raw bytes, which playSound later wraps
                            // in streamPlayer.
                            if (type == 0) {
                                soundData[slot] = null;
                            } else if (type != 3) {
                                soundData[slot] = data;
                            } else {
                                soundData[slot] = Manager.createPlayer(new ByteArrayInputStream(data), getMimeType(type));
                                ((Player) soundData[slot]).prefetch();
                                try {
                                    ((VolumeControl) ((Player) soundData[slot]).getControl("VolumeControl")).setLevel(volume);
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }
                }
                // The group counts as loaded even if some of its sounds failed, so it is not read
                // again.
                soundGroupStates[group] = 2;
            }
        }
    }

    /**
     * A group that is already requested or loaded is left alone.
     */
    private static void requestSoundGroup(int group) {
        if (!soundInitialized) {
            initSound();
        }
        if (soundGroupStates[group] > 0) {
            return;
        }
        soundGroupStates[group] = 1;
        // While options[0] is 0, a request only marks the group with 1; it is loaded later by
        // loadPendingSounds.
        if (options[0] != 0) {
            loadPendingSounds();
        }
    }

    /**
     * Skips stopping when the sound tables were never created.
     */
    private static void stopSoundGroupIfReady(int group) {
        if (!soundInitialized) {
            return;
        }
        stopSoundGroup(group);
    }

    // A looping count of 0 plays forever; a lower priority sound does not cut a running one.
    private static void playSound(int index, int priority, int loops) {
        byte type = soundTypes[index];
        if (options[0] != 0 && type != 0) {
            // Type 3 sounds ignore the priority window. Other sounds are dropped while their
            // priority is below soundPriority and gameTime has not yet reached soundEndTime.
            if (type != 3 && priority < soundPriority && gameTime < soundEndTime) {
                return;
            }
            if (type != 3) {
                // The window lasts the sound's length dataInts[121 + index] times loops. With 0
                // loops it never ends until stopSound resets soundEndTime.
                soundEndTime = loops == 0 ? Integer.MAX_VALUE : gameTime + dataInts[121 + index] * loops;
                soundPriority = priority;
            }
            short slot = dataShorts[278 + index];
            // Only these type codes are played. Any other code returns without sound.
            if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
                try {
                    if (soundData[slot] instanceof Player) {
                        // A loop count of -1 makes a Player loop without end. 1 is the default, so
                        // it is not set.
                        if (loops != 1) {
                            try {
                                ((Player) soundData[slot]).setLoopCount(loops == 0 ? -1 : loops);
                            } catch (Exception ex) {
                            }
                        }
                        ((Player) soundData[slot]).setMediaTime(0L);
                        ((Player) soundData[slot]).start();
                    } else {
                        // Sounds kept as bytes share streamPlayer, so starting one ends whatever
                        // streamPlayer played before.
                        if (streamPlayer != null) {
                            streamPlayer.close();
                        }
                        streamPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundData[slot]), getMimeType(type));
                        streamPlayer.realize();
                        try {
                            ((VolumeControl) streamPlayer.getControl("VolumeControl")).setLevel(volume);
                        } catch (Exception ex) {
                        }
                        streamPlayer.prefetch();
                        if (loops != 1) {
                            streamPlayer.setLoopCount(loops == 0 ? -1 : loops);
                        }
                        streamPlayer.setMediaTime(0L);
                        streamPlayer.start();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Stops one sound while sound is enabled. For a sound kept as bytes this closes streamPlayer,
     * whatever it is playing.
     */
    private static void stopSound(int index) {
        short slot = dataShorts[278 + index];
        byte type = soundTypes[index];
        if (options[0] == 0) {
            return;
        }
        if (type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
            if (type != 3) {
                // Clears the priority window so the next sound of any priority may play.
                soundEndTime = -2147483647;
            }
            try {
                if (soundData[slot] instanceof Player) {
                    ((Player) soundData[slot]).stop();
                } else if (streamPlayer != null) {
                    streamPlayer.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Only a loaded group (state 2) has players to stop.
     */
    private static void stopSoundGroup(int group) {
        if (soundGroupStates[group] == 2) {
            short first = dataShorts[276 + group];
            short count = dataShorts[274 + group];
            for (int index = first; index < first + count; index++) {
                stopSound(index);
            }
        }
    }

    /**
     * Stops both groups' sounds, doing nothing before sound was first set up.
     */
    private static void stopAllSounds() {
        if (soundInitialized) {
            for (int group = 0; group < 2; group++) {
                stopSoundGroup(group);
            }
        }
    }

    // Horizontal shift for the HCENTER and RIGHT anchor bits.
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    // Vertical shift for the VCENTER and BOTTOM anchor bits.
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    // The low 7 bits select the font, bit 0x400 adds an outline.
    private static void drawText(int fontFlags, String text, int x, int y, int anchor) {
        applyFont(graphics, fontFlags & 0x7f);
        // The caller's colour is saved and restored, so it is only replaced while the outline is
        // drawn.
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        // The outline is four copies in outlineColor offset one pixel left, up, right and down.
        // The text is then drawn over them.
        if ((fontFlags & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int fontId, String text) {
        return getFont(fontId).stringWidth(text);
    }

    /**
     * Ids 0, 1, 2 and 16 select the four fonts after the outline bit is masked off. Any other id
     * gives null.
     */
    private static Font getFont(int fontId) {
        switch (fontId & 0x7f) {
            case 0:
                return fontSmallBold;
            case 1:
                return fontMediumBold;
            case 2:
                return fontLargeBold;
            case 16:
                return fontSmallPlain;
            default:
                return null;
        }
    }

    /**
     * Skips setFont when the same id was already set on the same Graphics during this frame.
     */
    private static void applyFont(Graphics target, int fontId) {
        int id = fontId & 0x7f;
        if (fontGraphics == target && fontFrame == frameCount && currentFontId == id) {
            return;
        }
        fontGraphics = target;
        fontFrame = frameCount;
        currentFontId = id;
        target.setFont(getFont(id));
    }

    /**
     * Height of the font for an id, with the outline bit ignored. -1 for unknown ids.
     */
    private static int fontHeight(int fontId) {
        switch (fontId & 0x7f) {
            case 0:
                return fontSmallBold.getHeight();
            case 1:
                return fontMediumBold.getHeight();
            case 2:
                return fontLargeBold.getHeight();
            case 16:
                return fontSmallPlain.getHeight();
            default:
                return -1;
        }
    }

    /**
     * Stores the clip so applyClip can set it again, for example on a Graphics that was swapped
     * in.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Sets the clock origin. All times are int milliseconds since startTime.
     */
    private static void initTiming() {
        startTime = (int) System.currentTimeMillis();
        gameTime = 0;
        realTime = 0;
        lastGameTime = 0;
        resetFrameTiming();
    }

    /**
     * Restarts the smoothing: gameTime jumps to the real elapsed time, playTime returns to 0 and
     * the frame history is emptied.
     */
    private static void resetFrameTiming() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerPaused = false;
        gameTime = (int) System.currentTimeMillis() - startTime;
        for (int index = 0; index < 4; index++) {
            frameTimes[index] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    // Smooths the game clock over the last four frame times.
    private static void updateFrameTiming() {
        frameCount++;
        lastGameTime = gameTime;
        realTime = (int) System.currentTimeMillis() - startTime;
        // elapsed is how much real time gained on the smoothed clock since the last frame. More
        // than a second either way counts as a stall and pins frameDelta to 10.
        int elapsed = realTime - lastGameTime;
        for (int index = 0; index < 3; index++) {
            frameTimes[index] = frameTimes[index + 1];
        }
        frameTimes[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            // Mean spacing of the stored stamps. With all four, that is (newest - oldest) / 3, so
            // stamps 100, 130, 160 and 190 give 30.
            averageFrameTime = (realTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        frameDelta = gameTime;
        // gameTime first steps by the average frame time, then closes a quarter of its gap to real
        // time. From 1000 with an average of 30 and real time 1050, it becomes 1030 and then 1030
        // + 20 / 4 = 1035.
        gameTime += averageFrameTime;
        gameTime += realTime - gameTime >> 2;
        frameDelta = gameTime - frameDelta;
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (gameRunning && !timerPaused) {
            playTime += frameDelta;
        }
        if (gameTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = gameTime;
        }
    }

    /**
     * Reads the six option bytes from record "ropt". A record that is missing or of another length
     * is replaced by defaults: sound on, vibration on, volume 0.
     */
    private static void loadOptions() {
        options = readRecordStore("ropt");
        if (options == null || options.length != 6) {
            options = new byte[6];
            for (int index = 0; index < 6; index++) {
                options[index] = 0;
            }
            options[0] = 1;
            options[1] = 1;
            options[2] = 0;
        }
        // Sound always starts off after loading, whatever was saved. The third byte is moved to
        // savedVolume and then cleared.
        options[0] = 0;
        savedVolume = options[2];
        options[2] = 0;
    }

    private static void saveOptions() {
        writeRecordStore("ropt", options);
    }

    /**
     * Reads resource "i": nine sound type bytes, then 482 shorts into dataShorts and 139 ints into
     * dataInts. These tables address menus, keys, tiles, strings and sounds everywhere else.
     */
    private static void loadIndex() {
        try {
            openResource("i", 0L);
            soundTypes = new byte[9];
            readResourceBytes(0, 9, soundTypes);
            dataShorts = new short[482];
            for (int index = 0; index < 482; index++) {
                dataShorts[index] = dataIn.readShort();
            }
            dataInts = new int[139];
            for (int index = 0; index < 139; index++) {
                dataInts[index] = dataIn.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
    }

    /**
     * Picks what paint draws: the loading box or loading screen, the text-entry screen, the menus,
     * or the game.
     */
    private static void paintScreen() {
        if (drawingLoading) {
            if (loadingPending) {
                // The loading box cycles through one to three dots. Its width comes from the
                // three-dot text, so the box does not change as dots are added.
                String text = strings[19];
                for (int dot = 0; dot < 1 + loadingDots % 3; dot++) {
                    text = text + '.';
                }
                loadingDots++;
                int fullWidth = textWidth(0, strings[19] + "...");
                int boxWidth = fullWidth + (fullWidth >> 2);
                int height = fontSmallBold.getHeight();
                // The box spans from 1.5 text heights above y 160 to half a height below it. A
                // second black rectangle offset one pixel left and two down is filled first. The
                // text sits with its bottom on 160, left-aligned so it does not move as dots are
                // added.
                int boxY = 160 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics.setColor(0);
                graphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics.setColor(11187917);
                graphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, text, 120 - (textWidth(0, strings[19] + "...") >> 1), 160, 36);
                // Cleared here so each showLoading call draws one box.
                loadingPending = false;
                return;
            }
            drawLoadingScreen();
            return;
        }
        if (textEntryActive) {
            drawPlayerSetupScreen();
            return;
        }
        if (!gameRunning) {
            drawMenu();
            return;
        }
        drawGame();
    }

    private static void advanceFrame(int step, int value) {
        // Does nothing until loadData has finished its setup; step and value are not used.
        if (!started) {
            return;
        }
        updateFrameTiming();
        updateTick();
    }

    /**
     * Flags the small loading box and repaints at once. wrapLines calls this during long layouts.
     */
    private static void showLoading() {
        loadingPending = true;
        repaintLoadingScreen();
    }

    /**
     * While the intro shows, this queues key code dataShorts[15] (keyPressed adds the 50 back).
     * dataShorts[15] is the first code of spec 196623, the menu's confirm key. Sounds stop,
     * leaveGame suspends a running game, and hidden stops run from updating.
     */
    public final void hideNotify() {
        if (inSplash && !confirmVisible) {
            instance.keyPressed(dataShorts[15] - 50);
        }
        stopAllSounds();
        if (gameRunning) {
            leaveGame();
        }
        hidden = true;
    }

    /**
     * Clears keys held while hidden and asks for a repaint. During the intro it queues the same
     * key as hideNotify.
     */
    public final void showNotify() {
        resetKeys();
        repaintNeeded = true;
        if (inSplash && !confirmVisible) {
            instance.keyPressed(dataShorts[15] - 50);
        }
        hidden = false;
    }

    /**
     * Returns record 1 of the named store, or null if the store is missing or cannot be read. The
     * store is closed either way.
     */
    private static byte[] readRecordStore(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
        } catch (Exception ex) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex2) {
        }
        return data;
    }

    /**
     * Creates the store if needed and writes data as record 1, adding the record on the first
     * write. Returns false if any step throws.
     */
    private static boolean writeRecordStore(String name, byte[] data) {
        RecordStore rs = null;
        boolean success = true;
        try {
            rs = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream copyStream = new ByteArrayOutputStream();
            copyStream.write(data, 0, data.length);
            byte[] out = copyStream.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(out, 0, out.length);
            } else {
                rs.setRecord(1, out, 0, out.length);
            }
        } catch (Exception ex) {
            success = false;
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex2) {
        }
        return success;
    }

    /**
     * Deletes the named store. A missing store is ignored.
     */
    private static void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    /**
     * Closes and forgets the current resource stream, if one is open.
     */
    private static void closeResourceStream() {
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (Exception ex) {
            }
            dataIn = null;
        }
    }

    /**
     * Opens the JAR resource "/" + fName, skips skip bytes and makes it the current dataIn.
     * Failures are swallowed, and the reads that follow then throw.
     */
    private static void openResource(String fName, long skip) {
        try {
            // Lets the clock and loading screen move before each open.
            advanceFrame(4, (int) skip);
            closeResourceStream();
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + fName));
            long bytesToSkip = skip;
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached.
            while (bytesToSkip > 0) {
                bytesToSkip -= dis.skip(bytesToSkip);
            }
            dataIn = dis;
        } catch (Exception ex) {
        }
    }

    /**
     * Reads exactly length bytes into buffer at offset, looping because one read may return fewer.
     */
    private static void readResourceBytes(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int btRead = dataIn.read(buffer, offset, length);
            offset += btRead;
            length -= btRead;
        }
    }

    /**
     * Reads length bytes at offset from resource "b" + id. It uses buffer when that is large
     * enough, otherwise a new array, and returns the array used.
     */
    private static byte[] readResourceBlock(int id, int offset, int length, byte[] buffer) {
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openResource("b" + id, offset);
            readResourceBytes(0, length, buffer);
            closeResourceStream();
        } catch (IOException ex) {
        }
        return buffer;
    }

    /**
     * Reads length bytes and packs each four into one big-endian int, giving length / 4 ints.
     * Bytes 00 00 01 02 give 258.
     */
    private static int[] readIntBlock(int id, int offset, int length, int[] buffer) {
        if (buffer == null || buffer.length < (length >> 2)) {
            buffer = new int[length >> 2];
        }
        byte[] byteBuffer = readResourceBlock(id, offset, length, null);
        for (int i = 0; i < length; i += 4) {
            buffer[i >> 2] = ((byteBuffer[i] & 255) << 24) + ((byteBuffer[i + 1] & 255) << 16) + ((byteBuffer[i + 2] & 255) << 8) + (byteBuffer[i + 3] & 255);
        }
        return buffer;
    }

    private static void vibrate(int duration) {
        // options[1] gates vibration. Stopping first lets a new call restart the vibration at
        // strength 50.
        if (options[1] != 0) {
            try {
                DeviceControl.stopVibra();
                DeviceControl.startVibra(50, duration);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads all 2805 strings at once from resource "l" at offset dataInts[0]. labelIndex only
     * picks the marker string dataShorts[28 + labelIndex], and a non-null marker means the table
     * is already loaded.
     */
    private static void loadStrings(int labelIndex) {
        if (strings[dataShorts[28 + labelIndex]] != null) {
            return;
        }
        try {
            openResource("l", dataInts[0]);
            for (int index = 0; index < 2805; index++) {
                strings[index] = dataIn.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    // Replaces the first "%n" in the text with the given value.
    private static String replacePlaceholder(String text, String value, int number) {
        // The marker is taken to be two characters long, so number must be a single digit.
        // Replacing %1 with "3" turns "%1 of %2" into "3 of %2".
        int index = text.indexOf("%" + number);
        if (index == -1) {
            return text;
        }
        return text.substring(0, index) + value + text.substring(index + 2, text.length());
    }

    /**
     * Drops queued events and releases every key.
     */
    private static void resetKeys() {
        keyQueueLength = 0;
        for (int index = 0; index < 111; index++) {
            keyStates[index] = false;
        }
    }

    /**
     * Runs on the UI thread. It records the time, wakes a menu waiting on keyLock, and queues the
     * code shifted by 50. Codes outside -50..60 are dropped after the wake-up.
     */
    public final void keyPressed(int keyCode) {
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        // A nearly full queue is thrown away, with all key states, instead of growing past its 20
        // entries.
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    /**
     * Queues a release shifted by 50, on the same terms as keyPressed.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode + 50 >= 111 || keyCode < -50) {
            return;
        }
        keyEventPending = true;
        if (keyQueueLength >= 19) {
            resetKeys();
        }
        keyCode += 50;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    /**
     * Runs on the game thread. A press sets its key state and goes to the text entry, menu or game
     * handler, depending on the current mode. A release only clears the key state.
     */
    private static void processKeyQueue() {
        for (int index = 0; index < keyQueueLength; index++) {
            int key = keyQueue[index];
            if (keyQueuePressed[index]) {
                keyStates[key] = true;
                if (textEntryActive) {
                    overlayKeyPressed(key);
                } else if (!gameRunning) {
                    handleMenuKey(key);
                } else {
                    gameKeyPressed(key);
                }
            } else if (keyStates[key]) {
                keyStates[key] = false;
            }
        }
        keyQueueLength = 0;
    }

    // Values from 65536 up hold a count in the high bits and a table offset in the low 16 bits.
    private static boolean isKeyDown(int keySpec) {
        if (keySpec < 65536) {
            return keyStates[keySpec];
        }
        // For example, 131083 is 2 << 16 | 11, which tests the codes stored at dataShorts[11] and
        // dataShorts[12].
        for (int index = 0; index < keySpec >> 16; index++) {
            if (keyStates[dataShorts[(keySpec & 0xffff) + index]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like isKeyDown, but compares one queued code against the spec.
     */
    private static boolean keyMatches(int key, int keySpec) {
        if (keySpec < 65536) {
            return key == keySpec;
        }
        for (int index = 0; index < keySpec >> 16; index++) {
            if (dataShorts[(keySpec & 0xffff) + index] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queued codes 98 to 107 are MIDP key codes 48 to 57, the digit keys. They map to 0 to 9, and
     * anything else to -1.
     */
    private static int digitForKey(int key) {
        int digit = key - 98;
        if (digit >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    /**
     * serviceRepaints asks the platform to run the pending paint before returning. Callers still
     * spin on paintDone afterwards.
     */
    private void requestRepaint() {
        paintDone = false;
        needsRedraw = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws only when the game thread asked for it. A paint the system starts on its own leaves
     * the screen as it is.
     */
    public final void paint(Graphics target) {
        currentFontId = -1;
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        DirectUtils.getDirectGraphics(target);
        graphics = target;
        screenGraphics = target;
        paintScreen();
        paintDone = true;
    }

    /**
     * Paints the loading view from the game thread and waits for it. The call is skipped while an
     * earlier paint is still outstanding.
     */
    private static void repaintLoadingScreen() {
        if (!paintDone) {
            return;
        }
        repaintNeeded = false;
        drawingLoading = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!paintDone);
        drawingLoading = false;
    }

    /**
     * First-time setup, guarded by started. Options come before the sound request, the index
     * before anything that reads dataShorts, and strings before group 0 tiles.
     */
    private static void loadData() {
        if (started) {
            return;
        }
        initTiming();
        // The options must load before the sound request, which reads options[0].
        loadOptions();
        requestSoundGroup(0);
        loadIndex();
        resetMenus();
        loadStrings(0);
        started = true;
        loadTileGroup(0);
    }


    /**
     * Body of the game thread. It returns as soon as gameThread is found null.
     */
    public final void run() {
        started = false;
        layoutMode = -1;
        paintDone = true;
        loadData();
        initScreen();
        inGame = false;
        gameRunning = false;
        drawingLoading = false;
        repaintNeeded = false;
        textEntryActive = false;
        loadingPending = false;
        hidden = false;
        openStartMenu();
        resetFrameTiming();
        // Each pass drains keys, advances the clock, updates the text entry, game or menu, then
        // repaints and waits when asked to.
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            menuIdle = false;
            do {
                if (!hidden) {
                    processKeyQueue();
                    updateFrameTiming();
                    if (gameThread == null) {
                        return;
                    }
                    if (textEntryActive) {
                        repaintNeeded = true;
                    } else if (gameRunning) {
                        // updateFrame returns false once the game was suspended. The session is
                        // then torn down and the start menu rebuilt.
                        if (!updateFrame()) {
                            if (gameThread == null) {
                                return;
                            }
                            endGameSession();
                            resetKeys();
                            inGame = false;
                            gameRunning = false;
                            repaintNeeded = false;
                            openStartMenu();
                            resetFrameTiming();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintNeeded = false;
                        gameRunning = true;
                        if (!inGame) {
                            clearConfirmText();
                            resetKeys();
                            inGame = true;
                            startGameSession();
                        } else if (messageText != null) {
                            wrapLines(messageMode, messageFont, messageText, messageWidth, messageHeight, false, messageCentred);
                        }
                        // The game clock goes on from where the menu stopped it; its time stamps stay valid.
                        int keptPlayTime = playTime;
                        resetFrameTiming();
                        playTime = keptPlayTime;
                    }
                    if (gameThread == null) {
                        return;
                    }
                    if (repaintNeeded) {
                        instance.requestRepaint();
                        // wait until the frame has been painted
                        do {
                            keyEventPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        } while (!paintDone || keyEventPending);
                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {}
                    }
                    boolean idle = !gameRunning & menuIdle;
                    boolean timedOut = false;
                    // lastKeyTime is set here only when a wait throws, so an interrupted wait
                    // stops the menu from sleeping again for ten seconds.
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    // an idle menu sleeps until woken or for up to ten seconds
                    if (idle & timedOut) {
                        synchronized (keyLock) {
                            try {
                                keyLock.wait(10000L);
                            } catch (Exception ex) {
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                // Reached only while hidden: the loop polls every 100 ms.
                try {
                    Thread.sleep(100L);
                } catch (Exception ignored) {}
            } while (gameThread != null);
            return;
        }
    }

    /**
     * Clearing gameThread makes run return at its next check. Options are saved on the way out.
     */
    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void quitApp() {
        midlet.exit();
    }

    /**
     * Leaves the game for the menu without ending the session. Because inGame stays set,
     * openStartMenu builds the pause menu.
     */
    private static void returnToMenu() {
        stopAllSounds();
        gameRunning = false;
        openStartMenu();
    }

    /**
     * Returns the menus to their intro state with nothing pending.
     */
    private static void resetMenus() {
        inSplash = true;
        pendingMenu = -1;
        introStarted = false;
        menuShown = false;
        menuTitle = -1;
        pendingPauseMenu = -1;
        highlightY = -1;
        confirmVisible = false;
    }

    /**
     * Builds the menu stack for the current phase. During the intro it loads sound and tile group
     * 1, turns sound off, and either asks to confirm item 9 or runs command 9 directly when no
     * confirmation is needed.
     */
    private static void openStartMenu() {
        if (inSplash) {
            requestSoundGroup(1);
            loadTileGroup(1);
            options[0] = 0;
            if (confirmIfNeeded(9)) {
                runCommand(9);
            }
            return;
        }
        resumeRequested = false;
        resetMenuStack();
        if (inGame) {
            // pause menu
            if (pendingPauseMenu != -1) {
                pushMenu(pendingPauseMenu);
                pendingPauseMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        // The start menu needs tile group 2. startGameSession releases that group again.
        loadTileGroup(2);
        if (!menuShown) {
            menuShown = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    /**
     * Forgets the confirmation text when a game starts.
     */
    private static void clearConfirmText() {
        confirmText = null;
    }

    /**
     * Returns true to stay in the menu. Returning false tells run to start or resume the game.
     */
    private static boolean updateMenu() {
        if (inSplash) {
            if (!confirmVisible) {
                if (!introStarted) {
                    startIntro();
                    introStarted = true;
                }
                checkIntroTimeout();
            }
            repaintNeeded = true;
            return true;
        }
        if (resumeRequested) {
            return false;
        }
        // keep the cursor inside the visible rows
        while (scrollTop > cursor) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= cursor) {
            scrollTop++;
        }
        if (menuType == 0) {
            int rowHeight = fontHeight(FONT_SMALL_OUTLINED);
            // The list starts at 77 plus half a title height on the top start menu and at two
            // title heights elsewhere. A list shorter than the space below that is centred in it,
            // and highlightY follows the same rule drawMenu uses.
            highlightY = (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) + (cursor - scrollTop) * rowHeight;
            int listHeight;
            if ((listHeight = itemCount * rowHeight) < 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                highlightY += 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) - listHeight >> 1;
            }
        } else {
            highlightY = -1;
        }
        if (confirmVisible) {
            highlightY = -1;
        }
        repaintNeeded = true;
        return true;
    }

    // Shows the confirmation box for items that need one; returns true when the item may run now.
    private static boolean confirmIfNeeded(int item) {
        // Item records are four shorts at dataShorts[378 + item * 4]: type, argument, state and
        // label string. For these items an argument of 1 asks for confirmation.
        short needsConfirm = dataShorts[378 + (item * 4 + 1)];
        if (!confirmVisible && needsConfirm == 1) {
            confirmVisible = true;
            confirmItem = item;
            // The item's label replaces %1 in strings[4].
            confirmText = replacePlaceholder(strings[4], strings[dataShorts[378 + (item * 4 + 3)]], 1);
            layoutText(FONT_SMALL_OUTLINED, confirmText, 226, 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1), false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    /**
     * Item types: 1 opens a submenu, 2 runs a command, 3 runs onMenuAction, 4 toggles an option, 5
     * is a slider. Action 1 is select, and actions 2 and 3 come from the keys that step a slider.
     */
    private static void activateItem(int item, int action) {
        short itemType = dataShorts[378 + item * 4];
        short itemArg = dataShorts[378 + (item * 4 + 1)];
        if (itemType == 1 && action == 1) {
            pushMenu(itemArg);
        }
        if (itemType == 4 && action == 1) {
            // on/off option
            options[itemArg] = (byte) (1 - options[itemArg]);
            saveOptions();
            // Turning option 0 (sound) off stops sounds at once, and turning option 1 (vibration)
            // on gives a short buzz as feedback.
            if (itemArg == 0) {
                stopAllSounds();
            }
            if (itemArg == 1 && options[1] != 0) {
                vibrate(200);
            }
        }
        if (itemType == 5) {
            // slider option
            if (action == 1) {
                changeSetting(itemArg, 100);
            }
            if (action == 2) {
                changeSetting(itemArg, 1);
            }
            if (action == 3) {
                changeSetting(itemArg, -1);
            }
            if (itemArg == 0 && options[itemArg] == 0) {
                stopAllSounds();
            }
            saveOptions();
        }
        if (itemType == 2 && action == 1 && confirmIfNeeded(item)) {
            runCommand(item);
        }
        if (itemType == 3 && action == 1 && confirmIfNeeded(item)) {
            onMenuAction(item);
        }
    }

    /**
     * Commands are item ids: 11 resume, 5 quit, 13 back, 14 accept the pending confirmation, 15
     * cancel it, 7 start a new game, 9 turn sound on at the saved volume.
     */
    private static void runCommand(int command) {
        if (command == 11) {
            resumeRequested = true;
        }
        if (command == 5) {
            quitApp();
        }
        if (command == 13) {
            popMenu();
        }
        if (command == 14) {
            // The confirmed item runs while confirmVisible is still set, so confirmIfNeeded lets
            // it through instead of asking again.
            activateItem(confirmItem, 1);
            confirmVisible = false;
        }
        if (command == 15) {
            confirmVisible = false;
        }
        if (command == 7) {
            startNewGame();
        }
        if (command == 9) {
            // A saved volume of 0 becomes 64, the top of the 0..64 range, so command 9 never turns
            // sound on silently.
            options[2] = savedVolume;
            if (options[2] == 0) {
                options[2] = 64;
            }
            options[0] = 1;
            setVolume(options[2]);
            loadPendingSounds();
        }
    }

    /**
     * Menu key specs: 196623 confirm, 43 back, 131083 and 131085 move the cursor back and forward,
     * 131096 and 131098 step sliders, and 262164 leaves the intro.
     */
    private static void handleMenuKey(int key) {
        if (resumeRequested) {
            return;
        }
        if (confirmVisible) {
            // In the confirmation box, confirm activates item 14 and back activates item 15, the
            // ids runCommand handles as accept and cancel. The cursor keys page the text.
            if (keyMatches(key, 196623)) {
                activateItem(14, 1);
            }
            if (keyMatches(key, 43)) {
                activateItem(15, 1);
            }
            if (keyMatches(key, 131083) && --confirmScroll < 0) {
                confirmScroll = 0;
            }
            if (keyMatches(key, 131085) && ++confirmScroll >= confirmPages - 1) {
                confirmScroll = confirmPages - 1;
            }
            return;
        }
        if (inSplash) {
            // The splash can only be left after startIntro has run.
            if (introStarted && keyMatches(key, 262164)) {
                inSplash = false;
                openStartMenu();
                resetFrameTiming();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int direction = 0;
                    if (keyMatches(key, 131083)) {
                        direction = -1;
                    }
                    if (keyMatches(key, 131085)) {
                        direction = 1;
                    }
                    // move the cursor, wrapping around and skipping disabled items
                    while (direction != 0) {
                        blinkOn = true;
                        lastBlinkTime = gameTime;
                        cursor += direction;
                        if (cursor < 0) {
                            cursor = itemCount - 1;
                        }
                        if (cursor >= itemCount) {
                            cursor = 0;
                        }
                        // Field 2 is the item's state: 0 selectable, 1 drawn greyed and skipped by
                        // the cursor, 2 hidden. The loop keeps stepping until it reaches a
                        // selectable item.
                        if (dataShorts[378 + (visibleItems[cursor] * 4 + 2)] == 0) {
                            direction = 0;
                        }
                    }
                    int selected = visibleItems[cursor];
                    if (!keyMatches(key, 196623) && !keyMatches(key, 131096) && !keyMatches(key, 131098)) {
                        break;
                    }
                    int action = 1;
                    if (!keyMatches(key, 196623)) {
                        if (keyMatches(key, 131096)) {
                            action = 2;
                        } else if (keyMatches(key, 131098)) {
                            action = 3;
                        }
                    }
                    activateItem(selected, action);
                    break;
                }
            case 1:
                if (keyMatches(key, 131085)) {
                    textScroll++;
                }
                if (keyMatches(key, 131083)) {
                    textScroll--;
                }
                if (textScroll > maxTextScroll) {
                    textScroll = maxTextScroll;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            case 2:
                dialogKey(key, menuStack[menuDepth]);
                if (keyMatches(key, 131083) || keyMatches(key, 131085)) {
                    blinkOn = true;
                    lastBlinkTime = gameTime;
                }
                return;
            default:
                break;
        }
        // Back on the top menu resumes the game (item 11) or quits (item 5). In deeper menus it
        // pops one level (item 13).
        if (keyMatches(key, 43)) {
            if (menuDepth == 0) {
                if (inGame) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(13, 1);
        }
    }

    /**
     * Empties the stack. pushMenu then starts again at depth 0.
     */
    private static void resetMenuStack() {
        menuDepth = -1;
    }

    /**
     * Menu records start at dataShorts[287 + offset]: type, title string, then for a list the item
     * count and item ids, or for a text page the text source and text id.
     */
    private static void loadMenu() {
        int menuId = menuStack[menuDepth];
        short menuOffset = dataShorts[363 + menuId];
        menuType = dataShorts[287 + menuOffset];
        menuTitle = dataShorts[287 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        // Rows that fit between the list top and the bottom soft key line.
        visibleRows = (319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) / fontHeight(FONT_SMALL_OUTLINED);
        if (menuType == 0) {
            // list menu: collect the items that are not hidden
            int firstEnabled = -1;
            for (int slot = 3; slot < dataShorts[287 + (menuOffset + 2)] + 3; slot++) {
                short itemId;
                if ((itemId = dataShorts[287 + (menuOffset + slot)]) != -1 && dataShorts[378 + (itemId * 4 + 2)] != 2) {
                    visibleItems[itemCount] = itemId;
                    if (firstEnabled == -1 && dataShorts[378 + (itemId * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the cursor falls on an item that is not selectable, it moves to the first
            // selectable one.
            if (dataShorts[378 + (visibleItems[cursor] * 4 + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            // text page
            String text = "";
            short textSource = dataShorts[287 + (menuOffset + 2)];
            short textId = dataShorts[287 + (menuOffset + 3)];
            switch (textSource) {
                case 1:
                    text = strings[textId];
                    // Menu 3 gets strings[56] appended after a blank line.
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[56]).toString();
                    }
                    break;
                case 2:
                    // Source 2 builds the text of high score table textId.
                    if (textId < 256) {
                        text = buildScoreText(textId);
                    }
                    break;
                default:
                    break;
            }
            layoutText(FONT_SMALL_OUTLINED, text, 226, 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1), false);
            textScroll = 0;
            // A text page counts as one item.
            itemCount++;
            return;
        }
        if (menuType == 2) {
            openDialog(menuId);
        }
    }

    /**
     * Saves the cursor of the menu being covered and opens menuId with the cursor at 0.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        cursor = 0;
        loadMenu();
    }

    /**
     * Restores the covered menu and its cursor. menuDepth must be above 0.
     */
    private static void popMenu() {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        loadMenu();
    }

    /**
     * Triangles centred at x 120 near the bottom edge. arrowSize is (320 - (319 - h)) >> 1, which
     * is (h + 1) / 2 for font height h. fillTriangle takes an ARGB colour, so the alpha byte is
     * forced to 0xFF.
     */
    private static void drawScrollArrows(boolean up, boolean down) {
        if (loadingPending) {
            return;
        }
        int arrowSize = 320 - (319 - fontHeight(FONT_SMALL_OUTLINED)) >> 1;
        int arrowY = 320 - arrowSize;
        // shadow first, then the arrows one pixel up and right
        graphics.setColor(0);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - arrowSize, arrowY - 1, 120, arrowY - arrowSize - 1, 120 + arrowSize, arrowY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(120 - arrowSize, arrowY + 1, 120, arrowY + arrowSize + 1, 120 + arrowSize, arrowY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        arrowY--;
        graphics.setColor(11187917);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - arrowSize, arrowY - 1, 121, arrowY - arrowSize - 1, 121 + arrowSize, arrowY - 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(121 - arrowSize, arrowY + 1, 121, arrowY + arrowSize + 1, 121 + arrowSize, arrowY + 1,
                    graphics.getColor() & 0xffffff | 0xff000000);
        }
    }

    /**
     * Arrows beside a label of the given width centred at x 120. arrowWidth is half the text
     * height made odd.
     */
    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (loadingPending) {
            return;
        }
        int centerY = y + (fontHeight(FONT_SMALL_OUTLINED) >> 1);
        int halfHeight = fontHeight(FONT_SMALL_OUTLINED) >> 1;
        int halfWidth = width >> 1;
        int leftX = 120 - halfWidth;
        int rightX = 120 + halfWidth;
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        int clamped = 0;
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clamped = 1;
        }
        if (rightX + arrowWidth >= 240) {
            rightX = 240 - arrowWidth;
            clamped = 1;
        }
        // Arrows pushed inside the 240-pixel width are drawn only while blinkOn is set.
        if (clamped == 0 || blinkOn) {
            graphics.setColor(11187917);
            if (left) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
            if (right) {
                DirectUtils.getDirectGraphics(graphics)
                        .fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight,
                        graphics.getColor() & 0xffffff | 0xff000000);
            }
        }
    }

    /**
     * Left label anchored top-left at x 3 and right label top-right at x 237, one text height
     * above the bottom. -1 hides a label.
     */
    private static void drawSoftKeys(int leftText, int rightText) {
        if (loadingPending) {
            return;
        }
        outlineColor = 0;
        graphics.setColor(12833001);
        if (leftText != -1) {
            drawText(FONT_SMALL_OUTLINED, strings[leftText], 3, 319 - fontHeight(FONT_SMALL_OUTLINED), 20);
        }
        if (rightText != -1) {
            drawText(FONT_SMALL_OUTLINED, strings[rightText], 237, 319 - fontHeight(FONT_SMALL_OUTLINED), 24);
        }
    }

    private static void drawMenuTitle() {
        outlineColor = 0;
        graphics.setColor(11187917);
        drawText(FONT_SMALL_OUTLINED, strings[menuTitle], 120, fontHeight(0) >> 2, 17);
    }

    /**
     * Draws the confirmation box, the intro, or the top menu as a list, text page or dialog.
     */
    private static void drawMenu() {
        setClipRect(0, 0, 240, 320);
        // A confirmation covers the whole menu. Its text, paged by confirmScroll, is centred in
        // the list area, with strings 2 and 3 on the soft keys.
        if (confirmVisible) {
            drawMenuBackground();
            int textHeight = confirmLines * fontHeight(FONT_SMALL_OUTLINED);
            int textY = menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
            if (textHeight < 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                textY = (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                        + (319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1) - (textHeight >> 1);
            }
            graphics.setColor(11184810);
            drawLines(FONT_SMALL_OUTLINED, 7, textY, confirmScroll * linesPerPage);
            boolean canScrollUp = false;
            if (confirmScroll > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (confirmScroll < confirmPages - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(2, 3);
            return;
        }
        if (inSplash) {
            drawIntro();
            drawSoftKeys(53, -1);
            return;
        }
        // Only a plain menu page marks the menu idle, which lets run sleep.
        menuIdle = true;
        drawMenuBackground();
        int y = menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1;
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // Right soft key: string 6 below the top menu, 9 on the pause menu, 8 on the start menu.
        if (menuDepth > 0) {
            rightKey = 6;
        } else if (inGame) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (menuType) {
            case 0:
                {
                    int listHeight;
                    if ((listHeight = itemCount * fontHeight(FONT_SMALL_OUTLINED)) < 319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)) {
                        y = (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1)
                                + (319 - fontHeight(0) - (menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1) >> 1)
                                - (listHeight >> 1);
                    }
                    for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                        int dataIndex = visibleItems[row] * 4;
                        short itemType = dataShorts[378 + dataIndex];
                        short itemArg = dataShorts[378 + (dataIndex + 1)];
                        short itemState = dataShorts[378 + (dataIndex + 2)];
                        short itemText = dataShorts[378 + (dataIndex + 3)];
                        String label = strings[itemText];
                        int color = 11187917;
                        // A toggle's label ends with strings[10] when the option is 1 and
                        // strings[11] otherwise.
                        if (itemType == 4) {
                            String prefix = new StringBuffer().append(label).append(" : ").toString();
                            if (options[itemArg] == 1) {
                                label = new StringBuffer().append(prefix).append(strings[10]).toString();
                            } else {
                                label = new StringBuffer().append(prefix).append(strings[11]).toString();
                            }
                        }
                        int textX = 120;
                        if (itemType == 5) {
                            label = new StringBuffer().append(label).append(" : ").toString();
                            int labelWidth;
                            int sliderX;
                            // Label and slider are centred together. sliderX is where the slider
                            // starts after the label, and textX centres the label before it. A
                            // label 80 wide gives sliderX = 120 - 70 + 80 = 130 and textX = 90.
                            textX = (sliderX = 120 - ((labelWidth = textWidth(FONT_SMALL_OUTLINED, label)) + sliderWidth() >> 1) + labelWidth) - (labelWidth >> 1);
                            if (itemArg == 0) {
                                drawBars(sliderX, y, sliderWidth(), fontHeight(FONT_SMALL_OUTLINED), options[2]);
                            } else {
                                drawBars(sliderX, y, sliderWidth(), fontHeight(FONT_SMALL_OUTLINED), options[itemArg]);
                            }
                        }
                        if (itemState == 1) {
                            color = 5592405;
                        } else if (row == cursor) {
                            // pulsing highlight colour
                            color = blendColors(4983040, 16777215, sineTable[(gameTime << 8) / 1000 & 0x1ff] + 1024 >> 3);
                            if (itemType == 4) {
                                leftKey = 7;
                            } else if (itemType == 5) {
                                if (itemArg == 0) {
                                    int isOn = 0;
                                    if (options[2] != 0) {
                                        isOn = 1;
                                    }
                                    // The label shows strings[10] when the option is 1. So the soft
                                    // key shows strings[11] while on and strings[10] while off, the
                                    // opposite of the label.
                                    leftKey = isOn + 10;
                                } else {
                                    int isOn = 0;
                                    if (options[itemArg] != 0) {
                                        isOn = 1;
                                    }
                                    leftKey = isOn + 10;
                                }
                            } else {
                                leftKey = 5;
                            }
                        }
                        outlineColor = 0;
                        graphics.setColor(color);
                        drawText(FONT_SMALL_OUTLINED, label, textX, y, 17);
                        // A selected slider or type-6 item gets arrows on both sides of the label.
                        if ((itemType == 5 || itemType == 6) && row == cursor) {
                            int labelWidth = textWidth(FONT_SMALL_OUTLINED,
                                    new StringBuffer().append(strings[dataShorts[378 + ((dataIndex >> 2) * 4 + 3)]])
                                    .append(itemType == 5 ? " : " : "").toString());
                            int extraWidth = 1;
                            if (itemType == 5) {
                                extraWidth = sliderWidth();
                            }
                            drawSideArrows(true, true, labelWidth + extraWidth + 2 + 3, y);
                        }
                        y += fontHeight(FONT_SMALL_OUTLINED);
                    }
                    if (scrollTop > 0) {
                        canScrollUp = true;
                    }
                    if (scrollTop < itemCount - visibleRows) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                    drawSoftKeys(leftKey, rightKey);
                    return;
                }
            case 1:
                graphics.setColor(11187917);
                drawLines(FONT_SMALL_OUTLINED, 7, menuStack[menuDepth] == 0 && !confirmVisible ? 77 + (fontHeight(0) >> 1) : fontHeight(0) << 1, textScroll);
                if (textScroll > 0) {
                    canScrollUp = true;
                }
                if (textScroll < maxTextScroll) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(-1, rightKey);
                return;
            case 2:
                drawDialog(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    // Setting 0 is the volume: 100 toggles it, otherwise it steps by 8 and wraps around.
    private static void changeSetting(int setting, int delta) {
        if (setting == 0) {
            if (delta == 100) {
                if (options[2] > 0) {
                    options[2] = 0;
                } else {
                    options[2] = 64;
                }
            } else if (delta > 0) {
                // Stepping up from 64 wraps to 0, and stepping down from 0 wraps to 64. A volume
                // of 0 also turns sound off, and any other value turns it on.
                if ((options[2] += 8) > 64) {
                    options[2] = 0;
                }
            } else if ((options[2] -= 8) < 0) {
                options[2] = 64;
            }
            if (options[2] == 0) {
                options[0] = 0;
            } else {
                options[0] = 1;
                // Turning sound on loads the groups that were requested while it was off.
                loadPendingSounds();
            }
            setVolume(options[2]);
            return;
        }
    }

    private static int sliderWidth() {
        return 60;
    }


    /**
     * Eight cells across width. value (0..64) lights value * 8 >> 6 of them, so 64 lights all
     * eight and 32 lights four. cellWidth is in 8.8 fixed point.
     */
    private static void drawBars(int x, int y, int width, int height, int value) {
    int cellWidth = (width << 8) / 8;
    for (int i = 0; i < 8; i++) {
        if (value * 8 >> 6 > i) {
            graphics.setColor(0xFFFFFFFF);
        } else {
            graphics.setColor(0xFF444444);
        }
        graphics.fillRect(x + i * (cellWidth >> 8), y + 1, (cellWidth >> 8) - 1, height - 2);
    }
    }

    /**
     * Rows are five columns of 10 ints in recordScores (score, rank, colour, time, key) and two
     * columns of 10 strings in recordNames (name, extra), sorted by descending score. Returns the row
     * written, or -1 when no row was written.
     */
    private static int addScore(int table, String name, int score, int colorIndex, int key, String extra) {
    // Loads the table from its store first if another table is held.
    if (currentTable != table || recordScores == null) {
        loadRecords(table);
    }
    int inserted = -1;
    int pos = 0;
    while (pos < 10) {
        // Finds the first row with a lower score. Rows with an equal score stay ahead of the new
        // one.
        if (score <= recordScores[pos]) {
            pos++;
            continue;
        }
        // With key 0, the rows from pos shift down one and the tenth drops off.
        if (key == 0) {
            for (int i = 8; i >= pos; i--) {
                for (int j = 0; j < 5; j++) {
                    recordScores[i + 1 + 10 * j] = recordScores[i + 10 * j];
                }
                for (int j = 0; j < 2; j++) {
                    recordNames[i + 1 + 10 * j] = recordNames[i + 10 * j];
                }
            }
        } else {
            // A non-zero key may already own a row. If that row ranks higher, nothing is written.
            // Otherwise only the rows between move down, and the old row is overwritten.
            int found = -1;
            for (int i = 0; i < 10; i++) {
                if (recordScores[i + 40] == key) {
                    found = i;
                }
            }
            if (found == -1) {
                for (int i = 8; i >= pos; i--) {
                    for (int j = 0; j < 5; j++) {
                        recordScores[i + 1 + 10 * j] = recordScores[i + 10 * j];
                    }
                    for (int j = 0; j < 2; j++) {
                        recordNames[i + 1 + 10 * j] = recordNames[i + 10 * j];
                    }
                }
            } else {
                if (found < pos) {
                    break;
                }
                if (found > pos) {
                    for (int i = found - 1; i >= pos; i--) {
                        for (int j = 0; j < 5; j++) {
                            recordScores[i + 1 + 10 * j] = recordScores[i + 10 * j];
                        }
                        for (int j = 0; j < 2; j++) {
                            recordNames[i + 1 + 10 * j] = recordNames[i + 10 * j];
                        }
                    }
                }
            }
        }
        recordScores[pos] = score;
        recordScores[pos + 10] = pos;
        recordScores[pos + 20] = colorIndex;
        recordScores[pos + 30] = (int) (System.currentTimeMillis() / 1000L);
        recordScores[pos + 40] = key;
        recordNames[pos] = name;
        recordNames[pos + 10] = extra == null ? "" : extra;
        inserted = pos;
        break;
    }
    if (inserted < 0) {
        return -1;
    }
    // Equal scores share a rank only when the later row has a non-zero key. Otherwise a row's rank
    // is its position, so scores 900, 900 and 800 with key 0 get ranks 1, 2 and 3.
    int rank = 1;
    int prevScore = -1;
    for (int i = 0; i < 10; i++) {
        if (recordScores[i] == prevScore && recordScores[i + 40] != 0) {
            recordScores[i + 10] = rank;
        } else {
            recordScores[i + 10] = i + 1;
            rank = i + 1;
            prevScore = recordScores[i];
        }
    }
    saveRecords();
    return inserted;
    }

    /**
     * Reads the table from record "420" followed by its number: 50 ints, then 20 UTF strings, in
     * saveRecords' order. A missing record resets the table to defaults and saves it. true means
     * the record existed, even if reading it failed.
     */
    private static boolean loadRecords(int table) {
    if (recordScores == null) {
        recordScores = new int[50];
        recordNames = new String[20];
    }
    currentTable = table;
    byte[] data;
    if ((data = readRecordStore(new StringBuffer("420").append(currentTable).toString())) != null) {
        try {
            byteIn = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteIn);
            for (int i = 0; i < recordScores.length; i++) {
                recordScores[i] = dataStream.readInt();
            }
            for (int i = 0; i < recordNames.length; i++) {
                recordNames[i] = dataStream.readUTF();
            }
            byteIn = null;
            dataStream = null;
            return true;
        } catch (Exception e) {
        }
        return true;
    }
    resetTable(table);
    return false;
    }

    /**
     * Writes the held table back to its record in loadRecords' format. Returns false if nothing is
     * held or writing fails.
     */
    private static boolean saveRecords() {
    if (currentTable < 0) {
        return false;
    }
    try {
        byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);
        for (int i = 0; i < recordScores.length; i++) {
            dataOut.writeInt(recordScores[i]);
        }
        for (int i = 0; i < recordNames.length; i++) {
            dataOut.writeUTF(recordNames[i]);
        }
        byte[] bytes = byteOut.toByteArray();
        byteOut = null;
        dataOut = null;
        return writeRecordStore(new StringBuffer("420").append(currentTable).toString(), bytes);
    } catch (Exception e) {
    }
    return false;
    }

    /**
     * Rewrites all three stored tables with defaults, keeping the value of currentTable.
     */
    private static void resetAll() {
    int savedTable = currentTable;
    for (int i = 0; i < 3; i++) {
        resetTable(i);
    }
    currentTable = savedTable;
    }

    /**
     * Fills the arrays with default rows for table, ranks 1 to 10 with no colour and no key, and
     * saves them.
     */
    private static void resetTable(int table) {
    if (recordScores == null) {
        recordScores = new int[50];
        recordNames = new String[20];
    }
    currentTable = table;
    for (int i = 0; i < 10; i++) {
        recordScores[i + 10] = i + 1;
        recordScores[i] = getDefaultRecordScore(table, i);
        recordScores[i + 20] = getDefaultRecordColor();
        recordNames[i] = getDefaultRecordName();
        recordScores[i + 40] = 0;
        recordScores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
        recordNames[i + 10] = "";
    }
    saveRecords();
    }

    private static String buildScoreText(int table) {
    if (currentTable != table) {
        loadRecords(table);
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 10; i++) {
        buffer.append('\u0014');
        buffer.append(recordScores[i + 10]);
        buffer.append(' ');
        buffer.append(recordNames[i]);
        buffer.append('\u0015');
        buffer.append(recordScores[i]);
    }
    return buffer.toString();
    }

    /**
     * Lays text out with a one-pixel margin on each side (width - 2) and counts lines and pages
     * for the confirmation box and text pages.
     */
    private static void layoutText(int font, String text, int width, int height, boolean store) {
    wrapLines(-1, font, text, width - 2, height, store, true);
    // A page holds at least one line, even when height is below one line.
    linesPerPage = height / fontHeight(font);
    if (linesPerPage < 1) {
        linesPerPage = 1;
    }
    confirmLines = lineTopCount;
    confirmPages = 1;
    // Counts pages into confirmPages: when the lines since pageStartLine pass the height, the next page
    // starts on the line that crossed the bottom.
    for (int i = 1; i < lineTopCount; i++) {
        if (lineTops[i] - lineTops[pageStartLine] > viewHeight) {
            pageStartLine = i - 1;
            confirmPages++;
        }
    }
    maxTextScroll = scrollLineCount - 1;
    }

    // Lays the text out into lineRuns (6 shorts per word: start, length, x, y, width, height;
    // negative entries switch font or colour), glyphRuns (4 shorts per image) and boxRuns.
    private static void wrapLines(int mode, int font, String text, int width, int height, boolean store, boolean startCentred) {
    pageStartLine = 0;
    lineTopCount = 0;
    // Local clock for the 250 ms loading refresh. It hides the field of the same name.
    int startTime = (int) System.currentTimeMillis();
    layoutDone = false;
    if (store) {
        messageMode = mode;
        messageFont = font;
        messageWidth = width;
        messageHeight = height;
        messageText = text;
        messageCentred = startCentred;
    }
    // drawLines resolves fonts, colours and images through layoutMode, so it must match the mode
    // used for layout.
    layoutMode = mode;
    laidOutText = text;
    viewHeight = height;
    lineRunsLength = 0;
    scrollLineCount = 0;
    layoutWidth = 0;
    clipLine = -1;
    int runCount = 0;
    int pos = 0;
    int xStart = 0;
    int lineY = 0;
    int fontH = fontHeight(font);
    int spaceWidth = textWidth(font, " ");
    int lineHeight = 0;
    // alignMode is the alignment of the current part of the line, and nextAlign the one asked for
    // by the latest alignment code. A centred start keeps lines centred until a code changes it.
    int alignMode = startCentred ? 2 : 0;
    lineTops[0] = 0;
    int lineStarts = 1;
    int xCursor = 0;
    int availWidth = width;
    int glyphCount = 0;
    int baseX = 0;
    int baseAvail = width;
    // lineLimit is the bottom of a floating item, or -1 when there is none. While lines stay above
    // it, they run from baseX to baseAvail instead of the full width.
    int lineLimit = -1;
    int glyphMark = 0;
    int glyphAdjust = 0;
    int lastWidth = 0;
    int runMark = 0;
    int flushPending = 0;
    int runAdjust = 0;
    int lineBase = 0;
    int lineEndX = 0;
    int nextAlign = alignMode;
    int length = text.length();
    boxRunsLength = 0;
    int boxOpen = 0;
    short boxStartIndex = 0;
    short boxStartY = 0;
    while (pos < length) {
        // Unless inGame and gameRunning both hold, long layouts refresh the loading screen every
        // 250 ms.
        if ((!inGame || !gameRunning && inGame) && (int) (System.currentTimeMillis() - startTime) > 250) {
            showLoading();
            startTime = (int) System.currentTimeMillis();
        }
        char ch = text.charAt(pos);
        pos++;
        int breakHere = 0;
        int forceBreak = 0;
        switch (ch) {
        case '\n':
            // A newline beside a floating item first moves down past it, so the text after an
            // explicit break starts under the item.
            if (lineY < lineLimit - lineHeight) {
                lineY = lineLimit - lineHeight;
            }
            lineLimit = -1;
            breakHere = 1;
            forceBreak = 1;
            break;

        case '\u0013':
        case '\u0019':
        case '\u001B':
        case '\u001C':
            int tagStart = pos - 1;
            int tagValue = 0;
            for (; text.charAt(pos) != ':'; pos++) {
                tagValue = tagValue * 10 + (text.charAt(pos) - 48);
            }
            pos++;
            if (ch == '\u0019' || ch == '\u001C') {
                int packed = getTagImageSize(mode, tagValue);
                // getTagImageSize packs width in the high 16 bits and height in the low 16.
                int imageWidth = packed >> 16 & 0xffff;
                int imageHeight = packed & 0xffff;
                if (ch == '\u0019') {
                    xStart = xCursor;
                    // An inline item that would pass the right edge goes back to its tag and
                    // breaks the line. An item wider than the whole width stays where it is.
                    if ((xCursor += imageWidth) > availWidth && width >= imageWidth) {
                        pos = tagStart;
                        breakHere = 1;
                        break;
                    }
                    glyphRuns[glyphCount++] = (short)tagValue;
                    glyphRuns[glyphCount++] = (short)xStart;
                    glyphRuns[glyphCount++] = (short)lineY;
                    glyphRuns[glyphCount++] = (short)imageHeight;
                    if (lineHeight < imageHeight) {
                        lineHeight = imageHeight;
                    }
                    lineEndX = xCursor;
                    if (pos == length) {
                        breakHere = 1;
                    }
                    break;
                }
                // A floating item floats only at the start of a line. Aligned left, text continues
                // at its right edge; aligned right, the width ends at its left edge. Centred, it
                // takes the whole line and adds one line top per text line of its height, so
                // scrolling steps through it.
                if (xCursor == 0) {
                    switch (alignMode) {
                    case 0:
                        xStart = 0;
                        baseX = imageWidth;
                        xCursor = imageWidth;
                        break;

                    case 1:
                        {
                            int floatX = width - imageWidth;
                            xStart = floatX;
                            baseAvail = floatX;
                            availWidth = floatX;
                            break;
                        }

                    case 2:
                        xStart = (width - imageWidth) / 2;
                        lineHeight = imageHeight;
                        breakHere = 1;
                        forceBreak = 1;
                        for (int shifted = fontH; shifted < imageHeight; shifted += fontH) {
                            lineTops[lineStarts] = (short)(lineY + shifted);
                            lineStarts++;
                        }
                        break;

                    }
                    lineBase = xCursor;
                    lineLimit = lineY + imageHeight + 2;
                    glyphRuns[glyphCount++] = (short)tagValue;
                    glyphRuns[glyphCount++] = (short)xStart;
                    glyphRuns[glyphCount++] = (short)lineY;
                    glyphRuns[glyphCount++] = (short)imageHeight;
                    glyphMark = glyphCount;
                    glyphAdjust = glyphCount;
                    break;
                }
                // Later in a line, the item breaks the line and is read again at the start of the
                // next one.
                breakHere = 1;
                forceBreak = 1;
                pos = tagStart;
                break;
            }
            if (ch == '\u001B') {
                // Colour switches are stored as -(n + 1 + 16383) and font switches as -(n + 1), so
                // drawLines can tell them apart. Colour 2 is stored as -16386.
                lineRuns[runCount++] = (short)(-(tagValue + 1 + 16383));
                break;
            }
            lineRuns[runCount++] = (short)(-(tagValue + 1));
            spaceWidth = textWidth(font = getTagFont(mode, tagValue), " ");
            fontH = fontHeight(font);
            // At the start of a line the new font's height replaces the line height. Mid-line, the
            // larger height wins when the run is added.
            if (xCursor == lineBase) {
                lineHeight = fontH;
            }
            break;

        case '\024':
        case '\025':
        case '\026':
            // Alignment codes flush the shift of the pending part. Leaving a centred line, or
            // going from right back to left in a centred layout, also breaks the line.
            flushPending = 1;
            nextAlign = ch - 20;
            if (startCentred && alignMode == 1 && nextAlign == 0 && xCursor > lineBase) {
                breakHere = 1;
            }
            if (alignMode == 2 && nextAlign != 2 && xCursor > lineBase) {
                breakHere = 1;
            }
            break;

        case '\030':
            // A box records the line where it opened, that line's top, and the height down to the
            // closing line plus 2, as three shorts in boxRuns.
            if (boxOpen != 0) {
                boxRuns[boxRunsLength++] = boxStartIndex;
                boxRuns[boxRunsLength++] = boxStartY;
                boxRuns[boxRunsLength++] = (short)((lineY - boxStartY + lineHeight) + 2);
                boxOpen = 0;
                break;
            }
            boxStartIndex = (short)(lineStarts - 1);
            boxStartY = (short)lineY;
            boxOpen = 1;
            break;

        case ' ': // ' '
            // Spaces only add width between words. A run of spaces counts as one, and spaces at a
            // line start are dropped.
            if (xCursor > lineBase) {
                xCursor += spaceWidth;
            }
            for (; pos < length && text.charAt(pos) == ' '; pos++) {
            }
            break;

        default:
            // Scans forward to the next space, newline, tab or control code, measuring the text
            // since wordStart at each stop.
            pos--;
            int wordStart = pos;
            int lastSpace = -1;
            int avail = availWidth - xCursor;
            int softBreak = 0;
            int maxWidth = baseAvail - baseX;
            do {
                if (pos > length) {
                    break;
                }
                int code = pos != length ? text.charAt(pos) : -1;
                if (code == 32 || code == 10 || code == 9 || code >= 19 && code <= 28 || code == -1) {
                    int w;
                    // When the text no longer fits, it breaks back at the last space seen. Without
                    // one, the whole word moves to the next line if it fits there. Otherwise the
                    // word is split at the last character that fits.
                    if ((w = textWidth(font, text.substring(wordStart, pos))) > avail) {
                        if (lastSpace >= 0) {
                            pos = lastSpace;
                            // softBreak ends the line after this run is added.
                            if (code == 32 && w - lastWidth < maxWidth) {
                                softBreak = 1;
                            }
                        } else if (avail < maxWidth && w < maxWidth) {
                            pos = wordStart;
                            breakHere = 1;
                        } else {
                            pos = wordStart + 1;
                            int prefixWidth;
                            // Grows the prefix one character at a time until it reaches avail. The
                            // loop goes one character too far, which the --pos below undoes.
                            for (prefixWidth = w = textWidth(font, text.substring(wordStart, pos)); prefixWidth < avail; prefixWidth = textWidth(font, text.substring(wordStart, pos))) {
                                pos++;
                                w = prefixWidth;
                            }
                            lastWidth = w;
                            if (wordStart == --pos) {
                                // If not even one character fits, the line breaks when one would
                                // fit on an empty line. Otherwise that character is placed anyway,
                                // so the layout always moves forward.
                                if (prefixWidth < maxWidth) {
                                    breakHere = 1;
                                } else {
                                    pos++;
                                    lastWidth = textWidth(font, text.substring(wordStart, pos));
                                }
                            }
                        }
                        break;
                    }
                    lastSpace = pos;
                    lastWidth = w;
                    // At a newline or control code the scan stops here. Trailing spaces are
                    // trimmed from the run and its width measured again.
                    if (code != 32) {
                        for (; text.charAt(pos - 1) == ' '; pos--) {
                        }
                        int trimmedWidth = 0;
                        if (pos > wordStart) {
                            trimmedWidth = textWidth(font, text.substring(wordStart, pos));
                        }
                        lastWidth = trimmedWidth;
                        break;
                    }
                }
                pos++;
            } while (true);
            // The word becomes a run of six shorts: text start, length, x, y, width and font
            // height.
            if (breakHere == 0) {
                xStart = xCursor;
                lineEndX = xCursor += lastWidth;
                lineRuns[runCount++] = (short)wordStart;
                lineRuns[runCount++] = (short)(pos - wordStart);
                lineRuns[runCount++] = (short)xStart;
                lineRuns[runCount++] = (short)lineY;
                lineRuns[runCount++] = (short)lastWidth;
                lineRuns[runCount++] = (short)fontH;
                if (softBreak != 0) {
                    breakHere = 1;
                }
                if (lineHeight < fontH) {
                    lineHeight = fontH;
                }
            }
            break;
        }
        if (pos == length) {
            breakHere = 1;
        }
        // Flushing applies alignment to the runs and items added since the last flush. Right
        // alignment shifts them by the space left over, and centring by half of it, rounded up.
        if (flushPending != 0 || breakHere != 0) {
            if (layoutWidth < xCursor) {
                layoutWidth = xCursor;
            }
            if (alignMode != 0) {
                int shift = availWidth - lineEndX;
                if (alignMode == 2) {
                    shift = (shift + 1) / 2;
                }

                while (runAdjust < runCount) {
                    if (lineRuns[runAdjust] >= 0) {
                        lineRuns[runAdjust + 2] += shift;
                        runAdjust += 6;
                        continue;
                    }
                    runAdjust++;
                }

                for (; glyphAdjust < glyphCount; glyphAdjust += 4) {
                    glyphRuns[glyphAdjust + 1] += shift;
                }

                // The cursor and available width are then set up for whatever alignment follows on
                // the same line.
                if (alignMode == 1) {
                    layoutWidth = availWidth;
                    xCursor = lineBase;
                    availWidth = lineBase + shift;
                } else if (nextAlign == 1) {
                    xCursor = lineEndX;
                } else {
                    xCursor = lineBase;
                    availWidth -= lineEndX;
                }
            } else {
                // Left alignment needs no shift, so the markers just move past the new runs.
                runAdjust = runCount;
                glyphAdjust = glyphCount;
            }
            lineBase = xCursor;
            flushPending = 0;
            alignMode = nextAlign;
        }
        if (breakHere != 0) {
            // centre every run of the finished line vertically
            while (runMark < runCount) {
                if (lineRuns[runMark] >= 0) {
                    lineRuns[runMark + 3] += (lineHeight - lineRuns[runMark + 5]) / 2;
                    runMark += 6;
                    continue;
                }
                runMark++;
            }

            for (; glyphMark < glyphCount; glyphMark += 4) {
                glyphRuns[glyphMark + 2] += (lineHeight - glyphRuns[glyphMark + 3]) / 2;
            }

            // The next line starts below the tallest run or item of this one.
            lineY += lineHeight;
            if (forceBreak != 0) {
                lineY += 0;
            }
            lineHeight = fontH;
            // Once a line ends below a floating item, the full width returns. Otherwise the next
            // line starts beside the item again.
            if (lineY > lineLimit) {
                xCursor = 0;
                availWidth = width;
                baseX = 0;
                baseAvail = width;
            } else {
                xCursor = baseX;
                availWidth = baseAvail;
            }
            lineBase = xCursor;
            lineEndX = xCursor;
            // Each finished line records its top, so lineTops holds one more entry than there are
            // lines.
            lineTops[lineStarts] = (short)lineY;
            lineStarts++;
        }
    }
    // A floating item taller than the text still extends the layout, with lines added until its
    // bottom is passed.
    while (lineY <= lineLimit) {
        lineY += fontH;
        lineTops[lineStarts] = (short)lineY;
        lineStarts++;
    }

    layoutHeight = lineY;
    lineRunsLength = runCount;
    glyphRunsLength = glyphCount;
    lineTopCount = lineStarts;
    // scrollLineCount ends one past the first line from which the rest fits within height; 1 when
    // everything fits.
    while (lineStarts > 1) {
        lineStarts--;
        if (lineTops[lineTopCount - 1] - lineTops[lineStarts - 1] > height) {
            lineStarts++;
            break;
        }
    }

    scrollLineCount = lineStarts;
    layoutDone = true;
    // Clears the loading-box flag that showLoading may have set during this layout.
    loadingPending = false;
    }

    /**
     * runFont is the font passed to drawText; textLeft is added to run x positions and textTop to run y positions;
     * lineIdx is the line shown at the top.
     */
    private static void drawLines(int runFont, int textLeft, int textTop, int lineIdx) {
    // Nothing is drawn until a layout has finished.
    if (!layoutDone) {
        return;
    }
    int color = graphics.getColor();
    int initialFont = runFont;
    int pos = 0;
    // Positions are made relative to the top of line lineIdx.
    short lineBase = lineTops[lineIdx];
    // Drawing stops at the top of clipLine when it is set, otherwise one pixel below viewHeight.
    int limit = clipLine >= 0 ? lineTops[clipLine] : viewHeight + 1;
    while (pos < lineRunsLength) {
        if (lineRuns[pos] < 0) {
            int code;
            if ((code = -lineRuns[pos] - 1) < 16383) {
                runFont = code == 0 ? initialFont : getTagFont(layoutMode, code);
            } else {
                code -= 16383;
                graphics.setColor(code == 0 ? color : getItemColor(layoutMode, code));
            }
            pos++;
            continue;
        }
        int rel;
        // Runs are stored in line order, so the first run at or below the limit ends the loop.
        if ((rel = lineRuns[pos + 3] - lineBase) >= limit) {
            break;
        }
        // Only runs wholly within 0..viewHeight are drawn. Runs above the top are skipped, and the
        // first run that starts inside but overhangs the bottom ends the loop.
        if (rel >= 0 && rel <= viewHeight - lineRuns[pos + 5]) {
            int drawY = rel + textTop;
            int drawX = textLeft + lineRuns[pos + 2];
            short start = lineRuns[pos];
            drawText(runFont, laidOutText.substring(start, start + lineRuns[pos + 1]), drawX, drawY, 20);
        } else if (rel >= 0) {
            break;
        }
        pos += 6;
    }
    int rel2;
    // Items are drawn when any part is within the view, through drawListItem for the layout's
    // mode.
    for (int glyph = 0; glyph < glyphRunsLength && (rel2 = glyphRuns[glyph + 2] - lineBase) < limit; glyph += 4) {
        if (rel2 >= -glyphRuns[glyph + 3] && rel2 < viewHeight) {
            int glyphX = textLeft + glyphRuns[glyph + 1];
            drawListItem(layoutMode, glyphRuns[glyph], glyphX, rel2 + textTop);
        } else if (rel2 >= 0) {
            break;
        }
    }
    // Restores the caller's colour, since colour tags changed it.
    graphics.setColor(color);
    }

    /**
     * Blocks the caller in its own update and paint loop until the confirm key sets textEntryDone or
     * gameThread is cleared, and returns the text either way. keyOffsets[idx]..keyOffsets[idx+1]
     * bounds key idx's letters in keyChars.
     */
    private static String editText(String title, String initial, int mode, int maxLength) {
    // keyChars holds 51 letters from data block 0, and keyOffsets holds 11 bounds into them, one
    // range per digit key.
    keyChars = readResourceBlock(0, 0, 51, null);
    keyOffsets = readResourceBlock(0, 51, 11, null);
    inputMaxLength = maxLength;
    if (initial == null) {
        inputBuffer = "";
    } else {
        inputBuffer = initial;
    }
    cycleIndex = 0;
    textEntryActive = true;
    textEntryDone = false;
    lastTapKey = -1;
    lastTapTime = gameTime;
    boolean savedGameRunning = gameRunning;
    // The game clock stops while editing and gameRunning is restored afterwards.
    gameRunning = false;

    resetKeys();

    for(repaintNeeded = true; !textEntryDone && gameThread != null; repaintNeeded = false) {
        // While hidden the loop only sleeps.
        while(hidden) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}

            if (gameThread == null) {
                break;
            }
        }

        updateFrameTiming();
        processKeyQueue();
        if (gameThread == null) {
            break;
        }

        instance.requestRepaint();

        do {
            keyEventPending = false;

            try {
                Thread.yield();
            } catch (Exception e) {}
        } while(!paintDone || keyEventPending);
    }

    // The letter tables are dropped, and the next edit reads them again.
    keyChars = null;
    keyOffsets = null;
    textEntryActive = false;
    gameRunning = savedGameRunning;
    return inputBuffer;
}

private static void overlayKeyPressed(int key) {
    // Spec 46 ends the current letter, so the next press of the same key adds a new letter.
    if (keyMatches(key, 46)) {
        lastTapKey = -1;
    } else {
        int idx;
        if ((idx = digitForKey(key)) != -1) {
            // repeated presses of the same key within a second cycle through its letters
            if (lastTapKey == idx && gameTime - lastTapTime < 1000) {
                // Cycling wraps after the key's last letter. A key with letters at offsets 2 to 5
                // cycles through four.
                if (++cycleIndex == keyOffsets[idx + 1] - keyOffsets[idx]) {
                    cycleIndex = 0;
                }

                // The cycled letter replaces the one just typed.
                if (inputBuffer.length() > 0) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                }

                inputBuffer = new StringBuffer().append(inputBuffer).append((char)keyChars[keyOffsets[idx] + cycleIndex]).toString();
            } else if (lastTapKey != idx || gameTime - lastTapTime >= 1000) {
                cycleIndex = 0;
                // When the buffer is full, a new letter replaces the last one instead of being
                // added.
                if (inputBuffer.length() == inputMaxLength) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                }

                inputBuffer = new StringBuffer().append(inputBuffer).append((char)keyChars[keyOffsets[idx] + cycleIndex]).toString();
            }

            lastTapTime = gameTime;
            lastTapKey = idx;
        } else {
            if (keyMatches(key, 196623)) {
                textEntryDone = true;
                return;
            }

            // Back deletes the last letter and ends any letter cycle.
            if (keyMatches(key, 43)) {
                if (inputBuffer.length() > 0) {
                    inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
                    cycleIndex = 0;
                    blinkOn = true;
                }

                lastTapTime = gameTime;
                lastTapKey = -1;
            }
        }
    }
}


    // Builds a 512-entry sine table by recurrence; with flat set it starts a quarter turn later (cosine).
    private static short[] buildSineTable(int precision, boolean flat) {
        short[] sineValues = new short[512];
        // Samples are 2^30 fixed point, and shift scales them to precision bits. Precision 10
        // gives a peak of 1024.
        int shift = 30 - precision;
        int start = flat ? 128 : 0;
        // prevSample and curSample are the values at 0 and at one step of 1/512 turn. The
        // recurrence next = k * cur - prev extends them across a quarter turn, with the constant
        // multiplier standing for k = 2cos(step) in 2^30 units.
        long prevSample = 1073741824L;
        long curSample = 1073660973L;
        sineValues[start] = (short) (prevSample >> shift);
        sineValues[start + 1] = (short) (curSample >> shift);
        for (int i = 2; i < 128; i++) {
            long nextSample = ((curSample * 2147321946L) >> 30) - prevSample;
            sineValues[(start + i) & 511] = (short) (nextSample >> shift);
            prevSample = curSample;
            curSample = nextSample;
        }
        // The other three quarters come from symmetry. The second quarter is the first mirrored
        // with its sign flipped, and the second half is the first half negated. The entry a
        // quarter turn from start stays 0.
        for (int i2 = 127; i2 >= 0; i2--) {
            sineValues[((start + 256) - i2) & 511] = (short) (-sineValues[(start + i2) & 511]);
        }
        for (int i4 = 255; i4 > 0; i4--) {
            sineValues[(start + 256 + i4) & 511] = (short) (-sineValues[(start + i4) & 511]);
        }
        return sineValues;
    }

    private static int abs(int x) {
        return x < 0 ? -x : x;
    }

    /**
     * Callers take the result modulo small counts to pick indexes.
     */
    private static int randomNonNegative() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Integer noise hash, non-negative result.
    private static int hashInt(int x) {
        int x2 = (x << 13) ^ x;
        return (x2 * (x2 * x2 * 15731 + 789221) + 1376312589) & 0x7fffffff;
    }

    // Newton iteration on x << 8; returns once the estimate changes by less than 256.
    private static int sqrtTimes16(int x) {
        // Repeats e = (e + (x << 8) / e) / 2, which settles at the square root of x * 256, that is
        // 16 times the square root of x. For x = 100 it settles near 160.
        int newtonEstimate = x;
        while (true) {
            if (newtonEstimate == 0) {
                newtonEstimate = 1;
            }
            int newValue = (newtonEstimate + ((x << 8) / newtonEstimate)) >> 1;
            int diff1 = newtonEstimate - newValue;
            int diff2 = newValue - newtonEstimate;
            if (diff1 < 256 && diff2 < 256) {
                return newValue;
            }
            newtonEstimate = newValue;
        }
    }

    /**
     * Fills bands from startColor to endColor, with colours stepping in 8.8 fixed point per band.
     * Bands at or below y 320 are skipped.
     */
    private static void fillGradientRect(int x, int y, int width, int height, int startColor, int endColor, int bands) {
        // Rectangles wholly off the 240 by 320 screen, or with negative size, draw nothing.
        if (x < 240 && x + width >= 0 && y < 320 && y + height >= 0 && width >= 0 && height >= 0) {
            // Bands are in 8.8 fixed point. Height 100 over 10 bands gives step 2560 (10 px), and
            // each band is 11 px tall so truncation leaves no gaps. bands must be non-zero.
            int step = (height << 8) / bands;
            int rowHeight = (step >> 8) + 1;
            int rStart = (startColor >> 16) & 255;
            int gStart = (startColor >> 8) & 255;
            int bStart = startColor & 255;
            int rStep = ((((endColor >> 16) & 255) - rStart) << 8) / bands;
            int gStep = ((((endColor >> 8) & 255) - gStart) << 8) / bands;
            int bStep = (((endColor & 255) - bStart) << 8) / bands;
            int rr = rStart << 8;
            int gg = gStart << 8;
            int bb = bStart << 8;
            for (int bandY = y << 8; bandY < (y + height) << 8; bandY += step) {
                if (bandY >> 8 >= 320) {
                    return;
                }
                // rr, gg and bb hold each channel times 256. Shifting each back into place
                // rebuilds the RGB value.
                graphics.setColor(((rr << 8) & 16711680) | (gg & 65280) | ((bb >> 8) & 255));
                graphics.fillRect(x, bandY >> 8, width, rowHeight);
                rr += rStep;
                gg += gStep;
                bb += bStep;
            }
        }
    }

    /**
     * Mixes c1 toward c2 by k/256 in two lanes: red with blue, then green, each scaled and masked
     * before the final >> 8. k = 0 gives c1, and k = 256 gives c2.
     */
    private static int blendColors(int c1, int c2, int k) {
        int c1Weight = 256 - k;
        return (((((c1 & 16711935) * c1Weight) + ((c2 & 16711935) * k)) & (-16711936))
                | ((((c1 & 65280) * c1Weight) + ((c2 & 65280) * k)) & 16711680)) >> 8;
    }

    /**
     * Creates the ring of 20 particles, all free.
     */
    private static void initParticles() {
        particleKind = new int[20];
        particleOriginX = new int[20];
        particleOriginY = new int[20];
        particleTimeLeft = new int[20];
        resetParticles();
    }

    /**
     * Frees every particle and starts spawning again at slot 0.
     */
    private static void resetParticles() {
        for (int i = 0; i < 20; i++) {
            particleKind[i] = 0;
        }
        particleHead = 0;
    }

    /**
     * Overwrites the slot at particleHead. Only kind 1 gets a lifetime of 3400 ms; any other kind
     * keeps the old slot's time. The third parameter is the origin y.
     */
    private static void spawnParticle(int kind, int originX, int dieProjectedY) {
        int i = particleHead;
        particleHead = i + 1;
        if (particleHead >= 20) {
            particleHead = 0;
        }
        particleKind[i] = kind;
        particleOriginX[i] = originX;
        particleOriginY[i] = dieProjectedY;
        if ((kind & 255) == 1) {
            particleTimeLeft[i] = 3400;
        }
    }

    /**
     * Counts lifetimes down by deltaMS and frees particles whose time falls below 0.
     */
    private static void updateParticles(int deltaMS) {
        for (int i = 0; i < 20; i++) {
            if (particleKind[i] != 0) {
                particleTimeLeft[i] = particleTimeLeft[i] - deltaMS;
                if (particleTimeLeft[i] < 0) {
                    particleKind[i] = 0;
                }
            }
        }
    }

    /**
     * Each kind 1 particle is a burst of 25 sparks. Every path comes from hashInt of the origin x
     * and the spark number, so no per-spark state is stored.
     */
    private static void drawParticles() {
        for (int i = 0; i < 20; i++) {
            int kind = particleKind[i];
            int ox = particleOriginX[i];
            int oy = particleOriginY[i];
            int age = particleTimeLeft[i];
            int seed = ox;
            if ((kind & 255) == 1) {
                int life = 3400 - age;
                for (int j = 0; j < 25; j++) {
                    // Each spark vanishes at its own age, between 2550 and 3399 ms.
                    if (life <= 2550 + (hashInt(j * 3787 + 671) >> 1) % 850) {
                        int iAngle1 = (hashInt(seed + j * 2342 + 241) >> 1) & 511;
                        int iRad1 = ((hashInt(seed + j * 6543 + 645) >> 1) & 16383) >> 1;
                        int iSin1 = (sineTable[iAngle1] * iRad1) >> 10;
                        int iCos1 = -4000 + ((sineTable[(iAngle1 + 128) & 511] * iRad1) >> 10);
                        int iAngle2 = (hashInt(seed + j * 7653 + 4654) >> 1) & 511;
                        int iRad2 = ((hashInt(seed + j * 2343 + 8753) >> 1) & 16383) >> 1;
                        int iSin2 = (sineTable[iAngle2] * iRad2) >> 10;
                        int iCos2 = (sineTable[(iAngle2 + 128) & 511] * iRad2) >> 10;
                        // Velocity is a fixed part plus a part that wobbles with age. iCos1 is
                        // offset by -4000 so sparks start moving up, and the 293 * life term in ay
                        // pulls them back down.
                        int velX = iSin1 + ((iSin2 * sineTable[((life >> 4) + 127) & 511]) >> 12);
                        int velY = iCos1 + ((iCos2 * sineTable[((life >> 4) + 127) & 511]) >> 12);
                        int ax = ox + ((((velX * life) >> 15) * 240) >> 10);
                        // vertical motion includes a gravity term
                        int ay = oy + ((((velY * life + ((293 * life) >> 8) * life) >> 15) * 240) >> 10);
                        // frame counts down from 2 to 0 with age, offset per spark. tileStep maps
                        // frames 2, 1 and 0 to tiles 13, 12 and 14.
                        int frame = 2 - (((life - (hashInt(seed + j) & 1023)) * 4) / 3400);
                        if (frame > 2) {
                            frame = 2;
                        }
                        if (frame < 0) {
                            frame = 0;
                        }
                        int tileStep = 2 - frame;
                        if (tileStep < 2) {
                            tileStep = 1 - tileStep;
                        }
                        drawTile(12 + tileStep, ax, ay, 3, 0);
                    }
                }
            }
        }
    }

    /**
     * Colour of each of the six categories. -1 for any other index.
     */
    private static int getCategoryColor(int idx) {
        switch (idx) {
            case 0:
                return 361948;
            case 1:
                return 9917502;
            case 2:
                return 1873703;
            case 3:
                return 14102682;
            case 4:
                return 16547115;
            case 5:
                return 16509962;
            default:
                return -1;
        }
    }

    private static void initBoardView() {
        // activePlayers must be set first. playerOrder holds player indexes in draw order.
        playerOrder = new int[activePlayers];
        cameraTargetX = 0;
        cameraStartX = 0;
        cameraOffsetX = 0;
        cameraTargetY = 0;
        cameraStartY = 0;
        cameraOffsetY = 0;
        // drawAllPieces divides by travelTime, so it must never be 0.
        travelTime = 1;
    }

    /**
     * Linear blend from value1 at step 0 to value2 at step steps, which must not be 0. lerpInt(0,
     * 100, 1, 4) is 25.
     */
    private static int lerpInt(int value1, int value2, int step, int steps) {
        return (((steps - step) * value1) + (step * value2)) / steps;
    }

    // Eased interpolation following a quarter sine wave.
    private static int sineEase(int x0, int x1, int step, int steps) {
        // (step << 7) / steps maps progress onto the first quarter turn of the table, and >> 2
        // turns 0..1024 into a 0..256 weight. Halfway gives sin 45 degrees, a weight of about 181.
        int fade = sineTable[((step << 7) / steps) & 511] >> 2;
        return (x0 * (256 - fade)) + (x1 * fade) >> 8;
    }

    // Projects a board slot onto the screen; result goes to projectedX/projectedY.
    private static void projectCell(int boardColumn, int boardSquare) {
        int angleShift = 0;
        // Radius by ring: boardSquare 0 is the centre and 1 is 50. Squares 2..5 add 27 each (77, 104,
        // 131, 158). Above 5 the radius is 197, and the angle shifts by 0, 17, 30 and 43 for
        // indexes 6..9.
        int r = 50 * (1 < boardSquare ? 1 : boardSquare);
        int ringRadius = ((0 <= boardSquare - 1 ? boardSquare - 1 : 0) * 27) + r;
        if (boardSquare > 5) {
            ringRadius = 197;
            angleShift = (boardSquare > 6 ? 1 : 0) * 17 + (boardSquare > 7 ? boardSquare - 7 : 0) * 13;
        }
        // boardColumn*512/6 places the six columns at 0, 85, 170, 256, 341 and 426.
        int flatX = (sineTable[((boardColumn * 512 / 6) + angleShift) & 511] * ringRadius) >> 10;
        int flatY = (sineTable[((boardColumn * 512 / 6) + angleShift + 128) & 511] * ringRadius) >> 10;
        // Larger y is stretched more. For example, with a table peak of 1024, column 0 at square 1
        // gives flat (0, 50), scales 1475 and 850, and a result of (0, -2). When flatY is
        // outside -98..99, the lerp extrapolates.
        projectedX = (flatX * lerpInt(1270, 1543, flatY + 98, 197)) / 1024;
        projectedY = ((flatY * lerpInt(737, 888, flatY + 98, 197)) / 1024) - 43;
    }

    /**
     * Same perspective as projectCell, for a point (x, y) on the flat board.
     */
    private static void projectPoint(int x, int y) {
        projectedX = (x * lerpInt(1270, 1543, y + 98, 197)) / 1024;
        projectedY = ((y * lerpInt(737, 888, y + 98, 197)) / 1024) - 43;
    }

    /**
     * Projects the cell and aims the camera at it, easing unless snap is set.
     */
    private static void panToCell(int boardColumn, int boardSquare, boolean snap) {
        projectCell(boardColumn, boardSquare);
        setTargetOffset(projectedX, projectedY, snap);
    }

    private static int clampOffsetX(int x, int fracBits) {
        // fracBits shifts the limits; with fracBits = 0 the result lies in -218..218.
        int fullW = 218 << fracBits;
        int fullH = 218 << fracBits;
        if (fullW < 0) {
            fullW = 0;
        }
        if (fullH < 0) {
            fullH = 0;
        }
        int v = x;
        if (v < (-fullW)) {
            v = -fullH;
        }
        if (v > fullH - 1) {
            v = fullH;
        }
        return v;
    }

    /**
     * Limits y to the range from -35 minus four text heights up to 35, both ends scaled by
     * fracBits.
     */
    private static int clampOffsetY(int y, int fracBits) {
        int maxY = 35 << fracBits;
        if (maxY < 0) {
            maxY = 0;
        }
        int v = y;
        if (v > maxY) {
            v = maxY;
        }
        int minY = ((-35) - (4 * fontHeight(FONT_SMALL_OUTLINED))) << fracBits;
        if (minY > 0) {
            minY = 0;
        }
        if (v < minY) {
            v = minY;
        }
        return v;
    }

    /**
     * Aims the camera at the opposite of the clamped point, so that point ends up at the screen
     * centre. snap jumps there at once.
     */
    private static void setTargetOffset(int x, int y, boolean snap) {
        int clampedX = clampOffsetX(x, 0);
        int clampedY = clampOffsetY(y, 0);
        if (snap) {
            cameraOffsetX = -clampedX;
            cameraOffsetY = -clampedY;
        }
        // Each call restarts the ease from the current offset. The 1000 ms timer restarts only
        // when the target changes.
        cameraStartX = cameraOffsetX;
        cameraStartY = cameraOffsetY;
        int oldTargetX = cameraTargetX;
        int oldTargetY = cameraTargetY;
        cameraTargetX = -clampedX;
        cameraTargetY = -clampedY;
        if (oldTargetX != cameraTargetX || oldTargetY != cameraTargetY) {
            cameraEaseTimeLeft = 1000;
        }
    }

    /**
     * Eases from the start offset to the target as cameraEaseTimeLeft runs from 1000 down to 0.
     */
    private static void updateOffsets() {
        cameraOffsetX = sineEase(cameraStartX, cameraTargetX, 1000 - cameraEaseTimeLeft, 1000);
        cameraOffsetY = sineEase(cameraStartY, cameraTargetY, 1000 - cameraEaseTimeLeft, 1000);
        cameraEaseTimeLeft -= frameDelta;
        if (cameraEaseTimeLeft < 0) {
            cameraEaseTimeLeft = 0;
        }
    }

    /**
     * Orders pieces by projected screen y, with the current player last among equals, so pieces
     * lower on screen draw over higher ones.
     */
    private static void sortPieces() {
        sortIndices(playerOrder, activePlayers, 1);
    }

    private static void drawPlayerPiece(int boardColumn, int level, int pieceColor, int wedgeMask, int lift, boolean shadowOnly) {
        projectCell(boardColumn, level);
        int depth = 0;
        // Size band 0..2: one step each when projectedY + 195 passes 130 and 260.
        if (projectedY + 195 > 130) {
            depth++;
        }
        if (projectedY + 195 > 260) {
            depth++;
        }
        drawPieceSprite(projectedX + cameraOffsetX + 120, projectedY + cameraOffsetY + 160, depth, pieceColor, wedgeMask, lift, shadowOnly);
    }

    /**
     * Draws a piece as a left and a right half from the same tile, using anchors 10 and 6 with the
     * second half mirrored by variant 4, then adds the owned overlays. shadowOnly draws just the
     * shadow tile, shifted up and left by lift.
     */
    private static void drawPieceSprite(int x, int y, int depth, int pieceColor, int wedgeMask, int lift, boolean shadowOnly) {
        if (shadowOnly) {
            drawTile(128, x + ((-56 * lift / 256) - 7), y + ((-56 * lift / 256) + 3), 3, 0);
            return;
        }
        drawTile(71 + (9 * depth) + pieceColor, x, y - lift, 10, 0);
        drawTile(71 + (9 * depth) + pieceColor, x, y - lift, 6, 4);
        int w = getTileWidth(71 + (9 * depth));
        int h = getTileHeight(71 + (9 * depth));
        // Bit n of wedgeMask adds overlay n. wedgeOffsets holds an (x, y) byte pair per band and
        // overlay, 36 pairs in all.
        for (int wedgeIndex = 0; wedgeIndex < 6; wedgeIndex++) {
            if ((wedgeMask & (1 << wedgeIndex)) != 0) {
                drawTile(98 + (6 * depth) + wedgeIndex, (x - w) + wedgeOffsets[((depth * 6) + wedgeIndex) * 2],
                        ((y - lift) - (h >> 1)) + wedgeOffsets[(((depth * 6) + wedgeIndex) * 2) + 1], 20, 0);
            }
        }
    }

    /**
     * The board is two halves meeting at the camera-shifted screen centre: tile 61 anchored at its
     * right edge and tile 62 at its left.
     */
    private static void drawBoard() {
        drawTile(61, 120 + cameraOffsetX, 160 + cameraOffsetY, 10, 0);
        drawTile(62, 120 + cameraOffsetX, 160 + cameraOffsetY, 6, 0);
    }

    private static void drawDie(boolean shadowOnly) {
        int dieHeight = 0;
        if (dieRollProgress < 32768) {
            // Drop curve: at dieRollProgress 0, dieHeight is 131072, which is 240 px of height after the >>
            // 16 scaling below. It reaches 0 at 32768.
            dieHeight = 131072 - ((dieRollProgress * dieRollProgress) >> 13);
        } else if (dieRollProgress < 56768) {
            int t = dieRollProgress - 32768 - 12000;
            // A second, smaller hop: t runs from -12000 to 12000, so dieHeight rises from 0 to 32000 (58
            // px) at 44768 and is back to 0 by 56768. Beyond that, dieHeight stays 0.
            dieHeight = 32000 - (t * t * 2 / 9000);
        }
        if (shadowOnly) {
            // The shadow moves up-left by up to 21 px (at dieHeight 131072), following the height.
            drawTile(21, dieProjectedX - ((dieHeight * 43) >> 18) + cameraOffsetX + 120 - 10,
                    dieProjectedY - ((dieHeight * 43) >> 18) + cameraOffsetY + 160, 3, 0);
            return;
        }
        int frame;
        int dieFace;
        int tileVariant;
        if (dieRollProgress < 60768) {
            // Until 60768 the tile alternates every 3000, and a hashed index 0..5 changes every
            // 1500. After that it settles on dieRoll - 1, so dieRoll must be 1..6 to stay
            // within tiles 22..27.
            frame = (dieRollProgress / 3000) & 1;
            dieFace = (hashInt(dieRollProgress / 1500) / 2) % 6;
            tileVariant = (dieRollProgress / 1500) & 1;
        } else {
            frame = 0;
            dieFace = dieRoll - 1;
            tileVariant = 0;
        }
        drawTile(22 + (frame * 6) + dieFace, dieProjectedX + cameraOffsetX + 120,
                dieProjectedY + cameraOffsetY + 160 + 10 - ((dieHeight * 120) >> 16), 33, tileVariant);
    }

    // Two passes: shadows first, then the items; the sun is drawn behind items lower on screen.
    private static void drawAllPieces(boolean diePending) {
        // Here diePending asks for the die; passing false leaves the die out entirely.
        if (diePending) {
            drawDie(true);
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < activePlayers; i++) {
                int item = playerOrder[i];
                int lift = 0;
                int bounce = 0;
                // Each earlier item in playerOrder order on the same spot raises this one by 12 px.
                // Every level-0 item counts as the same spot regardless of column, the same rule
                // countPiecesAt uses.
                for (int j = 0; j < i; j++) {
                    int other = playerOrder[j];
                    if ((players[other].cellCol == players[item].cellCol || players[item].level == 0)
                            && players[other].level == players[item].level) {
                        lift += 12;
                    }
                }
                if (item == currentPlayerIndex) {
                    if (screenState == 2) {
                        bounce = abs((sineTable[(gameTime >> 1) & 511] * 12) >> 10);
                    } else if (screenState == 3) {
                        // Arc over the move: the angle goes from 0 to 256 (half a turn) across
                        // travelTime ticks, and the peak grows with the move length. With a table
                        // peak of 1024, travelTime 400 gives 36 px.
                        bounce = (sineTable[(animationTick * 256 / travelTime) & 511] * (travelTime * 36 / 400)) >> 10;
                    }
                    lift += bounce;
                }
                // A moving piece slides in a straight line between the projections of its old and
                // new cells. Its size band follows the old cell for the first half and the new
                // cell after that.
                if (item == currentPlayerIndex && screenState == 3) {
                    int depth = 0;
                    projectCell(moveFromCol, moveFromLevel);
                    int fromX = projectedX + cameraOffsetX + 120;
                    int fromY = projectedY + cameraOffsetY + 160;
                    if (animationTick < travelTime / 2) {
                        if (projectedY + 195 > 130) {
                            depth++;
                        }
                        if (projectedY + 195 > 260) {
                            depth++;
                        }
                    }
                    projectCell(players[item].cellCol, players[item].level);
                    int x = lerpInt(fromX, projectedX + cameraOffsetX + 120, animationTick, travelTime);
                    int y = lerpInt(fromY, projectedY + cameraOffsetY + 160, animationTick, travelTime);
                    if (animationTick >= travelTime / 2) {
                        if (projectedY + 195 > 130) {
                            depth++;
                        }
                        if (projectedY + 195 > 260) {
                            depth++;
                        }
                    }
                    drawPieceSprite(x, y, depth, players[item].colorIndex, players[item].ownedMask, lift, pass == 0);
                } else {
                    drawPlayerPiece(players[item].cellCol, players[item].level, players[item].colorIndex,
                            players[item].ownedMask, lift, pass == 0);
                }
                if (pass > 0 && diePending && projectedY > dieProjectedY) {
                    drawDie(false);
                    diePending = false;
                    // The piece just drawn is drawn again on top of the die. Clearing diePending
                    // stops this from firing twice. projectedY comes from the last projection, which
                    // is the destination for a moving item.
                    i--;
                }
            }
        }
        if (diePending) {
            drawDie(false);
        }
    }

    // Picks the die's landing spot nearest to the current piece that is not covered by it.
    private static void pickDieLandingSpot() {
        projectCell(players[currentPlayerIndex].cellCol, players[currentPlayerIndex].level);
        int pieceX = projectedX + cameraOffsetX + 120;
        int pieceY = projectedY + cameraOffsetY + 160;
        int bestX = 0;
        int bestY = 0;
        int bestDistance = 1000000;
        // Candidates are four points in each of six directions: one at distance 80, and three at
        // 150 (straight ahead and 40 to either side).
        for (int directionIndex = 0; directionIndex < 6; directionIndex++) {
            int angleIndex = directionIndex * 512 / 6;
            int sinA = sineTable[angleIndex & 511];
            int cosA = sineTable[(angleIndex + 128) & 511];
            int[] xs = {
                    (cosA * 80) >> 10,
                    ((cosA * 150) + (sinA * -40)) >> 10,
                    ((cosA * 150) + (sinA * 40)) >> 10,
                    (cosA * 150) >> 10};
            int[] ys = {
                    ((-sinA) * 80) >> 10,
                    (((-sinA) * 150) + (cosA * -40)) >> 10,
                    (((-sinA) * 150) + (cosA * 40)) >> 10,
                    ((-sinA) * 150) >> 10};
            for (int k = 0; k < 4; k++) {
                projectPoint(xs[k], ys[k]);
                int ax = projectedX + cameraOffsetX + 120;
                int ay = projectedY + cameraOffsetY + 160;
                // A spot counts as covered when it lies inside a 96 by 108 box directly above the
                // piece.
                boolean covered = ay < pieceY && ay > pieceY - 108 && ax > pieceX - 48 && ax < pieceX + 48;
                if (!covered) {
                    int d2 = (ax - pieceX) * (ax - pieceX) + (ay - pieceY) * (ay - pieceY);
                    if (d2 < bestDistance) {
                        bestX = xs[k];
                        bestY = ys[k];
                        bestDistance = d2;
                    }
                }
            }
        }
        dieLandX = bestX;
        dieLandY = bestY;
        // The throw's mirror point lies 20 further in x and 140 further in y on the flat board.
        dieThrowMidX = bestX + 20;
        dieThrowMidY = bestY + 140;
    }

    /**
     * Level 0 counts as one shared cell for every column.
     */
    private static int countPiecesAt(int boardColumn, int level) {
        int count = 0;
        for (int i = 0; i < activePlayers; i++) {
            if ((players[i].cellCol == boardColumn || level == 0) && players[i].level == level) {
                count++;
            }
        }
        return count;
    }

    /**
     * Restores the question sets from record "q" when it exists, making sure their strings are
     * loaded. Otherwise it picks a fresh set for each of the 18 category and difficulty cells and
     * saves.
     */
    private static void initQuestionSets() {
        usedQuestionSets = new boolean[108];
        currentQuestionSet = new int[18];
        usedQuestions = new boolean[90];
        answerOrder = new int[4];
        for (int row = 0; row < 4; row++) {
            answerOrder[row] = row;
        }
        if (loadQuestionState()) {
            for (int row2 = 0; row2 < 6; row2++) {
                for (int col = 0; col < 3; col++) {
                    loadQuestionSet(row2, col, currentQuestionSet[(row2 * 3) + col]);
                }
            }
            return;
        }
        for (int r = 0; r < 18; r++) {
            currentQuestionSet[r] = -1;
        }
        for (int flat = 0; flat < 108; flat++) {
            usedQuestionSets[flat] = false;
        }
        for (int row3 = 0; row3 < 6; row3++) {
            for (int col2 = 0; col2 < 3; col2++) {
                pickQuestionSet(row3, col2);
            }
        }
        saveQuestionState();
    }

    private static void releaseQuestionSets() {
        // initQuestionSets must run again before these arrays are used.
        usedQuestionSets = null;
        currentQuestionSet = null;
        usedQuestions = null;
        answerOrder = null;
    }


    // Per-player state kept for each seat.
    static final class PlayerSlot {
        /**
         * Set when the player runs out of lives or when someone finishes at the centre.
         * findNextActivePlayer skips such players.
         */
        public boolean outOfPlay;
        /**
         * Set by a right answer outside mode 2. While it is set and the player is still in play,
         * advanceState gives the player another turn.
         */
        public boolean keepsTurn;
        public boolean stayOffered;
        /**
         * Set in single-player games when a life is lost, so the lost heart can blink and slide
         * away.
         */
        public boolean heartLost;
        public int lives;
        public int colorIndex;
        /**
         * Bits 0 to 5 mark won categories. Bit 6 is set on screen 133.
         */
        public int ownedMask;
        /**
         * Board slot of the piece, with 0 at the centre. Together with cellCol it locates the
         * piece.
         */
        public int level;
        public int cellCol;
        public int score;
        public int correctStreak;
        public int turnCount;
        public int correctAnswers;
        public int losses;
        /**
         * Per-category answer counts. showCategoryRates replaces them with percentages.
         */
        public int[] categoryCorrect;
        public int[] categoryWrong;
        public String name;
    }

    // Picks a random unused entry from the given cell's current set, then counts
    // and shuffles its options.
    private static void pickQuestion(int category, int difficulty) {
        questionCategory = category;
        questionDifficulty = difficulty;

        // When every entry of the current set is used, mark the set done and choose another.
        boolean allUsed = true;
        for (int b = 0; b < 5 && allUsed; b++)
            if (!usedQuestions[(category * 3 * 5) + (difficulty * 5) + b])
                allUsed = false;
        // Once all five entries are used, the current choice is marked used and pickQuestionSet picks a
        // new one and clears the entry flags. Either way, the search below always finds a free
        // entry.
        if (allUsed) {
            usedQuestionSets[(category * 3 * 6) + (difficulty * 6) + currentQuestionSet[(category * 3) + difficulty]] = true;
            pickQuestionSet(category, difficulty);
        }

        // Pick a random entry that hasn't been used.
        int pickedQuestion;
        for (;;) {
            pickedQuestion = randomNonNegative() % 5;
            if (!usedQuestions[(category * 3 * 5) + (difficulty * 5) + pickedQuestion])
                break;
        }
        currentQuestion = pickedQuestion;

        // Count the non-empty options of this entry and shuffle them.
        for (int b = 0; b < 4; b++)
            answerOrder[b] = b;
        answerCount = 0;
        // Each entry takes 5 consecutive strings from the odd questionSetTable slot onward. Its
        // options start one string past the entry's base, and counting stops at the first empty
        // one, so answerCount ends up 0..4. answerOrder is still the identity here, so options are read
        // in order.
        for (answerCount = 0; (answerCount < 4) && (strings[questionSetTable[(((questionCategory * 3 * 6) + (questionDifficulty * 6)) + currentQuestionSet[(questionCategory * 3) + questionDifficulty]) * 2 + 1] + (5 * currentQuestion) + answerOrder[answerCount] + 1].length() > 0); answerCount++)
            ;
        shuffleOrder();
        usedQuestions[(category * 3 * 5) + (difficulty * 5) + pickedQuestion] = true;
        // The question state is written after every pick, so the used flags persist in the record store.
        saveQuestionState();
    }

    private static boolean loadQuestionState() {
        byte record[];
        // Record layout, in the same order saveQuestionState writes it: 18 ints of 6-bit masks for
        // usedQuestionSets, 18 ints for currentQuestionSet, then 18 ints of 5-bit masks for usedQuestions.
        if ((record = readRecordStore("q")) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataStream = new DataInputStream(byteIn);
                for (int b = 0; b < 18; b++) {
                    int usedBits = dataStream.readInt();
                    for (int b2 = 0; b2 < 6; b2++) {
                        usedQuestionSets[(b * 6) + b2] = (usedBits & (1 << b2)) != 0;
                    }
                }
                for (int b = 0; b < 18; b++)
                    currentQuestionSet[b] = dataStream.readInt();
                for (int b = 0; b < 18; b++) {
                    int usedBits = dataStream.readInt();
                    for (int b2 = 0; b2 < 5; b2++) {
                        usedQuestions[(b * 5) + b2] = (usedBits & (1 << b2)) != 0;
                    }
                }
                byteIn = null;
                dataStream = null;
            } catch (Exception exception) {
            }
            return true;
        }
        return false;
    }

    /**
     * Packs the flags into one bit mask per cell and writes record "q" in loadQuestionState's
     * order.
     */
    private static void saveQuestionState() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int b = 0; b < 18; b++) {
                int setBits = 0;
                for (int b2 = 0; b2 < 6; b2++) {
                    if (usedQuestionSets[(b * 6) + b2]) {
                        setBits |= 1 << b2;
                    }
                }
                dataOut.writeInt(setBits);
            }
            for (int b = 0; b < 18; b++)
                dataOut.writeInt(currentQuestionSet[b]);
            for (int b = 0; b < 18; b++) {
                int questionBits = 0;
                for (int b2 = 0; b2 < 5; b2++)
                    if (usedQuestions[(b * 5) + b2])
                        questionBits |= 1 << b2;
                dataOut.writeInt(questionBits);
            }
            byte stateBytes[] = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecordStore("q", stateBytes);
        } catch (Exception e) {
        }
    }

    /**
     * Makes sure the strings are loaded, using the set's even table entry as the marker index.
     */
    private static void loadQuestionSet(int category, int difficulty, int set) {
        loadStrings(questionSetTable[((category * 3 * 6) + (difficulty * 6) + set) * 2]);
        System.gc();
    }

    /**
     * Only asks for garbage collection. Nothing is freed explicitly.
     */
    private static void releaseQuestionSet(int category, int difficulty, int set) {
        System.gc();
    }

    /**
     * Releases the previous choice and clears the cell's six flags once all are used. It then
     * picks a random unused set and clears its five entry flags.
     */
    private static void pickQuestionSet(int category, int difficulty) {
        int previousSet;
        if ((previousSet = currentQuestionSet[(category * 3) + difficulty]) >= 0)
            releaseQuestionSet(category, difficulty, previousSet);
        boolean allUsed = true;
        for (int b = 0; b < 6 && allUsed; b++)
            if (!usedQuestionSets[(category * 3 * 6) + (difficulty * 6) + b])
                allUsed = false;
        if (allUsed) {
            for (int b = 0; b < 6; b++)
                usedQuestionSets[(category * 3 * 6) + (difficulty * 6) + b] = false;
        }
        int newSet;
        for (;;) {
            newSet = randomNonNegative() % 6;
            if (!usedQuestionSets[(category * 3 * 6) + (difficulty * 6) + newSet])
                break;
        }
        // The even questionSetTable slot for this cell and choice names the string block to load.
        // The odd slot is the base string index read by pickQuestion.
        loadQuestionSet(category, difficulty, newSet);
        currentQuestionSet[(category * 3) + difficulty] = newSet;
        for (int k = 0; k < 5; k++)
            usedQuestions[(category * 3 * 5) + (difficulty * 5) + k] = false;
    }

    private static void shuffleOrder() {
        answerOrder[0] = answerOrder[1] = answerOrder[2] = answerOrder[3] = -1;
        for (int b = 0; b < answerCount; b++) {
            // Gives each of the first answerCount slots a distinct random rank 0..answerCount-1 by filling
            // the emptyPick-th still-empty slot. With answerCount 3 and emptyPick = 1 on the first pass, slot 1 gets
            // rank 0 and becomes correctAnswerRow. Slots from answerCount on stay -1, and with answerCount 0
            // correctAnswerRow is left unchanged.
            int emptyPick = randomNonNegative() % (answerCount - b);
            int emptySeen = 0;
            for (int optionSlot = 0; optionSlot < answerCount; optionSlot++)
                if (answerOrder[optionSlot] < 0) {
                    if (emptySeen == emptyPick) {
                        answerOrder[optionSlot] = b;
                        if (b == 0)
                            correctAnswerRow = optionSlot;
                        optionSlot = answerCount;
                    } else {
                        emptySeen++;
                    }
                }
        }
    }

    /**
     * State for a new game. Colour and name are kept.
     */
    private static void resetPlayer(PlayerSlot playerSlot) {
        playerSlot.outOfPlay = false;
        playerSlot.keepsTurn = false;
        playerSlot.stayOffered = false;
        playerSlot.heartLost = false;
        playerSlot.lives = 5;
        playerSlot.ownedMask = 0;
        playerSlot.level = 0;
        playerSlot.cellCol = 0;
        playerSlot.score = 0;
        playerSlot.correctStreak = 0;
        playerSlot.turnCount = 0;
        playerSlot.correctAnswers = 0;
        playerSlot.losses = 0;
        for (int b = 0; b < 6; b++) {
            playerSlot.categoryCorrect[b] = 0;
            playerSlot.categoryWrong[b] = 0;
        }
    }

    /**
     * Writes into the shared dataOut, which the caller must have opened. Field order must match
     * loadPlayer. categoryCorrect, categoryWrong and name are not written.
     */
    private static void savePlayer(PlayerSlot playerSlot) {
        try {
            dataOut.writeBoolean(playerSlot.outOfPlay);
            dataOut.writeBoolean(playerSlot.keepsTurn);
            dataOut.writeBoolean(playerSlot.stayOffered);
            dataOut.writeBoolean(playerSlot.heartLost);
            dataOut.writeInt(playerSlot.lives);
            dataOut.writeInt(playerSlot.colorIndex);
            dataOut.writeInt(playerSlot.ownedMask);
            dataOut.writeInt(playerSlot.level);
            dataOut.writeInt(playerSlot.cellCol);
            dataOut.writeInt(playerSlot.score);
            dataOut.writeInt(playerSlot.correctStreak);
            dataOut.writeInt(playerSlot.turnCount);
            dataOut.writeInt(playerSlot.correctAnswers);
            dataOut.writeInt(playerSlot.losses);
        } catch (Exception exception) {
        }
    }

    /**
     * Reads the fields in savePlayer's order from the shared dataStream, which the caller opens. A
     * short read leaves the remaining fields unchanged.
     */
    private static void loadPlayer(PlayerSlot playerSlot) {
        try {
            playerSlot.outOfPlay = dataStream.readBoolean();
            playerSlot.keepsTurn = dataStream.readBoolean();
            playerSlot.stayOffered = dataStream.readBoolean();
            playerSlot.heartLost = dataStream.readBoolean();
            playerSlot.lives = dataStream.readInt();
            playerSlot.colorIndex = dataStream.readInt();
            playerSlot.ownedMask = dataStream.readInt();
            playerSlot.level = dataStream.readInt();
            playerSlot.cellCol = dataStream.readInt();
            playerSlot.score = dataStream.readInt();
            playerSlot.correctStreak = dataStream.readInt();
            playerSlot.turnCount = dataStream.readInt();
            playerSlot.correctAnswers = dataStream.readInt();
            playerSlot.losses = dataStream.readInt();
        } catch (Exception exception) {
        }
    }

    /**
     * Six seats always exist, and activePlayers says how many play. moveTargets holds up to 12
     * moves of two ints each.
     */
    private static void initPlayers() {
        players = new PlayerSlot[6];
        for (int b = 0; b < 6; b++) {
            players[b] = new PlayerSlot();
            players[b].categoryCorrect = new int[6];
            players[b].categoryWrong = new int[6];
            // The six seats take colors 0..5 of the nine that playerColor knows.
            players[b].colorIndex = b % 9;
            players[b].name = null;
        }
        moveTargets = new int[6 * 4];
        moveOrder = new int[6 * 4];
    }

    /**
     * Resets the seats in play and forgets any moves.
     */
    private static void resetFirstPlayers(int count) {
        for (int i = 0; i < count; i++)
            resetPlayer(players[i]);
        moveCount = 0;
    }

    private static void addMove(int colIn, int levelIn) {
        // The column wraps by one step only: -1 becomes 5 and 6 becomes 0. buildMoves passes only
        // the seat's column plus or minus one. moveTargets has room for 12 moves and moveCount
        // is not checked.
        int col = (colIn < 0) ? 5 : colIn;
        if (col > 5)
            col = 0;
        moveTargets[moveCount * 2] = col;
        moveTargets[(moveCount * 2) + 1] = levelIn;
        moveCount++;
    }

    /**
     * Sorts the moves by direction on screen (sortKey mode 0), then scores each. A cell whose
     * category is unowned scores 20 where a category can be won (mode 1 or slot 6). Slot 9 adds 3,
     * a lower slot once all six are owned adds 5, column 3 from the centre adds 2, and the
     * previous column or a lower slot past 5 adds 1.
     */
    private static void chooseBestMove() {
        sortIndices(moveOrder, moveCount, 0);
        selectedMove = 0;
        int bestScore = 0;
        for (int k = 0; k < moveCount; k++) {
            int moveIndex = moveOrder[k];
            int slotIndex = moveTargets[(moveIndex * 2) + 1];
            int col = moveTargets[(moveIndex * 2)];
            int score = 0;
            if (((gameMode == 1) ||
                    (slotIndex == 6)) &&
                    ((players[currentPlayerIndex].ownedMask & (1 << squareType[(col * 12) + slotIndex])) == 0)) {
                score += 20;
            }
            if (slotIndex == 9)
                score += 3;
            if (((players[currentPlayerIndex].ownedMask & 0x3f) == 63) &&
                    (slotIndex < players[currentPlayerIndex].level)) {
                score += 5;
            }
            if (((players[currentPlayerIndex].level == 0) &&
                    (col == 3))) {
                score += 2;
            }
            if ((col == ((players[currentPlayerIndex].cellCol - 1) + 6) % 6) ||
                    ((slotIndex > 5) && (slotIndex < players[currentPlayerIndex].level))) {
                score++;
            }
            // The strict comparison keeps the earliest move in sorted order on ties, and if every
            // score is 0, selectedMove stays 0. selectedMove indexes moveOrder, not moveTargets.
            if (score > bestScore) {
                bestScore = score;
                selectedMove = k;
            }
        }
    }

    /**
     * Lists the cells reachable with roll from the player's cell, then picks the recommended move.
     */
    private static void buildMoves(int playerIndex, int roll) {
        int col = players[playerIndex].cellCol;
        int slotIndex = players[playerIndex].level;
        moveCount = 0;
        // This stay-in-place move is offered once, because stayOffered is set right after.
        if ((slotIndex == 6) && (!players[currentPlayerIndex].keepsTurn) && (!players[currentPlayerIndex].stayOffered)) {
            addMove(col, slotIndex);
            players[currentPlayerIndex].stayOffered = true;
        }
        // From the centre, slot roll in any column is reachable.
        if (slotIndex == 0) {
            for (int i = 0; i < 6; i++)
                addMove(i, roll);
        } else if (slotIndex < 6) {
            if (roll > slotIndex) {
                for (int i = 0; i < 6; i++)
                    if (i != col)
                        addMove(i, roll - slotIndex);
            } else {
                addMove(col, slotIndex - roll);
            }
            if (roll + slotIndex > 6) {
                addMove(col, slotIndex + roll);
                addMove(col - 1, 12 - ((slotIndex + roll) - 6));
            } else {
                addMove(col, slotIndex + roll);
            }
        } else {
            // Past slot 6, backReach is how far a backward move reaches into the previous column and
            // overshoot is how far a forward move passes slot 12. With level 10 and roll 5, backReach
            // = 1 gives slot 11 of the previous column and slot 5 stays in this one. overshoot = 3
            // then gives slots 9 and 3 of the next column.
            int backReach = 6 - (slotIndex - roll);
            int overshoot = (slotIndex + roll) - 12;
            if (backReach > 0)
                addMove(col - 1, 12 - backReach);
            addMove(col, slotIndex - roll);
            if (overshoot < 0) {
                addMove(col, 12 + overshoot);
            } else if (overshoot == 0) {
                addMove(col + 1, 6);
            } else if (overshoot > 0) {
                addMove(col + 1, 6 + overshoot);
                addMove(col + 1, 6 - overshoot);
            }
        }
        // moveCount is read again on each pass, so moves added here are scanned too. They land on
        // slot 6, so they never add more moves. A move landing on slot 9 also offers slot 6 of the
        // column three away; for example, column 4 links to column 1.
        for (int k = 0; k < moveCount; k++)
            if (moveTargets[(k * 2) + 1] == 9) {
                switch (moveTargets[k * 2]) {
                    case 0:
                        addMove(3, 6);
                    break;

                    case 1:
                        addMove(4, 6);
                    break;

                    case 2:
                        addMove(5, 6);
                    break;

                    case 3:
                        addMove(0, 6);
                    break;

                    case 4:
                        addMove(1, 6);
                    break;

                    case 5:
                        addMove(2, 6);
                    break;

                    default:
                    break;
                }
            }
        chooseBestMove();
    }

    /**
     * Draws the move markers, raised above any pieces on the target by 12 px per piece minus 4.
     * Occupied targets are drawn in both passes, so their markers end up above the pieces.
     */
    private static void drawMoves(boolean belowPieces) {
        int bestStackHeight = 0;
        for (int i = 0; i < moveCount; i++) {
            int playersHere = countPiecesAt(moveTargets[i * 2],
                    moveTargets[(i * 2) + 1]);
            int moveHeight = (playersHere * 12) - 4;
            if (moveHeight < 0)
                moveHeight = 0;
            // Moves with nothing on them are drawn only when belowPieces is set.
            if ((belowPieces && (playersHere == 0)) || (playersHere != 0)) {
                projectCell(moveTargets[i * 2],
                        moveTargets[(i * 2) + 1]);
                int bobOffset = 0;
                if (((moveTargets[i * 2] ==
                        players[currentPlayerIndex].cellCol) || (players[currentPlayerIndex].level == 0)) &&
                        (moveTargets[(i * 2) + 1] == players[currentPlayerIndex].level))
                    bobOffset = abs((sineTable[(gameTime >> 1) & 0x1ff] * 12) >> 10);
                // i is a move index, while selectedMove indexes moveOrder, hence the lookup.
                if (i != moveOrder[selectedMove]) {
                    drawTile(60, projectedX + cameraOffsetX + 120, (projectedY + cameraOffsetY + 160) - moveHeight - bobOffset, 3, 0);
                } else {
                    bestStackHeight = moveHeight;
                    // Uses tile 60 when blinkOn is clear and 59 otherwise.
                    drawTile(59 + (1 -
                                    (blinkOn ? 1 : 0)), projectedX + cameraOffsetX + 120,
                            (projectedY + cameraOffsetY + 160) - moveHeight - bobOffset, 3, 0);
                }
            }
        }
        // When belowPieces is clear, a marker bobs above the best move at half the tile bob rate.
        if (!belowPieces) {
            projectCell(moveTargets[moveOrder[selectedMove] * 2],
                    moveTargets[(moveOrder[selectedMove] * 2) + 1]);
            drawTile(41, projectedX + cameraOffsetX + 120, projectedY + cameraOffsetY + 160 - 22 - ((sineTable[(gameTime >> 2) & 0x1ff] * 11) >> 10) -
                            bestStackHeight, 33, 0);
        }
    }

    /**
     * Colour of each of the nine player colours. -1 for any other index.
     */
    private static int playerColor(int colorId) {
        switch (colorId) {
            case 0:
                return 0x1cbfff;

            case 1:
                return 0xaa7d4b;

            case 2:
                return 0xb95a;

            case 3:
                return 0xfd30a0;

            case 4:
                return 0xff7418;

            case 5:
                return 0xfff353;

            case 6:
                return 0xaf5f33;

            case 7:
                return 0xebfeff;

            case 8:
                return 0xefe77b;
        }
        return -1;
    }

    /**
     * Sort key for sortIndices. Mode 1 is screen depth, mode 2 is score, descending, and mode 0 is
     * direction from the current piece.
     */
    private static int sortKey(int[] order, int index, int mode) {
        switch (mode) {
            case 1:
            {
                projectCell(players[order[index]].cellCol,
                        players[order[index]].level);
                int i = order[index] == currentPlayerIndex ? 5 : 0;
                return (projectedY * 100) + i;
            }

            case 2:
                return -players[order[index]].score;

            case 0:
            {
                // Mode 0 overwrites projectedX and projectedY, which hold projectCell's result, so
                // anything drawn afterwards must be projected again.
                projectCell(players[currentPlayerIndex].cellCol,
                        players[currentPlayerIndex].level);
                int i = projectedX;
                int j = projectedY;
                projectCell(moveTargets[order[index] * 2],
                        moveTargets[(order[index] * 2) + 1]);
                // Mode 0 turns each target's offset into a quadrant from 1 to 4, times 10000, plus
                // x's share of |x| + |y|, so targets sort in angular order around the piece. An
                // offset of (30, 10) gives 10000 + 750.
                int quadrant = 1;
                projectedX -= i;
                projectedY -= j;
                if ((projectedX < 0) && (projectedY < 0)) {
                    projectedX = -projectedX;
                    projectedY = -projectedY;
                    quadrant = 3;
                } else if (projectedX < 0) {
                    quadrant = 4;
                    i = -projectedX;
                    projectedX = projectedY;
                    projectedY = i;
                } else if (projectedY < 0) {
                    quadrant = 2;
                    i = projectedX;
                    projectedX = -projectedY;
                    projectedY = i;
                }
                if ((projectedX == 0) && (projectedY == 0))
                    return 0;
                else
                    return (quadrant * 10000) + ((projectedX * 1000) / (projectedX +
                                    projectedY));
            }

            default:
                return 0;
        }
    }

    /**
     * Bubble sort of the indexes 0 to count - 1 by sortKey. Keys are recomputed at every
     * comparison, so projectCell runs many times.
     */
    private static void sortIndices(int[] order, int count, int mode) {
        for (int i = 0; i < count; i++)
            order[i] = i;
        boolean sorted = false;
        do {
            sorted = true;
            for (int j = 0; j < count - 1; j++) {
                int currentKey = sortKey(order, j, mode);
                if (sortKey(order, j + 1, mode) < currentKey) {
                    int swap = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = swap;
                    sorted = false;
                }
            }
        } while (!sorted);
    }

    /**
     * The target is relative to animCurrent, not to the value shown mid-animation. speed is in
     * units per 1000 ticks of playTime.
     */
    private static void startAnimation(int add, int speed) {
        animTarget = animCurrent + add;
        animStartTick = playTime;
        animSpeed = speed;
    }

    /**
     * Top status for screens 1 to 4: name and animated score. Screens 2 to 4 add the streak
     * countdown, the category strip of the selected move along the bottom, and the die face.
     */
    private static void drawStatus() {
        outlineColor = 0;
        String streakText = "";
        if (streakMultiplier > 0)
            streakText = replacePlaceholder(
                    strings[104], ""
                            + streakMultiplier, 1);
        String s;
        switch (screenState) {
            case 2:
            case 3:
            case 4:
            {
                if ((gameMode != MODE_SKIRMISH) &&
                        (streakMultiplier > 0)) {
                    int streakTextWidth = textWidth(FONT_SMALL_OUTLINED, streakText);
                    int countdown = 50;
                    if (animCurrent != animTarget) {
                        // Counts down from 50 at animSpeed/streakMultiplier per 1000 ticks and stops
                        // at 0. streakMultiplier is above 0 here, so the divisor is never zero.
                        countdown = 50 - (((playTime - animStartTick) * (animSpeed / streakMultiplier)) /
                                1000);
                        if (countdown < 0)
                            countdown = 0;
                    }
                    s = replacePlaceholder(strings[102], ""
                            + countdown, 1);
                    graphics.setColor(playerColor(players[currentPlayerIndex].colorIndex));
                    drawText(FONT_SMALL_OUTLINED, s, 234 - streakTextWidth, 6, 24);
                }
                // Category of the selected target cell. Values above 9 are shown as 7.
                int squareCategory = squareType[(moveTargets[moveOrder[selectedMove] * 2] * 12) +
                        moveTargets[(moveOrder[selectedMove] * 2) + 1]];
                if (squareCategory > 9)
                    squareCategory = 7;
                int barMargin = 16 - (fontHeight(FONT_SMALL_OUTLINED) >> 1);
                if (screenState != 4) {
                    for (int i1 = 0; i1 < 240; i1 += 32)
                        drawTile(40, i1, 320, 36, 0);

                    int labelString = -1;
                    if (squareCategory < 6) {
                        graphics.setColor(getCategoryColor(squareCategory));
                        labelString = 63 + squareCategory;
                    } else if (squareCategory == 6) {
                        graphics.setColor(0xffffff);
                        labelString = 78;
                    } else if (squareCategory == 7) {
                        graphics.setColor(0xffffff);
                        labelString = 77;
                    }
                    int labelX = 6 + getTileWidth(63 + squareCategory) + 6;
                    if (labelString >= 0)
                        drawText(FONT_SMALL_OUTLINED,
                                strings[labelString], labelX,
                                320 - barMargin - fontHeight(FONT_SMALL_OUTLINED),
                                20);
                    if (((gameMode != 1) && (moveTargets[(moveOrder[selectedMove] * 2) + 1] != 6)) ||
                            (squareCategory >= 6) ||
                            ((players[currentPlayerIndex].ownedMask & (1 << squareCategory)) != 0))
                        drawTile(63 + squareCategory, 6, 320 - barMargin -
                                (fontHeight(FONT_SMALL_OUTLINED) >> 1), 6, 0);
                    if (((gameMode == 1) || (moveTargets[(moveOrder[selectedMove] * 2) + 1] == 6)) &&
                            (squareCategory < 6)) {
                        if ((players[currentPlayerIndex].ownedMask & (1 << squareCategory)) == 0)
                            drawTile(122 + squareCategory, 18, 320 - barMargin -
                                    (fontHeight(FONT_SMALL_OUTLINED) >> 1), 3, 0);
                    }
                }
                if (streakMultiplier > 0) {
                    drawTile(34 + dieRoll -
                            1, 234, 6 + fontHeight(FONT_SMALL_OUTLINED), 24, 0);
                }
            }
            // falls through to draw the player's name and score as well
            case 1:
                graphics.setColor(playerColor(players[currentPlayerIndex].colorIndex));
                drawText(FONT_SMALL_OUTLINED, (new StringBuffer()).append(players[currentPlayerIndex].name).toString(), 6, 6,
                        20);
                // The shown score rises by animSpeed per 1000 ms of playTime and stops at
                // animTarget.
                int shownScore = animCurrent;
                if (animCurrent != animTarget) {
                    shownScore = (((playTime - animStartTick) *
                            animSpeed) / 1000) + animCurrent;
                    if (shownScore >= animTarget) {
                        shownScore = animTarget;
                    }
                }
                String scoreText = replacePlaceholder(
                        strings[103], ""
                                + shownScore, 1);
                if (gameMode == MODE_SKIRMISH) {
                    drawText(FONT_SMALL_OUTLINED, scoreText, 234, 6, 24);
                    graphics.setColor(getCategoryColor(questionCategory));
                    drawText(FONT_SMALL_OUTLINED,
                            strings[63 + questionCategory], 6, 6 +
                                    fontHeight(FONT_SMALL_OUTLINED),
                            20);
                    break;
                }
                drawText(FONT_SMALL_OUTLINED, scoreText, 6, 6 + fontHeight(FONT_SMALL_OUTLINED),
                        20);
                if (streakMultiplier > 0) {
                    drawText(FONT_SMALL_OUTLINED, streakText, 234, 6, 24);
                }
                // One small icon per owned category, 12 px apart.
                int iconX = 0;
                for (int category = 0; category < 6; category++)
                    if ((players[currentPlayerIndex].ownedMask & (1 << category)) != 0) {
                        drawTile(116 + category, 6 + iconX, 6 + fontHeight(FONT_SMALL_OUTLINED) * 2, 20, 0);
                        iconX += 12;
                    }

                break;

            default:
                break;
        }
    }

    /**
     * Full-screen gradient with tile 1 centred in the area above the soft keys.
     */
    private static void drawBackground() {
        fillGradientRect(0, 0, 240, 320, 0xff0d1c,
                0x4b0900, 256);
        drawTile(1, 120, (319 - fontHeight(FONT_SMALL_OUTLINED)) >> 1,
                3, 0);
    }

    /**
     * Lays out a framed message (mode 12), 210 wide and as tall as the frame's inside, storing it
     * so run can rebuild it.
     */
    private static void layoutMessage(String s) {
        wrapLines(12, FONT_SMALL_OUTLINED, s, 210,
                305 - (7 + fontHeight(FONT_SMALL_OUTLINED)), true, false);
    }

    /**
     * Uses strings[83] when the player owns all six categories and still has lives, otherwise
     * strings[84] with the score as %2. %1 becomes the name, and %3 becomes colorIndex + 10, which
     * getBarColor maps to barColors[colorIndex] in a colour tag.
     */
    private static void showScoreMessage() {
        messageScrollLine = 0;
        messageVerticallyCentred = true;
        String sc = strings[83];
        if (((players[currentPlayerIndex].ownedMask & 0x3f) != 63) ||
                (players[currentPlayerIndex].lives <= 0))
            sc = replacePlaceholder(strings[84], ""
                    + players[currentPlayerIndex].score, 2);
        layoutMessage(replacePlaceholder(replacePlaceholder(sc,
                players[currentPlayerIndex].name, 1), "" + (players[currentPlayerIndex].colorIndex + 10), 3));
    }

    /**
     * Builds the turn-start message from strings[81], or from strings[82] with the turn number in
     * mode 2. The name, an extra part for modes 1 and 2, and a colour number fill its
     * placeholders.
     */
    private static void showTurnStartMessage() {
        messageScrollLine = 0;
        messageVerticallyCentred = true;
        String sc = strings[81];
        if (gameMode == MODE_SKIRMISH)
            sc = replacePlaceholder(strings[82], ""
                    + (players[currentPlayerIndex].turnCount + 1), 4);
        sc = replacePlaceholder(sc,
                players[currentPlayerIndex].name, 1);
        if ((gameMode == 1) || (gameMode == MODE_SKIRMISH))
            sc = replacePlaceholder(replacePlaceholder(sc, strings[79], 2), "2", 3);
        else
            sc = replacePlaceholder(replacePlaceholder(sc, "", 2), "1", 3);
        layoutMessage(replacePlaceholder(sc,
                "" + (players[currentPlayerIndex].colorIndex + 10), 5));
    }


	private static void showAllCategoriesMessage() {
		messageScrollLine = 0;
		messageVerticallyCentred = true;
		layoutMessage(strings[80]);
	}

	private static void showFinalStandings() {
		messageScrollLine = 0;
		messageVerticallyCentred = true;
		// After sorting, playerOrder holds player indices, and the loop below indexes players with
		// them.
		sortIndices(playerOrder, activePlayers, 2);
		String message = "\u0016" + strings[94] + "\n\n";
		for (int i = 0; i < activePlayers; i++) {
			int player = playerOrder[i];
			// Each line holds the rank and name on the left in the player's colour, then the score
			// on the right in colour 1. The empty colour tag restores the default colour.
			message += "\u0014" + (i + 1) + ". " + "\u001b" + (10 + players[player].colorIndex) + ":"
					+ players[player].name + "\u0015" + "\u001b" + "1:" + players[player].score + "\u001b" + ":" + "\n";
		}
		messageVerticallyCentred = false;
		layoutMessage(message);
	}

	private static void showPlayerStats() {
		messageScrollLine = 0;
		messageVerticallyCentred = true;
		String message = "\u0016" + strings[93] + "\n\n";
		message += "\u001b" + (10 + players[currentPlayerIndex].colorIndex) + ":" + players[currentPlayerIndex].name
				+ "\u001b" + ":" + "\n";
		if (gameMode != MODE_SKIRMISH) {
			message += (replacePlaceholder(strings[95], players[currentPlayerIndex].score + "", 1) + "\n");
		}
		message += (replacePlaceholder(strings[96], players[currentPlayerIndex].correctAnswers + "", 1) + "\n");
		if (gameMode != MODE_SKIRMISH) {
			message += (replacePlaceholder(strings[97],
					(players[currentPlayerIndex].correctAnswers + players[currentPlayerIndex].losses) + "", 1) + "\n");
			message += (replacePlaceholder(strings[98],
					(players[currentPlayerIndex].correctAnswers * 100
							/ (players[currentPlayerIndex].correctAnswers + players[currentPlayerIndex].losses)) + "",
					1) + "\n");
		}
		messageVerticallyCentred = false;
		layoutMessage(message);
	}

	private static void showCategoryRates() {
		messageScrollLine = 0;
		messageVerticallyCentred = true;
		for (int i = 0; i < 6; i++) {
			int correct = players[currentPlayerIndex].categoryCorrect[i];
			int wrong = players[currentPlayerIndex].categoryWrong[i];
			// Overwrites the correct-answer counts with whole percentages and the wrong-answer
			// counts with the rest of 100, so the counts are lost after this call and a second call
			// gives the same percentages. For example, 3 correct and 1 wrong gives 75. A slot with
			// no answers shows 0 instead of dividing by zero.
			int accuracy = (correct + wrong == 0) ? 0 : (100 * correct / (correct + wrong));
			players[currentPlayerIndex].categoryCorrect[i] = accuracy;
			players[currentPlayerIndex].categoryWrong[i] = 100 - accuracy;
		}
		String message = "\u0016" + strings[89] + "\n\n";
		message += "\u0014";
		for (int i = 0; i < 6; i++) {
			message += strings[63 + i];
			message += "\n";
			// Each category line is followed by inline item 10 + i, a bar whose length
			// getRowItemSize derives from the percentage.
			message += "\u0019" + (10 + i) + ":";
			message += "\u001b" + "1:" + replacePlaceholder(strings[88],
					players[currentPlayerIndex].categoryCorrect[i] + "", 1) + "\u001b" + ":" + "\n";
		}
		messageVerticallyCentred = false;
		layoutMessage(message);
	}

	/**
	 * Shows the message for the lowest pending unlock bit.
	 */
	private static void showUnlockMessage() {
		messageScrollLine = 0;
		messageVerticallyCentred = false;
		layoutMessage((pendingUnlocks & 1) != 0 ? strings[99]
				: (pendingUnlocks & 2) != 0 ? strings[100] : strings[101]);
	}

	/**
	 * Frame for the 0x80 screens: white border lines with rounded corners, drawn as full circles
	 * clipped to each corner. The message is clipped inside, with scroll arrows below it.
	 */
	private static void drawMainFrame() {
		drawBackground();
		int top = layoutHeight;
		if (top > 305 - (7 + fontHeight(FONT_SMALL_OUTLINED)))
			top = 305 - (7 + fontHeight(FONT_SMALL_OUTLINED));
		graphics.setColor(16777215); // white
		graphics.drawLine(14, 7, 225, 7);
		graphics.drawLine(7, 14, 7, 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)) - 7);
		graphics.drawLine(232, 14, 232, 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)) - 7);
		graphics.drawLine(14, 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)), 225,
				320 - (7 + fontHeight(FONT_SMALL_OUTLINED)));
		setClipRect(6, 6, 8, 8);
		graphics.drawArc(7, 7, 14, 14, 0, 360);
		setClipRect(225, 6, 8, 8);
		graphics.drawArc(218, 7, 14, 14, 0, 360);
		setClipRect(6, 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)) - 7, 8, 8);
		graphics.drawArc(7, 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)) - 7 - 7, 14, 14, 0, 360);
		setClipRect(225, 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)) - 7, 8, 8);
		graphics.drawArc(218, 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)) - 7 - 7, 14, 14, 0, 360);
		setClipRect(0, 0, 240, 320);
		graphics.setColor(11187917); // grey
		outlineColor = 0;
		// Centred messages sit in the middle of the area above the bottom line, and others start
		// at y 15.
		int textY = messageVerticallyCentred ? 320 - (7 + fontHeight(FONT_SMALL_OUTLINED)) - top >> 1 : 15;
		setClipRect(15, textY, 210, 305 - (7 + fontHeight(FONT_SMALL_OUTLINED)));
		drawLines(FONT_SMALL_OUTLINED, 15, textY, messageScrollLine);
		setClipRect(0, 0, 240, 320);
		if (scrollLineCount > 1) {
			if (messageScrollLine > 0)
				drawTile(2, 120, 310, 33, 3);
			if (messageScrollLine < scrollLineCount - 1)
				drawTile(2, 120, 311, 17, 1);
		}
		// The soft key labels depend on the screen, and the last summary screens also depend on
		// highScoreEntered.
		int leftKeyText = 62;
		int softRight = 61;
		if (screenState == 138)
			leftKeyText = 31;
		else if (screenState == 140)
			leftKeyText = 31;
		else if (screenState == 141) {
			leftKeyText = highScoreEntered ? 31 : 34;
			softRight = 6;
		} else if (screenState == 142)
			leftKeyText = highScoreEntered ? 31 : 34;
		drawSoftKeys(leftKeyText, softRight);
	}

	// Returns the row's size packed as width << 16 | height.
	private static int getRowItemSize(int row) {
		// Row 2 holds the hearts, 28 px each plus 6, with one more while a lost heart still
		// animates. Three hearts give 90 by 25.
		if (row == 2)
			return (players[currentPlayerIndex].lives
					+ (players[currentPlayerIndex].heartLost ? 1 : 0)) * 28 + 6 << 16 | 0x19;
		if ((row == 1) || ((row == 5) && (gameMode != MODE_SKIRMISH)))
			return 3145764; // 0x300024
		// Rows 10 to 15 are category bars. A bar covers its percentage of the width left after the
		// widest label, plus 11.
		if ((row >= 10) && (row <= 15)) {
			int percent = players[currentPlayerIndex].categoryCorrect[row - 10];
			return ((203 - textWidth(FONT_SMALL_OUTLINED, replacePlaceholder(strings[88], "100", 1)) - 4) * percent
					/ 100 + 4 + 7 << 16) | fontHeight(FONT_SMALL_OUTLINED);
		}
		if ((row >= 16) && (row < 19))
			return 3145776; // 0x300030
		return 0;
	}

	private static void drawRowItem(int type, int x, int y) {
		if (type == 2) {
			int hearts = players[currentPlayerIndex].lives;
			if (screenState == 4)
				hearts = displayedLives & 0xf;
			// A lost heart blinks every 100 ms for the first second. Then the row slides 14 px to
			// the right over 300 ms.
			if (players[currentPlayerIndex].heartLost && (animationTick < 1000 && (animationTick
					% 200) < 100))
				hearts++;
			int skipOffset = 0;
			if (players[currentPlayerIndex].heartLost && animationTick > 1000) {
				skipOffset = 14;
				if (animationTick < 1300)
					skipOffset = 14 * (animationTick - 1000) / 300;
			}
			for (int i = 0; i < hearts; i++)
				drawTile(3 + players[currentPlayerIndex].colorIndex,
						skipOffset + x + 28 * i + 3,
						y + 3, 20, 0);
		}
		if ((type == 1) || ((type == 5) && (gameMode != MODE_SKIRMISH)))
			drawPieceSprite(x + 24, y + 18, 2,
					players[currentPlayerIndex].colorIndex,
					players[currentPlayerIndex].ownedMask, 0, false);

		if ((type >= 10) && (type <= 15)) {
			int i = type - 10;
			int level = players[currentPlayerIndex].categoryCorrect[i];
			int maxW = 203 - textWidth(FONT_SMALL_OUTLINED, replacePlaceholder(strings[88], "100", 1));
			int[] activeColors = { 16252158, 16513785, 16252153, 15661051, 16710649, 16776952 };
			// The bar gradient runs from the category's bar colour to its even mix with a fixed
			// colour, then gets a black outline.
			fillGradientRect(x + 1, y + 2, 4 + (maxW - 4) * level / 100 - 2, fontHeight(FONT_SMALL_OUTLINED) - 4,
					barColors[i],
					(((activeColors[i] & 16711935) * 128
							+ (barColors[i] & 16711935) * 128 & -16711936)
							| ((activeColors[i] & 65280) * 128 + (barColors[i] & 65280) * 128
									& 16711680))
							>> 8,
					32);
			graphics.setColor(0);
			graphics.drawRect(x, y + 1, 4 + (maxW - 4) * level / 100 - 1,
					fontHeight(FONT_SMALL_OUTLINED) - 3);
		}
		if ((type >= 16) && (type < 19))
			drawPieceSprite(x + 24, y + 18 + 6, 2, type - 10,
					0, 0, false);
	}

	/**
	 * Colour tags in framed messages: 1 and the player colours from 10 upward, with a default for
	 * the rest.
	 */
	private static int getBarColor(int row) {
		if (row == 1)
			return 16777215;
		if ((row >= 10) && (row < 19))
			return barColors[row - 10];
		return 11187917;
	}

	/**
	 * Scrolls a framed message by delta lines.
	 */
	private static void scrollBy(int delta) {
		messageScrollLine += delta;
		if (messageScrollLine < 0)
			messageScrollLine = 0;
		// Clamps the scroll to 0..scrollLineCount-1. If scrollLineCount is 0, the scroll ends at -1.
		if (messageScrollLine > scrollLineCount - 1)
			messageScrollLine = scrollLineCount - 1;
	}

	/**
	 * Creates the two 147 by 112 card images and the card geometry.
	 */
	private static void initLayout() {
		createTileImage(220, 147, 112);
		createTileImage(221, 147, 112);
		baseY = 47
				+ (319 - fontHeight(FONT_SMALL_OUTLINED)
						- 14 - 36 - 11)
						/ 2;
		// 20 obstacles of 3 ints each, matching the 20 written when state 1 starts. setCardState(1)
		// needs these arrays, so initLayout must run before it.
		obstacles = new int[60];
		shapeTemplate = new int[52];
		shapePoints = new int[52];
		initShapeTemplate();
	}

	/**
	 * Drops the card images and geometry when a session ends.
	 */
	private static void releaseLayout() {
		releaseTile(220);
		releaseTile(221);
		shapeTemplate = null;
		shapePoints = null;
		obstacles = null;
	}

	/**
	 * Sets the card colours from the category. All categories share the background colours, and
	 * the strip colours are the same for every difficulty. Then the card starts at state 1.
	 */
	private static void applyTheme() {
		switch (questionCategory) {
			case 0:
				panelColorFrom = 16252158;
				panelColorTo = 4760519;
				colorBase = 39638;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 746652;
				break;
			case 1:
				panelColorFrom = 16513785;
				panelColorTo = 9796188;
				colorBase = 9199921;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 6110774;
				break;
			case 2:
				panelColorFrom = 16252153;
				panelColorTo = 4431471;
				colorBase = 105805;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 745541;
				break;
			case 3:
				panelColorFrom = 15661051;
				panelColorTo = 12475516;
				colorBase = 14682238;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 9767009;
				break;
			case 4:
				panelColorFrom = 16710649;
				panelColorTo = 14192489;
				colorBase = 15561524;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 10767411;
				break;
			case 5:
				panelColorFrom = 16776952;
				panelColorTo = 14669409;
				colorBase = 16509980;
				bgColorTop = 4917504;
				bgColorBottom = 16715036;
				colorAccent = 10786859;
				break;
		}
		switch (questionDifficulty) {
			case 0:
				stripColorFrom = 16715035;
				stripColorTo = 10488589;
				break;
			case 1:
				stripColorFrom = 16715035;
				stripColorTo = 10488589;
				break;
			case 2:
				stripColorFrom = 16715035;
				stripColorTo = 10488589;
				break;
		}
		setCardState(1);
	}

	/**
	 * Enters card state newState, resets its clock and does the state's one-time work.
	 */
	private static void setCardState(int newState) {
		cardState = newState;
		phaseTime = 0;
		fadeStart = -100000;

		switch (newState) {
			// State 1 lays both faces out into the card images, the answers into 221 and the
			// question into 220, then seeds 20 obstacles.
			case 1:
				scrollY = 0;
				selectedRow = 0;
				timeRanOut = false;
				nextStreak = players[currentPlayerIndex].correctStreak + 1;
				timeBonus = -1;
				categoryBonus = -1;
				answerBonus = -1;
				answerTimer = -1;
				questionShownTime = -1;
				layoutAnswers();
				renderCardImage(221);
				layoutQuestion();
				renderCardImage(220);
				spawnCountdown = 0;
				obstacleCount = 0;
				for (int i = 0; i < 20; i++) {
					// Obstacle positions are even values from -65536 to 65534.
					obstacles[obstacleCount * 3] = -65536 + randomNonNegative() * 2 % 131072;
					obstacles[obstacleCount * 3 + 1] = -65536 + randomNonNegative() * 2 % 131072;
					int sprite = randomNonNegative() & 1;
					int phaseFlag = cardState < 4 ? 0 : 2;
					int sizeBits = (sprite == 0 ? 5 : 10) + randomNonNegative() % 5 << 2;
					// The packed word holds the sprite in bit 0, a flag in bit 1 and a size in
					// bits 2 and up. Sprite 0 draws a size of 5..9 and sprite 1 draws 10..14. For
					// example, sprite 1 with a remainder of 3 gives 13 << 2 | 1 = 53. cardState
					// is 1 here, so bit 1 stays clear.
					obstacles[obstacleCount * 3 + 2] = phaseFlag | sprite | sizeBits;
					spawnCountdown = 600 + randomNonNegative() % 400;
					obstacleCount++;
				}
				resetParticles();
				return;

			// State 2 shows the question. dieRollProgress -1 keeps the die hidden behind the card.
			case 2:
				dieRollProgress = -1;
				if (questionShownTime < 0)
					questionShownTime = playTime;
				return;

			// Turning to the answers: the question face is redrawn, and the answers are laid out
			// into image 221.
			case 3:
				renderCardImage(220);
				scrollY = 0;
				selectedRow = 0;
				layoutAnswers();
				renderCardImage(221);
				playSound(5, 128, 1);
				return;

			case 4:
				// The time stamp and sound occur only once per round, because state 1 resets
				// answerTimer to -1.
				if (answerTimer < 0) {
					answerTimer = playTime;
					if (gameMode == 1)
						playSound(6, 128, 1);
				}
				return;

			// Turning back: the answer face is kept in 221, and the question is laid out again
			// into 220.
			case 5:
				renderCardImage(221);
				scrollY = 0;
				layoutQuestion();
				renderCardImage(220);
				playSound(5, 128, 1);
				return;

			// State 6 builds the result text: the chosen answer (unless mode 1 timed out), the
			// verdict, and either the bonuses or the right answer. Scores and counters change
			// here, once per answer.
			case 6: {
				renderCardImage(221);
				cardSlideTotal = 0;
				cardSlideDone = 0;

				StringBuffer message = new StringBuffer();
				message.append('\u0016');

				if ((gameMode != 1) || !timeRanOut) {
					message.append('\u0018');
					message.append('\u001b');
					message.append("1:");
					// questionSetTable stores two ints per choice, with 6 choices per questionDifficulty and
					// 3 difficulties per questionCategory. The odd int is a base string index. For example,
					// questionCategory 1, questionDifficulty 2 and choice 4 read entry (18 + 12 + 4) * 2 + 1 = 69.
					message.append(strings[questionSetTable[(questionCategory * 3 * 6 + questionDifficulty * 6
							+ currentQuestionSet[questionCategory * 3 + questionDifficulty]) * 2 + 1]
							+ 5 * currentQuestion + answerOrder[selectedRow] + 1]);
					message.append('\u001b');
					message.append(":");
					message.append('\u0018');
					message.append("\n");
				}
				if (answerCorrect) {
					if (gameMode == MODE_SKIRMISH) {
						answerBonus = 1;
						players[currentPlayerIndex].score++;
						categoryWon = false;
						players[currentPlayerIndex].correctStreak = 0;
						players[currentPlayerIndex].keepsTurn = false;
					} else {
						// The streak bonus grows with consecutive right answers. For example, a third
						// in a row (correctStreak == 2) gives 150.
						answerBonus = 50
								* (players[currentPlayerIndex].correctStreak + 1);
						players[currentPlayerIndex].score += answerBonus;
						if (gameMode == 1) {
							// The time bonus is 200 points scaled by the milliseconds left out of
							// 7000. 3500 ms left gives 100.
							timeBonus = answerTimer * 200 / 7000;
							players[currentPlayerIndex].score += timeBonus;
						}
						// A player back at the centre with all six categories ends the game for
						// everyone.
						if ((players[currentPlayerIndex].level == 0)
								&& (players[currentPlayerIndex].ownedMask & 0x3f) == 63) {
							for (int i = 0; i < activePlayers; i++) {
								players[i].outOfPlay = true;
							}
							// Bit 0 of options[5] persists the unlock, so the unlock message
							// (strings[99] via pendingUnlocks) appears only once.
							if ((options[5] & 1) == 0) {
								pendingUnlocks |= 1;
								options[5] |= 1;
								saveOptions();
							}
						}
						// A category is won in mode 1, or on slot 6 in the other modes, if it is
						// not owned yet.
						categoryWon = (gameMode == 1 || players[currentPlayerIndex].level == 6)
								&& (players[currentPlayerIndex].ownedMask & 1 << questionCategory) == 0;
						if (categoryWon) {
							categoryBonus = 100;
							players[currentPlayerIndex].score += 100;
						}
						players[currentPlayerIndex].correctStreak++;
						players[currentPlayerIndex].keepsTurn = true;
					}

					players[currentPlayerIndex].correctAnswers++;
					players[currentPlayerIndex].categoryCorrect[questionCategory]++;
					answersGiven++;

					message.append('\u0018');
					message.append('\u001b');
					message.append("2:");
					message.append(strings[70]);
					message.append('\u001b');
					message.append(":");
					message.append('\u0018');
					message.append("\n");
					message.append('\u0018');
					message.append(replacePlaceholder(strings[75], answerBonus + "", 1));
					message.append('\u0018');
					message.append("\n");

					if (gameMode == 1) {
						message.append('\u0018');
						message.append(replacePlaceholder(strings[74], timeBonus + "", 1));
						message.append('\u0018');
						message.append("\n");
					}
				} else {
					players[currentPlayerIndex].correctStreak = 0;
					players[currentPlayerIndex].keepsTurn = false;
					players[currentPlayerIndex].losses++;
					players[currentPlayerIndex].categoryWrong[questionCategory]++;
					answersGiven++;
					categoryWon = false;
					if (gameMode == 1 || gameMode == MODE_SKIRMISH) {
						players[currentPlayerIndex].lives--;
						if (activePlayers == 1)
							players[currentPlayerIndex].heartLost = true;
						if (players[currentPlayerIndex].lives <= 0)
							players[currentPlayerIndex].outOfPlay = true;
					}

					message.append('\u0018');
					message.append('\u001b');
					message.append("3:");
					if ((gameMode == 1) && timeRanOut)
						message.append(strings[76]);
					else
						message.append(strings[71]);
					message.append('\u001b');
					message.append("4:");
					message.append('\u0018');
					message.append("\n");
					// Unless options[4] is set, the right answer follows, taken from slot
					// correctAnswerRow.
					if (options[4] == 0) {
						message.append('\u0018');
						message.append(replacePlaceholder(strings[72],
								strings[questionSetTable[(questionCategory * 3 * 6 + questionDifficulty * 6
										+ currentQuestionSet[questionCategory * 3 + questionDifficulty]) * 2 + 1]
										+ 5 * currentQuestion + answerOrder[correctAnswerRow] + 1],
								1));
						message.append('\u0018');
						message.append("\n");
					}
				}
				// Laid out in mode 3 for the card, 180 wide.
				wrapLines(3, FONT_SMALL_OUTLINED, message.toString(), 180, baseY + 56, true, false);
				return;
			}

			case 7:
				playSound(2, 128, 1);
				return;

			case 8:
				streakMultiplier = -1;
				for (int i = 0; i < obstacleCount; i++) {
					// Keeps each obstacle's two low bits and replaces its size with minus 16 times
					// the old size, still stored from bit 2 up.
					obstacles[i * 3 + 2] = obstacles[i * 3 + 2] & 3 | -(obstacles[i * 3 + 2] >> 2) << 4 << 2;
				}
				playSound(3, 128, 1);
				return;

			// The category is won: the shown score is set back by the bonus, the category bit is
			// set, and item 9 draws the piece with that bit blinking.
			case 9: {
				streakMultiplier = -1;
				animCurrent = animTarget = players[currentPlayerIndex].score - categoryBonus;
				players[currentPlayerIndex].ownedMask = players[currentPlayerIndex].ownedMask | 1 << questionCategory;

				StringBuffer fullText = new StringBuffer();
				fullText.append('\u0018');
				fullText.append('\u0016');
				fullText.append(replacePlaceholder(strings[73], strings[63 + questionCategory], 1));
				fullText.append('\u0018');
				fullText.append("\n");
				fullText.append('\u0018');
				fullText.append(replacePlaceholder(strings[75], categoryBonus + "", 1));
				fullText.append('\u0018');
				fullText.append("\n");
				fullText.append('\u0018');
				fullText.append('\u0019');
				fullText.append(9);
				fullText.append(":");
				fullText.append('\u0018');
				fullText.append("\n");

				wrapLines(3, FONT_SMALL_OUTLINED, fullText.toString(), 180, baseY + 56, true, false);
				playSound(7, 128, 1);
				return;
			}

			case 10: {
				streakMultiplier = -1;
				animCurrent = animTarget = players[currentPlayerIndex].score;
				int speedBonus = 0;
				// The speed bonus is 10000 minus 100 per turn and never goes below zero. For
				// example, turnCount 25 gives 7500, and any turnCount over 100 gives 0.
				if (10000 >= 100 * players[currentPlayerIndex].turnCount)
					speedBonus = 10000 - 100 * players[currentPlayerIndex].turnCount;
				players[currentPlayerIndex].score += speedBonus;
				startAnimation(speedBonus, 4000);
				wrapLines(3, FONT_SMALL_OUTLINED,
						replacePlaceholder(replacePlaceholder(strings[85], speedBonus + "", 1),
								players[currentPlayerIndex].turnCount + "", 2),
						180, baseY + 56, true, false);
				return;
			}

			// In modes 1 and 2 every player banks 1000 per remaining life. displayedLives starts
			// full, and updateCardState then removes hearts one by one.
			case 11: {
				displayedLives = players[currentPlayerIndex].lives;
				animCurrent = animTarget = players[currentPlayerIndex].score;
				if (gameMode != 0) {
					for (int i = 0; i < activePlayers; i++) {
						players[i].score += players[i].lives * 1000;
					}
				}
				int lifeBonus = players[currentPlayerIndex].lives * 1000;
				wrapLines(3, FONT_SMALL_OUTLINED, replacePlaceholder(strings[86], lifeBonus + "", 1),
						180, baseY + 56, true, false);
				return;
			}

			// Shows the final score with 20 firework bursts placed at random within radius 80 of
			// (120, baseY).
			case 12:
				animCurrent = animTarget = players[currentPlayerIndex].score;
				wrapLines(3, FONT_SMALL_OUTLINED,
						replacePlaceholder(strings[87], players[currentPlayerIndex].score + "", 1),
						180, baseY + 56, true, false);
				resetParticles();
				for (int i = 0; i < 20; i++) {
					int angle = randomNonNegative() & 0x1ff;
					int radius = randomNonNegative() % 80;
					spawnParticle(1, 120 + (sineTable[angle] * radius >> 10),
							baseY + (sineTable[angle + 128 & 0x1ff] * radius >> 10));
					fadeStart = phaseTime;
				}
				return;

			// When the player keeps the turn, or in mode 0 nobody else is left, the card lifts for
			// 1000 ms before advanceState. Otherwise advanceState runs at once.
			case 13:
				streakMultiplier = -1;
				animCurrent = animTarget = players[currentPlayerIndex].score;
				if (players[currentPlayerIndex].ownedMask != 63
						&& (players[currentPlayerIndex].keepsTurn && !players[currentPlayerIndex].outOfPlay
								|| gameMode == 0 && findNextActivePlayer() == currentPlayerIndex))
					break;
				advanceState();
				break;

			default:
				break;
		}
	}


    /**
     * Projects the template at angle and fills the shape. turning selects rotateShape's axis, and
     * offset is added to every projected y. shapePoints is rewritten on every call.
     */
    private static void drawCard(int angle, boolean turning, int offset) {
        rotateShape(angle, turning);
        for (int k = 0; k < 26; k++) {
            shapePoints[k * 2 + 1] += offset;
            // shake the projected points for a short while in state 8
            if (cardState == 8 && phaseTime < 200) {
                // Shake amplitude decays from 21 px at phaseTime 0 to 1 px near 200. The hash seed
                // changes every 33 time units, and the y seed is offset so the x and y jitter
                // differ.
                int range = 1 + (200 - phaseTime) * 20 / 200;
                shapePoints[k * 2] += hashInt(playTime / 33) / 1462 % range
                        - range / 2;
                shapePoints[k * 2 + 1] += hashInt(playTime / 33 + 82375)
                        / 1462 % (range * 2) - range;
            }
        }
        int flip = 0;
        // flip is 1 when the cosine index (angle + 128) mod 512 lies in 256..511, i.e. angles
        // 128..383. The fills below then pair the corner points the other way round.
        if ((angle + 128 & 0x1ff) >= 256) {
            flip = 1;
        }
        // While turning, the card rotates about its vertical axis, and the faces are squeezed
        // image strips drawn by fillStripVertical.
        if (turning) {
            if (flip != 0) {
                graphics.setColor(colorBase);
                graphics.fillRect(shapePoints[26], shapePoints[27], shapePoints[24] - shapePoints[26] + 1, shapePoints[31] - shapePoints[27] + 1);
                graphics.fillRect(shapePoints[20], shapePoints[23], shapePoints[22] - shapePoints[20] + 1, shapePoints[35] - shapePoints[23] + 1);
                fillTriangleBand(shapePoints[24], 
                        shapePoints[25], shapePoints[29], shapePoints[20], shapePoints[21], shapePoints[33], colorBase, colorBase);
                graphics.fillArc(shapePoints[26], shapePoints[25], 2 * (shapePoints[24] - shapePoints[26]) + 1, 2 * (shapePoints[27] - shapePoints[25]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[20] - shapePoints[22], 
                        shapePoints[21], 2 * (shapePoints[22] - shapePoints[20]) + 1, 2 * (shapePoints[23] - shapePoints[21]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[32] - shapePoints[34], 
                        2 * shapePoints[35] - shapePoints[33], 2 * (shapePoints[34] - shapePoints[32]) + 1, 2 * (shapePoints[33] - shapePoints[35]) + 1, 0, 
                        360);
                graphics.fillArc(shapePoints[30], 
                        2 * shapePoints[31] - shapePoints[29], 
                        2 * (shapePoints[28] - shapePoints[30]) + 1, 2 * (shapePoints[29] - shapePoints[31]) + 1, 0, 360);
                fillTriangleBand(shapePoints[16], shapePoints[17], shapePoints[19], shapePoints[8], shapePoints[9], shapePoints[15], stripColorFrom, stripColorTo);
                fillTriangleBand(shapePoints[10], shapePoints[11], shapePoints[13], shapePoints[16], shapePoints[17], shapePoints[19], panelColorFrom, panelColorTo);
                fillStripVertical(42, shapePoints[38], shapePoints[37] >= shapePoints[39] ? shapePoints[37] : shapePoints[39], shapePoints[42], shapePoints[43] <= shapePoints[41] ? shapePoints[43] : shapePoints[41], true);
                fillStripVertical(221, shapePoints[46], shapePoints[45] >= shapePoints[47] ? shapePoints[45] : shapePoints[47], shapePoints[50], shapePoints[51] <= shapePoints[49] ? shapePoints[51] : shapePoints[49], false);
            } else {
                graphics.setColor(colorBase);
                graphics.fillRect(shapePoints[22], shapePoints[23], shapePoints[20] - shapePoints[22] + 1, shapePoints[35] - shapePoints[23] + 1);
                graphics.fillRect(shapePoints[24], shapePoints[27], shapePoints[26] - shapePoints[24] + 1, shapePoints[31] - shapePoints[27] + 1);
                fillTriangleBand(shapePoints[20], 
                        shapePoints[21], shapePoints[33], shapePoints[24], shapePoints[25], shapePoints[29], colorBase, colorBase);
                graphics.fillArc(shapePoints[22], shapePoints[21], 2 * (shapePoints[20] - shapePoints[22]) + 1, 2 * (shapePoints[23] - shapePoints[21]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[24] - shapePoints[26], shapePoints[25], 2 * (shapePoints[26] - shapePoints[24]) + 1, 2 * (shapePoints[27] - shapePoints[25]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[28] - shapePoints[30], 2 * shapePoints[31] - shapePoints[29], 2 * (shapePoints[30] - shapePoints[28]) + 1, 2 * (shapePoints[29] - shapePoints[31]) + 1, 0, 360);
                graphics.fillArc(shapePoints[34], 2 * shapePoints[35] - shapePoints[33], 2 * (shapePoints[32] - shapePoints[34]) + 1, 2 * (shapePoints[33] - shapePoints[35]) + 1, 0, 360);
                fillTriangleBand(shapePoints[8], shapePoints[9], shapePoints[15], shapePoints[16], shapePoints[17], shapePoints[19], stripColorFrom, stripColorTo);
                fillTriangleBand(shapePoints[16], shapePoints[17], shapePoints[19], shapePoints[10], shapePoints[11], shapePoints[13], panelColorFrom, panelColorTo);
                fillStripVertical(42, shapePoints[36], shapePoints[39] >= shapePoints[37] ? shapePoints[39] : shapePoints[37], shapePoints[40], shapePoints[41] <= shapePoints[43] ? shapePoints[41] : shapePoints[43], false);
                fillStripVertical(220, shapePoints[44], shapePoints[47] >= shapePoints[45] ? shapePoints[47] : shapePoints[45], shapePoints[48], shapePoints[49] <= shapePoints[51] ? shapePoints[49] : shapePoints[51], false);
            }
        } else {
            if (flip != 0) {
                // On the back face the points are mirrored about x 120 before filling.
                for (int j = 0; j < 26; j++) {
                    shapePoints[j * 2] = 240 - shapePoints[j * 2];
                }
                graphics.setColor(colorBase);
                graphics.fillRect(shapePoints[28], shapePoints[29], shapePoints[32] - shapePoints[28] + 1, shapePoints[31] - shapePoints[29] + 1);
                graphics.fillRect(shapePoints[24], shapePoints[27], shapePoints[20] - shapePoints[24] + 1, shapePoints[25] - shapePoints[27] + 1);
                fillGradientTrapezoid(shapePoints[31], shapePoints[30], shapePoints[34], shapePoints[27], shapePoints[26], shapePoints[22], colorBase, colorBase);
                graphics.fillArc(shapePoints[30], shapePoints[29], 2 * (shapePoints[28] - shapePoints[30]) + 1, 2 * (shapePoints[31] - shapePoints[29]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[32] - shapePoints[34], shapePoints[33], 2 * (shapePoints[34] - shapePoints[32]) + 1, 2 * (shapePoints[35] - shapePoints[33]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[20] - shapePoints[22], 2 * shapePoints[23] - shapePoints[21], 2 * (shapePoints[22] - shapePoints[20]) + 1, 2 * (shapePoints[21] - shapePoints[23]) + 1, 0, 360);
                graphics.fillArc(shapePoints[26], 2 * shapePoints[27] - shapePoints[25], 2 * (shapePoints[24] - shapePoints[26]) + 1, 2 * (shapePoints[25] - shapePoints[27]) + 1, 0, 360);
                fillGradientTrapezoid(shapePoints[19], shapePoints[18], shapePoints[14], shapePoints[17], shapePoints[16], shapePoints[8], stripColorFrom, stripColorTo);
                fillGradientTrapezoid(shapePoints[13], shapePoints[12], shapePoints[18], shapePoints[11], shapePoints[10], shapePoints[16], panelColorFrom, panelColorTo);
            } else {
                graphics.setColor(colorBase);
                graphics.fillRect(shapePoints[20], shapePoints[21], shapePoints[24] - shapePoints[20] + 1, shapePoints[23] - shapePoints[21] + 1);
                graphics.fillRect(shapePoints[32], shapePoints[35], shapePoints[28] - shapePoints[32] + 1, shapePoints[33] - shapePoints[35] + 1);
                fillGradientTrapezoid(shapePoints[23], shapePoints[22], shapePoints[26], shapePoints[35], shapePoints[34], shapePoints[30], colorBase, colorBase);
                graphics.fillArc(shapePoints[22], shapePoints[21], 2 * (shapePoints[20] - shapePoints[22]) + 1, 2 * (shapePoints[23] - shapePoints[21]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[24] - shapePoints[26], shapePoints[25], 2 * (shapePoints[26] - shapePoints[24]) + 1, 2 * (shapePoints[27] - shapePoints[25]) + 1, 0, 360);
                graphics.fillArc(2 * shapePoints[28] - shapePoints[30], 2 * shapePoints[31] - shapePoints[29], 2 * (shapePoints[30] - shapePoints[28]) + 1, 2 * (shapePoints[29] - shapePoints[31]) + 1, 0, 360);
                graphics.fillArc(shapePoints[34], 2 * shapePoints[35] - shapePoints[33], 2 * (shapePoints[32] - shapePoints[34]) + 1, 2 * (shapePoints[33] - shapePoints[35]) + 1, 0, 360);
                fillGradientTrapezoid(shapePoints[9], shapePoints[8], shapePoints[16], shapePoints[15], shapePoints[14], shapePoints[18], stripColorFrom, stripColorTo);
                fillGradientTrapezoid(shapePoints[17], shapePoints[16], shapePoints[10], shapePoints[19], shapePoints[18], shapePoints[12], panelColorFrom, panelColorTo);
            }
            // Outside states 2 and 4 the faces are the prerendered images. In states 2 and 4 the
            // text is drawn live, so scrolling and the answer highlight show.
            if (cardState != 2 && cardState != 4) {
                if (flip != 0) {
                    fillStripHorizontal(42, shapePoints[42] + shapePoints[40] >> 1, shapePoints[43], shapePoints[36] + shapePoints[38] >> 1, shapePoints[37], true);
                    fillStripHorizontal(221, shapePoints[50] + shapePoints[48] >> 1, shapePoints[51], shapePoints[44] + shapePoints[46] >> 1, shapePoints[45], false);
                } else {
                    fillStripHorizontal(42, shapePoints[36] + shapePoints[38] >> 1, shapePoints[37], shapePoints[42] + shapePoints[40] >> 1, shapePoints[43], false);
                    fillStripHorizontal(220, shapePoints[44] + shapePoints[46] >> 1, shapePoints[45], shapePoints[50] + shapePoints[48] >> 1, shapePoints[51], false);
                }
            } else {
                drawTile(42, shapePoints[8] + shapePoints[16] + shapePoints[14] + shapePoints[18] >> 2, shapePoints[9] + shapePoints[15] >> 1, 3, flip != 0 ? 2 : 0);
                int px = flip != 0 ? shapePoints[46] : shapePoints[44];
                int py = flip != 0 ? shapePoints[51] : shapePoints[45];
                if (cardState == 4) {
                    // boxRuns holds triples. Element 1 of entries selectedRow and selectedRow+1 bounds
                    // the highlighted band, shifted by lineTops[scrollY]. The array size of 100
                    // keeps selectedRow at 31 or below.
                    short bandTop = boxRuns[selectedRow * 3 + 1];
                    short bandBottom = boxRuns[(selectedRow + 1) * 3 + 1];
                    fillGradientRect(px - 3, py + bandTop - lineTops[scrollY] - 1, 154, bandBottom - bandTop + 1, 16715035, 10488589, 32);
                }
                graphics.setColor(0);
                outlineColor = 0;
                drawLines(0, px, py, scrollY);
            }
        }
        // Black outline of the inner rectangle and the divider line.
        graphics.setColor(0);
        graphics.drawLine(shapePoints[8], shapePoints[9], shapePoints[10], shapePoints[11]);
        graphics.drawLine(shapePoints[10], shapePoints[11], shapePoints[12], shapePoints[13]);
        graphics.drawLine(shapePoints[12], shapePoints[13], shapePoints[14], shapePoints[15]);
        graphics.drawLine(shapePoints[14], shapePoints[15], shapePoints[8], shapePoints[9]);
        graphics.drawLine(shapePoints[16], shapePoints[17], shapePoints[18], shapePoints[19]);
    }

    /**
     * Fills 26 (x, y) pairs, with point k at [2k, 2k+1]. Points 0..3 are the outer corners, 4..7
     * the inner rectangle and 8..9 a divider. Points 10..17 are corner pairs that size the
     * rounded-corner arcs, and 18..21 and 22..25 are two quads for the tile strips. drawCard reads
     * these positions directly.
     */
    private static void initShapeTemplate() {
        shapeTemplate[0] = -2240;
        shapeTemplate[1] = -1280;
        shapeTemplate[2] = 2240;
        shapeTemplate[3] = -1280;
        shapeTemplate[4] = 2240;
        shapeTemplate[5] = 1280;
        shapeTemplate[6] = -2240;
        shapeTemplate[7] = 1280;
        shapeTemplate[8] = -2090;
        shapeTemplate[9] = -1152;
        shapeTemplate[10] = 2090;
        shapeTemplate[11] = -1152;
        shapeTemplate[12] = 2090;
        shapeTemplate[13] = 1152;
        shapeTemplate[14] = -2090;
        shapeTemplate[15] = 1152;
        shapeTemplate[16] = -1344;
        shapeTemplate[17] = -1152;
        shapeTemplate[18] = -1344;
        shapeTemplate[19] = 1152;
        shapeTemplate[20] = -2090;
        shapeTemplate[21] = -1280;
        shapeTemplate[22] = -2240;
        shapeTemplate[23] = -1152;
        shapeTemplate[24] = 2090;
        shapeTemplate[25] = -1280;
        shapeTemplate[26] = 2240;
        shapeTemplate[27] = -1152;
        shapeTemplate[28] = 2090;
        shapeTemplate[29] = 1280;
        shapeTemplate[30] = 2240;
        shapeTemplate[31] = 1152;
        shapeTemplate[32] = -2090;
        shapeTemplate[33] = 1280;
        shapeTemplate[34] = -2240;
        shapeTemplate[35] = 1152;
        shapeTemplate[36] = -2026;
        shapeTemplate[37] = -1005;
        shapeTemplate[38] = -1429;
        shapeTemplate[39] = -1005;
        shapeTemplate[40] = -1429;
        shapeTemplate[41] = 987;
        shapeTemplate[42] = -2026;
        shapeTemplate[43] = 987;
        shapeTemplate[44] = -1194;
        shapeTemplate[45] = -1024;
        shapeTemplate[46] = 1941;
        shapeTemplate[47] = -1152;
        shapeTemplate[48] = 1941;
        shapeTemplate[49] = 1152;
        shapeTemplate[50] = -1194;
        shapeTemplate[51] = 1024;
    }

    // Rotates the 26 template points around one axis and projects them to the screen.
    private static void rotateShape(int angle, boolean xAxis) {
        short sinValue = sineTable[angle & 0x1ff];
        short cosValue = sineTable[angle + 128 & 0x1ff];
        for (int k = 0; k < 26; k++) {
            int x = shapeTemplate[k * 2];
            int y = shapeTemplate[k * 2 + 1];
            int px;
            int py;
            int depth;
            if (xAxis) {
                px = cosValue * x >> 10;
                py = y;
                depth = sinValue * x >> 12;
            } else {
                px = x;
                py = cosValue * y >> 10;
                depth = sinValue * y >> 12;
            }
            // Perspective divide with the viewer at depth 5120. Points are then scaled by 210 * 8
            // / 7 across and 280 down, around (120, baseY).
            int sx = (px << 16) / (depth + 5120);
            int sy = (py << 16) / (depth + 5120);
            shapePoints[k * 2] = (sx * 210 * 8 / 7 >> 16) + 120;
            shapePoints[k * 2 + 1] = (sy * 140 * 14 / 7 >> 16) + baseY;
        }
    }

    /**
     * Draws tile squeezed to bottom - top + 1 rows by dropping rows evenly. A counter started at
     * half the tile height picks runs of rows, each drawn through a clip one run tall and shifted
     * up past the dropped rows. x moves from left to right with the rows. A tile that fits is
     * drawn whole.
     */
    private static void fillStripHorizontal(int tile, int left, int top,
            int right, int bottom, boolean flip) {
        if (bottom - top + 1 >= getTileHeight(tile)) {
            drawTile(tile, left + right >> 1, top + bottom >> 1, 3, flip ? 2 : 0);
            return;
        }
        int height = bottom - top + 1;
        int tileH;
        int acc = (tileH = getTileHeight(tile)) >> 1;
        int y = top;
        int done = 0;
        while (done < tileH) {
            int run = 0;
            for (; acc < tileH; acc += tileH - height) {
                run++;
            }
            int mid = left + (done + run / 2) * (right - left) / tileH;
            setClipRect(0, y, 240, run);
            drawTile(tile, mid, y - done, 17, flip ? 2 : 0);
            y += run;
            done += run;
            while (acc >= tileH) {
                acc = acc - tileH + (tileH - height);
                done++;
            }
        }
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Squeezes tile to right - left + 1 columns, dropping columns evenly with the same counter
     * scheme as fillStripHorizontal.
     */
    private static void fillStripVertical(int tile, int left, int top,
            int right, int bottom, boolean flip) {
        int midY = top + bottom >> 1;
        if (right - left + 1 >= getTileWidth(tile)) {
            drawTile(tile, left + right >> 1, midY, 3, flip ? 2 : 0);
            return;
        }
        int width = right - left + 1;
        int tileW;
        int acc = (tileW = getTileWidth(tile)) >> 1;
        int x = left;
        int done = 0;
        while (done < tileW) {
            int run = 0;
            for (; acc < tileW; acc += tileW - width) {
                run++;
            }
            setClipRect(x, 0, run, 320);
            drawTile(tile, x - done, midY, 6, flip ? 2 : 0);
            x += run;
            done += run;
            while (acc >= tileW) {
                acc = acc - tileW + (tileW - width);
                done++;
            }
        }
        setClipRect(0, 0, 240, 320);
    }

    /**
     * Fills 128 bands from top to bottom, blending colorA to colorB while the left edge moves from
     * left to leftEnd and the right edge from right to rightEnd, all in 8.8 fixed point. Nothing
     * is drawn when bottom is not below top.
     */
    private static void fillGradientTrapezoid(int top, int left, int right,
            int bottom, int leftEnd, int rightEnd, int colorA, int colorB) {
        if (bottom <= top)
            return;
        int step;
        int rowHeight = ((step = (bottom - top + 1 << 8) / 128) >> 8) + 1;
        int r = colorA >> 16 & 0xff;
        int g = colorA >> 8 & 0xff;
        int b = colorA & 0xff;
        int dr = ((colorB >> 16 & 0xff) - r << 8) / 128;
        int dg = ((colorB >> 8 & 0xff) - g << 8) / 128;
        int db = ((colorB & 0xff) - b << 8) / 128;
        int fr = r << 8;
        int fg = g << 8;
        int fb = b << 8;
        int slopeL = (leftEnd - left << 8) / 128;
        int slopeR = (rightEnd - right << 8) / 128;
        int xl = (left << 8) + 128;
        int xr = (right << 8) + 128;
        for (int y = top << 8; y < bottom + 1 << 8; y += step) {
            if (y >> 8 >= 320)
                return;
            graphics.setColor(fr << 8 & 0xff0000 | fg & 0xff00 | fb >> 8 & 0xff);
            graphics.fillRect(xl >> 8, y >> 8, (xr >> 8) - (xl >> 8) + 1, rowHeight);
            fr += dr;
            fg += dg;
            fb += db;
            xl += slopeL;
            xr += slopeR;
        }
    }

    /**
     * Fills a quad between vertical edges at left and right, with tops topA and topB and bottoms
     * bottomA and bottomB. A triangle in colorA covers the slanted top, one in colorB the slanted
     * bottom, and a vertical gradient fills between them.
     */
    private static void fillTriangleBand(int left, int topA, int bottomA,
            int right, int topB, int bottomB, int colorA, int colorB) {
        if (right <= left) {
            return;
        }
        graphics.setColor(colorA);
        int upper, lower;
        if (topA < topB) {
            upper = topB;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(left, 
                    topB + 1, right + 1, topB + 1, left, topA, graphics.getColor() & 0xffffff | 0xff000000);
        } else {
            upper = topA;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(right + 1, 
                    topA + 1, left, topA + 1, right + 1, topB, graphics.getColor() & 0xffffff | 0xff000000);
        }
        graphics.setColor(colorB);
        if (bottomA > bottomB) {
            lower = bottomB;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(left, 
                    bottomB, right + 1, bottomB, left, bottomA + 1, graphics.getColor() & 0xffffff | 0xff000000);
        } else {
            lower = bottomA;
            DirectUtils.getDirectGraphics(graphics).fillTriangle(right + 1, 
                    bottomA, left, bottomA, right + 1, bottomB + 1, graphics.getColor() & 0xffffff | 0xff000000);
        }
        fillGradientRect(left, upper + 1, right - left + 1, lower - upper - 1, colorA, colorB, 128);
    }

    private static void updateCardSlide() {
        panToCell(players[currentPlayerIndex].cellCol,
                players[currentPlayerIndex].level, false);
        int scale = 256;
        // scale ramps from 0 to 256 over the first 1000 of state 1 and falls back in state 13.
        // Example: phaseTime 500 gives 128.
        if (cardState == 1 && phaseTime < 1000) {
            scale = (phaseTime << 8) / 1000;
        } else if (cardState == 13) {
            scale = 256 - (phaseTime << 8) / 1000;
        }
        // The board camera moves down by moved, eased from 0 to 321 - offsetY as scale goes from 0
        // to 256.
        int offsetY = baseY + cameraOffsetY - 195 - 48;
        int moved = sineEase(0, 321 - offsetY, scale, 256);
        cameraOffsetY += moved;
        // In states 1 and 13, drawGameplay shifts the card up by the part of the slide not yet
        // done.
        if (cardState == 13 || cardState == 1) {
            cardSlideDone = moved;
            cardSlideTotal = 321 - offsetY;
        }
    }

    /**
     * Item 9 has the size of a piece slot. Other items use the framed-message sizes.
     */
    private static int getMenuItemSize(int item) {
        if (item == 9) {
            return 3145764;
        } else {
            return getRowItemSize(item);
        }
    }

    /**
     * Item 9 draws the piece with its owned overlays. Other items draw like message rows and may
     * start the heart sparks.
     */
    private static void drawMenuItem(int kind, int x, int y) {
        if (kind == 9) {
            int owned = players[currentPlayerIndex].ownedMask;
            // In state 9, unless blinkOn, the bit at questionCategory is cleared, so that slot draws as
            // not owned.
            if (cardState == 9 && !blinkOn) {
                owned &= ~(1 << questionCategory);
            }
            drawPieceSprite(x + 24, y + 18, 2,
                    players[currentPlayerIndex].colorIndex, owned, 0, false);
        } else {
            drawRowItem(kind, x, y);
            // Bit 0x10 of displayedLives is a one-shot request. The low 4 bits pick the 28 px column for
            // four particles, and clearing the bit stops them spawning again on the next call.
            if ((displayedLives & 0x10) != 0) {
                for (int k = 0; k < 4; k++) {
                    spawnParticle(1, x + 28 * (displayedLives & 0xf) + 3
                            + randomNonNegative() % 25, y + 3 + randomNonNegative() % 19);
                }
                fadeStart = phaseTime;
                displayedLives &= ~0x10;
            }
        }
    }

    /**
     * Game-start state: the first player begins, no unlocks are pending, and record colours are
     * cleared.
     */
    private static void resetState() {
        currentPlayerIndex = 0;
        pendingUnlocks = 0;
        for (int k = 0; k < 10; k++) {
            recordColors[k] = -1;
        }
    }


    // Moves the question card (turn screen 4) on from each state when its time is up.
    private static void updateCardState(int dt) {
        phaseTime += dt;
        switch (cardState) {
            case 1:
                // The card drops in while updateCardSlide slides the board away.
                if (phaseTime >= 1000) {
                    setCardState(2);
                }
                return;
            case 3:
            case 5:
                // the card turns over
                if (phaseTime >= 500) {
                    setCardState(cardState + 1);
                }
                return;
            case 4:
                // In mode 1 the answer is wrong once 7000 ms have passed since setCardState(4).
                if (gameMode == 1 && playTime - answerTimer >= 7000) {
                    timeRanOut = true;
                    answerCorrect = false;
                    setCardState(5);
                }
                return;
            case 6:
                if (phaseTime >= 500) {
                    setCardState(answerCorrect ? 7 : 8);
                }
                return;
            case 7:
            case 9:
                if (phaseTime >= 1500) {
                    if (cardState == 7 && categoryWon) {
                        setCardState(9);
                    } else if (players[currentPlayerIndex].outOfPlay) {
                        setCardState(10);
                    } else {
                        setCardState(13);
                    }
                }
                return;
            case 8:
                // The wrong-answer text fades in from 2000 to 3000 ms.
                if (phaseTime >= 3000) {
                    setCardState(13);
                }
                return;
            case 10:
                // setCardState(11) banks the lives, which mode 0 does not.
                if (phaseTime >= 2000) {
                    setCardState(gameMode != 0 ? 11 : 12);
                }
                return;
            case 11: {
                // One heart goes every 400 ms with sparks where it stood, and the score counts up
                // by the 1000 it banked.
                int hearts = displayedLives & 0xf;
                // Heart k (counting down) goes 500 + 400k ms after the state began. With 3 lives,
                // hearts drop at 500, 900 and 1300 ms, and state 12 follows at 2700 ms.
                if (hearts > 0 && phaseTime >= 500 + 400 * (players[currentPlayerIndex].lives - hearts)) {
                    displayedLives = hearts - 1 | 0x10;
                    animCurrent = animTarget;
                    startAnimation(1000, 4000);
                } else if (hearts == 0 && phaseTime >= 1500 + 400 * players[currentPlayerIndex].lives) {
                    setCardState(12);
                }
                return;
            }
            case 12:
                // the fireworks of setCardState(12) last 3400 ms
                if (phaseTime >= 3500) {
                    setCardState(13);
                }
                return;
            case 13:
                // the card lifts away as updateCardSlide brings the board back
                if (phaseTime >= 1000) {
                    advanceState();
                }
                return;
            default:
                return;
        }
    }

    // Keys of the question card (turn screen 4).
    private static void handleGameKey(int key) {
        // Game key specs: 196616 is three codes from dataShorts[8], and 131072, 131074, 131076 and
        // 131078 are two codes each from dataShorts 0, 2, 4 and 6.
        boolean fire = keyMatches(key, 196616);
        boolean up = keyMatches(key, 131072);
        boolean down = keyMatches(key, 131074);
        if (keyMatches(key, 43)) {
            returnToMenu();
            return;
        }
        if (cardState == 2) {
            if (up && scrollY > 0) {
                scrollY--;
            }
            if (down && scrollY < scrollLineCount - 1) {
                scrollY++;
            }
            if (fire) {
                setCardState(3);
            }
        } else if (cardState == 4) {
            if (up && --selectedRow < 0) {
                selectedRow = answerCount - 1;
            }
            if (down && ++selectedRow >= answerCount) {
                selectedRow = 0;
            }
            if (up || down) {
                // keeps the selected answer's box in view
                if (boxRuns[selectedRow * 3 + 1] < lineTops[scrollY]) {
                    scrollY = boxRuns[selectedRow * 3];
                }
                // Scrolls down until the selected box's bottom fits in the view, without going
                // past the last scroll line.
                while (boxRuns[(selectedRow + 1) * 3 + 1] - lineTops[scrollY] > viewHeight && scrollY < scrollLineCount - 1) {
                    scrollY++;
                }
            }
            if (fire) {
                // Option 0 of a question is the right one, and shuffleOrder put it in slot
                // correctAnswerRow. In mode 1 the time left becomes the time bonus of setCardState(6).
                answerCorrect = selectedRow == correctAnswerRow;
                if (gameMode == 1) {
                    answerTimer = Math.max(0, 7000 - (playTime - answerTimer));
                }
                setCardState(5);
            }
        } else if (fire && cardState >= 6 && cardState <= 12) {
            // Skips to the next state; setCardState has already added the scores.
            phaseTime = 100000;
        }
    }

    // Draws the question card: angle 0 shows the front, 256 the back; states 3 and 5 turn it.
    private static void drawGameplay() {
        int angle = 0;
        if (cardState == 3) {
            // The angle runs from 0 to 256 over 500 ms in state 3, and from 256 to 512 in state 5.
            angle = phaseTime < 500 ? (phaseTime << 8) / 500 : 256;
        } else if (cardState == 4) {
            angle = 256;
        } else if (cardState == 5) {
            angle = 256 + (phaseTime < 500 ? (phaseTime << 8) / 500 : 256);
        }
        // updateCardSlide drops the card in during state 1 and lifts it in state 13.
        int offset = cardSlideDone - cardSlideTotal;
        drawCard(angle, cardState == 3 || cardState == 5, offset);
        if (cardState >= 6) {
            // The message that setCardState laid out, centred on the card; each of its boxes gets a
            // backdrop in the card's colour.
            int height = layoutHeight < viewHeight ? layoutHeight : viewHeight;
            int top = baseY - (height >> 1) + offset;
            for (int k = 0; k < boxRunsLength; k += 3) {
                graphics.setColor(colorBase);
                graphics.fillRect(26, top + boxRuns[k + 1] - 1, 188, boxRuns[k + 2]);
            }
            graphics.setColor(11187917);
            outlineColor = 0;
            drawLines(FONT_SMALL_OUTLINED, 30, top, 0);
        }
        updateParticles(frameDelta);
        drawParticles();
    }

    // Lays the current question out for the front of the card, the size of images 220 and 221.
    private static void layoutQuestion() {
        wrapLines(1, 0, strings[questionSetTable[(questionCategory * 3 * 6 + questionDifficulty * 6
                + currentQuestionSet[questionCategory * 3 + questionDifficulty]) * 2 + 1] + 5 * currentQuestion], 147, 112, true, false);
    }

    // Lays the answers out for the back of the card: one box per answer, with font and colour
    // tags that mark the selected one, then an empty box that ends the band of the last answer.
    private static void layoutAnswers() {
        int base = questionSetTable[(questionCategory * 3 * 6 + questionDifficulty * 6
                + currentQuestionSet[questionCategory * 3 + questionDifficulty]) * 2 + 1] + 5 * currentQuestion;
        StringBuffer answers = new StringBuffer();
        for (int k = 0; k < answerCount; k++) {
            answers.append('\u0018');
            // Font and colour tags numbered k + 1 let getTagFont and getItemColor (mode 2) style
            // the selected answer differently.
            answers.append('\u0013').append(k + 1).append(':');
            answers.append('\u001b').append(k + 1).append(':');
            answers.append(strings[base + answerOrder[k] + 1]);
            answers.append('\u0018');
            answers.append('\n');
        }
        answers.append('\u0018');
        answers.append('\u0018');
        wrapLines(2, 0, answers.toString(), 147, 112, true, false);
    }

    // Draws the current card layout into image 220 or 221 as drawCard draws it live: the face,
    // the band of the selected answer, then the text from scrollY.
    private static void renderCardImage(int image) {
        selectTileGraphics(image);
        // The gradient starts 7 above the image and runs 126 rows, covering all 112.
        fillGradientRect(0, -7, 147, 126, panelColorFrom, panelColorTo, 32);
        if (layoutMode == 2) {
            short bandTop = boxRuns[selectedRow * 3 + 1];
            short bandBottom = boxRuns[(selectedRow + 1) * 3 + 1];
            fillGradientRect(-3, bandTop - lineTops[scrollY] - 1, 154, bandBottom - bandTop + 1, 16715035, 10488589, 32);
        }
        graphics.setColor(0);
        outlineColor = 0;
        drawLines(0, 0, 0, scrollY);
        restoreScreenGraphics();
    }

	/**
	 * Enters a game screen, resets animationTick and the score animation, and does the screen's
	 * entry work.
	 */
	private static void setScreenState(int newScreenState) {
		screenState = newScreenState;
		animationTick = 0;
		animCurrent = animTarget = players[currentPlayerIndex].score;

		switch (newScreenState) {
		case 1:

			// Start of a turn on the board: counts the turn, picks the die's landing spot, rolls 1
			// to 6, draws a difficulty from 0 to 2 and builds the moves.
			players[currentPlayerIndex].turnCount++;
			pickDieLandingSpot();

			dieRoll = randomNonNegative() % 6 + 1;
			drawnDifficulty = randomNonNegative() % 3;

			buildMoves(currentPlayerIndex, dieRoll);

			playSound(1, 128, 1);
			return;
		case 2:

			// Choosing a move: dieRollProgress 65536 leaves the die at rest showing dieRoll.
			streakMultiplier = players[currentPlayerIndex].correctStreak + 1;

			projectPoint(dieLandX, dieLandY);

			dieProjectedX = projectedX;
			dieProjectedY = projectedY;
			dieRollProgress = 65536;
			freeCursor = false;
			return;
		case 3:

			playSound(4, 128, 1);
			break;
		case 4:

			// Mode 2 picks any category and difficulty. On the board, the question comes from the
			// piece's cell and the drawn difficulty.
			if (gameMode == MODE_SKIRMISH) {
				pickQuestion(randomNonNegative() % 6, randomNonNegative() % 3);
			} else {
				int categoryIndex;
				// squareType holds 12 entries per cellCol. A value of 6 picks a random world,
				// and values of 10 or more lose 10.
				if ((categoryIndex = squareType[players[currentPlayerIndex].cellCol * 12
						+ players[currentPlayerIndex].level]) == 6) {
					categoryIndex = randomNonNegative() % 6;
				}
				if (categoryIndex >= 10) {
					categoryIndex -= 10;
				}
				pickQuestion(categoryIndex, drawnDifficulty);
			}

			applyTheme();
			return;
		case 128:

			// Turn-start message for the next player.
			sortPieces();

			showTurnStartMessage();

			playSound(8, 128, 1);
			return;
		case 133:

			// Bit 6 marks that the all-categories message was shown.
			players[currentPlayerIndex].ownedMask |= 0x40;

			showAllCategoriesMessage();

			saveGame();
			return;
		case 138:

			// The player's game is over: score message, save, and high score entries.
			showScoreMessage();

			saveGame();

			highScoreEntered = false;
			for (int i = 0; i < activePlayers; i++) {
				int insertedRank;
				// The current player's score is submitted. When a game of mode 0 or 1 ends, so are
				// those of the players still in it; a player who ran out of lives went in then.
				if ((i == currentPlayerIndex
						|| gameMode != MODE_SKIRMISH && players[i].lives > 0 && findNextActivePlayer() == -1)
						&& (insertedRank = addScore(gameMode,
								players[i].name,
								players[i].score,
								players[i].colorIndex,
								0,
								null)) >= 0) {

					highScoreEntered = true;
					// insertedRank is the rank addScore inserted at in a ten-entry table. Colours from insertedRank down
					// shift by one so recordColors stays in step with the records, and the last
					// entry drops off.
					for (int k = 9; k > insertedRank; k--) {
						recordColors[k] = recordColors[k - 1];
					}
					recordColors[insertedRank] = players[i].colorIndex;

					// a top-three place unlocks extra options
					if (insertedRank < 3) {
						if ((options[5] & 2) == 0) {
							pendingUnlocks |= 2;
							options[5] |= 2;
							saveOptions();
						}
						if ((options[5] & 4) == 0) {
							// Sets bit 3, 4 or 5 for game mode 0, 1 or 2. Once all three (0x38)
							// are set, bit 2 is set and also flagged in pendingUnlocks.
							options[5] |= 1 << 3 + gameMode;
							if ((options[5] & 0x38) == 56) {
								pendingUnlocks |= 4;
								options[5] |= 4;
							}
							saveOptions();
						}
					}
				}
			}

			if ((players[currentPlayerIndex].ownedMask & 0x3f) == 63
					&& players[currentPlayerIndex].lives > 0) {
				playSound(0, 128, 1);
			}
			return;
		case 140:
			showPlayerStats();
			return;
		case 141:
			showCategoryRates();
			return;
		case 142:
			showFinalStandings();
			return;
		case 148:
			if (activePlayers > 1) {
				setScreenState(142);
			} else {
				setScreenState(140);
			}
			return;
		case 150:
			showUnlockMessage();
			return;
		default:
			break;
		}

	}

	/**
	 * Checks the players after the current one, wrapping, with the current player last. Returns
	 * the first whose outOfPlay flag is false, or -1 if all are set.
	 */
	private static int findNextActivePlayer() {
		for (int i = 1; i <= activePlayers; i++) {
			int j = (currentPlayerIndex + i) % activePlayers;
			if (!players[j].outOfPlay) {
				return j;
			}
		}

		return -1;

	}

	/**
	 * Moves to the next screen. Most screens step to screenState + 1, and the cases below branch.
	 */
	private static void advanceState() {
		switch (screenState) {
		case 1:
			setScreenState(2);
			return;
		case 3:
			// Landing on slot 9 gives another roll instead of a question.
			if (players[currentPlayerIndex].level == 9) {
				setScreenState(1);
			} else {
				setScreenState(4);
				playSound(4, 128, 1);
			}
			return;
		case 4:
			// Owning all six categories exactly (bit 6 still clear) shows the all-categories
			// message once.
			if (players[currentPlayerIndex].ownedMask == 63) {
				setScreenState(133);
				return;
			}
			// Other card endings fall through to the turn change after the switch, and so does
			// screen 133.
			break;
		case 150:
			// drop the lowest pending flag, then show the next one
			pendingUnlocks &= pendingUnlocks - 1;
		// Reached directly and by fall-through from 150. leaveGame runs once no flag bits remain.
		case 21:
			if (pendingUnlocks != 0) {
				setScreenState(150);
			} else {
				leaveGame();
			}
			return;
		case 128:
			players[currentPlayerIndex].heartLost = false;

			if (gameMode == MODE_SKIRMISH) {
				setScreenState(4);
			} else {
				setScreenState(1);
			}
			return;
		case 133:
			break;
		case 138: {
			int nextPlayer;
			// -1 means every outOfPlay flag is set, so play goes to the final summary.
			if ((nextPlayer = findNextActivePlayer()) == -1) {
				setScreenState(148);
				return;
			}
			currentPlayerIndex = nextPlayer;
			setScreenState(128);
			saveGame();
			return;
		}
		case 140:
			setScreenState(141);
			return;
		case 141:
		case 142:
			if (highScoreEntered) {
				showHighScores(gameMode, true, false);
				setScreenState(21);
			} else {
				leaveGame();
			}
			return;
		default:
			setScreenState(screenState + 1);
			return;
		}

		// A keepsTurn player whose outOfPlay flag is clear keeps the turn, and its turnCount is not raised.
		boolean samePlayerAgain = false;
		if (players[currentPlayerIndex].keepsTurn
				&& !players[currentPlayerIndex].outOfPlay) {
			samePlayerAgain = true;
		}

		if (!samePlayerAgain) {
			players[currentPlayerIndex].turnCount++;
		}

		if (players[currentPlayerIndex].outOfPlay) {
			setScreenState(138);
			return;
		}

		int nextPlayer;
		if ((nextPlayer = findNextActivePlayer()) == -1) {
			setScreenState(148);
			return;
		}

		if (samePlayerAgain) {
			nextPlayer = currentPlayerIndex;
		}

		// In mode 0 a player who is the only one left plays on as if keeping the turn.
		if (gameMode == 0 && currentPlayerIndex == nextPlayer) {
			samePlayerAgain = true;
		}

		currentPlayerIndex = nextPlayer;
		if (gameMode == MODE_SKIRMISH) {
			if (samePlayerAgain) {
				setScreenState(4);
			} else {
				setScreenState(128);
			}
		} else if (samePlayerAgain) {
			setScreenState(1);
		} else {
			setScreenState(128);
		}

		saveGame();
	}

	private static void updateAnimation(int dt) {
		animationTick += dt;

		switch (screenState) {
			case 1: {
				// The die's progress eases over 1400 ms, moving it from the mirror point to the
				// landing spot and driving its drop.
				int moveProgress = sineEase(0, 65536, (animationTick << 16) / 1400, 65536);

				// The start point mirrors the target about (dieThrowMidX, dieThrowMidY). With dieThrowMidX 5 and
				// dieLandX 3, x goes from 7 to 3.
				projectPoint(lerpInt(2 * dieThrowMidX - dieLandX, dieLandX, moveProgress, 65536),
						lerpInt(2 * dieThrowMidY - dieLandY, dieLandY, moveProgress, 65536));

				dieProjectedX = projectedX;
				dieProjectedY = projectedY;
				dieRollProgress = moveProgress;

				if (animationTick > 1400) {
					advanceState();
				}
				return;
			}
			case 3:
				if (animationTick > travelTime) {
					advanceState();
				}
				return;
			case 4:
				updateCardState(dt);
				break;
			default:
				break;
		}

	}

	// bit 0 marks the slot as taken, bits 1-4 and 5+ count the free slots on either side
	private static void setSlotOccupied(int slot, boolean occupied) {

		// Sets bit 0 and leaves the counts of the slot itself unchanged.
		colorSlots[slot] = (occupied ? 1 : 0) | colorSlots[slot] & 0xfffe;

		for (int i = slot - 1; i >= 0; i--) {
			int slotBits = colorSlots[i];
			// Precedence makes this ((slotBits >> 5) ± 1) << 5. Slots below the changed one adjust their
			// count of free slots above them and keep bits 0-4.
			colorSlots[i] = (slotBits >> 5) + (occupied ? -1 : 1) << 5 | slotBits & 0x1f;
		}

		for (int i = slot + 1; i < 9; i++) {
			int slotBits = colorSlots[i];
			// Slots above the changed one adjust their count of free slots below it in bits 1 to
			// 4, keeping bit 0 and bits 5 to 8.
			colorSlots[i] = (slotBits >> 1 & 0xf) + (occupied ? -1 : 1) << 1 | slotBits & 0x1e1;
		}

	}

	private static void showPlayerSetup() {
		cursorIndex = 0;
		setupScroll = 0;
		editingPlayer = -1;
		emWidth = textWidth(FONT_SMALL_OUTLINED, "M");

		for (int i = 0; i < 9; i++) {
			// At first slot i has i free slots below it and 8 - i above. Slot 3 is 3 << 1 | 5 << 5
			// = 166.
			colorSlots[i] = i << 1 | 8 - i << 5;
		}

		for (int i = 0; i < activePlayers; i++) {
			setSlotOccupied(players[i].colorIndex, true);
		}

		// Slots 6 to 8 stay taken until bit 0, 1 or 2 of options[5] is set.
		for (int i = 0; i < 3; i++) {
			if ((options[5] & 1 << i) == 0) {
				setSlotOccupied(6 + i, true);
			}
		}

		// The layout holds a title box, a count row with arrow items 2 and 3, then six player
		// rows. Row r (1 to 6) holds items 4r (name), 4r + 2 (left arrow), 4r + 1 (tile) and 4r +
		// 3 (right arrow). Each row is a box, so the cursor can scroll to it.
		StringBuffer setupText;
		(setupText = new StringBuffer()).append('\u0018');
		setupText.append('\u0016');
		setupText.append('\u001b');
		setupText.append("1:");
		setupText.append(strings[25]);
		setupText.append('\u0018');
		setupText.append("\n");
		setupText.append('\u0018');
		setupText.append('\u0014');
		setupText.append('\u0019');
		setupText.append("2:");
		setupText.append('\u0015');
		setupText.append('\u0019');
		setupText.append("3:");
		setupText.append('\u0016');
		setupText.append('\u001b');
		setupText.append("2:");
		setupText.append(strings[39]);
		setupText.append('\u0018');
		setupText.append("\n");

		for (int i = 0; i < 6; i++) {

			int rowItem = (i + 1) * 4;

			setupText.append('\u0018');
			setupText.append('\u0014');
			setupText.append('\u0019');
			setupText.append(rowItem);
			setupText.append(":");
			setupText.append('\u0015');
			setupText.append('\u0019');
			setupText.append(rowItem + 2);
			setupText.append(":");
			setupText.append('\u0019');
			setupText.append(rowItem + 1);
			setupText.append(":");
			setupText.append('\u0019');
			setupText.append(rowItem + 3);
			setupText.append(":");
			setupText.append('\u0018');
			setupText.append("\n");
		}
		setupText.append('\u0018');
		setupText.append('\u0018');

		wrapLines(10, FONT_SMALL_OUTLINED, setupText.toString(), 226,
				319 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0)),
				true,
				false);

	}

	private static void drawPlayerList() {

		outlineColor = 0;

		graphics.setColor(11187917);
		drawLines(FONT_SMALL_OUTLINED, 7, 3 * (fontHeight(0) >> 2) + fontHeight(0), setupScroll);
		// Scroll arrows show only when the rows of all active players reach past the list area.
		if (boxRuns[(2 + activePlayers) * 3 + 1]
				> 319 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
			if (setupScroll > 0) {
				drawTile(2, 120, 310, 33, 3);
			}
			if (cursorIndex < 1 + activePlayers) {
				drawTile(2, 120, 311, 17, 1);
			}
		}
		int leftKey, rightKey;
		if (editingPlayer < 0) {
			// The left key matches handlePlayerSetupKeys: exit on row 0, rename on player rows, nothing
			// on the count row.
			leftKey = cursorIndex == 0 ? 5 : cursorIndex > 1 ? 7 : -1;
			rightKey = 6;
		} else {
			leftKey = 26;
			rightKey = 27;
		}

		drawSoftKeys(leftKey, rightKey);
	}

	private static void renamePlayer(int playerIndex) {
		editingPlayer = playerIndex;
		String name;

		// An empty result keeps the old name. editingPlayer marks the row being edited while editText
		// runs, and -1 means no edit.
		if ((name = editText(strings[41], players[editingPlayer].name, 26, 8)).length() > 0) {
			players[editingPlayer].name = name;
		}

		editingPlayer = -1;

	}

	/**
	 * Saves the six names and colours to record "n", drops any in-memory saved game, stops sounds
	 * and asks run to start the game.
	 */
	private static void startNewGame() {
		try {

			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);

			for (int i = 0; i < 6; i++) {
				dataOut.writeUTF(players[i].name);
				dataOut.writeByte(players[i].colorIndex);
			}

			byte[] rosterData = byteOut.toByteArray();
			byteOut = null;
			dataOut = null;

			writeRecordStore("n", rosterData);
		} catch (Exception ex) {
		}

		if (savedGame != null) {
			savedGame = null;
		}

		stopAllSounds();

		resumeRequested = true;
	}

	/**
	 * Moves the player's colour to the next free slot below, wrapping from 0 to 8. With six
	 * players and no unlock bits set, every slot is taken, and the guard skips the search.
	 */
	private static void moveSlotLeft(int playerIndex) {
		int oldSlot = players[playerIndex].colorIndex;

		if ((options[5] & 7) != 0 || activePlayers < 6) {
			int newSlot;

			if ((newSlot = oldSlot - 1) < 0) {
				newSlot = 8;
			}

			while ((colorSlots[newSlot] & 1) != 0) {
				if (--newSlot < 0) {
					newSlot = 8;
				}
			}

			players[playerIndex].colorIndex = newSlot;

			setSlotOccupied(oldSlot, false);
			setSlotOccupied(newSlot, true);
		}
	}

	private static void moveSlotRight(int playerIndex) {
		int oldSlot = players[playerIndex].colorIndex;

		if ((options[5] & 7) != 0 || activePlayers < 6) {
			int newSlot;

			if ((newSlot = oldSlot + 1) > 8) {
				newSlot = 0;
			}

			while ((colorSlots[newSlot] & 1) != 0) {
				if (++newSlot > 8) {
					newSlot = 0;
				}
			}

			players[playerIndex].colorIndex = newSlot;

			setSlotOccupied(oldSlot, false);
			setSlotOccupied(newSlot, true);
		}
	}

	/**
	 * Frees the last player's colour, then pulls the scroll back while the shorter list still
	 * fits.
	 */
	private static void removePlayer() {

		if (activePlayers < 2) {
			return;
		}

		setSlotOccupied(players[activePlayers - 1].colorIndex, false);
		activePlayers--;

		while (setupScroll > 0
				&& boxRuns[(2 + activePlayers) * 3 + 1] - lineTops[setupScroll - 1]
						<= 319 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
			setupScroll--;
		}

	}

	/**
	 * If the next seat's colour is taken, it takes the first free slot instead.
	 */
	private static void addPlayer() {

		if (activePlayers >= 6) {
			return;
		}

		if ((colorSlots[players[activePlayers].colorIndex] & 1) != 0) {
			for (int i = 0; i < 9; i++) {
				if ((colorSlots[i] & 1) == 0) {
					players[activePlayers].colorIndex = i;
					break;
				}
			}
		}

		setSlotOccupied(players[activePlayers].colorIndex, true);

		activePlayers++;
	}

	private static void handlePlayerSetupKeys(int keyCode) {
		boolean selectKey = keyMatches(keyCode, 196616);
		boolean backKey = keyMatches(keyCode, 43);
		boolean upKey = keyMatches(keyCode, 131072);
		boolean downKey = keyMatches(keyCode, 131074);
		boolean leftDirKey = keyMatches(keyCode, 131076);
		boolean rightDirKey = keyMatches(keyCode, 131078);

		if (selectKey) {
			if (cursorIndex == 0) {
				startNewGame();
			}

			if (cursorIndex > 1) {
				renamePlayer(cursorIndex - 2);
			}
		}

		if (backKey) {
			popMenu();
		}

		if (upKey) {
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = 1 + activePlayers;
			}
		}

		if (downKey) {
			cursorIndex++;
			if (cursorIndex > 1 + activePlayers) {
				cursorIndex = 0;
			}
		}

		// Keeps the cursor row's box inside the list area by scrolling.
		if (upKey || downKey) {
			if (boxRuns[cursorIndex * 3 + 1] - lineTops[setupScroll] < 0) {
				setupScroll = boxRuns[cursorIndex * 3];
			}
			while (boxRuns[(cursorIndex + 1) * 3 + 1] - lineTops[setupScroll]
					>= 319 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
				setupScroll++;
			}
		}

		if (leftDirKey) {
			if (cursorIndex == 1) {
				removePlayer();
			} else if (cursorIndex > 1) {
				moveSlotLeft(cursorIndex - 2);
			}
		}

		if (rightDirKey) {
			if (cursorIndex == 1) {
				addPlayer();
				return;
			}
			if (cursorIndex > 1) {
				moveSlotRight(cursorIndex - 2);
			}
		}

	}

	private static void drawPlayerRow(int playerItem, int playerItemX, int playerItemY) {

		// skip rows outside the visible list area
		if (playerItemY < 3 * (fontHeight(0) >> 2) + fontHeight(0)
				|| playerItemY + fontHeight(FONT_SMALL_OUTLINED) > 3 * (fontHeight(0) >> 2) + fontHeight(0)
						+ (319 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0)))) {
			return;
		}

		// playerItem >> 2 is the row and playerItem & 3 the column. Column 2 is the left arrow, 3 the right arrow, 1
		// the tile and 0 the name. Row 0 shows the count in column 1, and row r shows player r -
		// 1.
		if ((playerItem & 3) == 2) {
			boolean showArrow = false;

			if (playerItem == 2 && cursorIndex == 1 && activePlayers > 1) {
				showArrow = true;
			}

			if (cursorIndex > 1 && cursorIndex == 1 + (playerItem >> 2) && editingPlayer < 0
					&& ((options[5] & 7) != 0 || activePlayers < 6)) {
				showArrow = true;
			}

			if (showArrow) {
				drawTile(2, playerItemX, playerItemY, 20, 2);
			}
			return;
		}

		if ((playerItem & 3) == 3) {
			boolean showArrow = false;

			if (playerItem == 3 && cursorIndex == 1 && activePlayers < 6) {
				showArrow = true;
			}

			if (cursorIndex > 1 && cursorIndex == 1 + (playerItem >> 2) && editingPlayer < 0
					&& ((options[5] & 7) != 0 || activePlayers < 6)) {
				showArrow = true;
			}

			if (showArrow) {
				drawTile(2, playerItemX, playerItemY, 20, 0);
			}
			return;
		}

		if (playerItem == 1) {

			graphics.setColor(cursorIndex == 1
					? blendColors(4983040, 16777215, sineTable[(gameTime << 8) / 1000 & 0x1ff] + 1024 >> 3)
					: 11187917);

			drawText(FONT_SMALL_OUTLINED, "" + activePlayers, playerItemX, playerItemY, 20);
			return;
		}

		int rowPlayer = (playerItem >> 2) - 1;

		if ((playerItem & 3) == 1) {
			if (rowPlayer < activePlayers) {
				drawTile(3 + players[rowPlayer].colorIndex, 2 + playerItemX, playerItemY, 20, 0);
			}
			return;
		}

		if (editingPlayer == rowPlayer) {
			graphics.setColor(blendColors(4983040, 16777215,
					sineTable[(gameTime << 8) / 1000 & 0x1ff] + 1024 >> 3));

			drawText(FONT_SMALL_OUTLINED, "" + inputBuffer + '_', playerItemX, playerItemY, 20);

			return;
		}

		if (rowPlayer < activePlayers) {
			if (cursorIndex == 2 + rowPlayer) {
				graphics.setColor(blendColors(4983040, 16777215,
						sineTable[(gameTime << 8) / 1000 & 0x1ff] + 1024 >> 3));
			} else {
				graphics.setColor(barColors[players[rowPlayer].colorIndex]);
			}

			drawText(FONT_SMALL_OUTLINED, "" + players[rowPlayer].name, playerItemX, playerItemY, 20);
		}

	}

	private static int getPlayerItemSize(int playerItem) {

		// This returns packed sizes rather than colours. The computed branches put emWidth, times
		// 8 for column 0, in the upper 16 bits and the font height in the lower.
		if ((playerItem & 3) > 1) {
			return 589841;
		}

		if (playerItem == 1) {
			return emWidth << 16 | fontHeight(FONT_SMALL_OUTLINED);
		}

		if ((playerItem & 3) == 1) {
			return 1966099;
		}

		return emWidth * 8 << 16 | fontHeight(FONT_SMALL_OUTLINED);

	}

	/**
	 * Colour tag n is highlighted when cursorIndex is n - 1.
	 */
	private static int getPlayerItemColor(int colorTag) {

		if (cursorIndex == colorTag - 1) {
			return blendColors(4983040, 16777215,
					sineTable[(gameTime << 8) / 1000 & 0x1ff] + 1024 >> 3);
		}

		return 11187917;

	}

	/**
	 * Opens the browsable high score list at table 0.
	 */
	private static void openHighScores() {
		showHighScores(0, false, true);
	}

	/**
	 * Lays out ten rows of two items (2 + 2i and 3 + 2i) for the given table, name on the left and
	 * score on the right, each in a box so the list scrolls by record.
	 */
	private static void showHighScores(int scoreTable, boolean b, boolean allowTableSwitch) {

		recordsMode = scoreTable;
		recordsBrowsable = allowTableSwitch;
		recordsScroll = 0;

		loadRecords(recordsMode);

		StringBuffer o = new StringBuffer();

		for (int i = 0; i < 10; i++) {
			o.append('\u0018');
			o.append('\u0014');
			o.append('\u0019');
			o.append(2 + i * 2);
			o.append(":");
			o.append('\u0015');
			o.append('\u0019');
			o.append(2 + i * 2 + 1);
			o.append(":");
			o.append('\u0018');
			o.append("\n");
		}

		o.append('\u0018');
		o.append('\u0018');

		wrapLines(11, FONT_SMALL_OUTLINED, o.toString(), 226,
				319 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED)),
				true,
				false);
	}

	private static void drawHighScores() {
		drawMenuBackground(false);

		graphics.setColor(11187917);
		outlineColor = 0;
		drawText(FONT_SMALL_OUTLINED, strings[22], 120, fontHeight(0) >> 2, 17);

		graphics.setColor(16777215);
		outlineColor = 0;
		drawText(FONT_SMALL_OUTLINED, strings[35 + recordsMode], 120, 3 * (fontHeight(0) >> 2) + fontHeight(0), 17);

		if (recordsBrowsable) {
			drawTile(2, 7, 3 * (fontHeight(0) >> 2) + fontHeight(0) + (fontHeight(FONT_SMALL_OUTLINED) >> 1), 6, 2);
			drawTile(2, 233, 3 * (fontHeight(0) >> 2) + fontHeight(0) + (fontHeight(FONT_SMALL_OUTLINED) >> 1), 10, 0);
		}

		graphics.setColor(11187917);
		// Scrolling works by record: recordsScroll picks a box, and that box's first line is where
		// drawing starts.
		drawLines(FONT_SMALL_OUTLINED, 7, 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED), boxRuns[recordsScroll * 3]);

		if (layoutHeight > 319 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED))) {
			if (recordsScroll > 0) {
				drawTile(2, 120, 310, 33, 3);
			}
			if (layoutHeight - boxRuns[(recordsScroll + 1) * 3 + 1]
					> 319 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED))) {
				drawTile(2, 120, 311, 17, 1);
			}
		}

		if (recordsBrowsable) {
			drawSoftKeys(-1, 6);
			return;
		}
		drawSoftKeys(34, 6);

	}

	private static void handleHighScoreKeys(int pressedKey) {
		boolean backKey = keyMatches(pressedKey, 43);
		boolean upKey = keyMatches(pressedKey, 131072);
		boolean downKey = keyMatches(pressedKey, 131074);
		boolean leftDirKey = keyMatches(pressedKey, 131076);
		boolean rightDirKey = keyMatches(pressedKey, 131078);

		// Keys do nothing unless the screen was opened with board switching, as openHighScores does.
		if (!recordsBrowsable) {
			return;
		}

		if (backKey) {
			popMenu();
		}

		if (leftDirKey) {
			// recordsMode cycles 0 to 2 both ways, and each change reloads the records and scrolls to
			// the top.
			if (--recordsMode < 0) {
				recordsMode = 2;
			}
			recordsScroll = 0;
			loadRecords(recordsMode);
		}

		if (rightDirKey) {
			if (++recordsMode > 2) {
				recordsMode = 0;
			}
			recordsScroll = 0;
			loadRecords(recordsMode);
		}

		if (upKey) {
			scrollHighScoresUp();
		}

		if (downKey) {
			scrollHighScoresDown();
		}

	}

	/**
	 * Moves the list up one record, stopping at the first.
	 */
	private static void scrollHighScoresUp() {
		if (recordsScroll > 0) {
			recordsScroll--;
		}
	}

	/**
	 * Moves down one record while the rest of the list does not yet fit.
	 */
	private static void scrollHighScoresDown() {
		if (layoutHeight - boxRuns[(recordsScroll + 1) * 3 + 1]
				> 319 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED))) {
			recordsScroll++;
		}
	}

	private static void drawRankingRow(int rankingItem, int rankingItemX, int rankingItemY) {

		// skip rows outside the visible list area
		if (rankingItemY < 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED)
				|| rankingItemY + fontHeight(FONT_SMALL_OUTLINED) > 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED)
						+ (319 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(FONT_SMALL_OUTLINED)))) {
			return;
		}

		// Each record takes two rows: rankingItem = 2 and 3 give record 0, with the name on even rows and
		// the score on odd ones. Player colours show only while not browsing, and a negative entry
		// means the default colour.
		int recordIndex = rankingItem - 2 >> 1;
		if ((rankingItem & 1) == 0) {

			if (!recordsBrowsable && recordColors[recordIndex] >= 0) {
				graphics.setColor(barColors[recordColors[recordIndex]]);
			} else {
				graphics.setColor(11187917);
			}

			drawText(FONT_SMALL_OUTLINED,
					replacePlaceholder(replacePlaceholder(strings[42], "" + (recordIndex + 1), 1), recordNames[recordIndex], 2),
					rankingItemX, rankingItemY, 20);

			return;
		}

		if (!recordsBrowsable && recordColors[recordIndex] >= 0) {
			graphics.setColor(barColors[recordColors[recordIndex]]);
		} else {
			graphics.setColor(11187917);
		}

		// The score is anchored top-right at x + 62.
		drawText(FONT_SMALL_OUTLINED, "" + recordScores[recordIndex], rankingItemX + 62, rankingItemY, 24);
	}


    private static int getRankingItemSize(int index) {
        if ((index & 1) == 0) {
            // Even and odd indexes differ only in the bits above 16; the low part is
            // fontHeight(FONT_SMALL_OUTLINED) either way.
            return 0x580000 | fontHeight(FONT_SMALL_OUTLINED);
        }
        return 0x3e0000 | fontHeight(FONT_SMALL_OUTLINED);
    }

    private static int getRankingItemColor(int index) {
        if (index == 1) {
            return 16777215;
        }
        return 0xffff;
    }

    /**
     * Name given to every default record.
     */
    private static String getDefaultRecordName() {
        return "Zed";
    }

    /**
     * Table 0 goes 10000 down by 500 for ranks 0 to 6, then 13000 - 1000 * rank (6000, 5000,
     * 4000). Table 1 is 14000 - 1000 * rank. Table 2 is 15, then 13 down to 5.
     */
    private static int getDefaultRecordScore(int mode, int rank) {
        if (mode == 0) {
            if (rank < 7) {
                return 10000 - rank * 500;
            }
            return 13000 - rank * 1000;
        }
        if (mode == 1) {
            return 14000 - rank * 1000;
        }
        if (mode == MODE_SKIRMISH) {
            if (rank == 0) {
                return 15;
            }
            return 14 - rank;
        }
        return 10 - rank;
    }

    private static int getDefaultRecordColor() {
        return -1;
    }

    /**
     * Passes inline items to the drawer for the layout mode: 10 player setup, 11 high scores, 12
     * framed messages, 3 card messages.
     */
    private static void drawListItem(int type, int index, int x, int y) {
        if (type == 10) {
            drawPlayerRow(index, x, y);
            return;
        }
        if (type == 11) {
            drawRankingRow(index, x, y);
            return;
        }
        if (type == 12) {
            drawRowItem(index, x, y);
            return;
        }
        if (type == 3) {
            drawMenuItem(index, x, y);
        }
    }

    /**
     * Packed size (width << 16 | height) of an inline item for the layout mode. 0 for modes
     * without items.
     */
    private static int getTagImageSize(int type, int index) {
        if (type == 10) {
            return getPlayerItemSize(index);
        }
        if (type == 11) {
            return getRankingItemSize(index);
        }
        if (type == 12) {
            return getRowItemSize(index);
        }
        if (type == 3) {
            return getMenuItemSize(index);
        }
        return 0;
    }

    /**
     * Colour for a colour tag in each layout mode.
     */
    private static int getItemColor(int type, int index) {
        if (type == 1) {
            return 0;
        }
        if (type == 2) {
            if (index - 1 == selectedRow) {
                return 16777215;
            }
            return 0;
        }
        // Mode 3 colours: tag 1 is fixed, 2 blinks every 100 ms of phaseTime, 3 fades in between
        // 2000 and 3000 ms, and 4 resets the outline.
        if (type == 3) {
            if (index == 1) {
                return 16777215;
            }
            if (index == 2) {
                // blinks between two colours
                if (phaseTime % 200 < 100) {
                    return 16773275;
                }
                return 11187917;
            }
            if (index == 3) {
                int weight = 0;
                if (phaseTime >= 2000) {
                    weight = (phaseTime - 2000 << 8) / 1000;
                }
                int targetColor = -5960946;
                // Same weight, but blending from black toward -5960946, so outlineColor fades in
                // alongside the main colour; 2816 is that colour's green byte held in place as
                // 0x0B00.
                outlineColor = ((targetColor & 0xff00ff) * weight & ~0xff00ff | 2816 * weight & 0xff0000) >> 8;
                return (11141325 * (256 - weight) + (targetColor & 0xff00ff) * weight & ~0xff00ff
                        | 46592 * (256 - weight) + 2816 * weight & 0xff0000) >> 8;
            }
            if (index == 4) {
                outlineColor = 0;
                return 11187917;
            }
            return 11187917;
        }
        if (type == 10) {
            return getPlayerItemColor(index);
        }
        if (type == 11) {
            return getRankingItemColor(index);
        }
        if (type == 12) {
            return getBarColor(index);
        }
        if (index == 1) {
            return 16777215;
        }
        if (index == 20) {
            return 16715035;
        }
        if (index == 21) {
            return 16715035;
        }
        if (index == 22) {
            return 16715035;
        }
        return 11187917;
    }

    /**
     * Font for a font tag. Only the selected answer (mode 2) and card messages (mode 3) use the
     * outlined font.
     */
    private static int getTagFont(int type, int index) {
        if (type == 1) {
            return 0;
        }
        if (type == 2) {
            if (index - 1 == selectedRow) {
                return FONT_SMALL_OUTLINED;
            }
            return 0;
        }
        if (type == 3) {
            return FONT_SMALL_OUTLINED;
        }
        if (type == 10) {
            return 0;
        }
        if (type == 11) {
            return 0;
        }
        return 0;
    }

    /**
     * During loading, redraws the loading screen at most every 100 ms of gameTime. A clock that
     * went backward restarts the timer.
     */
    private static void updateTick() {
        if (lastTickTime > gameTime) {
            lastTickTime = gameTime - 1000;
        }
        if (gameTime - lastTickTime > 100) {
            repaintLoadingScreen();
            lastTickTime = gameTime;
        }
    }

    /**
     * Six 60-degree pie segments, each pushed 2 px outward along its own direction, with colours
     * shifting one step per call.
     */
    private static void drawLoadingScreen() {
        int[] offsets = new int[6];
        offsets[0] = -2;
        offsets[2] = 2;
        offsets[3] = 2;
        offsets[5] = -2;
        int[] offsetsX = offsets;
        int[] offsetsY = {1, 2, 1, -1, -2, -1};
        int[] segmentColors = {16777215, 16767965, 16758715, 16749464, 16740214, 16730964};
        graphics.setColor(16715036);
        graphics.fillRect(0, 0, 240, 320);
        // six rotating pie segments
        for (int segment = 0; segment < 6; segment++) {
            int dy = -offsetsY[segment];
            int dx = -offsetsX[segment];
            graphics.setColor(segmentColors[(segment + spinnerFrame) % 6]);
            graphics.fillArc(75 + dx, 115 + dy, 90, 90, segment * 60, 60);
        }
        graphics.setColor(0);
        drawText(0, strings[19], 119, 212, 17);
        graphics.setColor(11187917);
        drawText(0, strings[19], 120, 211, 17);
        spinnerFrame++;
    }

    /**
     * One-time setup after loadData: players, sine table, colour and offset tables from data block
     * 0, names from record "n", the saved-game flag, the question set table and the board squares.
     */
    private static void initScreen() {
        lastTickTime = 0;
        spinnerFrame = 0;
        answersGiven = 0;
        initPlayers();
        sineTable = buildSineTable(10, true);
        activePlayers = 1;
        colorSlots = new int[9];
        barColors = readIntBlock(0, 1214, 36, null);
        recordColors = new int[10];
        wedgeOffsets = readResourceBlock(0, 1250, 36, null);
        initParticles();
        loadStrings(0);
        try {
            byte[] names;
            // Record "n" holds six pairs of UTF name and colour byte. Without it each profile gets
            // strings[40] followed by its number, 1 to 6. A failed read keeps the names read so far.
            if ((names = readRecordStore("n")) == null) {
                for (int index = 0; index < 6; index++) {
                    players[index].name = new StringBuffer().append(strings[40]).append(index + 1).toString();
                }
            } else {
                byteIn = new ByteArrayInputStream(names);
                dataStream = new DataInputStream(byteIn);
                for (int index = 0; index < 6; index++) {
                    players[index].name = dataStream.readUTF();
                    players[index].colorIndex = dataStream.readByte();
                }
                byteIn = null;
                dataStream = null;
            }
        } catch (Exception e) {}
        savedGame = readRecordStore("s");
        // dataShorts[380] is 2 when no saved game exists and 0 when one does; saveGame and
        // deleteSavedGame keep this in step.
        dataShorts[380] = (short) (savedGame == null ? 2 : 0);
        questionSetTable = readIntBlock(0, 350, 864, null);
        squareType = readIntBlock(0, 62, 288, null);
    }

    /**
     * Frees the menu tiles, loads the game sounds, builds all per-game state, restores a saved
     * game if one exists, and starts at the turn-start screen.
     */
    private static void startGameSession() {
        suspended = false;
        loadStrings(3);
        releaseTileGroup(2);
        requestSoundGroup(1);
        initBoardView();
        resetFirstPlayers(activePlayers);
        resetFrameTiming();
        sortPieces();
        initQuestionSets();
        initLayout();
        streakMultiplier = -1;
        resetState();
        if (savedGame != null) {
            loadSavedGame();
        }
        setScreenState(128);
        saveGame();
        System.gc();
    }

    /**
     * Frees the per-game arrays and images and stops the game sounds.
     */
    private static void endGameSession() {
        stopSoundGroupIfReady(1);
        releaseQuestionSets();
        releaseLayout();
        playerOrder = null;
        System.gc();
    }

    /**
     * Only marks the game. updateFrame then ends it on the game thread.
     */
    private static void leaveGame() {
        suspended = true;
    }

    private static void loadSavedGame() {
        try {
            byteIn = new ByteArrayInputStream(savedGame);
            dataStream = new DataInputStream(byteIn);
            // Layout written by saveGame: game mode, player count, player index, screen, then
            // one block per profile. The first two bytes are skipped because onMenuAction already
            // took them from savedGame[0] and savedGame[1].
            dataStream.readByte();
            dataStream.readByte();
            currentPlayerIndex = dataStream.readByte();
            screenState = dataStream.readByte();
            // Reads as many players as activePlayers, which must already equal the stored count.
            for (int index = 0; index < activePlayers; index++) {
                loadPlayer(players[index]);
            }
            byteIn = null;
            dataStream = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void saveGame() {
        int profileIndex = currentPlayerIndex;
        // On screen 138 the save goes to the active player, and in game mode 0 the save is
        // deleted instead.
        if (screenState == 138) {
            profileIndex = findNextActivePlayer();
            if (gameMode == 0) {
                profileIndex = -1;
            }
        }
        if (profileIndex != -1) {
            if (savedGame != null) {
                savedGame = null;
            }
            try {
                byteOut = new ByteArrayOutputStream();
                dataOut = new DataOutputStream(byteOut);
                dataOut.writeByte(gameMode);
                dataOut.writeByte(activePlayers);
                dataOut.writeByte(profileIndex);
                dataOut.writeByte(screenState);
                for (int index = 0; index < activePlayers; index++) {
                    savePlayer(players[index]);
                }
                // savedGame was cleared above, so if writing fails it stays null while the stored
                // record and dataShorts[380] keep their old state.
                savedGame = byteOut.toByteArray();
                byteOut = null;
                dataOut = null;
                writeRecordStore("s", savedGame);
                dataShorts[380] = 0;
                return;
            } catch (Exception e) {}
            return;
        }
        deleteSavedGame();
    }

    /**
     * Clears the saved game in memory and in the store, and sets dataShorts[380] to 2.
     */
    private static void deleteSavedGame() {
        dataShorts[380] = 2;
        deleteRecordStore("s");
        if (savedGame != null) {
            savedGame = null;
        }
    }

    private static void gameKeyPressed(int keyCode) {
        boolean fire = keyMatches(keyCode, 196616);
        boolean back = keyMatches(keyCode, 43);
        boolean up = keyMatches(keyCode, 131072);
        boolean down = keyMatches(keyCode, 131074);
        boolean left = keyMatches(keyCode, 131076);
        boolean right = keyMatches(keyCode, 131078);
        // On screens with bit 0x80 set, up and down scroll the menu before any per-screen
        // handling.
        if ((screenState & 0x80) != 0) {
            if (up) {
                scrollBy(-1);
            }
            if (down) {
                scrollBy(1);
            }
        }
        switch (screenState) {
            case 2:
                if (down || left) {
                    freeCursor = false;
                    // Wraps in both directions; adding moveCount before the modulo keeps the
                    // result non-negative. moveCount must not be zero here.
                    selectedMove = (selectedMove + 1) % moveCount;
                }
                if (up || right) {
                    freeCursor = false;
                    selectedMove = (selectedMove + moveCount - 1) % moveCount;
                }
                if (fire) {
                    int targetY = moveTargets[moveOrder[selectedMove] * 2 + 1];
                    int targetX = moveTargets[moveOrder[selectedMove] * 2];
                    if (players[currentPlayerIndex].level != targetY || players[currentPlayerIndex].cellCol != targetX) {
                        players[currentPlayerIndex].stayOffered = false;
                    }
                    // Keep the old position before it is overwritten. projectCell returns through
                    // projectedX and projectedY, so each result is read before the next call.
                    moveFromCol = players[currentPlayerIndex].cellCol;
                    moveFromLevel = players[currentPlayerIndex].level;
                    players[currentPlayerIndex].level = targetY;
                    players[currentPlayerIndex].cellCol = targetX;
                    projectCell(moveFromCol, moveFromLevel);
                    // Positions become percentages of the 240x320 screen. Crossing the full
                    // diagonal (100, 100) gives 2265 / 3 + 350 = 1105; picking the current
                    // spot gives the minimum of 350.
                    int fromX = projectedX * 100 / 240;
                    int fromY = projectedY * 100 / 320;
                    projectCell(targetX, targetY);
                    int toX = projectedX * 100 / 240;
                    int toY = projectedY * 100 / 320;
                    // travel time grows with the distance on screen
                    travelTime = sqrtTimes16((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)) / 3 + 350;
                    sortPieces();
                    advanceState();
                }
                break;
            case 3:
                if (fire) {
                    advanceState();
                }
                break;
            case 4:
                handleGameKey(keyCode);
                break;
            case 21:
                if (fire) {
                    advanceState();
                }
                if (up) {
                    scrollHighScoresUp();
                }
                if (down) {
                    scrollHighScoresDown();
                }
                // Back on this screen returns early so returnToMenu below does not run as well.
                if (back) {
                    if (activePlayers > 1) {
                        setScreenState(142);
                        return;
                    }
                    setScreenState(141);
                    return;
                }
                break;
            case 141:
                if (back) {
                    setScreenState(140);
                    return;
                }
                if (fire) {
                    advanceState();
                }
                break;
            default:
                if (fire) {
                    advanceState();
                }
                break;
        }
        if (back && screenState != 4) {
            returnToMenu();
        }
    }

    private static boolean updateFrame() {
        if (suspended) {
            // A suspended game skips updateAnimation, and false makes the main loop end the session.
            return false;
        }
        updateAnimation(frameDelta);
        updateOffsets();
        repaintNeeded = true;
        switch (screenState) {
            case 2:
                {
                    // Queued codes 99, 101, 105 and 107 are the 1, 3, 7 and 9 digit keys. They pan
                    // a free camera diagonally.
                    boolean upLeft = isKeyDown(99);
                    boolean upRight = isKeyDown(101);
                    boolean downLeft = isKeyDown(105);
                    boolean downRight = isKeyDown(107);
                    if (!freeCursor && (upLeft || upRight || downLeft || downRight)) {
                        freeCursor = true;
                        projectCell(moveTargets[moveOrder[selectedMove] * 2], moveTargets[moveOrder[selectedMove] * 2 + 1]);
                        mapCursorX = projectedX << 8;
                        mapCursorY = projectedY << 8;
                    }
                    if (freeCursor) {
                        if (upLeft || downLeft) {
                            // Speed is 1270 * frameDelta >> 3 in 8.8 units, about 0.62 px per ms
                            // across and half that vertically.
                            mapCursorX -= 1270 * frameDelta >> 3;
                        }
                        if (upRight || downRight) {
                            mapCursorX += 1270 * frameDelta >> 3;
                        }
                        if (upLeft || upRight) {
                            mapCursorY -= 1270 * frameDelta >> 4;
                        }
                        if (downLeft || downRight) {
                            mapCursorY += 1270 * frameDelta >> 4;
                        }
                    }
                    if (freeCursor) {
                        mapCursorX = clampOffsetX(mapCursorX, 8);
                        mapCursorY = clampOffsetY(mapCursorY, 8);
                        setTargetOffset(mapCursorX >> 8, mapCursorY >> 8, true);
                        break;
                    }
                    panToCell(moveTargets[moveOrder[selectedMove] * 2], moveTargets[moveOrder[selectedMove] * 2 + 1], false);
                    break;
                }
            case 3:
                break;
            case 4:
                updateCardSlide();
                break;
            default:
                panToCell(players[currentPlayerIndex].cellCol, players[currentPlayerIndex].level, false);
                break;
        }
        return true;
    }

    private static void drawGame() {
        int topColor = 16715036;
        int bottomColor = 4917504;
        if ((screenState & 0x80) != 0) {
            drawMainFrame();
            return;
        }
        if (screenState == 4) {
            // blend fades the background toward the card's colours as the card drops in, and back
            // as the card leaves after a right answer or a wrong one.
            int blend = 256;
            if (cardState == 1) {
                blend = (phaseTime << 8) / 1000;
            } else if (cardState == 13 && answerCorrect || cardState == 8) {
                if ((blend = 256 - (phaseTime << 8) / 1000) < 0) {
                    blend = 0;
                }
            } else if (cardState == 13) {
                blend = 0;
            }
            if (blend > 256) {
                topColor = bgColorTop;
                bottomColor = bgColorBottom;
            } else {
                topColor = ((topColor & 0xff00ff) * (256 - blend) + (bgColorTop & 0xff00ff) * blend & ~0xff00ff
                        | 3328 * (256 - blend) + (bgColorTop & 0xff00) * blend & 0xff0000) >> 8;
                bottomColor = ((bottomColor & 0xff00ff) * (256 - blend) + (bgColorBottom & 0xff00ff) * blend & ~0xff00ff
                        | 2304 * (256 - blend) + (bgColorBottom & 0xff00) * blend & 0xff0000) >> 8;
            }
            // For 1000 ms after fadeStart the top colour starts at white (16711935 and 65280 are
            // the two parts of 0xFFFFFF) and fades to the blended colour.
            if (phaseTime - fadeStart < 1000) {
                topColor = (16711935 * (256 - (phaseTime - fadeStart << 8) / 1000) + (topColor & 0xff00ff) * ((phaseTime - fadeStart << 8) / 1000) & ~0xff00ff
                        | 65280 * (256 - (phaseTime - fadeStart << 8) / 1000) + (topColor & 0xff00) * ((phaseTime - fadeStart << 8) / 1000) & 0xff0000)
                        >> 8;
            }
        }
        fillGradientRect(0, 0, 240, 320, topColor, bottomColor, 256);
        // Game mode 2 has no map layer; only gameplay is drawn over the gradient.
        if (gameMode == MODE_SKIRMISH) {
            if (screenState == 4) {
                drawGameplay();
            }
        } else {
            drawBoard();
            if (screenState == 4) {
                drawGameplay();
            }
            if (screenState == 2) {
                drawMoves(true);
            }
            boolean highlight = false;
            // The die is drawn only while dieRollProgress is set, and never behind the turn-start
            // message.
            if (screenState != 128 && dieRollProgress >= 0) {
                highlight = true;
            }
            drawAllPieces(highlight);
            if (screenState == 2) {
                drawMoves(false);
            }
        }
        if (screenState == 21) {
            drawHighScores();
        }
        drawStatus();
        if (screenState != 4 && screenState != 21) {
            drawTile(20, 238, 318, 40, 0);
        }
    }

    /**
     * Actions 16, 17 and 18 choose game modes 0, 1 and 2 and open player setup (menu 7). Action 12
     * leaves the game, and action 0 resumes the saved game.
     */
    private static void onMenuAction(int action) {
        if (action == 12) {
            resumeRequested = true;
            leaveGame();
        }
        if (action == 0) {
            // Needs savedGame to be non-null; gameMode and activePlayers come from its first two
            // bytes before stopAllSounds runs.
            gameMode = savedGame[0];
            activePlayers = savedGame[1];
            stopAllSounds();
            resumeRequested = true;
        }
        if (action == 16) {
            gameMode = 0;
            pushMenu(7);
        }
        if (action == 17) {
            gameMode = 1;
            pushMenu(7);
        }
        if (action == 18) {
            gameMode = MODE_SKIRMISH;
            pushMenu(7);
        }
    }

    private static void drawMenuBackground() {
        drawMenuBackground(true);
    }

    /**
     * The top start menu shows two logo tiles. Other menus get a header band with a line under it
     * and the title.
     */
    private static void drawMenuBackground(boolean drawTitle) {
        fillGradientRect(0, 0, 240, 320, 16715036, 4917504, 256);
        if (!inSplash) {
            if (!inGame && menuStack[menuDepth] == 0) {
                drawTile(1, 120, 160, 3, 0);
                drawTile(0, 120, fontHeight(0) >> 2, 17, 0);
                return;
            }
            int headerHeight = fontHeight(0) + 2 * (fontHeight(0) >> 2) - 1;
            fillGradientRect(0, 0, 240, headerHeight, 16715036, 4917504, 32);
            graphics.setColor(2688256);
            graphics.drawLine(0, headerHeight, 239, headerHeight);
            if (drawTitle) {
                drawMenuTitle();
            }
        }
    }

    /**
     * Dialog menu 7 is player setup, and menu 5 is the high score list.
     */
    private static void openDialog(int type) {
        if (type == 7) {
            showPlayerSetup();
            return;
        }
        if (type == 5) {
            openHighScores();
        }
    }

    private static void drawDialog(int type) {
        if (type == 7) {
            drawPlayerList();
            return;
        }
        if (type == 5) {
            drawHighScores();
        }
    }

    private static void drawPlayerSetupScreen() {
        drawMenuBackground();
        drawPlayerList();
    }

    private static void dialogKey(int keyCode, int type) {
        if (type == 7) {
            handlePlayerSetupKeys(keyCode);
            return;
        }
        if (type == 5) {
            handleHighScoreKeys(keyCode);
        }
    }

    /**
     * Starts the intro: a sound, the text of strings[51], and the clock for sparks.
     */
    private static void startIntro() {
        playSound(0, 128, 1);
        wrapLines(-1, FONT_SMALL_OUTLINED, strings[51], 221, 320, true, false);
        introStart = gameTime;
        nextSparkTime = 6000;
        lastSparkTime = -1;
    }

    /**
     * After ten seconds the intro queues the same key hideNotify uses.
     */
    private static void checkIntroTimeout() {
        if (gameTime - introStart >= 10000) {
            instance.keyPressed(dataShorts[15] - 50);
        }
    }

    /**
     * Timeline: tiles 15 to 18 for 1500 ms each, then tile 19 until 9000 ms with spark bursts
     * between 6000 and 6700 ms. After that tile 19 falls from y 44 and off the screen.
     */
    private static void drawIntro() {
        int elapsed = gameTime - introStart;
        while (elapsed >= 6000 && elapsed < 6700 && nextSparkTime <= elapsed) {
            for (int spark = 0; spark < 4; spark++) {
                randomNonNegative();
                randomNonNegative();
                spawnParticle(1, randomNonNegative() % 240, randomNonNegative() % 320);
            }
            // The next burst comes 100 plus (hashInt(nextSparkTime) >> 1) % 200 ms later.
            nextSparkTime += 100 + (hashInt(nextSparkTime) >> 1) % 200;
            lastSparkTime = elapsed;
        }
        int topColor = 16715036;
        if (elapsed - lastSparkTime >= 1000) {
            lastSparkTime = -1;
        }
        if (lastSparkTime >= 0) {
            // flash that fades back to the background colour
            topColor = (16711935 * (256 - (elapsed - lastSparkTime << 8) / 1000) + (topColor & 0xff00ff) * ((elapsed - lastSparkTime << 8) / 1000) & ~0xff00ff
                    | 65280 * (256 - (elapsed - lastSparkTime << 8) / 1000) + 3328 * ((elapsed - lastSparkTime << 8) / 1000) & 0xff0000) >> 8;
        }
        fillGradientRect(0, 0, 240, 320, topColor, 4917504, 256);
        if (elapsed < 1500) {
            drawTile(15, 120, 160, 3, 0);
        } else if (elapsed < 3000) {
            drawTile(16, 120, 160, 3, 0);
        } else if (elapsed < 4500) {
            drawTile(17, 120, 160, 3, 0);
        } else if (elapsed < 6000) {
            drawTile(18, 120, 160, 3, 0);
        } else if (elapsed < 9000) {
            drawTile(19, 120, 160, 3, 0);
        } else {
            int logoY;
            if ((logoY = elapsed < 12000 ? 44 + (elapsed - 9000) * (elapsed - 9000) * 233 / 500000 : 320) < 320) {
                drawTile(19, 120, logoY, 17, 0);
            }
        }
        updateParticles(frameDelta);
        drawParticles();
    }

    public GameScreen() {
        super(false);
    }

    /**
     * Records the MIDlet and instance, goes full screen, and creates the game thread without
     * starting it.
     */
    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
