/*
 * Runs the whole game from one full-screen canvas. The constructor starts a worker thread whose
 * loop repaints and services the screen, and each paint runs one step of a state machine keyed by
 * screenState: splash and loading, menus, gameplay, pause, failure, tally, ending and confirmation
 * dialogs. Gameplay frames call updateGame, which creates and retires actors from the records in
 * sceneData, depth-sorts them, draws the scrolling tile map through a wrapping 256x256 offscreen
 * buffer, and then draws the HUD and the message queue. Nearly all state is static and shared with
 * Actor, Hero and Monster. Resources are read from packed files through openResource. Sound
 * requests are queued and played once per loop pass, and scores and progress are kept in record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * Logical screen size in pixels. Drawing code lays the play area from y 32 to 272, the message
     * strip above it and a 48-pixel HUD bar below it.
     */
    private static final int SCREEN_WIDTH = 240;

    private static final int SCREEN_HEIGHT = 320;

    /**
     * Extra vertical offset added to the failure-menu entries after the first, and to the arrow
     * whenever it is not on the first entry.
     */
    public static int menuOffset = 0;

    /**
     * Level number shown for each worldIndex 0..8. Minus one, it also names the map image
     * /bmapN.png; for example worldIndex 5 shows level 2 and loads /bmap1.png.
     */
    public static final byte[] levelNumbers = {1, 1, 1, 1, 2, 2, 2, 3, 3};

    /**
     * x,y pairs of the map markers, read at worldIndex*2 and worldIndex*2+1. For example
     * worldIndex 4 reads entries 8 and 9, so its marker is drawn at (118,132).
     */
    public static final short[] spriteCoords = {30, 120, 52, 132, 74, 144, 96, 120, 118, 132, 140, 144, 162, 120, 184, 132, 206, 144};

    /**
     * Two marker numbers per world, read at worldIndex*2 and worldIndex*2+1 and resolved through
     * spriteCoords. For example worldIndex 3 gives markers 2 and 4, which are drawn at (74,144)
     * and (118,132).
     */
    public static final byte[] linkIndices = {0, 1, 0, 2, 1, 3, 2, 4, 3, 5, 4, 6, 5, 7, 6, 8, 7, 8};

    /**
     * Amount moved from coins to score on each tally frame: coins/15, at least 15, and never more
     * than the coins that are left.
     */
    public static int countStep;

    /**
     * Set on the tally screen when the score passes the next tier threshold. It holds back the
     * next-level prompt until the rank badge has slid back to x 33.
     */
    public static boolean rankRaised;

    /**
     * Full text of a priority-17 message whose first eight hex digits were parsed into closeKeys.
     * It is cleared when one of those keys is pressed.
     */
    public static String pendingText;

    /**
     * Key mask that dismisses the current priority-17 message. In the game state, paint tests it
     * against both keysHeld and keysHeldAccumulated.
     */
    public static int closeKeys;

    /**
     * Asks drawMessages to blank the 32-pixel message strip on this frame; drawMessages resets it
     * to false each time it runs.
     */
    public static boolean clearMessageBar;

    /**
     * Animation number of a priority-16 speaker portrait, parsed from the first two characters of
     * the message text.
     */
    public static int portraitSprite;

    /**
     * Frame of that portrait, parsed from characters 2 to 4 of the message text.
     */
    public static int portraitFrame;

    public static String currentLine;

    /**
     * Player name as it is typed, six characters long. A zero char marks an empty position, and
     * nameChars[0] == 0 means that no name exists; loadProgress relies on this.
     */
    public static char[] nameChars = new char[6];

    /**
     * Copy of nameChars used for display: letters after the first are lowercased, and the empty
     * position under the cursor blinks as '_'.
     */
    public static char[] nameDisplay = new char[6];

    public static int nameCursor;

    /**
     * Top y of the about text inside its clip window.
     */
    public static int scrollY = 104;

    /**
     * Gates the world in updateGame. When it is false, priority actors are not advanced,
     * Actor.resetAll is skipped, actors of kind 0 and 13 are not drawn, and the exit letterbox
     * stops retracting.
     */
    public static boolean worldRunning = true;

    /**
     * Current level, 0..9. Several tables are indexed by it, and level 9 scrolls the about text
     * and then opens the score table instead of showing the HUD.
     */
    public static byte worldIndex;

    /**
     * Multi-purpose frame counter: splash step, help page, failure-screen phase, iris width for
     * transitionScreen, credit paging and the cursor blink in name entry.
     */
    public static int animTimer;

    /**
     * Scene block of this level from /scene.bin: a two-byte actor count at offset 0, then one
     * length-prefixed record per actor, located through spriteIndex.
     */
    public static byte[] sceneData;

    /**
     * Letterbox progress. It rises to 5 during a scripted actor sequence, and past 40 at level
     * end, where it ends the level. drawHud hides itself from 5 on and otherwise moves down by
     * 48*exitTimer/4 pixels.
     */
    public static int exitTimer;

    /**
     * Holds exitTimer while the pause menu is open, so the HUD draws unshifted; it is restored
     * when the menu is left.
     */
    public static int savedExitTimer;

    /**
     * Actor running a scripted sequence. While it is set, messages are drawn only on frames that
     * request a cleared strip, and when the world is stopped only this actor gets updatePassive.
     */
    public static Actor activeBoss;

    /**
     * Extra data blocks from /scene.bin, one per entry. Only entries marked in spriteLoad are
     * read; the others stay null.
     */
    public static byte[][] objectData;

    public static int spriteCount;

    /**
     * Remaining horizontal shake frames. Each frame the camera moves by (2n-1) pixels with an
     * alternating sign, and it is restored after drawing.
     */
    public static int shakeX;

    /**
     * Remaining vertical shake frames, counted the same way as shakeX.
     */
    public static int shakeY;

    public static GloftBRAR midlet;

    /**
     * Loop flag of run(). Clearing it makes the thread leave its loop and destroy the MIDlet.
     */
    private static boolean running = true;

    /**
     * Incremented once per paint and used as the game clock for blinking, timers and
     * Actor.timeMark.
     */
    public static int tickCounter;

    public static long frameStartTime;

    public static Graphics graphics;

    /**
     * Current screen: 1 sound prompt, 2 splash, 3 main menu, 4 game, 5 settings, 6 about, 7 help,
     * 8 scores, 9 exit, 10 failure, 11 pause, 12 loading, 13 level clear, 14 tally, 15 level
     * select, 16 name entry, 18 level intro, 19 release and go to the menu, 20 ending, 21
     * confirmation, 22 more-games page.
     */
    public static byte screenState;

    /**
     * Last screenState seen by paint. A difference forces a full redraw of the new screen.
     */
    public static byte prevState;

    /**
     * State to go back to when settings, help, about or a confirmation is left.
     */
    private static byte returnState;

    /**
     * State that confirmation screen 21 switches to when the player accepts.
     */
    private static byte pendingState;

    static byte menuSelection;

    static byte menuCursor;

    static byte choiceIndex;

    static byte settingsCursor;

    /**
     * Page of the about text now shown. It wraps to 0 after the last '#'-separated page.
     */
    static int aboutPage = 0;

    /**
     * About text split at '#' into pages. It is built on the first visit and kept afterwards.
     */
    static String[] menuLines = null;

    static boolean soundEnabled = true;

    static boolean hintsEnabled = true;

    /**
     * Set when the level-end or failure sequence is over, which switches the game state to failure
     * screen 10. While it is set, key events are ignored.
     */
    static boolean endRequested;

    static boolean levelEnded;

    /**
     * True on frames that must repaint static parts. A state change or any key press sets it, and
     * paint clears it after the frame unless a cursor moved.
     */
    static boolean needsRedraw;

    /**
     * Failures on this level. The second failure offers a continue, and only once.
     */
    public static byte continueCount;

    public static boolean continueUsed;

    /**
     * Set when the score table follows the final credits. The new entry then blinks, and the table
     * is redrawn on every frame.
     */
    public static boolean gameOverFlag = false;

    /**
     * More-games page. It is created on the first visit to the main menu and reused for its menu
     * entry, its badge and the ending.
     */
    static PageCache moreGames = null;

    /**
     * String ids of the main-menu entries, rebuilt every time the menu is entered so that optional
     * entries appear or vanish.
     */
    private byte[] menuIds;

    /**
     * Target screenState for each entry of menuIds, at the same position.
     */
    private byte[] menuTypes;

    /**
     * The low byte counts down the frames of the 'Cheat' banner. An activation ORs in 266, which
     * sets bit 8 and starts the banner at 10 frames if it was idle.
     */
    public static int cheatFlags = 0;

    /**
     * True after '#' (key code 35) was pressed in the menu or game, while a cheat sequence is
     * being typed.
     */
    private static boolean cheatPending;

    /**
     * Enabled state of each cheat row. Enabled cheats are applied on every game frame by
     * applyCheat.
     */
    private static boolean[] cheatOn = {false, false, false, false};

    // after '#': 1 * * 1 refill, 3 * * 3 reset, 7 * * 7 score to the next rank (in game),
    // 9 * * 9 level select (main menu)
    private int[][] cheatTable = {{0x100, 0x40000, 0x40000, 0x100}, {0x400, 0x40000, 0x40000, 0x400}, {0x4000, 0x40000, 0x40000, 0x4000}, {0x10000, 0x40000, 0x40000, 0x10000}};

    /**
     * Number of cheat rows that updateCheatCode searches.
     */
    private int tabCount = cheatTable.length;

    /**
     * Cheat row picked by the first key after '#', or -1 before one is picked.
     */
    private static int cheatActive = -1;

    /**
     * Position in the picked row that the next key must match.
     */
    private static int cheatIndex = 0;

    /**
     * True while the iris opens after a level load or a retry. updateGame then calls
     * transitionScreen(false) every frame until it clears.
     */
    private static boolean fadeActive;

    /**
     * Step of the loading screen, 0..66. Screen 1 also uses it as its prompt step.
     */
    public static int loadStep;

    /**
     * Random tip from strings[67..] shown while loading and on the failure screen.
     */
    private static String titleText;

    /**
     * -1 or +1 for one frame after wrapIndex moved a cursor. Arrows are drawn shifted by it, and
     * paint keeps needsRedraw set for the next frame so the arrow is redrawn at rest.
     */
    private static int cursorOffset;

    /**
     * Call counter for the blinking 'new' badge drawn next to the more-games menu entry.
     */
    private static int hitCount = 0;

    /**
     * Row picked on level-select screen 15, from 0 to 9.
     */
    static byte levelCursor;

    /**
     * Glyph table of font 0 (modules of animation 31): four bytes per glyph with the width at
     * offset 2. It covers '!'..'~' and, from glyph 30 on, the accented characters.
     */
    private static byte[] fontGlyphs;

    /**
     * Glyph table of the digit font (modules of animation 32), laid out the same way and covering
     * '+'..'>'.
     */
    private static byte[] digitGlyphs;

    /**
     * Maps characters 0xBF..0xFF to glyphs of font 0. drawWrappedText adds 30 to the entry to get
     * the glyph index.
     */
    private static final byte[] accentGlyphs = {0, 2, 2, 2, 2, 2, 2, 2, 4, 6, 6, 6, 6, 10, 10, 10, 10, 5, 15, 16, 16, 16, 16, 16, 57, 16, 22, 22, 22, 22, 26, 17, 86,
        64, 65, 66, 34, 67, 34, 34, 68, 69, 70, 71, 72, 73, 74, 75, 76, 37, 77, 78, 79, 80, 48, 81, -16, 48, 82, 83, 84, 85, 58, 49, 58};

    /**
     * HUD repaint level. At 2 or more drawHud repaints the whole bar and subtracts 2; at 1 it
     * repaints the weapon slot. Setting 3 therefore does both on the next drawHud.
     */
    public static int hudRedraw;

    /**
     * Health value last drawn in the bar. -1 forces the bar to be drawn again.
     */
    private static int lastHudDisplay;

    /**
     * Actor.mode last shown. A change swaps the hero's attachment actor and redraws the slot, and
     * resetLevel sets -1 to force that.
     */
    private static byte hudSlotCache;

    /**
     * Frames spent with no rounds and no magazines; after 40 such frames the hero gets 6 rounds.
     */
    private static int blinkCounter;

    /**
     * Ammo of the current weapon slot, packed: rounds in the low 9 bits and magazines+1 above
     * them.
     */
    public static int hudValue;

    /**
     * Last packed ammo value drawn. With a partner it holds the last Actor.ammoStock drawn; -1
     * forces a redraw.
     */
    public static int hudTimerCache;

    /**
     * Frames left of the hit flash on the health icon. The loading screen also uses it briefly to
     * hold the bar's y.
     */
    public static int flashCounter;

    /**
     * Grenade count last drawn, -1 to force a redraw.
     */
    public static int hudGrenadeCache;

    /**
     * Score last drawn. A change also triggers the tier-up check in drawHud.
     */
    public static int scoreCache;

    /**
     * Frames left of the reload blink over the ammo counter.
     */
    public static int reloadTimer;

    /**
     * Overlay actor used for the level-clear and ending animations, tally effects and HUD pickups.
     */
    public static Actor effects;

    /**
     * Color of the play-area border blink.
     */
    public static int flashColor;

    /**
     * Frames left of the border blink; the border is drawn on odd counts.
     */
    public static int flashTimer;

    private static Player currentPlayer;

    /**
     * Bytes of the last sound read from /sound.bin.
     */
    private static byte[] soundBytes;

    /**
     * One player per entry of /sound.bin, 17 in all: 0..8 are WAV effects and 9..16 are MIDI
     * music.
     */
    private static Player[] soundPlayers;

    /**
     * Id of the sound started last, or -1 after a playback failure or when the canvas is shown
     * again.
     */
    public static int currentSoundId = -1;

    /**
     * Time of the last playSound call, used by processDelayedSound to throttle.
     */
    private static long lastSoundTime = 0L;

    /**
     * Music id now playing, or -1. Starting any sound first stops the player when this is set.
     */
    private static int lastPlayedId = 0;

    /**
     * Sound waiting to be played by the loop thread; -1 for none.
     */
    private static int queuedSoundId = -1;

    /**
     * One slot per scene record plus 30 extra slots. A scene slot stays null until updateGame or
     * getSprite creates its actor.
     */
    public static Actor[] actors;

    /**
     * Number of entries filled in actorDrawOrder on this frame.
     */
    public static short visibleCount;

    /**
     * When true, actors do not get act(), so player input has no effect. Messages of priority 10
     * or more set it, and so do the level end and hiding the canvas.
     */
    public static boolean inputBlocked;

    /**
     * When set, updateGame draws random lightning lines and sparks over the play area.
     */
    public static boolean lightning;

    /**
     * spriteOrder[i] is the draw-list position reached when the first scene actor with kind of at
     * least spriteLimits[i] was met. Slots not reached, and always slot 6, get the position where
     * the extra-slot actors begin.
     */
    public static short[] spriteOrder = new short[7];

    public static final byte[] spriteLimits = {0, 1, 5, 6, 9, 12, 13};

    /**
     * Two x,y pairs of markers drawn with animation 24 in levels below 7, or null.
     */
    public static int[] markerCoords;

    /**
     * 120x240 image into which level 9 renders its scrolling text.
     */
    private static Image mapImage;

    private static Graphics mapGraphics;

    /**
     * Number of palettes in each packed image file, indexed by resource number minus 2.
     */
    public static final int[] paletteCounts = {3, 2, 2, 2};

    /**
     * Image file assembled by loadLevelImage: head, one palette, tail.
     */
    public static byte[] imageBuffer;

    private static int headLength;

    private static int tailLength;

    private static int paletteLength;

    private static byte[] imageSource;

    /**
     * Loaded glyph sheets: font 0 for text, font 1 for digits.
     */
    public static SpriteSheet[] fonts = new SpriteSheet[6];

    /**
     * Resource files: 0 and 1 are the fonts, 2..5 are image packs with several palettes each.
     */
    public static final String[] resourceNames = {"/font0.bin", "/font1.bin", "/pack2.bin", "/pack3.bin", "/pack4.bin", "/pack5.bin"};

    /**
     * images slot filled by each resource of resourceNames; only packs 2..5 use it.
     */
    public static final byte[] imageIds = {0, 0, 26, 27, 28, 29};

    /**
     * Entry table of the file opened by openResource: one big-endian end offset per entry.
     */
    static byte[] resourceIndex;

    /**
     * Length of the entry just opened. loadSounds and openResource also reuse it as a scratch
     * value.
     */
    static int resourceLength;

    /**
     * Stream shared by openResource, the reads that follow it and closeResource.
     */
    static DataInputStream dataStream;

    public static String playerName;

    /**
     * First 146 strings of /string.bin. The loading screen drops them at its first step and
     * reloads them at step 64.
     */
    public static String[] strings;

    /**
     * Strings after the first 146 in /string.bin. loadBitmap uses them as image paths, indexed by
     * bitmap id minus 146.
     */
    public static String[] extraStrings;

    public static SpriteFrame[] animations;

    /**
     * Loaded bitmaps, one slot per bitmap id minus 146.
     */
    public static Image[] images = new Image[31];

    public static Image splashImage;

    public static Image endingImage;

    /**
     * Per world, the animations below 29 that loadAnimations(false) releases, because the level
     * does not use them.
     */
    public static final byte[][] levelSpriteMap = {{0, 4, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 4, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 4, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {4, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 4, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 4, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 4, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 4, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}, {0, 14, 15, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28}};

    /**
     * Per-animation release flags built from levelSpriteMap for the level being loaded.
     */
    public static boolean[] animSkipped;

    /**
     * Per world, bitmap ids that the loading screen skips.
     */
    public static final short[][] levelSpriteList = {{153, 156, 165, 166, 167, 168, 169, 170}, {153, 156, 165, 166, 167, 168, 169, 170}, {153, 156, 165, 166, 167, 168, 169, 170}, {156, 165, 166, 167, 168, 169, 170}, {153, 156, 165, 166, 167, 168, 169, 170}, {153, 156, 166, 167, 168, 169, 170}, {153, 156, 165, 166, 167, 168, 169, 170}, {153, 156, 165, 166, 167, 168, 169, 170}, {153, 165, 166, 167, 168, 169, 170}, {153, 165, 166, 167, 168, 169, 170}};

    /**
     * Per-slot skip flags for bitmap loading. They exist only between load steps 0 and 60.
     */
    public static boolean[] imageSkipped;

    /**
     * Bitmap ids loaded one every two steps between loading steps 14 and 59.
     */
    public static final short[] spriteIdList = {147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 176};

    /**
     * First tile column held in the offscreen tile buffer. The tally screen reuses it as the x of
     * the rank badge.
     */
    private static int viewTileX;

    private static int viewTileY;

    private static int viewEndX;

    private static int viewEndY;

    /**
     * Forces updateViewport to redraw the whole tile buffer, for example after the canvas is shown
     * again.
     */
    public static boolean viewDirty;

    public static Image tileSheet;

    public static Image tileSheetAlt;

    /**
     * Tiles per row in the tile sheet, at 16 pixels per tile.
     */
    public static int tilesPerRow;

    /**
     * Tile map: two bytes per cell, row by row. The first byte holds flip and sheet flags and a
     * 5-bit collision type, the second the tile number.
     */
    public static byte[] levelData;

    public static int tileSheetId;

    public static int tileSheetAltId;

    /**
     * Map size in 16-pixel tiles. The pixel sizes are 16 times larger, and the limits are pixels
     * shifted left by 8, the fixed-point unit of actor and camera positions.
     */
    public static int mapWidth;

    public static int mapHeight;

    public static int pixelWidth;

    public static int pixelHeight;

    public static int pixelLimitX;

    public static int pixelLimitY;

    /**
     * 256x256 buffer of tiles that wraps in both directions; drawTiles writes it and drawTileBlock
     * copies from it.
     */
    private static Image offscreenImage;

    private static Graphics offscreenGraphics;

    /**
     * This frame's draw list. Background actors are parked temporarily at its end, from
     * spriteTotal+29 downward, before they are moved into place.
     */
    static Actor[] actorDrawOrder;

    /**
     * Number of actor records in sceneData.
     */
    public static int spriteTotal;

    /**
     * Offset of each actor's record in sceneData.
     */
    public static int[] spriteIndex;

    /**
     * Flags of the /scene.bin object entries that this level needs; it exists only while the scene
     * is being loaded.
     */
    private static boolean[] spriteLoad;

    /**
     * Frame counter of the tally and ending screens.
     */
    static int frameCounter;

    /**
     * Messages queued in the three-slot ring that starts at cmdHead.
     */
    public static byte messageCount;

    /**
     * Frames the current message has been shown. 80 or more dismisses it, and so does 10 or more
     * when another message waits.
     */
    public static byte cmdDelay;

    protected static byte cmdHead;

    protected static String[] cmdText = new String[3];

    protected static byte[] cmdPriority = new byte[3];

    public static int keysHeldAccumulated;

    public static int keysHeld;

    public static int keysReleasedNow;

    public static int lastKeyCode = -1;

    public static int keysPressedPending;

    public static int keysReleasedPending;

    private static long hideTime;

    static RecordStore recordStore = null;

    public static byte bestSlot;

    /**
     * Seven entries of 10 bytes each (a big-endian score and six name characters), then bestSlot
     * at byte 70.
     */
    static byte[] scoreTable = new byte[71];

    /**
     * Saved progress: world, tier, four score bytes and six name characters.
     */
    static byte[] levelSaveData = new byte[12];

    /**
     * Snapshot for retries: four score bytes, focus index, mode, and the tier with weapon flags in
     * bits 6 and 5.
     */
    static byte[] gameSaveData = new byte[7];

    /**
     * Copy of sceneData made after loading, so resetLevel can restore the records that actors
     * changed.
     */
    static byte[] spriteBackup;

    /**
     * Timestamp used by the splash and prompt timers and by name entry. showNotify moves it
     * forward by the time spent hidden.
     */
    private static long lastFrameTime = 0L;

    /**
     * Key mask of the last multi-tap key, 0 when the next digit key starts a fresh letter.
     */
    public static int nameKeyState = 0;

    private static boolean nameDirty = false;

    /**
     * First letter of each digit key from '2' to '9', indexed by key code minus 50. The next entry
     * ends each key's range: for example '2' cycles A, B, C, and 'D' wraps it back to A; '9' stops
     * before '['.
     */
    private static final char[] charTable = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};

	/**
	 * Makes the canvas current and starts the loop thread, so building the canvas starts the game.
	 */
	public GameCanvas(GloftBRAR midlet)
	{
		setFullScreenMode(true);

        GameCanvas.midlet = midlet;

		Display.getDisplay(GameCanvas.midlet).setCurrent(this);

		new Thread(this).start();
	}
	
	/**
	 * Each pass repaints synchronously, opens a link picked on the more-games page, plays a queued
	 * sound, and sleeps in 10 ms steps. Only the game state keeps sleeping until 50 ms after the
	 * start of the frame, which limits gameplay to about 20 frames per second.
	 */
	public final void run()
	{
		while (running)
		{
            frameStartTime = System.currentTimeMillis();
            Thread.yield();
            repaint();
            serviceRepaints();

            // A selected more-games link is handed to the platform, and the MIDlet then destroys
            // itself.
            if(PageCache.selected)
            {
                PageCache.selected = false;

                try
                {
                    midlet.platformRequest(PageCache.selectedUrl);
                    midlet.destroyApp(true);
                }
                catch(Exception e) {}
            }

            processDelayedSound();

			do
			{
				try
				{
					Thread.sleep(10L);
				}
				catch(Exception e)
				{
					System.out.println(e.toString());
				}
				
			} while ((screenState == 4 && System.currentTimeMillis() < frameStartTime + 50L));
		}
		
		// Reached only after running becomes false, which happens on the exit screen or on a
		// confirmed exit.
		midlet.destroyApp(true);
		midlet = null;
	}
	
	/**
	 * One frame: the state step draws to gfx, then the key state is advanced for the next frame.
	 * The only exception is when a key from closeKeys dismisses a priority-17 message.
	 */
	public final void paint(Graphics gfx)
	{
        // Any key press counts as a change, so screens that draw only on redraw frames respond to
        // input.
        if(prevState != screenState || keysHeld != 0) 
        {
            prevState = screenState;
            needsRedraw = true;
        }

		graphics = gfx;
		
		updateScreen();
		
        // When a cursor moved, needsRedraw stays set so that the next frame redraws the arrow
        // without its offset.
        if(cursorOffset != 0)
        {
            cursorOffset = 0;
        }
        else
        {
            needsRedraw = false;
        }

		// updateInput is skipped on this frame, so presses collected in the meantime are promoted
		// on the next frame. Setting cmdDelay to 80 makes drawMessages drop the message.
		if(4 == screenState && 0 != ((keysHeld|keysHeldAccumulated) & closeKeys)) //GAME
		{
            closeKeys = 0;
            pendingText = null;
            cmdDelay = 80;
            inputBlocked = false;
            worldRunning = true;
		}
		else updateInput();
		
		tickCounter ++;
	}
	
	public static final void runGarbageCollection()
	{
		System.gc();
	}
	
	public static final void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height)
	{
		graphics.setClip(x, y, width, height);
	}
	
	/**
	 * Dispatches on screenState; every case ends by running the cheat detector.
	 */
	private final void updateScreen()
	{
		switch (screenState)
		{
		case  0:
			screenState = 2;
		    break;

        // Sound prompt. Each step draws on the first frame that has needsRedraw clear, or redraws
        // when it is set. Step 1 waits 3 s and creates the tile buffer, step 2 shows strings[60],
        // step 3 loads /splash.png, and step 4 waits for an answer.
        case  1:
            // The first frame after the state change has needsRedraw set, so step 0 advances only
            // on a later plain frame, which also starts the 3 s timer.
            if(loadStep == 0 || loadStep == 1 && needsRedraw)
            {
                clearScreen();
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawWrappedText(strings[28], 0, 78, SCREEN_WIDTH, 0x200);

                if(!needsRedraw)
                {
                    loadStep++;
                    lastFrameTime = System.currentTimeMillis();
                }
            }
            else if(loadStep == 1 && System.currentTimeMillis()-lastFrameTime > 3000)
            {
                // The tile buffer is created once here and reused by every level.
                offscreenImage = Image.createImage(256,256);
                offscreenGraphics = offscreenImage.getGraphics();
                lastFrameTime = System.currentTimeMillis();
                loadStep++;
            }
            else if(loadStep == 2 || loadStep > 2 && needsRedraw)
            {
                fonts[0].selectPalette(0);
                clearScreen();
                drawWrappedText(strings[60], 0, 128, SCREEN_WIDTH, 0x200);

                if(!needsRedraw) loadStep++;
            }
            else if(loadStep == 3)
            {
                if(splashImage == null)
                {
                     try {
                        splashImage = Image.createImage("/splash.png");
                     } catch (Exception e) { return; }
                }
                loadStep++;
            }

            if(loadStep == 4)
            {
                drawSoftkeys(49,50,null);

                if((keysHeld & 0x200000) == 0 && (keysHeld & 0x100000) == 0) break;

                // The key with bit 0x100000 (key code 6) turns sound on, and 0x200000 (code 7)
                // turns it off. The saved name and world are then restored, and state 19 leads to
                // the main menu.
                soundEnabled = (keysHeld & 0x100000) != 0;
                loadStep = 0;
                screenState = 19;
                loadProgress(false,true);
            }
            
            break;

       // Splash sequence. Each heavy load runs on its own frame so the screen updates between
       // them. The order is: logo, strings, font 0, animations, a 3 s text, sounds, a 3 s credit
       // screen, font 1, then 3 s more and the sound prompt.
       case    2: //SPLASH
		    if(splashImage == null)
		    {
                 try {
                    splashImage = Image.createImage("/gameloft.png");
                 } catch (Exception e) { return; }

                animTimer = 1;
            }
		    else if(animTimer == 1 || needsRedraw && animTimer < 5)
            {
                clearScreen();
                graphics.setClip(53, 140+4, 133, 32);
			    graphics.drawImage(splashImage, 53, 103, 20);

                if(!needsRedraw) { animTimer++; lastFrameTime = System.currentTimeMillis(); }
            }

            else if(animTimer == 2)
			{
				loadStrings();
				animTimer++;
			}

			else if(animTimer == 3)
			{
				loadFont(0);
                animTimer++;
			}
			else if(animTimer == 4)
			{
				// With all set, every animation below 29 is released again; only animations 29 and
				// up stay, including the two glyph tables.
				loadAnimations(true);
                animTimer++;
			}
			else if(animTimer == 5 && System.currentTimeMillis()-lastFrameTime > 3000 || needsRedraw && animTimer >= 5 && animTimer < 7)
            {
                clearScreen();
                fonts[0].selectPalette(0);
                drawWrappedText(strings[27], 0, 140, SCREEN_WIDTH, 0x200);

                if(!needsRedraw)
                {
                     animTimer++;
                     lastFrameTime = System.currentTimeMillis();
                }

            }

            else if(animTimer == 6)
			{
				loadSounds(-1);
				animTimer++;
			}

            else if(animTimer == 7 && System.currentTimeMillis()-lastFrameTime > 3000 || needsRedraw && animTimer >= 7 && animTimer < 9)
            {
                clearScreen();
                graphics.setClip(49, 99, 41, 41);
			    graphics.drawImage(splashImage, 49, 99, 20);
			    graphics.setClip(90, 115, 102, 11);
			    graphics.drawImage(splashImage, 48, 115, 20);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                fonts[0].selectPalette(0);
                drawWrappedText(strings[29], 0, 155, SCREEN_WIDTH, 0x200);
			    graphics.setClip(69, 180, 102, 28);
			    graphics.drawImage(splashImage, 28, 169, 20);

                if(!needsRedraw)
                {
                     animTimer++;
                     lastFrameTime = System.currentTimeMillis();
                }

			}
			
			else if(animTimer == 8)
			{
				loadFont(1);
				animTimer++;
			}

			else if(animTimer == 9 && System.currentTimeMillis()-lastFrameTime > 3000)
			{
				// Dropping the image lets it be collected before the prompt loads /splash.png.
				splashImage = null;
				
				screenState = 1;
				animTimer = 0;
			}
            
			runGarbageCollection();
			
			break;
		
       // Main menu. The entry list is rebuilt on entry, a selection sets screenState to the
       // entry's type, and some targets need setup first.
       case    3: //MAIN MENU
           if(moreGames == null) moreGames = new PageCache(midlet, SCREEN_WIDTH, SCREEN_HEIGHT);
           if (splashImage == null) {
                try {
                       splashImage = Image.createImage("/splash.png");
                } catch (Exception e) { return; }
            }

            if(menuIds == null || menuTypes == null)
            {
                byte[] ids = new byte[8];
                byte[] types = new byte[8];

                int count = 0;

                // Types are target states: 16 name entry, 18 continue, 22 more games, 5 settings,
                // 8 scores, 7 help, 6 about, 9 exit.
                ids[0] = 34; types[0] = 0x10; count++;

                // Continue is offered only when the saved world is neither 0 nor the final level
                // 9.
                if(worldIndex != 0 && worldIndex != 9) { ids[1] = 35; types[1] = 0x12; count++; }

                if(moreGames.hasAvailable()){ ids[count] = 36; types[count] = 0x16; count++; }

                ids[count] = 37; types[count] = 5; count++;
                ids[count] = 38; types[count] = 8; count++;
                ids[count] = 39; types[count] = 7; count++;
                ids[count] = 40; types[count] = 6; count++;
                ids[count] = 41; types[count] = 9; count++;

                menuIds = new byte[count];
                menuTypes = new byte[count];

                for(int i = 0; i < count; i++)
                {
                    menuIds[i] = ids[i];
                    menuTypes[i] = types[i];
                }
            }

            // Music is requested on every frame. playSound ignores a request for the music already
            // current, so this only restarts it after something else was played.
            requestSound(9);
            
            returnState = 3;

			// In the main menu, wrapIndex uses the horizontal keys, so the carousel turns left and
			// right.
			menuSelection = wrapIndex((byte)menuIds.length, menuSelection);

			drawMenu(menuIds, menuSelection);
			
			// 0x101010 is any select key: key codes 6, 5 and 53.
			if ((keysHeld & 0x101010) == 0) break;

            requestSound(15);

			screenState = menuTypes[menuSelection];

            // Clearing the lists makes the next menu visit rebuild them, picking up a new save or
            // more-games state.
            menuIds = null;
            menuTypes = null;
			
			if (screenState == 16)
			{
				// A new game starts with the name prefilled as "AAA" and the cursor on the fourth
				// position.
				nameChars = new char[6];
				nameChars[0] = 'A';
                nameChars[1] = 'A';
                nameChars[2] = 'A';
                nameCursor = 3;
			}
            else if (screenState == 18)
            {
                loadProgress(false, true);
            }
            else if (screenState == 8) //HIGH SCORES
			{
				handleScores(false);
			}
			else if(screenState == 6) //ABOUT
            {
                tickCounter = -6;
                scrollY = 104;
            }
            else if(screenState == 7) //HELP
            {
                animTimer = 0;
            }
            else if(screenState == 9) //EXIT
            {
                // Exit goes through confirmation screen 21 with state 9 pending.
                returnState = 3;
                pendingState = screenState;
                screenState = 21;
            }
            else if(screenState == 22) moreGames.refresh();

			break;

        case    4: //GAME

            // Opening the pause menu flips Actor.timeMark between an absolute tick and an elapsed
            // count. For example 100 at tick 150 becomes 50, and leaving at tick 400 turns it back
            // into 350, so 50 ticks still have elapsed.
            if((keysHeld & 0x100000) != 0 && worldIndex != 9) //GAME MENU
			{
				requestSound(15);
				
				screenState = 11;
				menuCursor = 0;
				
				Actor.timeMark = tickCounter - Actor.timeMark;
			}
			
			updateGame();
			
			// The failure screen starts at phase 0 with the game-over jingle.
			if (endRequested)
			{
				exitTimer = 0;
				screenState = 10;
				animTimer = 0;
				
				requestSound(11);
			}
			
			// Draws the HUD badge of animation 29 over the bottom-left of the bar, outside level
			// 9.
			if (worldIndex < 9) animations[29].draw(5, 4, 312, false, false);
			
			break;			
			
		case 5: //SETTINGS
						
			// Draws only on redraw frames. Every key press forces one, so the screen still reacts.
			if(!needsRedraw) break;
			
			settingsCursor = wrapIndex((byte)2, settingsCursor);
		
			if ((keysHeld & 0x101010) != 0)
			{
			    if(settingsCursor == 0) 
                {
                    soundEnabled = !soundEnabled;

                    // Turning sound off stops the player that is playing now.
                    if(!soundEnabled) stopSound(currentSoundId);
                }
                else hintsEnabled = !hintsEnabled;

				requestSound(15);
			}
			else if ((keysHeld & 0x200000) != 0)
			{
				screenState = returnState;
				hudRedraw = 3;
			}

            drawSettings();

       	    break;

        case    6: //ABOUT
            clearScreen();
            if(menuLines == null) menuLines = StringUtil.split(strings[30], "#");
            // Splitting at '#' gives the pages. Key 0x100000 advances, and the next pass wraps
            // past the last page to 0.
            System.out.println(menuLines.length);
            if(aboutPage == menuLines.length) aboutPage = 0;
            drawSoftkeys(51, 56, strings[40]);

            setClipRect(graphics, 0, 104, SCREEN_WIDTH, 127);

            fonts[0].selectPalette(0);
            drawWrappedText(menuLines[aboutPage], 0, scrollY, SCREEN_WIDTH, 512);

            if ((keysHeld & 0x200000) != 0)
            {
                screenState = returnState;
                aboutPage = 0;
            }

            if ((keysHeld & 0x100000) != 0)
            {
                aboutPage++;
            }

            break;
		
		case	7: //HELP
            if(!needsRedraw) break;
            // Key 0x100000 switches to the second page, strings[32], and removes the next-page
            // softkey.
            if((keysHeld & 0x100000) != 0) animTimer = 1;
            clearScreen();
            drawSoftkeys(51,(animTimer == 0 ? 56 : -1), strings[39]);

            setClipRect(graphics, 57, 105, SCREEN_WIDTH, SCREEN_HEIGHT);
            fonts[0].selectPalette(0);
            drawWrappedText(strings[31 + animTimer], 57, 105, SCREEN_WIDTH, 256);

            if ((keysHeld & 0x200000) != 0)
            {
                screenState = returnState;
                hudRedraw = 3;
                animTimer = 0;
            }

			break;

        case	8: //SCORES
            // While gameOverFlag is set the table redraws every frame, so the new entry can blink.
            if(!needsRedraw && !gameOverFlag) break;

            String names = "";
            String scores = "";
            String ranks = "";

            fonts[0].selectPalette(0);

			clearScreen();
            drawSoftkeys(51, -1, strings[109]);

            for (int slot = 0; slot < 7; slot++)
            {
                // Four table bytes form a big-endian int; the masks undo the sign extension of
                // each byte.
                int scoreValue = scoreTable[slot * 10] << 24 & 0xff000000 | scoreTable[slot * 10 + 1] << 16 & 0xff0000 | scoreTable[slot * 10 + 2] << 8 & 0xff00 | scoreTable[slot * 10 + 3] & 0xff;

                // the newly entered score blinks
                if(!gameOverFlag || slot != bestSlot || slot == bestSlot && (System.currentTimeMillis()&1023) < 512)
                {
                    for (int i = 4; i < 10; i++) {
                        scores += (char)(scoreTable[slot * 10 + i]);
                    }
                    ranks += String.valueOf(scoreValue);
                    names += String.valueOf(slot + 1);
                }
                // In drawWrappedText one '^' ends a line and the second yields an empty line, so
                // each entry takes 16 pixels.
                scores += "^^";
                ranks += "^^";
                names += "^^";
            }

			drawWrappedText(names, 13, 110, SCREEN_WIDTH, 0x100);
			drawWrappedText(scores, 62, 110, SCREEN_WIDTH, 0x100);
			drawWrappedText(ranks, 133, 110, SCREEN_WIDTH, 0x100);

			if((keysHeld & 0x200000) != 0)
			{
                gameOverFlag = false;
                animTimer = 0;
				screenState = 19; //menu
                // State 19 then releases everything again and opens the main menu.
                releaseResources(true);

                hudRedraw = 3;
			}

        	break;
		
		case    9: //EXIT
			running = false;
			break;

		// Failure screen. animTimer 0..40 reveals the text, 40 shows a tip, 50 offers a continue
		// and 80 shows the retry menu. drawFailureScreen advances the timer up to 40.
		case   10:
			// At the menu stage nothing changes without a key, so static frames are skipped.
			if (!needsRedraw && animTimer == 80) break;
			
			endRequested = false;
			returnState = 10;

            if (animTimer == 80)
            {
                choiceIndex = wrapIndex((byte)3, choiceIndex);
            }

			if ((keysHeld & 0x101010) != 0)
			{
				if (animTimer >= 40) requestSound(15);
				if (animTimer <= 40)
				{
					if (animTimer == 40)
					{
						needsRedraw = true;

                        // The first select at 40 leads to the menu (80). From the second failure
                        // on, a continue offer (50) comes first, but only while no continue has
                        // been used in this level.
                        if(continueUsed) animTimer = 80;
						else
                        {
                            animTimer = (++continueCount > 1) ? 50 : 80;
                        }
                    }
				}
                else
				{
					// Accepting at 50 spends the continue; the branch below then restarts the
					// level through resetLevel.
					if (animTimer == 50)
					{
                        continueUsed = true;
                    }
                    titleText = null;

                    if (choiceIndex == 0 || animTimer == 50)
                    {
                        resetLevel();
                    }
                    else if (choiceIndex == 1)
                    {
                        returnState = screenState;
                        pendingState = 18;
                        screenState = 21;
                        animTimer = 0;
                    }
                    else if (choiceIndex == 2)
                    {
                        returnState = screenState;
                        pendingState = 19;
                        screenState = 21;                       
                    }
                    else
                    {
                        returnState = screenState;
                        pendingState = 9;
                        screenState = 21;
                    }
				}
			}
			else if ((keysHeld & 0x200000) != 0)
			{
                // Declining the continue offer goes to the retry menu.
                if(animTimer == 50) animTimer = 80;
			}
			
			if (screenState == 10) drawFailureScreen();
			
			break;
			
		// Pause menu. Entries map to states 4, 5, 7, 18, 19 and 9; states 18, 19 and 9 go through
		// confirmation.
		case   11:

            if(!needsRedraw) break;

			returnState = 11;
			
			// exitTimer is held aside so the HUD draws unshifted under the menu.
			if (exitTimer != 0)
			{
				savedExitTimer = exitTimer;
				exitTimer = 0;
			}
		
			reloadTimer = 0;
			
			drawPauseMenu();
			
			menuCursor = wrapIndex((byte)6, menuCursor);
			
			Actor.hero.flashStart = tickCounter - Actor.randomInt(0, 15);
			
			if ((keysHeld & 0x200000) != 0)
			{
				requestSound(15);
				
				clearMessageBar = true;
				
				screenState = 4;
				hudRedraw = 3;
				
				Actor.timeMark = tickCounter - Actor.timeMark;
			}
			else if ((keysHeld & 0x101010) != 0)
			{
				requestSound(15);
				
				screenState = (new byte[]{4, 5, 7, 18, 19, 9})[menuCursor];
				
				if (18 == screenState || 9 == screenState || 19 == screenState)
				{
					returnState = 11;
					pendingState = screenState;
					screenState = 21;
				}
				else if (screenState == 7)
				{
					animTimer = 0;
				}
				
				// Resume clears all key state, so the select press does not also act in the game.
				if (menuCursor == 0)
				{
					keysHeld = 0;
					keysHeldAccumulated = 0;
					
					clearMessageBar = true;
					hudRedraw = 3;
					Actor.timeMark = tickCounter - Actor.timeMark;
				}

				exitTimer = savedExitTimer;
				savedExitTimer = 0;
			}
			
			break;
			
		// Loading. Each frame runs one loadStage step and draws a bar. For example step 33 shows
		// 50% with the bar at y 33*113/66+158 = 214.
		case   12: //LOAD
			
			if (needsRedraw || loadStep <= 1)
			{
                clearScreen();
                fonts[0].selectPalette(0);
                drawWrappedText(titleText, 0, 30, SCREEN_WIDTH, 0x200);

				needsRedraw = false;
			}
			
			if (loadStep > 0)
			{
				setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.setColor(0);
				graphics.fillRect(0, 155, SCREEN_WIDTH, SCREEN_HEIGHT);
				
				flashCounter = loadStep * 113/66 + 158;

                animations[33].draw(0,SCREEN_WIDTH/2,flashCounter-2,false,false);

                setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                fonts[0].selectPalette(4);

                drawWrappedText("LOADING...",82,flashCounter,SCREEN_WIDTH,0x100);
                drawWrappedText((loadStep * 100/66) + "%",0,flashCounter,158,0x300);

                flashCounter = 0;
			}
			
			// loadStage switches to the game at step 66 and sets loadStep to -2. The increment
			// below then leaves -1, so the next load starts with an idle frame.
			loadStage();
			
			loadStep++;
			
			runGarbageCollection();
			
			break;
			
		// Level clear. The effect animation plays with the world stopped. After it finishes, the
		// closing iris grows 3 pixels per frame, and once animTimer passes 123 the tally screen
		// starts.
		case   13:
			
			if (animTimer == 0 && effects.animId != 12)
			{
				effects.posX = 120 << 8;
				effects.posY = 120 << 8;
				effects.setState(0x0C, 1);
				
				worldRunning = false;
				inputBlocked = true;
			}
			
			// After the canvas was hidden the tile buffer is rebuilt once, through updateGame.
			if (viewDirty)
			{
				updateGame();
			}
			
			if (effects.finished)
			{
				if (animTimer > 0x7b)
				{
					screenState = 14;
					needsRedraw = false;
					
					hudRedraw = 3;
					exitTimer = 0;
					
					animTimer = 0;
				}
				
				transitionScreen(true);
			}
			else
			{
				updateGame();
				requestSound(13);
			}
			
			effects.render(0, 0);
			effects.tick();
			
			break;
			
		case   14:
			updateTallyScreen();
			break;
			
       // Level select, reached by a cheat. Select loads the score table, uses "Aaa" as the name,
       // opens the whole table for a new entry and starts the chosen level's intro.
       case   15: //LEVEL SELECT (cheat)

            if(!needsRedraw) break;

            if((keysHeld & 0x200000) != 0)
            {
                screenState = 19;
            }
            else if ((keysHeld & 0x101010) != 0)
            {
                handleScores(false);

                requestSound(15);
				nameChars[0] = 'A';
                nameChars[1] = nameChars[2] = 'a';
				playerName = String.valueOf(nameChars);
                gameOverFlag = false;
                bestSlot = 6;

                screenState = 18;
                worldIndex = levelCursor;
            }
            levelCursor = wrapIndex((byte)10, levelCursor);

			drawLevelSelect();

			break;

        case   16: //NAME ENTRY

            updateNameEntry();

        	break;

		case   18: //LEVEL INTRO
            // Select, or level 9 at once, starts loading. Back asks for confirmation to return to
            // the menu.
            if (worldIndex != 9 && (keysHeld & 0x101010) == 0)
			{
				if ((keysHeld & 0x200000) != 0)
				{
                    returnState = 18;
                    pendingState = 19;
                    screenState = 21;
                    endingImage = null;
                }
				else drawLevelIntro();

                break;
            }

            requestSound(15);
			
			screenState = 12;

            needsRedraw = true;
            endingImage = null;
			releaseResources(true);

			break;
			
		// Every return to the main menu passes through here, so all level resources are freed
		// first.
		case   19: //MAIN MENU
			
			releaseResources(true);
			
			screenState = 3;
			
			break;
		
	   case   20: //ENDING
         // The first 20 frames, or any redraw, play effect 14 and show the ending image once the
         // effect is done. After that comes a text page whose select leads to more games if any
         // are available, and otherwise to the menu.
         if(frameCounter < 20 || needsRedraw)
         {
                if (14 != effects.animId)
                {
                    try {
                        endingImage = Image.createImage("/ending.png");
                    } catch (Exception e) { }
                    
                    effects.setState(14,1);
                    effects.posX = 120 * 256;
                    effects.posY = 30 * 256;
                }

                clearScreen();

                if(effects.finished)
                {
                    fonts[0].selectPalette(0);
                    drawWrappedText(strings[131], 0, 80, SCREEN_WIDTH, 0x200);

                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawImage(endingImage, 120, 126, 17);
                }

                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                effects.render(0,0);

                frameCounter++;
         }

         if(frameCounter >= 20)
         {
            graphics.setClip(0,0,SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            
            fonts[0].selectPalette(0);
            drawWrappedText(strings[144], 0, 106, SCREEN_WIDTH-10, 0x200);
            drawSoftkeys(-1, 55, null);

            if((keysHeld & 0x101010) != 0)
            {
                if(moreGames.hasAvailable())
                {
                    moreGames.refresh();
                    screenState = 22;
                    break;
                }
                screenState = 3;
            }

         }

         break;

         // Confirmation. The text depends on the pending state. Key 0x200000 cancels back to
         // returnState, and a failure screen resumes at its menu stage. Key 0x100000 accepts.
         case 21 : {

            fonts[0].selectPalette(0);

            clearScreen();

            int textIndex;

            if (19 == pendingState)
            {
                textIndex = 122;
            }
            else if (9 == pendingState)
            {
                textIndex = 121;
            }
            else
            {
                textIndex = 123;
            }

            drawWrappedText(strings[textIndex], 0, 128, SCREEN_WIDTH, 0x200);
            drawSoftkeys(49, 50, null);

            fonts[0].selectPalette(0);

            if((keysHeld & 0x200000) != 0)
            {
                if(returnState == 10) animTimer = 80;

                screenState = returnState; 
            }
            else if ((keysHeld & 0x100000) != 0)
            {

              screenState = pendingState;

              if(screenState == 9) running = false;

            }

            break;
         }
		 
		case 22:

			moreGames.paint(graphics);
			moreGames.handleKeys(keysHeld);
			
			// The more-games page consumes the keys, so held keys do not carry over.
			keysHeldAccumulated = 0;

			break;

		default:
			break;
		}
		
		updateCheatCode();
	}
	
	/**
	 * '#' (key code 35) in the menu or game arms the detector. The next key picks the row whose
	 * first entry it matches, and the same press also counts as that entry. Each later key must
	 * match the row's next entry, or the sequence is dropped. For example, '#' then 1 * * 1
	 * completes row 0.
	 */
	public final void updateCheatCode() {
		
		if((keysHeld & 0x80000) != 0)
        {
            if (screenState == 3 || screenState == 4)
            {
                cheatPending = true;
                cheatIndex = 0;
                cheatActive = -1;
            }
        }
        else if(cheatPending && keysHeld != 0)
        {
            if(cheatActive == -1)
            {
                int tableIndex = 0;

                for (; tableIndex < tabCount; tableIndex++)
                {
                    if ((keysHeld & cheatTable[tableIndex][0]) != 0)
                    {
                        cheatActive = tableIndex;
                        break;
                    }
                }

                // A key that starts no row ends the attempt.
                if (tableIndex == tabCount)
                {
                    cheatPending = false;
                    return;
                }
            }

            if ((keysHeld & cheatTable[cheatActive][cheatIndex]) != 0)
            {
                if(cheatIndex == cheatTable[cheatActive].length-1)
                {
                    cheatPending = false;

                    // Row 3 opens level select, and only from the main menu.
                    if (3 == cheatActive && 3 == screenState)
                    {
                        screenState = 15;
                        return;
                    }
                    else if (3 == cheatActive) return;

                    cheatOn[cheatActive] = !cheatOn[cheatActive];

                    if(cheatActive == 0)
                    {
                        cheatFlags ^= 256;
                    }
                    cheatFlags |= 266;
                }
                else cheatIndex++;
            }
            else cheatPending = false;
        }

        // Enabled cheats run on every game frame. Cheat 0 keeps refilling, while cheats 1 and 2
        // switch themselves off on their first run.
        if(screenState == 4)
        {
            for(int idx = 0; idx < tabCount; idx ++)
            {
                if(cheatOn[idx]) applyCheat(idx);
            }
        }

        // The banner shows while the low byte of cheatFlags counts down.
        if((cheatFlags & 255) > 0)
        {
            cheatFlags--;

			setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fonts[0].selectPalette(5);
            drawWrappedText("Cheat", 0, 32, SCREEN_WIDTH, 0x100);
        }
	}
	
	/**
	 * Applies one cheat: 0 refills health and ammo (and the partner's health and ammo stock), 1
	 * calls Actor.resetState once, and 2 sets the score to the current tier's threshold.
	 */
	private final void applyCheat(int index)
	{
		switch (index)
		{
			case 0:
				Actor.hero.health = Actor.hero.maxHealth;
				Actor.hero.rounds = 0x1e;
				Actor.hero.magazines = Actor.ammoStock;
				Actor.hero.grenades = Actor.grenadeLoad;
				
				Actor.gunRounds = Actor.gunLoad;
				Actor.rockets = Actor.rocketLoad;
				
				if (Actor.partner != null)
				{
					Actor.partner.health = Actor.partner.maxHealth;
					Actor.ammoStock = 5;
					return;
				}
				
				break;
				
			case 1:
	            Actor.resetState();
				cheatOn[1] = !cheatOn[index];
				return;
		
			case 2:
				cheatOn[2] = !cheatOn[index];
				
				// The threshold of tier t is tierScores[t]*800. The index is clamped to the last
				// tier, so this works at the top tier too.
				Actor.score = Hero.tierScores[Hero.tier < Hero.tierScores.length ? Hero.tier : Hero.tierScores.length - 1] * 800;
				
				break;

			default:
				break;
		}
	}
	
	/**
	 * Frees level state. With clearAll false, the hero, partner, effects, the hero's actor slot
	 * and animations 1, 13, 29 and 30 survive, for the tally screen. Actor.hero must then be set,
	 * because its index is read. All image slots are always cleared.
	 */
	public static final void releaseResources(boolean clearAll) {
		
		int index;
		
		frameCounter = 0;
		
		for(index = 0; index < spriteCount; index++)
		{
			objectData[index] = null;
		}
		
		objectData 			= null;
		spriteCount 	     	= 0;
		
		worldRunning		     	= true;
		
		if(activeBoss != null)
		{
			activeBoss.dispose();
			activeBoss = null;
		}
		
		if(clearAll && effects != null)
		{
			effects.dispose();
			effects = null;
		}
		
		if(clearAll && Actor.hero != null)
		{
			Actor.hero.dispose();
			Actor.hero = null;
		}
		
		if(Actor.fixedActor != null)
		{
			Actor.fixedActor.dispose();
			Actor.fixedActor = null;
		}
		
		if(Actor.tempActor != null)
		{
			Actor.tempActor.dispose();
			Actor.tempActor = null;
		}
		
		if(clearAll && Actor.partner != null)
		{
			Actor.partner.dispose();
			Actor.partner = null;
		}
		
		if(actors != null)
		{
			for(index = 0; index < actors.length; index++)
			{
				// In a partial release the hero's own slot is kept, but every draw-list slot is
				// still cleared.
				if(actors[index] != null && (clearAll || index != Actor.hero.index))
				{
					actors[index].dispose();
				}
				actorDrawOrder[index] = null;
			}
			actors = null;
		}
		
		actorDrawOrder = null;
		
		spriteIndex	 = null;
		levelEnded		 = false;
		
		sceneData			 = null;
		spriteBackup		 = null;
		
		for(index = 0; index < images.length; index++)
		{
			images[index] = null;
		}
		
		// animations 1, 13, 29 and 30 survive a partial release
		for(index = 0; index < 33; index++)
		{
			if(animations[index] != null && (clearAll || (index != 1 && index != 30 && index != 13 && index != 29)))
			{
				animations[index].release();
				animations[index] = null;
			}
		}
		
		tileSheet 		 = null;
		tileSheetAlt 		 = null;
		levelData 		 = null;
		mapImage   			 = null;
		mapGraphics 		 = null;
		
		// Score and weapon stock are reset only for a full release, so the tally screen can still
		// show them.
		if(clearAll)
		{
			Actor.score 		 = 0;
			Actor.scoreBackup 	 = 0;
			Actor.ammoLevel 	 = 0;
			Actor.ammoShown 	 = 0;
			Actor.gunRounds 	 = 0;
			Actor.rockets 	 = 0;
		}
		
		Actor.cachedObject 	 = null;
		
		lightning		 = false;
		inputBlocked	 = false;
		Hero.armed		 = false;
		animTimer 	 = 0;
		
		Actor.dirtyFlag		 = false;
		
		continueUsed	 = false;
		continueCount	 = 0;
		
		Actor.focusIndex		 = -1;
		
		flashCounter        				 = 0;
		
		markerCoords		 = null;
		
		runGarbageCollection();
	}
	
	private static final void clearScreen() {
		
		setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}
	
	/**
	 * Iris: black bars animTimer wide at the left and right, and animTimer*320/240 high at the top
	 * and bottom. Closing grows it by 3 per frame, and opening shrinks it. At 120 the bars cover
	 * the screen, so opening from 120 takes 40 frames.
	 */
	private static final void transitionScreen(boolean closing) {
		
		graphics.setColor(0x000000);
		
		setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		graphics.fillRect(0, 0, animTimer, SCREEN_HEIGHT);
		graphics.fillRect(SCREEN_WIDTH - animTimer, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		graphics.fillRect(animTimer, 0, SCREEN_WIDTH - animTimer, animTimer * SCREEN_HEIGHT/SCREEN_WIDTH);
		graphics.fillRect(animTimer, SCREEN_HEIGHT - animTimer * SCREEN_HEIGHT/SCREEN_WIDTH, SCREEN_WIDTH - animTimer, SCREEN_HEIGHT);
		
		if (closing)
		{
			animTimer += 3;
		}
		else
		{
			animTimer -= 3;
			
			// When fully open, the fade ends and the HUD is redrawn over the area the bars
			// covered.
			if (animTimer < 0)
			{
				animTimer = 0;
				hudRedraw = 3;
				
				fadeActive = false;
			}
		}
	}
	
	/**
	 * One loading step per call. Even steps from 6 to 58 each load one image, and odd steps mostly
	 * idle. strings is null from step 0 until step 64, so the loading screen uses only titleText
	 * and literals.
	 */
	private static final void loadStage()
	{
		if(loadStep == 0)
		{
            // The tip is picked before strings is dropped.
            titleText = strings[67 + Actor.randomInt(0, 6)];
			releaseResources(true);
			strings = null;

			animSkipped = new boolean[29];
			
			for(int idx=0;idx<levelSpriteMap[worldIndex].length;idx++)
			{
				animSkipped[levelSpriteMap[worldIndex][idx]] = true;
			}
			
			imageSkipped = new boolean[31];
			for(int idx=0;idx<levelSpriteList[worldIndex].length;idx++)
			{
				imageSkipped[levelSpriteList[worldIndex][idx] - 146] = true;
			}
		}
		else if(loadStep == 2)
		{
			try
			{
				// pf.bin entry by world: 0..2 keep their number, 3..8 use number minus one, and 9
				// uses entry 5. For example worlds 2 and 3 share entry 2.
				openResource("/pf.bin",worldIndex == 9 ? 5 : (worldIndex <= 2 ? worldIndex : worldIndex - 1));	
				tileSheetId = dataStream.readUnsignedShort();
				tileSheetAltId = dataStream.readUnsignedShort();
				mapWidth = dataStream.readUnsignedShort();
				mapHeight = dataStream.readUnsignedShort();
				
				// Four header shorts take 8 bytes, and the rest of the entry is the
				// 2-byte-per-cell tile map.
				pixelWidth = mapWidth <<4;
				pixelHeight = mapHeight << 4;
				
				pixelLimitX = pixelWidth<<8;
				pixelLimitY = pixelHeight<<8;
				
				levelData = new byte[resourceLength-8];
				
				dataStream.readFully(levelData);
				closeResource();
			}
			catch (Exception exception)
			{
			}
			// Bitmap ids 172..176 are tile sheets, and only the two named in the map header are
			// loaded.
			for(int idx = 172; idx < 177; idx ++)
			{
				if(idx != tileSheetId && idx != tileSheetAltId) imageSkipped[idx - 146] = true;
			}
		}
		else if(loadStep == 4 && worldIndex == 9)
		{
			mapImage = Image.createImage(120, 240);
			mapGraphics = mapImage.getGraphics();
			
			setClipRect(mapGraphics, 0, 0, 120, 240);
			
			animTimer = 0;
		}
		else if(loadStep >= 6 && loadStep < 14)
		{
			// Even steps 6..12 give image index 2..5, which builds the pack into slot 26..29, that
			// is bitmap ids 172..175. A pack is therefore built only when it is one of the map's
			// tile sheets.
			int imgIdx = loadStep / 2 - 1;
			
			if(loadStep % 2 == 0 && !imageSkipped[imageIds[imgIdx]])
			{
				loadImageResource(imgIdx);
				
				if(imgIdx == 2)
				{
					final byte[] palettes = {0, 0, 1, 0, 1, 2, 0};
					loadLevelImage(imageIds[imgIdx], palettes[worldIndex-3]);
				}
				else loadLevelImage(imageIds[imgIdx], ((imgIdx == 3 && worldIndex < 2) || (imgIdx != 3 && worldIndex != 0) ? 0 : 1));
				
				imageSource = null;
                imageBuffer = null;
			}
		}
		else if(loadStep >= 14 && loadStep < 60)
		{
			// Steps 14..59 cover the 23 ids of spriteIdList: (59-14)/2 = 22 is the last index.
			int spriteIdx = (loadStep - 14) / 2;
			
			if(loadStep % 2 == 0 && !imageSkipped[spriteIdList[spriteIdx] - 146])
			{
				loadBitmap(spriteIdList[spriteIdx]);
			}
		}
		else if(loadStep == 60)
		{
			imageSkipped = null;
			extraStrings = null;
			
			tileSheet= images[tileSheetId-146];
			tileSheetAlt = images[tileSheetAltId-146];
			
			tilesPerRow = tileSheet.getWidth()/16;
			
            // Loads any missing animations and releases those that levelSpriteMap marks for this
            // world.
            loadAnimations(false);
            animSkipped = null;
		}
		else if(loadStep == 62)
		{
			try
			{
				openResource("/scene.bin",worldIndex);
				
				sceneData = new byte[resourceLength];
				// Entry worldIndex is the scene. The skip then moves from the end of that entry to
				// the end of entry 9 (table bytes 18..19), where the shared object-data block
				// begins.
				dataStream.readFully(sceneData);
				
				dataStream.skip(readUnsignedShort(resourceIndex,18) - readUnsignedShort(resourceIndex,worldIndex * 2));
			    
				spriteCount = dataStream.readShort();
				// spriteLoad must exist before loadLevelObjects, which marks the object entries
				// that this scene uses.
				spriteLoad = new boolean[spriteCount];
				loadLevelObjects();
				
				if(worldIndex < 9) effects = new Actor(30, 0);
				
				objectData = new byte[spriteCount][];
				for(int index1 = 0; index1 < spriteCount; index1++)
				{
					int dataSize = dataStream.readShort();
					
					// Unneeded object entries are skipped over, but their size is still read so
					// the stream stays aligned.
					if(spriteLoad[index1])
					{	
						objectData[index1] = new byte[dataSize];
						dataStream.readFully(objectData[index1], 0, dataSize);
					}
					else dataStream.skip(dataSize);

				}
				spriteLoad = null;
				closeResource();
				
			} catch (Exception exception) {
				return;
			}
		}
		else if(loadStep == 64)
		{
			loadStrings();
			loadSounds(-1);
		}
		else if(loadStep == 66)
		{
			// Restores tier and score, snapshots them for retries, and copies sceneData so that
			// resetLevel can rebuild the level.
			loadProgress(false, false);
			saveProgress(true);
			backupSprites(true);
			
			Actor.scoreMark = Actor.score;
			Actor.resetAll(true);
			
			// Game frames start with a 120-pixel iris that opens, except in level 9.
			loadStep = -2;
			
			if (worldIndex == 9) animTimer = 0;
			else
			{
				animTimer = 120;
				fadeActive = true;
			}
			
			if(playerName == null) playerName = strings[104];
			Hero.loadTier();
			
			screenState = 4;
			
			titleText = null;

            // Clears any messages left from the last level.
            queueCommand(2, null, 0);
		}
	}

	/**
	 * Moves a cursor by one on the back or forward keys and wraps it into 0..count-1. The main
	 * menu uses the 4/6 keys (codes 52 and 54, or 3 and 4), and other screens use 2/8 (codes 50
	 * and 56, or 1 and 2). For example count 3, current 0 and back gives (-1+3)%3 = 2.
	 */
	private final static byte wrapIndex(byte count, byte current) {
		
		if((keysHeld & (screenState == 3 ? 0x804 : 0x201)) != 0) {
			current--;
            cursorOffset = -1;
		} else if((keysHeld & (screenState == 3 ? 0x2008 : 0x8002)) != 0) {
			current++;
            cursorOffset = 1;
		}
		return (byte)((current + count) % count);
	}
	
	private static final void drawMenu(byte[] ids, byte selected)
    {
		clearScreen();

		graphics.drawImage(splashImage, 0, 0, 20);
		animations[33].draw(0,120,270,false,false);

		setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		fonts[0].selectPalette(4);
		
		int idxPrev = (selected - 1 + ids.length) % ids.length;
		int idxCur = selected % ids.length;
		int idxNext = (selected + 1) % ids.length;

		// the selected entry is centred, its neighbours are drawn on either side
		int left = SCREEN_WIDTH - (drawString(ids[idxCur], 0, 272, SCREEN_WIDTH, 0x200) & 0xffff) >> 1;
		int right = SCREEN_WIDTH - left;

		drawString(ids[idxNext], right + 8, 272, SCREEN_WIDTH/2 + left - 8, 0x100);
		drawString(ids[idxPrev], -SCREEN_WIDTH/2, 272, SCREEN_WIDTH/2 + left - 8, 0x300);

		animations[33].draw(2, left - 4, 271, false, false);
		animations[33].draw(2, right + 4, 271, false, false);

		animations[33].draw(4, 4, 312, false, false);
    }
	
	/**
	 * Strings that start with "***" are drawn without the prefix in palette 1. While the
	 * more-games page reports it is not stored, a 'new' badge also shows on 11 of every 21 calls.
	 */
	public static final int drawString(final int index, final int x, final int y, final int width, final int justify)
	{
		if(strings[index].startsWith("***"))
		{
			fonts[0].selectPalette(1);
			int end = drawWrappedText(strings[index].substring(3), x, y, width, justify);	
			fonts[0].selectPalette(4);
            
			hitCount++;
			
			if(!moreGames.isStored() && hitCount > 10)
			{
				if(hitCount > 20) hitCount = 0;
				
				switch(justify)
				{
					case 0x100:
						graphics.drawImage(moreGames.imgNew, x + (SCREEN_WIDTH-x)/2, 267, 33);
						break;
					case 0x200:
						graphics.drawImage(moreGames.imgNew, SCREEN_WIDTH/2, 267, 33);
						break;
					case 0x300:
						graphics.drawImage(moreGames.imgNew, (x+width)/2, 267, 33);
						break;
					default:
						break;
				}
			}
			
			return end;
		}
		return drawWrappedText(strings[index], x, y, width, justify);
	}
	
	/**
	 * Ten rows 11 pixels apart from y 107, with the arrow on levelCursor.
	 */
	private static final void drawLevelSelect()
	{
		clearScreen();
        fonts[0].selectPalette(0);

        for(int idx = 0; idx < 10; idx++)
        {
            drawWrappedText( strings[44] + "  " + (idx + 1), SCREEN_WIDTH/2-30, 107 + idx*11, SCREEN_WIDTH, 0x100);
        }

        int cursorY = levelCursor*11 + 107;

        animations[33].draw(3,80,cursorY,false,false);
        drawSoftkeys(51, 53, strings[35]);
	}
	
	/**
	 * Pause screen: the HUD is redrawn in full, six entries sit from y 114, and the score header
	 * shows the next tier threshold while tier is below 4.
	 */
	private static final void drawPauseMenu()
	{
        graphics.fillRect(0, 272, SCREEN_WIDTH, 48);
		hudRedraw = 3;
		drawHud();
		
		setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0);
		graphics.fillRect(0, 0, SCREEN_WIDTH, 272);
		
		fonts[0].selectPalette(0);
		for(int idx = 0; idx < 6; idx++)
		{
			drawWrappedText(strings[80+idx], SCREEN_WIDTH/2-30, 114 + idx*11, SCREEN_WIDTH, 0x100);
		}
		
		animations[33].draw(3,80,menuCursor * 11 + 114 + cursorOffset,false,false);

        animations[33].draw(1, SCREEN_WIDTH/2, 272, false, false);
		drawSoftkeys(51, 53, null);

		//SCORE
		fonts[0].selectPalette(0);
		drawWrappedText(strings[105], SCREEN_WIDTH-66, 8, SCREEN_WIDTH, 0x100);
		if(Hero.tier < 4) drawWrappedText(strings[56], SCREEN_WIDTH-66, 18, SCREEN_WIDTH, 0x100);
		fonts[0].selectPalette(2);
		drawWrappedText(String.valueOf(Actor.score), 0, 8, SCREEN_WIDTH-8, 0x300);
		
		if(Hero.tier < 4) drawWrappedText(String.valueOf(Hero.tierScores[Hero.tier] * 800), 0, 18, SCREEN_WIDTH-8, 0x300);
		
		animations[33].draw(1, SCREEN_WIDTH/2, 18, false, false);
	}
	
	/**
	 * Tally by frameCounter. From 15 to 24 the marker animates, at 36 the labels appear, from 60
	 * to 89 coins move into the score, and at 90 the rank shows. Select before 60 jumps to 90 with
	 * all coins added. Select after that goes on once the coins are gone and no rank badge is
	 * moving.
	 */
	private static final void updateTallyScreen()
	{
		if(null == endingImage)
		{
			// The partial release keeps the hero and effects, which are then posed here.
			releaseResources(false);
			
			try
        	{
        		endingImage = Image.createImage("/bmap" + (levelNumbers[worldIndex]-1) + ".png");
        		
				// The release cleared all image slots, so bitmap 171 is reloaded for the tally
				// graphics.
				if(images[25] == null) loadBitmap(146+25);
			}
	        catch(Exception e) {}

			frameCounter = 0;

			rankRaised = false;

			Actor.hero.setState(61,2);

			Actor.hero.posX = 8448;
			Actor.hero.posY = 47872;
        	Actor.hero.hidden = false;

			effects.posX = 128000;
			effects.posY = 128000;

			viewTileX = 33;
			countStep = Actor.coins/15;
			if(countStep < 15) countStep = 15;
			clearScreen();
		}

		if(0 == Actor.coins && (!rankRaised || 33 == viewTileX) && frameCounter >= 90)
		{
			setClipRect(graphics, 0, 87,SCREEN_WIDTH,SCREEN_HEIGHT);
			graphics.setColor(0);
			graphics.fillRect(0, 266-7, SCREEN_WIDTH, 12);
            drawSoftkeys(-1, 55, strings[45] + "  " + levelNumbers[worldIndex]);
		}
		else
        {
            graphics.setColor(0);
            graphics.fillRect(0, 266-7, SCREEN_WIDTH, 12);
            drawSoftkeys(-1, 54, strings[45] + "  " + levelNumbers[worldIndex]);
        }

		if((keysHeld & 0x101010) != 0)
		{
			if(frameCounter < 60)
			{
				Actor.score += Actor.coins;
				Actor.coins = 0;
				
				frameCounter = 90;
			}
			else if(0 == Actor.coins && (!rankRaised || 33 == viewTileX))
			{
				endingImage = null;

				// After level 0 the whole table is searched. Later levels search only down to this
				// run's slot, so the run's entry moves up instead of being added twice.
				if(worldIndex == 0) bestSlot = 6;
				handleScores(true);
				
				if(worldIndex == 8)
				{
					// Saving a zero first name character after the last level leaves no save that
					// can be continued.
					nameChars[0] = 0;
					screenState = 20;
				}
				else screenState = 18;

				frameCounter = 0;
				
				worldIndex++;
				
				rankRaised = false;

				// Saves progress with worldIndex already set to the next level.
				loadProgress(true, false);

				return;
			}
		}
 
		if(frameCounter < 24 || needsRedraw)
		{
			setClipRect(graphics, 0, 87, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(0);
			graphics.fillRect(0, 87, SCREEN_WIDTH, 129+43);
			graphics.drawImage(endingImage, 0, 87, 20);

			if(frameCounter >= 15 && 0 != worldIndex && 2 != worldIndex)
			{
                // Marker frames 6 to 10: (frameCounter-15)/2 is added to 6, and the counter is
                // capped at 24.
                animations[33].draw(6 + ((frameCounter > 24 ? 24 : frameCounter) - 15)/2, spriteCoords[worldIndex * 2], spriteCoords[worldIndex * 2 + 1],false,false);
			}
			else if(0 == worldIndex || 2 == worldIndex)
			{
                // Worlds 0 and 2 skip the marker animation and the wait before the labels.
                frameCounter = 36;
			}
            
            animations[33].draw(10, spriteCoords[linkIndices[worldIndex * 2] * 2], spriteCoords[linkIndices[worldIndex * 2] * 2 + 1], false, false);
			animations[33].draw(10, spriteCoords[linkIndices[worldIndex * 2 + 1] * 2], spriteCoords[linkIndices[worldIndex * 2 + 1] * 2 + 1], false, false);				
		}
		
		setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0);
		
		graphics.fillRect(0, 0, SCREEN_WIDTH, 35);
		graphics.fillRect(0, 46, SCREEN_WIDTH, 7);
		
		graphics.fillRect(0, 169, 81, 62+2);
		
		graphics.fillRect(131, 169, SCREEN_WIDTH, 8);
		graphics.fillRect(131, 169+20, SCREEN_WIDTH, 8);

        Actor.hero.render(0, 0);
        
        animations[13].draw(8 + Hero.tier, viewTileX, 189, false, false);

		// The rank badge slides left 6 pixels per frame and stops at 33. From 58 it takes five
		// frames: 52, 46, 40, 34, 33.
		viewTileX -= 6;
		if(viewTileX < 33) viewTileX = 33;

		setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		fonts[0].selectPalette(0);

		if(frameCounter == 36 || needsRedraw && frameCounter > 36 || rankRaised)
		{
			if(33 == viewTileX) rankRaised = false;
			graphics.fillRect(81, 169, 76, 24);
			drawWrappedText(strings[105], 81, 169, SCREEN_WIDTH, 0x100);
			drawWrappedText(strings[106], 81, 169+20, SCREEN_WIDTH, 0x100);

			drawWrappedText(strings[107], 81, 240-1, SCREEN_WIDTH, 0x100);
			
			graphics.setClip(0,0,SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(0x00330D);
			graphics.drawLine(81,177,225,177);
			graphics.drawLine(81,197,225,197);
			graphics.drawLine(81,269-1-12,225,269-1-12);
		}
		
		if(frameCounter >= 36 || needsRedraw && frameCounter > 90)
		{
			drawWrappedText(String.valueOf(Actor.score)
			+ (Hero.tier >= 4 ? "" : "/" + String.valueOf(Hero.tierScores[Hero.tier] * 800)), 131, 169, SCREEN_WIDTH, 0x100);
			drawWrappedText(String.valueOf(Actor.coins), 131, 169 + 20, SCREEN_WIDTH, 0x100);
			
			if(frameCounter >= 36 && frameCounter < 90)
			{
				if(Actor.coins < countStep) countStep = Actor.coins;
				if(0 < countStep)
				{
					if(frameCounter >= 60)
					{
						Actor.coins -= countStep;
						Actor.score += countStep;
					}
				}
				else frameCounter = 90;

				if(Hero.tier < 4 && Actor.score >= Hero.tierScores[Hero.tier] * 800)
				{
					rankRaised = true;
					viewTileX = 58;
					Actor.hero.setState(61,1);

					effects.setState(13,1);
					effects.posX = 120 << 8;
					effects.posY = 44032;
				}
			}
		}
		
		if(frameCounter == 90 || needsRedraw && frameCounter > 90)
		{
			// Flag 0x1100 uses the digit font, whose glyphs cover '+' to '>', for the character 58
			// plus the level rank.
			drawWrappedText(String.valueOf((char)(58+Actor.levelRank())),155,219, SCREEN_WIDTH, 0x1100);
			drawWrappedText(strings[98 + Actor.levelRank()],131,247, SCREEN_WIDTH, 0x100);
		}
		
		if (rankRaised && 90 == frameCounter) Hero.loadTier();
		
		if(frameCounter % 4 == 0) effects.render(0, 0);
		if(Actor.hero.finished) Actor.hero.setState(61,2);

		needsRedraw = false;
		
		// Caps the counter so that incrementing it never overflows.
		if(++frameCounter > (1 << 15)*30) frameCounter = ((1 << 15)*30);

        drawHud();
    }
	
	/**
	 * Phases by animTimer. If the hero is still alive, only strings[88] is drawn. Otherwise the
	 * level's failure line appears at 10, rank and name at 20, and strings[87] at 30. The menu,
	 * continue offer or tip is added according to the phase.
	 */
	private static final void drawFailureScreen()
	{
		clearScreen();
		
		if(animTimer == 0) titleText = strings[74 + Actor.randomInt(0,5)];
		
		if(animTimer != 50)
		{
			if(Actor.hero.health > 0)
			{
                fonts[0].selectPalette(0);
                drawWrappedText(strings[88], 0, 135, SCREEN_WIDTH, 0x200);
			}
			else
			{
				if(animTimer >= 10)
				{
                    fonts[0].selectPalette(3);

					String str = strings[89 + worldIndex];
					
					// The failure line is the text between the first and second "^^" in the
					// level's text.
					int start = str.indexOf("^^") + 2;

                    drawWrappedText(str.substring(start, str.indexOf("^^", start)), 0, 120, SCREEN_WIDTH, 0x200);
				}
				
				if(animTimer >= 20)
				{
                    fonts[0].selectPalette(0);
                    // Three characters of strings[61] per tier form the rank abbreviation placed
                    // before the name.
                    drawWrappedText(strings[61].substring(Hero.tier*3, Hero.tier*3+3) + ". " + playerName.trim(), 0, 135, SCREEN_WIDTH, 0x200);
				}
				
				if(animTimer >= 30)
				{
					fonts[0].selectPalette(2);
                    drawWrappedText(strings[87], 1, 135+16, SCREEN_WIDTH, 0x200);
				}
			}
		}
		
		if(animTimer == 80)
		{
			fonts[0].selectPalette(0);
			drawWrappedText(strings[86], 82, 175, SCREEN_WIDTH, 256);
			
			// The menu has three rows at 175, 186 and 197; rows 1 and 2 are shifted by menuOffset.
			for (int l = 1; l < 3; l++)
            {
                drawWrappedText(strings[82 + l], 82, 175 + l * 11 + menuOffset, SCREEN_WIDTH, 256);
            }
            int arrowY;
            if(choiceIndex > 0)
            {
                arrowY = choiceIndex*11 + menuOffset + 175 + cursorOffset;
            }
            else
            {
                arrowY = choiceIndex*11 + 175 + cursorOffset;
            }
			
            animations[33].draw(3,72,arrowY,false,false);
        }
		else if(animTimer == 50)
		{
			fonts[0].selectPalette(0);
            drawWrappedText(strings[110], 0, 151, SCREEN_WIDTH, 0x200);
        }
		else if(animTimer == 40)
		{
			fonts[0].selectPalette(0);
            drawWrappedText(titleText, 0, 165, SCREEN_WIDTH, 0x200);
		}
		
		int softkeyRight = -1;
		int softkeyLeft = -1;
		if(animTimer < 40)
		{
			++animTimer;
		}
		else if(animTimer == 50)
		{
			softkeyRight = 49;
			softkeyLeft = 50;
		}
		else
		{
			softkeyLeft = 53;
		}
		drawSoftkeys(softkeyRight, softkeyLeft, strings[59]);
	}
	
	private static final void drawSettings()
	{
		clearScreen();
		fonts[0].selectPalette(0);

		int y = 150;

		for(int idx = 0; idx < 2; idx++)
		{
			drawWrappedText(strings[42 + idx], 55, y, 130, 0x100);
			drawWrappedText(strings[idx == 0 && soundEnabled || idx == 1 && hintsEnabled ? 47 : 48], 55, y, 130, 0x300);
			y += 11;
		}

		animations[33].draw(3, 42, settingsCursor * 11 + 150 + cursorOffset, false, false);
		drawSoftkeys(51, 58, strings[37]);
	}
	
	/**
	 * Draws an optional title banner at y 35 and the softkey bar at y 272. leftKey text is
	 * left-aligned at x 5, and rightKey text is right-aligned to end at x 238. -1 means no key.
	 */
	public static final void drawSoftkeys(int rightKey, int leftKey, String title) {

        // Animation 33 needs bitmap 146, and releaseResources may have cleared it, so it is
        // reloaded on demand.
        if(animations[33].image == null)
        {
            loadBitmap(146);
            animations[33].loadImage();
        }

        if(title != null)
        {
            animations[33].draw(0, SCREEN_WIDTH/2, 35, false, false);
            setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fonts[0].selectPalette(4);
            drawWrappedText(title, 0, 35 + 2, SCREEN_WIDTH, 0x200);
        }

		if (leftKey != -1 || rightKey != -1)
        {
            fonts[0].selectPalette(2);

            animations[33].draw(1,SCREEN_WIDTH/2,SCREEN_HEIGHT - 48, false, false);

            if(leftKey != -1)
            {
                setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawWrappedText(strings[leftKey], 5, 263, SCREEN_WIDTH-5, 0x100);
            }
            if(rightKey != -1)
            {
                setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawWrappedText(strings[rightKey], 0, 263, SCREEN_WIDTH-2, 0x300);
            }
        }
	}
	
	/**
	 * Level intro: a full release, then the map image and the intro jingle. The text and softkeys
	 * are drawn on redraw frames, and the current marker blinks 3 frames out of every 6.
	 */
	public final void drawLevelIntro()
	{
		if(needsRedraw) clearScreen();
		
		if(endingImage == null)
		{
			splashImage = null;
			releaseResources(true);
			
			try
			{
				endingImage = Image.createImage("/bmap" + (levelNumbers[worldIndex] - 1) + ".png");
			}
			catch(Exception exception)
			{
				return;
			}

			requestSound(16);
        }

        graphics.drawImage(endingImage, 0, 94, 20);

        if(needsRedraw)
        {
            fonts[0].selectPalette(0);
            drawWrappedText(strings[89 + worldIndex], 0, 177, SCREEN_WIDTH, 0x200);

            drawSoftkeys(57, 53, strings[45] + "  " + levelNumbers[worldIndex]);
        }
        if(tickCounter%6 < 3) animations[33].draw(5,spriteCoords[worldIndex * 2], spriteCoords[worldIndex * 2 + 1],false,false);
		animations[33].draw(10,spriteCoords[linkIndices[worldIndex * 2] * 2], spriteCoords[linkIndices[worldIndex * 2] * 2 + 1],false,false);
		animations[33].draw(10,spriteCoords[linkIndices[worldIndex * 2 + 1] * 2], spriteCoords[linkIndices[worldIndex * 2 + 1] * 2 + 1],false,false);
	}
	
	// returns the final y in the high 16 bits and x plus the widest line in the low bits
	public static final int drawWrappedText(final String str, int x, int y, final int width, final int justify)
	{
		// Lines end at '^' or where the text would overflow width, breaking at the last space or
		// period that fits. Font 0 uses 8-pixel lines, and flag 0x1000 picks the digit font with
		// 6-pixel lines. Lines far off-screen are only measured, which drawMessages uses by
		// passing y -38.
		if(str == null) return y;

		int strLen = str.length();
		int lineStart = 0;
		int i = 0;
		
        Graphics gfxContext = graphics;
        // Flag 0x100000 draws into the level-9 text image instead of the screen.
        if((justify & 0x100000) == 0x100000) gfxContext = mapGraphics;
		
		int fontMode = justify & 0xf000;
		int align = justify & 0xf00;
		
		int newLineChar = fontMode == 0 ? 8 : 6;
		
		int maxW = 0;
		
		while(lineStart < strLen)
		{
			int cursorW = 0;
			int nextSplice = i + 1;
			int useOffset = 0;
			
			while(i < strLen)
			{
				char cursor;

				if((cursor = str.charAt(i)) == '^')
				{
					i++;
					break;
				}
				
				int nextCharW;

                if(fontMode == 0)
                {
                    // Characters without a glyph count 2 pixels when measuring but advance 3 when
                    // drawn.
                    if(cursor >= '!' && cursor <= '~') nextCharW = fontGlyphs[((cursor-33)<<2) + 2];
                    else if(cursor >= '\u00bf' && cursor <= '\u00ff') nextCharW = fontGlyphs[((accentGlyphs[cursor-191]+30)<<2) + 2];
                    else nextCharW = 2;
                }
                else if(cursor >= '+' && cursor <= '>') nextCharW = digitGlyphs[((cursor-43)<<2) + 2];
                else nextCharW = 2;
				
				// Every glyph adds one pixel of spacing after its width.
				if((cursorW += nextCharW) <= width)
				{
					if(cursor == ' ')
					{
						nextSplice = i;
						// A break at a space measures the line without the space; a break at a
						// period keeps the period.
						useOffset = cursorW - 2;
					}
					else if(cursor == '.')
					{
						nextSplice = i;
						useOffset = cursorW;
					}
					
					cursorW++;
					i++;
					continue;
				}

				// line too wide: break at the last space or period
				i = nextSplice;
				
				if(nextSplice > 0) i++;
				if(useOffset > 0) cursorW = useOffset;
				break;
			}
			
			// Only lines from one line above the screen to one line below it are drawn.
			if(y >= -newLineChar && y <= SCREEN_HEIGHT + newLineChar)
			{
				int drawX = x;
				
				if(align == 0x300) drawX += width - cursorW;
				else if(align == 0x200) drawX += (width - cursorW)/2;
				
				int cursor;

				for(int i1 = lineStart; i1 < i && (cursor = str.charAt(i1)) != '^'; i1++)
				{
					if(fontMode == 0)
					{
						if(cursor < 128)
						{
							if(cursor < 33 || cursor > 126)
							{
								drawX += 3;
								continue;
							}
							cursor -= 33;
						}
                        else if(cursor == 161)
                        {
                             cursor = 117;
                        }
						else
						{
							if(cursor < 191 || cursor > 255)
							{
								drawX += 3;
								continue;
							}
							cursor = accentGlyphs[cursor-191]+30;
						}
					}
					else
					{
						if(cursor < 43 || cursor > 62)
						{
							drawX += 3;
							continue;
						}
						cursor -= 43;
					}
					
					int charOffset = cursor << 2;
					
					if(y >= 0)
					{
						if(fontMode == 0)
						{
							if(drawX >= 0) fonts[0].draw(charOffset >> 2, drawX, y, gfxContext);
							drawX += fontGlyphs[charOffset+2] + 1;
						}
						else
						{
							if(drawX >= 0) fonts[1].draw(charOffset >> 2, drawX, y, gfxContext);
							drawX += digitGlyphs[charOffset+2] + 1;
						}
					}
				}
			}
			
			lineStart = i;

            y += newLineChar;

			maxW = maxW < cursorW ? cursorW : maxW;
		}
		
		return y << 16 | x + maxW;
	}
	
	/**
	 * HUD, in order: full bar, health, weapon slot after a mode change, score with the tier-up
	 * check, and ammo or the partner's stock. Then pickup effects, the separator line and the
	 * border flash. It is hidden in level 9 and at full letterbox, and moves down 12 pixels per
	 * exitTimer step.
	 */
	public static final void drawHud()
	{
		if(worldIndex == 9 || exitTimer >= 5) return;

        int yOffset = 0;

		if(exitTimer > 0)
		{
			hudRedraw = 3;
			yOffset = (48 * exitTimer)/4;
		}
		
		setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setColor(0x000000);
		
		if(hudRedraw >= 2)
		{
			hudRedraw -= 2;
			
			graphics.fillRect(0, 272, SCREEN_WIDTH, 48);
			
			lastHudDisplay = -1;
			
			fonts[0].selectPalette(2);
			drawWrappedText(strings[61].substring(Hero.tier*3, Hero.tier*3+3) + ". " + playerName.trim(), 14, 302 + yOffset, SCREEN_WIDTH, 0x100);
		}
		
		if(flashCounter > 0)
		{
            lastHudDisplay = -1;
			flashCounter--;
		}
		
		int nextHudDisplay = Actor.partner == null ? Actor.hero.health : Actor.partner.health;
		
		if(lastHudDisplay != nextHudDisplay)
		{
			drawBar(14 + 33, 284);
			lastHudDisplay = nextHudDisplay;
			animations[29].draw(flashCounter > 0 ? 4 : 3, 14, 272+yOffset,false,false);
			
			setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(0x000000);
		}
		
		//MODE CHANGE
         if(hudSlotCache != Actor.mode)
         {
				// A mode change rebuilds the hero's attachment actor: 16 for mode 1, 17 for mode
				// 2, none otherwise.
				hudRedraw = 1;
				hudSlotCache = Actor.mode;

				if(hudSlotCache == 1)
				{
					Actor.hero.attachment = new Actor(16,0);
				}
				else if(hudSlotCache == 2)
				{
					Actor.hero.attachment = new Actor(17,0);
				}
				else Actor.hero.attachment = null;
         }

		if(hudRedraw == 1)
		{
				hudRedraw = 0;
				
				hudTimerCache = -1;
				
				hudGrenadeCache = -1;
				scoreCache = -1;
				
				if(Actor.partner == null)
				{
                    graphics.fillRect(120, 272, 120, 48);

					animations[29].draw(hudSlotCache, 120, 282+yOffset,false,false);
					setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					graphics.setColor(0x000000);
				}
		}

		if(scoreCache != Actor.score)
        {
				// Promotion happens here when the displayed score first reaches
				// tierScores[tier]*800.
				if(Hero.tier < 4 && Actor.score >= Hero.tierScores[Hero.tier] * 800)
				{
					Hero.tier++;
					requestSound(12);
					
					Hero.loadTier();
				}
				
				scoreCache = Actor.score;
				
				drawTextLine(strings[105] + " " + Integer.toString(scoreCache), 120, 302+yOffset, SCREEN_WIDTH, 2|0x100);				
		}
		
		if(Actor.partner != null)
		{
				if(hudTimerCache != Actor.ammoStock)
				{
					hudTimerCache = Actor.ammoStock;
					
					graphics.fillRect(120, 272, 128, 24);
					
					for(int idx = 0; idx < hudTimerCache; idx++)
					{
						animations[29].draw(6, 120 + 5*idx, 282+yOffset,false,false);
					}
				}
		}
		else
		{
			if(Actor.hero.magazines == 0 && Actor.hero.rounds <= 0)
			{
				// After 40 frames with no rounds and no magazines left, the hero gets 6 rounds.
				blinkCounter++;
				
				if(blinkCounter >= 10*4)
				{
					blinkCounter = 0;
					Actor.hero.rounds = 6;
				}
			}

			// For example 12 rounds and 2 magazines pack to 12 + (3<<9) = 1548, shown as "12/2".
			// Magazines of -1 pack a 0 stock, and then no "/" part is shown.
			int[] hudValues = {Actor.hero.rounds + ((Actor.hero.magazines+1)<<9), Actor.gunRounds, Actor.rockets};

			hudValue = hudValues[hudSlotCache & 255];
			
			if(hudGrenadeCache != Actor.hero.grenades)
			{
				if(Actor.hero.grenades < 0) Actor.hero.grenades = 0;

				hudGrenadeCache = Actor.hero.grenades;
				
				// Palette 1 marks an empty count and palette 5 a nonzero one; 0x100 is left
				// alignment.
				drawTextLine(Integer.toString(hudGrenadeCache), 215, 288 + yOffset, 32 - 3, (0 == hudGrenadeCache ? 1 : 5 | 0x100));
			}
			
			if(hudValue != hudTimerCache)
			{
				int stock = hudValue >> 9;
				
				drawTextLine(
							 Integer.toString(hudValue & 511) +							 
							 (stock == 0 ? "" : "/" + Integer.toString(stock-1))
							 ,
							 151, 288 + yOffset, 32 - 3, ((hudValue & 511) == 0 ? 1 : 5) + 0x100);
				
				hudTimerCache = hudValue;
				
				//AUTO RELOAD
				if((hudValue & 511) == 0 && hudSlotCache != 0) Actor.hero.reload();
			}
			
			if(Actor.hero.animId == 61 && Actor.hero.timer < 25 && Actor.hero.timer%4 >= 2)
			{
				graphics.fillRect(120-2, 272 + yOffset, 120, 24 - yOffset);
			}
                  
			//DRAW RELOAD BLINK
			if(reloadTimer > 0)
			{
				if(reloadTimer % 4 >= 2)
				{
					graphics.fillRect(151, 288 + yOffset, 29, 14);
					hudTimerCache = -1;
				}
				reloadTimer--;
			}
		}
		
		// Each new ammoLevel plays effect ammoLevel/2-1, so ammoLevel 6 plays effect 2. Level 16
		// plays effect 10 and is then held at 15.
		if(Actor.ammoLevel > 1 && Actor.ammoShown != Actor.ammoLevel)
		{
			effects.posX = (212<<8);
			effects.posY = (40<<8);
			
			if(Actor.ammoShown == 15 && Actor.ammoLevel == 16)
			{
				effects.setState(10,1);
				Actor.ammoLevel = 15;
			}
			else
			{
				effects.setState(Actor.ammoLevel/2 - 1,1);
				Actor.ammoShown = Actor.ammoLevel;

				if(Actor.ammoLevel == 16)
				{
					Actor.ammoLevel = 15;
					Actor.ammoShown = 15;
				}
			}
		}

		if(!effects.finished)
		{
			effects.render(0, 0);

			// When the effect finishes at a level with ammoLevel%6 == 4, a follow-up plays;
			// ammoLevel 10 plays effect 8+10/6 = 9.
			if(effects.finished && Actor.ammoLevel > 0 && effects.animId < 8 && Actor.ammoLevel % 6 == 4)
			{
				effects.setState(8 + (Actor.ammoLevel/6), 1);
			}
		}

		graphics.setColor(0x216B52);
		setClipRect(graphics, 0, 296 + yOffset, SCREEN_WIDTH, 1);
		graphics.drawLine(0, 296 + yOffset, SCREEN_WIDTH, 296 + yOffset);

		if(flashTimer > 0)
		{
			if(flashTimer % 2 == 1)
			{
				graphics.setColor(flashColor);
				setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.drawRect(0, 32, 239, 239);
			}
			flashTimer--;
		}
	}

    public final void playerUpdate(Player player, String event, Object eventData) {}

    /**
     * Clears a 9-pixel band under the text. The low byte of justify is the palette, and flag
     * 0x1000 selects font 1.
     */
    private static final void drawTextLine(final String text, final int x, final int y, final int width, final int justify)
    {
        graphics.fillRect(x, y - 1, width, 9);

        if((justify & 0x1000) != 0) fonts[1].selectPalette(justify & 255);
        else fonts[0].selectPalette(justify & 255);

        drawWrappedText(text, x, y, width, justify);
    }

    /**
     * With a partner, health is shown on a 40-pixel scale, and at least 1 while it is not zero.
     * Red means up to a quarter, yellow up to half, and green above. Segments are 3 pixels wide
     * every 4 pixels, one per 4 units rounded up, so 10 units draw 3 segments.
     */
    private static final void drawBar(int x, int y)
    {
        int yOffset = (48 * exitTimer)/4;

        int baseMax, baseNow;

        if(Actor.partner != null)
        {
            baseMax = 40;

            baseNow = Actor.partner.health * 40/100;

            if(baseNow == 0 && Actor.partner.health != 0) baseNow = 1;
        }
        else
        {
            baseMax = Actor.hero.maxHealth;
            baseNow = Actor.hero.health;
        }

        // A hit flash also starts the red border blink with the same length.
        if(flashCounter > 0 && flashTimer == 0)
        {
            flashTimer = flashCounter;
            flashColor  = 0xFF3211;
       	}
        
        graphics.setColor(0x1B2E20);
        
        setClipRect(graphics, x, y + yOffset, baseMax, 6);
			
        graphics.fillRect(x,y + yOffset, baseMax, 6);

        if(baseNow > 0)
        {
            int color;

            if(baseNow <= baseMax>>2) color = 0xFF3211;
            else if(baseNow <= baseMax>>1) color = 0xFFFF32;
            else color = 0x57D400;
            
            graphics.setColor(color);

            int segments = baseNow/4 + (baseNow%4 == 0 ? 0 : 1);

			for(int i = 0; i < segments; i++)
			{
				graphics.fillRect(x, y + yOffset, 3, 6);
				x += 4;
			}
        }
    }

    /**
     * Closes any old players, then reads all 17 sounds from /sound.bin in order. Each length is
     * its table end offset minus the previous one. Entries from 9 on become MIDI players and the
     * others WAV players, all realized and prefetched.
     */
    private static final void loadSounds(int unused)
    {
        System.out.println("\n\nSoundLoad\n");

        ByteArrayInputStream stream = null;

        try
        {
 			if(soundPlayers != null)
            {
                for(int idx = 0; idx < soundPlayers.length; idx++)
                {
                    soundPlayers[idx].close();
                    soundPlayers[idx] = null;
                }
                soundPlayers = null;

                runGarbageCollection();
            }

            openResource("/sound.bin", 0);

            soundPlayers = new Player[17];

            int offset = 0;
            resourceLength = 0;

            for(int idx = 0; idx < 17; idx++)
            {
                 offset += resourceLength;
                 resourceLength = readUnsignedShort(resourceIndex, idx * 2) - offset;

                 soundBytes = new byte[resourceLength];

                 dataStream.readFully(soundBytes);

                 stream = new ByteArrayInputStream(soundBytes);

                 soundPlayers[idx] = Manager.createPlayer(stream, idx >= 9 ? "audio/midi" : "audio/x-wav");

                 soundPlayers[idx].realize();

                 soundPlayers[idx].prefetch();
            }

            closeResource();
        }
        catch (Exception exception) {
            exception.printStackTrace();

           try {
                 if(stream != null) stream.close();
            }
            catch(Exception e) {}
        }
        runGarbageCollection();
    }

	/**
	 * Rebuilds one player after playback failed. MIDI players are not realized or prefetched here,
	 * only created.
	 */
	private static final void reloadSound(int snd)
	{		
		ByteArrayInputStream stream = null;
		
		System.out.println("reCreateSound: " + snd);
        try
        {
			if(soundPlayers[snd].getState() != Player.CLOSED) soundPlayers[snd].stop();
			soundPlayers[snd].close();
			soundPlayers[snd] = null;
			
			openResource("/sound.bin", snd);

            soundBytes = new byte[resourceLength];

            dataStream.readFully(soundBytes);
			stream = new ByteArrayInputStream(soundBytes);

            soundPlayers[snd] = Manager.createPlayer(stream, snd >= 9 ? "audio/midi" : "audio/x-wav");
            
            if(snd < 9)
			{
				soundPlayers[snd].realize();
                soundPlayers[snd].prefetch();
			}

            closeResource();
		}
		catch (Exception exception) {
			System.out.print("reCreateSound: ");
			exception.printStackTrace();

            try {
                 if(stream != null) stream.close();
            }
            catch(Exception e) {}
		}
        runGarbageCollection();
	}
	
	/**
	 * Starting any sound while music is current first stops the current player, so an effect
	 * interrupts the music. The music restarts from the beginning the next time it is requested.
	 */
	public static final void playSound(int id)
    {
        if(!soundEnabled) return;
		
		// sounds from 9 on are music tracks
		int soundType = id < 9 ? 0 : 1;
		
		if(soundType == 1 && id == currentSoundId) return;
		
		lastSoundTime = System.currentTimeMillis();
		
		System.out.println("PlaySound: " + id + " s_curSoundID: " + currentSoundId + " " + lastPlayedId);

		try
		{
				if(lastPlayedId != -1 && currentPlayer != null)
				{
					stopSound(lastPlayedId);
					lastPlayedId = -1;
				}
				
				if(soundType == 1) lastPlayedId = id;
				currentSoundId = id;
				currentPlayer = soundPlayers[id];
						
				currentPlayer.start();
				
				System.out.println("play: " + id);
				
				return;
		}
    	catch (Exception exception)
        {
			System.out.println("playSound");
            exception.printStackTrace();
        }

		// On failure the player is rebuilt, and the id is cleared so the same music can be
		// requested again.
		reloadSound(id);
		
		currentSoundId = -1;
    }
    
    /**
     * Only the last request made before the loop thread runs is kept.
     */
    public static final void requestSound(int id)
    {
		queuedSoundId = id;		
    }
	
	public static final void processDelayedSound()
    {
        if(queuedSoundId == -1) return; 

        long elapsed =  System.currentTimeMillis() - lastSoundTime;

        // drop requests that come too quickly after the last sound started
        if(elapsed < 300)
        {
            queuedSoundId = -1;
            return;
        }

        playSound(queuedSoundId);
			
		queuedSoundId = -1;
    }
    
    /**
     * Stops whichever player is current and rewinds it; the id only has to be non-negative.
     */
    public static final void stopSound(int id)
    {
        System.out.println("StopSound: " + id + " " + currentPlayer);

		if(id < 0 ||  currentPlayer == null) return;
		
		try
		{
            currentPlayer.stop();
            currentPlayer.setMediaTime(0L);
		}
		catch(Exception exception) {
		}
    }
    
	/**
	 * Uses the live actor's position, or the record's stored position at bytes 5..8 if the actor
	 * does not exist. Bytes 9..12 hold the bounds in 2-pixel units, and these are tested against
	 * the 240x240 view with a 48-pixel margin.
	 */
	public static final boolean isOnScreen(int index)
	{
        int infoOffset = spriteIndex[index];

        int left;
        int top;

        if(actors[index] == null)
        {
            left = readUnsignedShort(sceneData, infoOffset + 5);
            top = readUnsignedShort(sceneData, infoOffset + 7);
        }
        else
        {
            left = actors[index].posX >> 8;
            top = actors[index].posY >> 8;
        }

		if(left + (sceneData[infoOffset + 9] << 1) > (Actor.cameraX>>8) + SCREEN_WIDTH + 48) return false;
		else if(top + (sceneData[infoOffset + 10] << 1) > (Actor.cameraY>>8) + SCREEN_WIDTH + 48) return false;
		else if(left + (sceneData[infoOffset + 11] << 1) < (Actor.cameraX >> 8) - 48) return false;
		else if(top + (sceneData[infoOffset + 12] << 1) < (Actor.cameraY >> 8) - 48) return false;

		return true;
	}
	
	/**
	 * A game frame. It creates and retires actors and builds the draw list, updates the actors,
	 * positions the camera with shake and draws the tiles and shadows. It then sorts and renders
	 * the actors, draws the HUD and messages, runs level-end and letterbox logic, handles the
	 * level-9 credits and finally restores the shaken camera.
	 */
	public final void updateGame()
	{
		int orderSlot = 1;
		int backgroundCount = 0;

		visibleCount = 0;
		
		for(int idx = 0; idx < actors.length; idx++)
		{
			Actor actor = actors[idx];
			
			if(idx < spriteTotal)
			{
				if(actor == null)
				{
					byte flags;
					
					// Record flag 0x08 lets the actor be created at all, and 0x04 creates it even
					// when it is off screen.
					if(((flags = sceneData[spriteIndex[idx] + 3]) & 0x08) != 0 && ((flags & 0x04) != 0 || isOnScreen(idx))) actor = getSprite(idx);
				}
				else if(!actor.persistent || (!actor.keepAlive && !isOnScreen(idx)))
				{
					actor.deactivate();
					actor.dispose();
					actor = null;
				}
			}
			else if(actor != null && !actor.persistent)
			{
				actor.dispose();
				actor = null;
			}
			
			if(idx == spriteTotal)
			{
				// background actors go first, collected at the end of the draw array
				for(int idx2 = 1; idx2 <= backgroundCount; idx2++)
				{
					// Parked background actors are moved into the list right after the scene
					// actors, in the order they were parked.
					actorDrawOrder[visibleCount++] = actorDrawOrder[spriteTotal + 30 - idx2];
				}

				while(orderSlot < spriteLimits.length)
				{
					spriteOrder[orderSlot++] = visibleCount;
				}
			}

			if(actor != null)
			{
				if(idx < spriteTotal)
				{	
					for(int idx2 = orderSlot; idx2 < spriteLimits.length-1 && actor.kind >= spriteLimits[idx2]; idx2++)
					{
						spriteOrder[idx2] = visibleCount;
						orderSlot = idx2 + 1;
					}

					if(actor.kind == 1 && actor.isBackground)
					{
						backgroundCount++;
						actorDrawOrder[spriteTotal + 30 - backgroundCount] = actor;
						continue;
					}
				}
				actorDrawOrder[visibleCount++] = actor;
			}
		}
		
		Actor.processed = false;
		
		if(!worldRunning && activeBoss != null)
		{
			activeBoss.updatePassive();
		}
				
		for(int idx = 0; idx < visibleCount; idx++)
		{
			Actor actor;
			
			if((actor = actorDrawOrder[idx]).timer > 0) actor.timer--;
			
			// Priority actors and kind 10 get updatePassive (kind 10 even when the world is
			// stopped). Kind 12 with subtype 1 shakes the screen and plays sound 8. Everyone else
			// acts unless input is blocked.
			if((worldRunning && actor.priority) || actor.kind == 10) actor.updatePassive();
			else if(actor.kind == 12 && actor.subType == 1)
			{
				shakeY = 4;
				requestSound(8);
            }
            else if(!inputBlocked) actorDrawOrder[idx].act();
		}

        if(worldRunning) Actor.resetAll(false);

        int focusLeftBehind = 0;
		
        // Checked on alternate runs of 4 ticks. The catch-up runs only when the focus actor is
        // outside the camera zone and the hero has a clear path to it.
        if((tickCounter&4) == 0 && Actor.focusIndex != -1 && !actors[Actor.focusIndex].locked
        && (actors[Actor.focusIndex].posX > Actor.rightZone || actors[Actor.focusIndex].posY > Actor.bottomZone || 
        actors[Actor.focusIndex].posX < Actor.cameraX || actors[Actor.focusIndex].posY < Actor.cameraY)
        && Actor.hero.findBlocker(Actor.cameraX - Actor.hero.posX, Actor.cameraY - Actor.hero.posY,
        Actor.rightZone - Actor.hero.posX, Actor.bottomZone - Actor.hero.posY) == null && worldRunning && worldIndex < 9)
		{
            focusLeftBehind = 1;
		}
		
        int savedCameraY = Actor.cameraY;
        int savedCameraX = Actor.cameraX;
		
		// screen shake: offset the camera for this frame only
		if(shakeY > 0)
		{
            // Offset per frame counts down from shakeY. For example shakeY 4 gives -7, then +5, -3
            // and +1 pixels.
            Actor.cameraY += ((shakeY << 1) - 1) * (((shakeY & 1) << 1) - 1) << 8;
            // 61440 is 240 pixels in fixed point, so the camera stays inside the map.
            Actor.cameraY = Actor.clamp(Actor.cameraY, 0, pixelLimitY - 61440);
		}

		if(shakeX > 0)
		{
            Actor.cameraX += ((shakeX << 1) - 1) * (((shakeX & 1) << 1) - 1) << 8;
            Actor.cameraX = Actor.clamp(Actor.cameraX, 0, pixelLimitX - 61440);
		}

		updateViewport(Actor.cameraX >> 8, Actor.cameraY >> 8);

        // Shadow under the hero, cycling frames 2 to 4, 32 pixels below its position.
        if(Actor.partner == null && worldIndex < 9 && (activeBoss == null || activeBoss.animId != 1)) animations[10].draw(2 + tickCounter % 3, (Actor.hero.posX - Actor.cameraX) >> 8,(Actor.hero.posY - Actor.cameraY + 8192)>>8,false,false);

        for(int idx = spriteOrder[6]; idx < visibleCount; idx++)
        {
             if(actorDrawOrder[idx].kind == 9) animations[10].draw(0, (actorDrawOrder[idx].posX - Actor.cameraX) >> 8, (actorDrawOrder[idx].posY + actorDrawOrder[idx].height - Actor.cameraY + 8192) >> 8, false, false);
        }
		
		// Sorting by bottom edge draws nearer actors over farther ones.
		partitionSprites(0, visibleCount - 1);
		
		Actor.tempActor = null;
			
        for(int idx = 0; idx < visibleCount; idx++)
		{
			if(!actorDrawOrder[idx].hidden && (worldRunning || actorDrawOrder[idx].kind != 0 && actorDrawOrder[idx].kind != 13))
            {
                actorDrawOrder[idx].render(Actor.cameraX, Actor.cameraY);
            }
            else if(actorDrawOrder[idx] == Actor.hero && flashCounter%2 == 1) actorDrawOrder[idx].tick();

			// The draw list is emptied every frame, so no stale references remain.
			actorDrawOrder[idx] = null;
		}

         if(activeBoss == Actor.hero && activeBoss.overlay != null)
         {
             activeBoss.overlay.render(Actor.cameraX, Actor.cameraY);
         }

        if(markerCoords != null && worldIndex < 7)
		{
			animations[24].draw(1, markerCoords[0], markerCoords[1], false, false);
			animations[24].draw(1, markerCoords[2], markerCoords[3], false, false);
		}

        if(focusLeftBehind != 0) Actor.catchUpFocus();

        if(lightning && Actor.randomInt(0,3) != 0)
        {
			setClipRect(graphics, 0, 32, SCREEN_WIDTH, SCREEN_WIDTH);
        
            graphics.setColor(Actor.randomInt(0,2) == 0 ? 0xE39345 : 0xDFA449);

    		int x = Actor.randomInt(0,240);
    		int x2 = x + Actor.randomInt(-3,4);
    		int y = Actor.randomInt(32,272);
    		int y2 = Actor.randomInt(32,272);
    		int sparkY = y2 >= y ? y2 : y;
    		int sparkX = sparkY == y2 ? x2 : x;
    			
    		graphics.drawLine(x, y, x2, y2);

    		animations[11].draw(Actor.randomInt(4,7),sparkX,sparkY,false,false);

            if(!worldRunning) Actor.hero.flashStart = tickCounter;
         }

		drawHud();

		if(fadeActive) transitionScreen(false);

        // Level end: the world stops, exitTimer counts up and the level ends past 40, or at once
        // on key 5 or code 5. At exitTimer 5, hero.charge first counts to 20.
        if(levelEnded)
		{
			worldRunning = false;
			inputBlocked = true;
			
			if(null != Actor.partner)
			{
				Actor.partner.tick();
			}
			else
			{
				Actor.hero.tick();
			}
			
			if ((keysHeld & (0x1000|0x10)) != 0)
			{
				endRequested = true;
			}
			
            if(exitTimer == 5 && Actor.hero.charge < 20)
			{
				Actor.hero.charge++;
			}
			else
            {
				exitTimer++;

                if(exitTimer > 40)
                {
                     endRequested = true;
                }
            }
		}
		else if(worldRunning)
		{
			if(exitTimer > 0)
			{
				exitTimer--;
				hudRedraw = 3;
			}
		}
        else if(null != activeBoss && 1 == activeBoss.animId)
        {
             // During a scripted sequence the bars slide in to 5. A key press then sets forceKill,
             // unless a cooldown runs or params[4] is 9.
             if(++exitTimer > 5) exitTimer = 5;

             if((keysHeld & (0x1000|0x10)) != 0 && null != activeBoss && Actor.cooldown == 0 && 9 != activeBoss.params[4])
             {
                 activeBoss.forceKill = true;
                 keysHeldAccumulated = 0;
             }
        }
		
		if(exitTimer > 0)
		{
				// At exitTimer 5 the bars are 32 and 48 pixels high, which covers the message
				// strip and the HUD exactly.
				int y1 = (32*exitTimer)/5;
				int y2 = (48*exitTimer)/5;
				int y3 = ((Actor.hero.posY>>8) - (Actor.cameraY>>8)) + 32;

				setClipRect(graphics, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				graphics.setColor(0x000000);

				if(exitTimer > 3)
				{
					graphics.fillRect(0, 0, SCREEN_WIDTH, y1);
					graphics.fillRect(0, SCREEN_HEIGHT - y2, SCREEN_WIDTH, y2);
				}

				if((exitTimer == 5 && null != activeBoss && Actor.cooldown == 0 && 9 != activeBoss.params[4]) || (worldIndex == 9))
				{
					fonts[0].selectPalette(5);
					drawWrappedText(strings[145], 0, 272 + 21, SCREEN_WIDTH, 0x200);
				}
		
				//draws running character STAGE CLEAR
				if(levelEnded && (y1 >= y3 - 28 || y2 >= 272 - y3))
				{
					if(null != Actor.partner) Actor.partner.render(Actor.cameraX, Actor.cameraY);
					else Actor.hero.render(Actor.cameraX, Actor.cameraY);
				}
		}
		
		if(activeBoss == null || clearMessageBar) drawMessages();
		
		if(worldIndex  == 9)
		{
			if(animTimer == 0)
			{
				setClipRect(graphics, 0, 272, SCREEN_WIDTH, 48);
				graphics.setColor(0x000000);
				
				graphics.fillRect(0, 272, SCREEN_WIDTH, 48);
			}
			
			requestSound(9);
		
			// scrolls the about text up one page every 150 frames
			if(animTimer++ % 150 == 0)
			{	
				// Every 150 frames the text is redrawn one page of 240 pixels further. For example
				// at animTimer 151, -151/150 gives page -1, so y is -240.
				mapGraphics.setColor(0x000000);
				
				mapGraphics.setClip(0, 0, 120, 240);
				
				mapGraphics.fillRect(0, 0, 120, 240);
				
				mapGraphics.setClip(0, 0, 120, 240);
				fonts[0].selectPalette(0);
				drawWrappedText(strings[30], 0, -animTimer / 150 * 240, 118, 0x200 | 0x100000);
			}
			
			graphics.drawImage(mapImage, 0, 32, 20);

			// A key press, or the scripted actor ending, leaves for the blinking score table.
			if((keysHeld & (0x1000|0x10)) != 0 || null == activeBoss)
			{
				if((keysHeld & (0x1000|0x10)) != 0) requestSound(15);
				screenState = 8;
				gameOverFlag = true;
				animTimer = 0;
			}
		}
		
        if(shakeY > 0)
        {
            shakeY--;
            Actor.cameraY = savedCameraY;
        }
        if(shakeX > 0)
        {
            shakeX--;
            Actor.cameraX = savedCameraX;
        }

		// Collects garbage every 16 frames.
		if((tickCounter&0xf) == 0) runGarbageCollection();
	}
	
	/**
	 * Little-endian: low 0x34 and high 0x12 give 0x1234.
	 */
	public static final short toShort(byte low, byte high )
	{
        return (short)((low&0xff)|(high&0xff)<<8);
	}

	/**
	 * The pack header has three little-endian lengths: head, tail and palette. Then follow the
	 * head, the tail, 2 bytes, and every palette of the pack.
	 */
	private static final void loadImageResource(int index)
	{
		try
		{
			DataInputStream stream = new DataInputStream(resourceNames[index].getClass().getResourceAsStream(resourceNames[index]));
			
			byte data[] = new byte[6];
			stream.readFully(data, 0, 6);
			
			headLength = toShort(data[0],data[1]);
			tailLength = toShort(data[2],data[3]);
			paletteLength = toShort(data[4],data[5]);
	  
			imageSource = new byte[headLength + tailLength + paletteLength*paletteCounts[index-2] + 2];
			
			stream.readFully(imageSource);
			stream.close();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	// assembles an image from the common head and tail and the given palette
	public static final void loadLevelImage(int imgIndex, int palette)
	{
        if(palette < 0) return;
        // The chosen palette is copied between the head and the tail. It is read after the 2 bytes
        // that follow the tail, at palette*paletteLength.
        final byte[] source = imageSource;

        imageBuffer = new byte[headLength + tailLength + paletteLength];

        System.arraycopy(source, 0, imageBuffer, 0, headLength);
        System.arraycopy(source, (headLength), imageBuffer, (headLength + paletteLength), tailLength);
        System.arraycopy(source, (headLength + tailLength + 2 + palette * paletteLength), imageBuffer, (headLength), paletteLength);
        try
        {
            images[imgIndex] = Image.createImage(imageBuffer, 0, headLength + paletteLength + tailLength);
        }
        catch(Exception exception) {
        	exception.printStackTrace();
        }
    }

	public static final void loadFont(int index)
	{
		fonts[index] = new SpriteSheet();
		fonts[index].load(resourceNames[index]);
	}
	
	/**
	 * Big-endian and unsigned: bytes 0x01, 0x2C give 300.
	 */
	static final int readUnsignedShort(byte[] source, int offset)
	{
		return ((0xff & source[offset]) << 8) | (0xff & source[offset + 1]);
	}

	static final void writeUnsignedShort(byte[] dst, int offset, int value)
	{
		dst[offset + 1] = (byte)(value & 255);
		dst[offset] = (byte)(value >> 8 & 255);
	}
	
	// opens a packed resource file and skips to entry number index
	static final void openResource(String name, int index) throws Exception
	{
        // The file starts with an entry count and one big-endian end offset per entry. For example
        // ends {100, 250} make entry 1 start 100 bytes after the table, with length 150.
        dataStream = new DataInputStream(name.getClass().getResourceAsStream(name));

		resourceLength = dataStream.readUnsignedShort();

		resourceIndex = new byte[resourceLength * 2];
		dataStream.readFully(resourceIndex);
		
		int offset = 0;

		if(index > 0) offset = readUnsignedShort(resourceIndex, (index - 1) * 2);
        resourceLength = readUnsignedShort(resourceIndex, index * 2) - offset;
		 
		dataStream.skip(offset);
	}
	
	static final void closeResource() throws Exception
	{
		dataStream.close();
		dataStream = null;
		resourceIndex = null;
	}
	
	/**
	 * The first 146 strings go into strings and the rest into extraStrings.
	 */
	static final void loadStrings()
	{
		try
		{
			DataInputStream stream;

			int total = (stream = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"))).readUnsignedShort();

			if(strings != null)
			{
				strings = null;
			}
			
			if(extraStrings != null) extraStrings = null;
			
			strings = new String[146];
			extraStrings = new String[31];

			int count = 146 < total ? 146 : total;

			for(int idx = 0; idx < count; idx++)
			{
				strings[idx] = stream.readUTF();
			}
			
			int extraCount = total - 146;

			for(int idx = 0; idx < extraCount; idx++)
			{
				extraStrings[idx] = stream.readUTF();
			}
			
			stream.close();
			
			// the about text gets the version number in place of '|'
			int bar = strings[30].indexOf("|");
			
			// The MIDlet-Version property replaces the first '|' of the about text.
			strings[30] = strings[30].substring(0, bar) + midlet.getAppProperty("MIDlet-Version") + strings[30].substring(bar+1);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
	
	/**
	 * Creates the array on the first call; after that only empty slots are filled from the stream.
	 * Slots below 29 are then released when all is set, or when this level marks them in
	 * animSkipped.
	 */
	public static final void loadAnimations(boolean all)
	{
		try
		{
			DataInputStream stream;

			int len = (stream = new DataInputStream(midlet.getClass().getResourceAsStream("/anim.bin"))).readUnsignedShort();

			if(animations == null) animations = new SpriteFrame[len];
			
			for(int idx = 0; idx < len; idx++)
			{
				if(animations[idx] == null)
				{
					animations[idx] = new SpriteFrame();
					animations[idx].read(stream);
				}

				if(idx < 29 && (all || animSkipped != null && animSkipped[idx]))
			    {
					animations[idx].release();
					animations[idx] = null;
				}
			}
			
			stream.close();
			
			if(all)
            {
                fontGlyphs = animations[31].modules;
                digitGlyphs = animations[32].modules;
            }
		}
		catch(Exception exception)
		{
		}
	}
	
	/**
	 * Bitmap ids start at 146; the path is the matching extraStrings entry, and an existing slot
	 * is reused.
	 */
	private static final Image loadBitmap(int index)
	{
		try
		{
			index -= 146;

			if(images[index] == null) images[index] = Image.createImage(extraStrings[index]);
		}
		catch(Exception exception)
		{
		}
	
		return images[index];
	}
	
	/**
	 * The tile buffer holds a 16x16-tile window. It is redrawn in full when dirty or when the
	 * camera jumped more than 16 tiles; otherwise only new columns and rows are drawn. The view is
	 * then copied in up to four pieces.
	 */
	static final void updateViewport(int cameraX, int cameraY)
	{
		int x1 = cameraX/16;
		int x2 = x1 + 15;

        int y1 = cameraY/16;
		int y2 = y1 + 15;
		
		int distanceX = viewTileX > x1 ? viewTileX - x1 : x1 - viewTileX;
		int distanceY = viewTileY > y1 ? viewTileY - y1 : y1 - viewTileY;
		
		if(viewDirty || distanceX > 16 || distanceY > 16)
		{
			viewDirty = false;
			
			viewTileX = x1;
			viewTileY = y1;
			viewEndX = x2;
			viewEndY = y2;
			
			drawTiles(x1, y1, x2, y2);
		}
		
		// only the newly exposed columns and rows are redrawn
		if(viewTileX != x1)
		{
			int from, to;

			if(viewTileX < x1)
			{
				from = viewEndX+1;
				to = x2;
			}
			else
			{
				from = x1;
				to = viewTileX-1;
			}
			
			drawTiles(from, y1, to, y2);

			viewTileX = x1;
			viewEndX = x2;
		}
		
		if(viewTileY != y1)
		{
			int from, to;

			if(viewTileY < y1)
			{
				from = viewEndY+1;
				to = y2;
			}
			else
			{
				from = y1;
				to = viewTileY-1;
			}

			drawTiles(x1, from, x2, to);
			
			viewTileY = y1;
			viewEndY = y2;
		}
		
		int srcX = cameraX % 256;
        int srcY = cameraY % 256;

		// For example cameraX 200 gives srcX 200 and wrapX 440%256 = 184. Because 184 < 200 the
		// view wraps: 56 pixels come from buffer x 200..255 and 184 pixels from x 0.
		int wrapX = (cameraX + 240) % 256;
        int wrapY = (cameraY + 240) % 256;

		// the 256x256 tile buffer wraps, so the view may need up to four pieces
		if(wrapX > srcX)
		{
			if(wrapY > srcY)
			{
				drawTileBlock(srcX, srcY, 240, 240, 0, 32);
				return;
			}

            drawTileBlock(srcX, srcY, 240, 240 - wrapY, 0, 32);
            drawTileBlock(srcX, 0, 240, wrapY, 0, 272 - wrapY);
            return;
        }

		if(wrapY > srcY)
		{
            drawTileBlock(srcX, srcY, 240 - wrapX, 240, 0, 32);
            drawTileBlock(0, srcY, wrapX, 240, 240 - wrapX, 32);
            return;
        }

        drawTileBlock(srcX, srcY, 240 - wrapX, 240 - wrapY, 0, 32);
        drawTileBlock(srcX, 0, 240 - wrapX, wrapY, 0, 272 - wrapY);

        drawTileBlock(0, srcY, wrapX, 240 - wrapY, 240 - wrapX, 32);
        drawTileBlock(0, 0, wrapX, wrapY, 240 - wrapX, 272 - wrapY);
	}
	
	/**
	 * The flags byte gives the transform: 0x80 is TRANS_MIRROR, 0x40 is TRANS_MIRROR_ROT180, and
	 * both together make TRANS_ROT180. Bit 0x20 picks tileSheetAlt. Cells outside the map leave
	 * the buffer as it was.
	 */
	private static final void drawTiles(int x1, int y1, int x2, int y2)
	{
    	int bufferY = y1*16 % 256;
    	
		for(int row = y1; row <= y2; row++)
		{
        	int bufferX = x1*16 % 256;
        	
			for(int column = x1; column <= x2; column++)
			{
				int offset = column >= 0 && column < mapWidth && row >= 0 && row < mapHeight ? row * mapWidth + column << 1 : -1;

				if(offset >= 0)
				{
					int tile = levelData[offset + 1] & 255;
					int srcY = tile / tilesPerRow * 16;
					int srcX = tile % tilesPerRow * 16;
					int mirrorX = levelData[offset] & 0x80;
					int mirrorY = levelData[offset] & 0x40;
					int firstSheet = (levelData[offset] & 0x20) == 0 ? 1 : 0;
					
					int transform = 0;
					
					if(mirrorX != 0) transform = 2;
					if(mirrorY != 0) transform |= 1; 

					setClipRect(offscreenGraphics, bufferX, bufferY, 16, 16);
					offscreenGraphics.drawRegion(firstSheet != 0 ? tileSheet : tileSheetAlt, srcX, srcY, 16, 16, transform, bufferX, bufferY, 20);
				}
				bufferX += 16;
				
				if(bufferX >= 256) bufferX -= 256;
			}
			
			bufferY += 16;
			
			if(bufferY >= 256) bufferY -= 256;
		}
	}

	private static final void drawTileBlock(int cx, int cy, int w, int h, int x, int y)
	{
        // The height is cut at y 272, so tiles never cover the HUD bar.
        setClipRect(graphics, x, y, w, y + h <= 272 ? h : 272 - y);
		graphics.drawImage(offscreenImage, x - cx, y - cy, 20);	
	}

	/**
	 * Low 5 bits of the flags byte are the collision type; -1 means off the map.
	 */
	public static final int getTile(int col, int row)
	{
		if(col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) return levelData[row * mapWidth + col << 1] & 0x1F;

		return -1;
	}
	
	/**
	 * With checkType, types 0, 1, 2, 5 and 7 pass; without it, only types 0 to 2. Off the map
	 * nothing passes.
	 */
	public static final boolean isPassable(int x, int y, boolean checkType)
	{
		if(x >=  0 && x < pixelWidth && y >=  0 && y < pixelHeight)
		{
			int tile = levelData[((y>>4) * mapWidth + (x>>4)) << 1] & 0x1F;

			if(checkType)
			{
				if(tile >= 3 && tile != 5 && tile != 7) return false;
				return true;
			}

            if(tile < 3) return true;
			return false;
		}
		return false;
	}
	
	// quicksort of the draw list by bottom edge
	public final void partitionSprites(int lowerBound, int upperBound)
	{
		// Quicksort around the bottom edge (posY + height) of the last element, using
		// Actor.tempActor as swap space; updateGame clears it after sorting.
		if(lowerBound >= upperBound) return;
		
		int lowIndex = lowerBound - 1;
		int highIndex = upperBound;
		
		int depthCenter = actorDrawOrder[upperBound].posY + actorDrawOrder[upperBound].height;
		
		while(true)
		{
			if(actorDrawOrder[++lowIndex].posY + actorDrawOrder[lowIndex].height < depthCenter) continue;
			
			while(actorDrawOrder[--highIndex].posY + actorDrawOrder[highIndex].height > depthCenter && lowIndex < highIndex) {}
			
			if(lowIndex >= highIndex)
			{
				Actor.tempActor = actorDrawOrder[lowIndex];
				
				actorDrawOrder[lowIndex] = actorDrawOrder[upperBound];
				actorDrawOrder[upperBound] = Actor.tempActor;
				
				if(lowerBound + 1 >= upperBound) return;
				
				if(lowerBound < lowIndex - 1) partitionSprites(lowerBound, lowIndex - 1);
				if(lowIndex + 1 < upperBound) partitionSprites(lowIndex + 1, upperBound);
				
				return;
			}
			
			Actor.tempActor = actorDrawOrder[lowIndex];
			
			actorDrawOrder[lowIndex] = actorDrawOrder[highIndex];
			actorDrawOrder[highIndex] = Actor.tempActor;
		}
	}
	
	public static final void loadLevelObjects()
	{
		// Rebuilds the actor arrays and record offsets. The hero (type 1 with byte 14 zero) and
		// the fixed actor (type 0) are created now. Type 14 records with byte 2 set to 1 mark the
		// object entry named in byte 16 as needed.
		spriteTotal = readUnsignedShort(sceneData, 0);
		
		actors = new Actor[spriteTotal + 30];
		actorDrawOrder = new Actor[spriteTotal + 30];
		
		spriteIndex = new int[spriteTotal];
		
		int currentLength = 2;
		
		for(int index = 0; index < spriteTotal; index++)
		{
			byte type = sceneData[currentLength+1];

			spriteIndex[index] = currentLength;
			
			if(type == 1 && sceneData[currentLength + 13 + 1] == 0)
			{
				Actor.hero = (Hero)getSprite(index);
			}
			else if(type == 0)
			{
				Actor.fixedActor = getSprite(index);
				Actor.fixedActor.persistent = true;
			}
			else if(spriteLoad != null && type == 14 && sceneData[currentLength+2] == 1)
			{
				spriteLoad[sceneData[currentLength + 13 + 3]] = true;
			}
			
			// Byte 0 of a record is its length without the length byte.
			currentLength += 1 + sceneData[currentLength];
		}
	}
	
	/**
	 * Returns the cached actor or creates one by record type: 1 Hero, 2 to 4 Monster, anything
	 * else Actor.
	 */
	public static final Actor getSprite(int index)
	{
		if(actors[index] != null) return actors[index];
		
		byte sprType = sceneData[spriteIndex[index]+1];
		
        if(sprType != 2 && sprType != 3 && sprType != 4)
        {
             if(sprType == 1)
             {
                  actors[index] = new Hero();
             }
             else
             {
                  actors[index] = new Actor();
             }
        }
        else actors[index] = new Monster();

        actors[index].index = index;
        actors[index].init(index);

		return actors[index];
	}
	
	public static final boolean queueCommand(int command, String text, int priority)
	{
		return runCommand(command, text, priority, false);
	}
	
	/**
	 * Command 0 enqueues, command 1 drops the head and command 2 clears the queue and the message
	 * state. With hints off, priority below 20 is refused unless forced.
	 */
	public static final boolean runCommand(int command, String text, int priority, boolean force)
	{
		boolean accepted;

		switch (command)
		{
			case 0:
				if(!hintsEnabled && 20 > priority && !force) return false;
				if(3 != messageCount && null != text)
				{
					// the same text is not queued twice in a row
					if(cmdText[(cmdHead + messageCount + 3 - 1)%3] != text)
					{
						cmdText[(cmdHead + messageCount)%3] = text;
						cmdPriority[(cmdHead + messageCount)%3] = (byte)priority;

						messageCount++;
					}
					accepted = true;
					break;
				}
				accepted = false;
				break;
				
			case 1:
				if(0 == messageCount)
				{
					accepted = false;
					break;
				}

				cmdText[cmdHead] = null;

				cmdHead = (byte)((cmdHead + 1)%3);
				messageCount--;

				accepted = true;
				
				break;

			 case 2:
				for(int l = 0; l < 3; l++)
				{
					cmdText[l] = null;
				}

				cmdDelay = 0;
				
				messageCount = 0;
				cmdHead = 0;

				pendingText = null;

				closeKeys = 0;
				clearMessageBar = true;
				
				accepted = true;
				
				break;

			default:
				accepted = false;
				break;
		}
		
		return accepted;
	}
	
	/**
	 * Below priority 5 a message uses palette 1, below 10 palette 0, otherwise palette 3. Below 15
	 * it is one line at the top. From 15 on it is a box at y 141 with the prompt strings[120]; 16
	 * adds a portrait and 17 is centred at the top. Priority 10 and up stops the world while
	 * shown.
	 */
	public final void drawMessages()
	{
		if(clearMessageBar)
		{
			setClipRect(graphics, 0, 0, SCREEN_WIDTH, 32);
			int savedColor = graphics.getColor();
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, SCREEN_WIDTH, 32);
			graphics.setColor(savedColor);
		}

		if(messageCount > 0 && activeBoss == null)
		{
			// Key 5 or code 5 skips a message of priority 10 or more, unless it is waiting for its
			// own closeKeys.
			if(0 == closeKeys && 0 != (keysHeld & 0x1010) && cmdPriority[cmdHead] >= 10)
            {
                 keysHeldAccumulated = 0;

                 keysHeld = 0;

				 cmdDelay = 80;
            }
			
			if(10 <= cmdDelay && messageCount > 1 || 80 <= cmdDelay)
			{
				queueCommand(1, null, 0);
				
				setClipRect(graphics, 0, 0, SCREEN_WIDTH, 32);

				int savedColor = graphics.getColor();

				graphics.setColor(0x000000);

				graphics.fillRect(0, 0, SCREEN_WIDTH, 32);

				graphics.setColor(savedColor);
				
				cmdDelay = 0;

				inputBlocked = false;
				worldRunning = true;
			}
			
			if(messageCount > 0)
			{			
				if(cmdPriority[cmdHead] >= 10 && cmdDelay == 0)
				{
					worldRunning = false;
					inputBlocked = true;
				}
				
				int align = 0x200;
				int x = 0;
				
				int promptY = 179-SpriteSheet.frameHeight-(SpriteSheet.frameHeight>>1);
				
				// priorities below 15 are single lines at the top of the screen
				if(15 > cmdPriority[cmdHead] && (0 == cmdDelay || clearMessageBar))
				{	
					if(5 > cmdPriority[cmdHead]) fonts[0].selectPalette(1);
					else if(10 > cmdPriority[cmdHead])  fonts[0].selectPalette(0);
					else fonts[0].selectPalette(3);
					
					setClipRect(graphics, 0, 0, SCREEN_WIDTH, 32);

					int savedColor = graphics.getColor();

					graphics.setColor(0x000000);

					graphics.fillRect(0, 0, SCREEN_WIDTH, 32);

					graphics.setColor(savedColor);
					
					currentLine = cmdText[cmdHead];
					
					drawWrappedText(currentLine, 0, 12, SCREEN_WIDTH, 0x200);
					
					cmdDelay++;
				}
				else if(15 <= cmdPriority[cmdHead] && 0 == cmdDelay)
				{
					if(16 == cmdPriority[cmdHead]) //CHARACTER
					{
						// A priority-16 text is two digits of animation, three digits of frame,
						// then the line; "03012Hi" draws animation 3, frame 12.
						portraitSprite = Integer.parseInt(cmdText[cmdHead].substring(0, 2));
						portraitFrame = Integer.parseInt(cmdText[cmdHead].substring(2, 5));
						currentLine = cmdText[cmdHead].substring(5);
					}
					else if(17 == cmdPriority[cmdHead]) //CODE
					{
						// A priority-17 text starts with an 8-digit hex key mask, for example
						// 00001000 for key 5.
						closeKeys = Integer.parseInt(cmdText[cmdHead].substring(0, 8), 16);
						
						pendingText = cmdText[cmdHead];

						currentLine = pendingText.substring(8);
					}
					else currentLine = cmdText[cmdHead];
					
					cmdDelay++;
				}
				else if(15 > cmdPriority[cmdHead])
				{
					cmdDelay ++;
				}
				
				if(15 <= cmdPriority[cmdHead])
				{
					int minY;
					int y;

					if(17 == cmdPriority[cmdHead])
					{
						minY = 0;
						// Measured first at y -38 (so nothing is drawn), then centred in the
						// 38-pixel strip.
						y = -drawWrappedText(currentLine, 0, -38, SCREEN_WIDTH, 0x200) >> 16 >> 1;
					}
					else 
					{
						if(16 == cmdPriority[cmdHead])
						{
							x = 38;
							align = 0x100;
						}
						minY = 141;
						int textBottom = drawWrappedText(currentLine, x, -38, SCREEN_WIDTH, align) >> 16;
						y = 141 + (-drawWrappedText(strings[120], 0, textBottom, SCREEN_WIDTH, align) >> 16 >> 1);
						promptY = y + 38 + textBottom;
					}
					
					fonts[0].selectPalette(5);

					setClipRect(graphics, 0, minY, SCREEN_WIDTH, 38);

					int savedColor = graphics.getColor();
					graphics.setColor(0x000000);
					graphics.fillRect(0, minY, SCREEN_WIDTH, 38);
					graphics.setColor(savedColor);
					
                    if(16 == cmdPriority[cmdHead])
                    {
                         animations[portraitSprite].draw(portraitFrame, 19, y+19, false, false);

                         setClipRect(graphics, 0, minY, SCREEN_WIDTH, 38);
                    }
					
					drawWrappedText(currentLine, x, y, SCREEN_WIDTH, align);

					if(15 <= cmdPriority[cmdHead] && 17 != cmdPriority[cmdHead])
					{
						drawWrappedText(strings[120], x, promptY, SCREEN_WIDTH, align);
					}						
				}
			}
		}

		clearMessageBar = false;
	}

	// maps a key code to its bit in the key masks
	private final int keyToFlag(int keyCode)
	{
		// Negative key codes count as their positive value: 1..7 map to bits 1..0x200000, '#', '*'
		// and '0' to 0x80000, 0x40000 and 0x20000, and '1'..'9' to 0x100..0x10000.
		if(keyCode < 0) keyCode = -keyCode;

		switch(keyCode)
		{
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 8;
			case 5:
				return 16;
			case 6:
				return 0x100000;
			case 7:
				return 0x200000;
			case 35:
				return 0x80000;
			case 42:
				return 0x40000;
			case 48:
				return 0x20000;
			case 49:
				return 0x100;
			case 50:
				return 0x200;
			case 51:
				return 0x400;
			case 52:
				return 0x800;
			case 53:
				return 0x1000;
			case 54:
				return 0x2000;
			case 55:
				return 0x4000;
			case 56:
				return 0x8000;
			case 57:
				return 0x10000;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode)
	{
		// Subtracting 50 makes '2' index 0 of charTable.
		lastKeyCode = keyCode-50;
		
		if(!endRequested) keysPressedPending |= keyToFlag(keyCode);
	}
	
	protected final void keyReleased(int keyCode)
	{
		lastKeyCode = keyCode-50;
		
		if(!endRequested) keysReleasedPending |= keyToFlag(keyCode);
	}
	
	/**
	 * Makes this frame's presses visible in keysHeld, then updates the held mask and empties the
	 * pending masks.
	 */
	private final void updateInput()
	{
		keysHeld = keysPressedPending;
		keysReleasedNow = keysReleasedPending;
		
		keysHeldAccumulated |= keysHeld;
		keysHeldAccumulated &= ~keysReleasedNow;
		
		keysPressedPending = keysReleasedPending = 0;
 	}
	
	/**
	 * Blocks input, stamps the time and stops sound.
	 */
	protected final void hideNotify()
	{
		inputBlocked = true;

		hideTime = System.currentTimeMillis();
        System.out.println("hide");
        
		stopSound(currentSoundId);
	}
	
	protected final void showNotify()
	{
        System.out.println("show");
        
		// Unblocks input unless a message of priority 10 or more is showing.
		if(activeBoss != null) inputBlocked = false;
		else inputBlocked = 	!(messageCount == 0 || (cmdPriority[cmdHead] < 10));
		
		keysReleasedNow = keysHeld = keysHeldAccumulated = keysReleasedPending = keysPressedPending = 0;
		
		needsRedraw = true;
		clearMessageBar = true;	
		
		hudRedraw = 3; 

		// Returning during play opens the pause menu.
		if(screenState == 4)
		{
			screenState = 11;
			menuCursor = 0;
			
			Actor.timeMark = tickCounter - Actor.timeMark;
		}
		else if(13 == screenState)
		{
			viewDirty = true;
		}

        // Timers are moved forward by the hidden time, so waits do not expire while the game is
        // away.
        lastFrameTime += System.currentTimeMillis() - hideTime;
        frameStartTime += System.currentTimeMillis() - hideTime;

        int soundId = currentSoundId;
        currentSoundId = -1;
        // Clearing the id first makes playSound restart the music.
        requestSound(soundId);
	}
	
	/**
	 * The table is kept in record 1 of /score.sav. On first use, slot s is seeded with a random
	 * score between 20000-2000(s+1) and 20000-2000s and the name strings[124+s].
	 */
	static final void handleScores(boolean write)
	{
		try
		{
			int slot;
			int value;
			
			recordStore = RecordStore.openRecordStore("/score.sav", true);
			
			if(recordStore.getNumRecords() < 1)
			{
				char name[] = new char[6];

				while(recordStore.addRecord(null, 0, 0) < 1) {}
				
				for (slot = 0; slot < 7; slot++)
				{
					value = Actor.randomInt(20000 - (slot+1) * 2000, 20000 - (slot) * 2000);
					
					writeUnsignedShort(scoreTable, slot*10, value >> 16);
					writeUnsignedShort(scoreTable, slot*10 + 2, value);
					
					strings[124+slot].getChars(0, strings[124+slot].length(), name, 0);
					
					for (int index = 0; index < 6; index++)
					{
						scoreTable[slot*10 + 4 + index] = (byte)name[index];
						
						name[index] = 0;
					}
				}
				
				scoreTable[70] = 6;
				
				recordStore.setRecord(1, scoreTable, 0, scoreTable.length);
			}
			
			if(write)
			{
				// each of the 7 entries: 4 bytes score and 6 name characters
				for (slot = 0; slot <= bestSlot; slot++)
				{
					value = scoreTable[slot*10] << 24 & 0xff000000 | scoreTable[slot*10+1] << 16 & 0xff0000 | scoreTable[slot*10+2] << 8 & 0xff00 | scoreTable[slot*10+3] & 0xff;
					
					if(Actor.score < value) continue;

					// Entries from slot to bestSlot-1 move down one place, and the old entry at
					// bestSlot is overwritten. For example bestSlot 6 and slot 2 move entries 2..5
					// to 3..6.
					if(slot < bestSlot)
					{
						byte[] bytes = new byte[(bestSlot-slot)*10];

						System.arraycopy(scoreTable, slot*10, bytes, 0, bytes.length);
						System.arraycopy(bytes, 0, scoreTable, (slot+1)*10, bytes.length);
					}
					
					writeUnsignedShort(scoreTable, slot*10, Actor.score >> 16);
					writeUnsignedShort(scoreTable, slot*10 + 2, Actor.score);
					
					for (int idx = 4; idx < 10; idx++)
					{
						scoreTable[slot*10 + idx] = (byte)(nameChars[idx-4]);
					}

					bestSlot = (byte)slot;
					scoreTable[70] = bestSlot;
					
					break;
				}
				
				recordStore.setRecord(1, scoreTable, 0, scoreTable.length);
			}
			else
            {
                try
                {
                    if(recordStore.getNumRecords() > 0)
                    {
                        recordStore.getRecord(1, scoreTable, 0);

                        bestSlot = scoreTable[70];
                    }
                }
                catch(Exception e) {}
            }
			
			recordStore.closeRecordStore();
		}
		catch(Exception exception) {
		}		
	}
	
	/**
	 * Record 1 of /level.sav. write stores world, tier, score and name. init restores the name and
	 * world only if no name is set and the save has one. Otherwise tier and score are restored,
	 * except for a new game from the first menu entry at world 0.
	 */
	static final void loadProgress(boolean write, boolean init)
	{
		try
		{
			recordStore = RecordStore.openRecordStore("/level.sav", true);
						
			if(recordStore.getNumRecords() < 1)
			{
				while(recordStore.addRecord(null, 0, 0) < 1) {}
			}
			
			if(write)
			{
				levelSaveData[0] = worldIndex;
				levelSaveData[1] = Hero.tier;

				writeUnsignedShort(levelSaveData, 2, Actor.score >> 16);
				writeUnsignedShort(levelSaveData, 4, Actor.score);

				for (int idx = 0; idx < 6; idx++)
				{
					levelSaveData[6 + idx] = (byte)(nameChars[idx]);
				}
				recordStore.setRecord(1, levelSaveData, 0, levelSaveData.length);
			}
			else
			{	
                try {
				if(recordStore.getNumRecords() > 0)
                {
                    recordStore.getRecord(1, levelSaveData, 0);
                }
                } catch(Exception e){}

				if(init)
				{
					if(nameChars[0] != 0) { recordStore.closeRecordStore(); return; }
					
					for (int idx = 0; idx < 6; idx++)
					{
						nameChars[idx] = (char)(levelSaveData[6+idx]);
					}
					
					if(nameChars[0] == 0) { recordStore.closeRecordStore(); return; }
					
					worldIndex = levelSaveData[0];
				}
				else
                {
                    if(menuSelection == 0 && worldIndex == 0)
                    {
                        Hero.tier = 0;
                        Actor.score = 0;
                    }
                    else
                    {
                        Hero.tier = levelSaveData[1];
                        Actor.score = (readUnsignedShort(levelSaveData, 2) << 16) + readUnsignedShort(levelSaveData, 4);

                        if(playerName == null)
                        {
                            for(int idx = 0; idx < 6; idx++)
                            {
                                nameChars[idx] = (char)(levelSaveData[6+idx]);
                            }
                            if(nameChars[0] == 0) playerName = strings[104];
                            else playerName = String.valueOf(nameChars);
                        }
                    }

                    // Weapon stock of -1 means the weapon is missing; saveProgress stores that as
                    // a cleared flag bit.
                    Actor.gunRounds = -1;
                    Actor.rockets = -1;
                    Actor.hero.lastScore = Actor.score;
                }
			}
			
			recordStore.closeRecordStore();
		}
		catch(Exception exception)
		{
		}
	}
	
	/**
	 * In-memory snapshot for retries. The tier takes the low 5 bits, with bit 6 for gunRounds and
	 * bit 5 for rockets being present. Restoring gives 30 rounds and full loads of the weapons
	 * present.
	 */
	static final void saveProgress(boolean write)
	{
		if(worldIndex == 9) return;
		
		if(write)
		{
			writeUnsignedShort(gameSaveData, 0, Actor.score >> 16);
			writeUnsignedShort(gameSaveData, 2, Actor.score);
			
			gameSaveData[4] = (byte)Actor.focusIndex;
			gameSaveData[5] = Actor.mode;
			gameSaveData[6] = Hero.tier;

			if(Actor.gunRounds >= 0) gameSaveData[6] |= 1<<6;
			if(Actor.rockets >= 0)
			{
				gameSaveData[6] |= 1<<5;
				return;
			}
		}
		else
		{
			Hero.tier = (byte)(gameSaveData[6] & 31);
			
			Hero.loadTier();
			
			Actor.gunRounds = (gameSaveData[6] & 64) == 0 ? -1 : Actor.gunLoad;
			Actor.rockets = (gameSaveData[6] & 32) == 0 ? -1 : Actor.rocketLoad;
			Actor.hero.rounds = 30;

			Actor.score = (readUnsignedShort(gameSaveData, 0) << 16) + readUnsignedShort(gameSaveData, 2);
			
			if(gameSaveData[4] == -1) Actor.focusIndex = -1;
			else
			{
				Actor.focusIndex = gameSaveData[4] & 0xff;
				// The focus actor is created at once and kept alive, so it survives the retry.
				getSprite(Actor.focusIndex).keepAlive = true;
			}

			Actor.mode = gameSaveData[5];
		}
	}
	
	/**
	 * backup deactivates the live actors and copies sceneData. Restoring disposes them and copies
	 * the records back, which leaves the hero and fixed actor unset until loadLevelObjects runs.
	 */
	static final void backupSprites(boolean backup)
	{
		if(backup)
		{
			for(int idx = 0; idx < spriteTotal; idx++)
			{
				if(actors[idx] != null) actors[idx].deactivate();
            }

            if(spriteBackup == null) spriteBackup = new byte[sceneData.length];
			System.arraycopy(sceneData, 0, spriteBackup, 0, sceneData.length);
			return;
		}

		for(int idx = 0; idx < spriteTotal; idx++)
		{
            if(actors[idx] != null) actors[idx].dispose();
        }

		Actor.hero = null;
		Actor.fixedActor = null;

		System.arraycopy(spriteBackup, 0, sceneData, 0, sceneData.length);
	}
	
	/**
	 * Retry: the records are restored and rebuilt first, because saveProgress(false) writes to the
	 * new hero and creates the focus actor. Then the HUD, messages and timers are reset, and the
	 * game restarts with the iris opening.
	 */
	static final void resetLevel()
	{
		Actor.cachedObject = null;
		Actor.tempActor = null;
		Actor.partner = null;
		activeBoss = null;
		
		backupSprites(false);
		loadLevelObjects();

		saveProgress(false);
		
		Actor.ammoLevel = 0;
		Actor.ammoShown = 0;
		flashTimer  = 0;
		
		hudRedraw = 3;

		worldRunning = true;

		inputBlocked = false;
		animTimer = 120;
		fadeActive = true;
		
		levelEnded = false;
		
		lightning = false;
		
		frameCounter = 0;
		Hero.armed = false;
		
		hudSlotCache = -1;

		flashCounter = 0;
		Monster.pauseTimer = 0;
		
		markerCoords = null;
		
		queueCommand(2, null, 0);
		
		keysHeldAccumulated = 0;
		
		Actor.resetAll(true);
		
		screenState = 4;
	}
	
    /**
     * Name entry: key 4 or code 4 advances, '*' deletes, 0x100000 saves the name and starts level
     * 0, 0x200000 goes back, and '2'..'9' type letters. Letters after the first are stored
     * lowercase.
     */
    private final void updateNameEntry()
    {
        clearScreen();

        drawSoftkeys(51, 0 != nameChars[0] ? 53 : -1, strings[46]);

        graphics.setColor(0x51413D);
        setClipRect(graphics, 0, 138, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.fillRect(92, 138, 54, 12);

        for (int l = 0; l < 6; l++)
        {
            nameDisplay[l] = nameChars[l];
            if(nameChars[l] != 0)
            {
                if(l > 0 && nameChars[l] >= 'A' && nameChars[l] <= 'Z') nameDisplay[l] += 32;
            }
            else if(l == nameCursor && animTimer%12 >= 6)
            {
                 nameDisplay[l] = '_';
            }
        }

        animTimer++;

        if(nameDisplay[nameCursor] == '_')drawWrappedText(String.valueOf(nameDisplay), 1, 140, SCREEN_WIDTH, 0x200);
        else drawWrappedText(String.valueOf(nameDisplay), 0, 140, SCREEN_WIDTH, 0x200);

        drawWrappedText(strings[108], 0, 260, SCREEN_WIDTH, 0x200);

        if(keysHeld != 0)
        {
            if((keysHeld & 8) != 0)
            {
                if(nameChars[nameCursor] != 0)
                {
                    nameCursor++;
                    if(nameCursor > 5) nameCursor = 5;
                    else nameKeyState = 0;
                    nameDirty = false;
                }
            }
            else if((keysHeld & 0x40000) != 0) // CLR INPUT
            {
                nameKeyState = 0;

                if(nameChars[nameCursor] == 0 && nameCursor > 0) nameCursor--;

                nameChars[nameCursor] = 0;

                nameDirty = true;

                if(nameCursor < 0) nameCursor = 0;
            }
            else if((keysHeld & 0x100000) != 0) // OK INPUT
            {
                if(nameChars[0] != 0)
                {
                    nameCursor = 0;

                    for(int l = 0; l < 6; l++)
                    {
                        if(nameChars[l] != 0 && l > 0 && nameChars[l] >= 'A' && nameChars[l] <= 'Z') nameChars[l] += 32;
                    }

                    playerName = String.valueOf(nameChars);

                    worldIndex = 0;

                    screenState = 18;

                    Hero.tier = 0;

                    Actor.score = 0;

                    Actor.scoreMark = 0;

                    loadProgress(true, false);

                    nameKeyState = 0;
                }
            }
            else  if((keysHeld & 0x200000) != 0) // back
            {
                nameChars = new char[6];

                screenState = 19;

                nameCursor = 0;
                nameKeyState = 0;
            }
            else if((keysHeld & 0x1fE00) != 0) // number keys
            {
                typeChar(6);
            }

            lastFrameTime = System.currentTimeMillis();
            return;
        }

        // after a second without input the cursor moves to the next character
        long now;
        if((now = System.currentTimeMillis()) - lastFrameTime > 1000)
        {
            if(nameCursor < 5 && nameChars[nameCursor] != 0 && nameDirty)
            {
                nameDirty = false;

                nameCursor++;

                nameKeyState = 0;
            }
            lastFrameTime = now;
        }
    }

    // multi-tap entry: repeated presses of one key cycle through its letters
    private final void typeChar(int maxLen)
    {
        nameDirty = true;
        if((keysHeld & nameKeyState) == 0 && nameKeyState != 0) // another key: next character
        {
             if(nameCursor < (maxLen-1))
             {
                 nameCursor++;
                 nameChars[nameCursor] = charTable[lastKeyCode];
                 nameKeyState = keysHeld;
             }
             return;
        }

        if(nameKeyState == 0 && charTable[lastKeyCode] != nameChars[nameCursor])
        {
             nameChars[nameCursor] = (char)(charTable[lastKeyCode] - 1);
        }

        nameChars[nameCursor]++;

        if(nameChars[nameCursor] == charTable[lastKeyCode+1]) nameChars[nameCursor] = charTable[lastKeyCode];

        nameKeyState = keysHeld;
    }
}
