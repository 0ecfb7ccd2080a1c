/*
 * Runs the game's canvas. One game thread, started from startGame, ticks about every 100 ms
 * through a state machine covering asset loading, splash screens, GameScreen-driven screens, stage
 * loading, play and unloading, while paint draws the current state with a screen wipe and debug
 * overlays on top. Key events from the UI thread go into a synchronized ring buffer that each tick
 * drains into per-key flags, read through isFlagSet and consumeFlag. Assets come from loose
 * resources or from .pak files indexed by a directory read in initialize. Sound, string tables,
 * bitmap-font text, 20.12 fixed-point trigonometry and the record-store save all share the static
 * state here, and initialize must run before the loop because it builds the key tables, font and
 * first menu screen.
 */
package unnamed;

import com.ixtatec.ms3.MetalSlug3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, so the instance mainly supplies the Canvas callbacks and the
 * Runnable body; a second instance would share every field.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    // quarter sine wave in 20.12 fixed point, one entry per degree
    private static final int[] sineTable;
    /**
     * Base names of the four sounds. A position here is the sound id passed to playSound, and
     * soundData and soundTypes use the same index.
     */
    public static final String[] soundNames;
    /**
     * Tried in this order when each sound loads. The position of the extension that worked becomes
     * the sound's type, which also indexes mimeTypes.
     */
    public static final String[] soundExtensions;
    /**
     * Indexed by sound type: 0 for MIDI, 1 for AMR, in the same order as soundExtensions.
     */
    public static final String[] mimeTypes;
    /**
     * Decimal number built by handleKey from digit keys pressed in sequence. run compares it with
     * fixed values each tick and resets it to 0 after a match. A non-digit key sets it to -1, and
     * from there more digits only make it more negative until the key mapped to 10 restarts it at
     * 0.
     */
    private static int cheatCode;
    /**
     * Frames per second times ten, refreshed every ten ticks and shown with one decimal by the fps
     * overlay.
     */
    private static int fpsValue;
    /**
     * Ticks counted since the last fps refresh.
     */
    private static int fpsSamples;
    /**
     * Next step of the state 0 loading sequence; it stays at 2 over several ticks while the sounds
     * load one per tick.
     */
    private static int introStep;
    /**
     * Number of entries in the loaded string table.
     */
    private static int stringCount;
    /**
     * Progress-bar geometry computed by computeLayout from the screen size; the fill rectangle is
     * inset and centred inside the outline.
     */
    private static int barX;
    private static int barOuterWidth;
    private static int barHeight;
    private static int barFillX;
    private static int barFillY;
    private static int barFillWidth;
    private static int barFillHeight;
    /**
     * Length of keyPairs: two bytes per keys.txt line, the device key code followed by the game
     * key code.
     */
    private static int keyPairLength;
    /**
     * Size of keyFlags, one more than the number of key lines, because keyCodesFor leaves
     * unmatched codes at 0 and their presses land in slot 0.
     */
    private static int flagCount;
    /**
     * Horizontal position of the wipe, advanced by 64 each tick while wipeMode is not -1;
     * keyPressed and keyReleased ignore input during that time.
     */
    private static int wipeOffset;
    private static int wipeMode;
    /**
     * State and menu selection applied when a mode 1 wipe has covered the screen.
     */
    private static int wipeScreen;
    private static int wipeArg;
    /**
     * Packed UTF-8 bytes of every string in the current language, located through stringOffsets
     * and stringLengths.
     */
    private static byte[] stringData;
    /**
     * Three player slots: slot 0 for AMR sounds, slots 1 and 2 shared by MIDI sounds.
     */
    private static Player[] players;
    /**
     * Resource names from the pak directory, kept as raw bytes and compared byte for byte by
     * findPakEntry.
     */
    private static byte[][] pakNames;
    private static short[] stringOffsets;
    /**
     * Sprite instance for the menu font. glyphWidth and drawChars choose a glyph by setting its
     * frame, so its frame changes whenever text is measured or drawn.
     */
    private static GameScreen fontRenderer;
    /**
     * Whole file bytes of each sound, or null when neither format could be read; playSound builds
     * a Player from these bytes on demand.
     */
    private static byte[][] soundData;
    private static byte[] keyPairs;
    private static short[] stringLengths;
    /**
     * True while the player in that slot was started and has not been seen stopped; playSound only
     * takes a slot whose flag is false.
     */
    private static boolean[] playerStarted;
    private static Image splashImage;
    private static GameScreen gameScreen;
    /**
     * Per game key: 3 after a press, 2 after a release clears bit 0, and 0 once the next tick sees
     * the 2 or a consumer clears it. A press and release within one tick still leaves 2, so the
     * key is seen for exactly that tick.
     */
    private static byte[] keyFlags;
    /**
     * Number of the .pak file holding each directory entry.
     */
    private static byte[] pakIndex;
    /**
     * -1 until a sound loads, then 0 or 1, the index of the extension that worked.
     */
    private static int[] soundTypes;
    private static Image wipeImage;
    /**
     * Offsets and lengths are stored as shorts and read back with & 0xffff, so each covers 0 to
     * 65535.
     */
    private static short[] pakOffsets;
    /**
     * Value of elapsedMs at the last fps refresh.
     */
    private static long lastFpsTime;
    /**
     * Contents of the one pak file currently in memory; loading another pak replaces the array.
     */
    private static byte[] pakData;
    /**
     * Sound id owned by each slot, or -1, so playSound can reuse the player already made for a
     * sound.
     */
    private static int[] playerOwners;
    private static short[] pakLengths;
    /**
     * Set to "pak" only after the directory parsed completely; initialize skips parsing once it
     * holds that value.
     */
    private static String pakPrefix;
    /**
     * Set by run while its loop is active and cleared when the loop stops.
     */
    private static boolean initialized;
    private static boolean fontLoaded;
    private static boolean stringsLoaded;
    private static int pakCount;
    /**
     * -1 when no pak file is in memory.
     */
    private static int loadedPak;
    /**
     * Next sound to load during the intro; reaching 4 ends the sound step.
     */
    private static int soundLoadIndex;
    /**
     * First set from the canvas, then fixed at 240 by 320 by the MIDlet constructor; layout, wipe
     * and text centring all read these values.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static byte spareByte;
    /**
     * Five entries kept in descending score order by addHighScore and written with the save
     * record.
     */
    public static String[] highScoreNames;
    public static int[] highScores;
    /**
     * Cleared in the first loading tick; until then run skips polling player states.
     */
    public static boolean firstFrame;
    public static Image goImage;
    public static GameScreen hudFont;
    /**
     * Milliseconds of run time summed from tick deltas, plus the last partial tick when the loop
     * stops; the fps figure is based on it.
     */
    public static long elapsedMs;
    public static String version;
    /**
     * Top-level state read by run and paint: 0 asset loading, 1 and 2 splash images, 3 GameScreen
     * screens, 4 stage loading, 5 the running stage, 6 start of a stage load, 11 paused load, 12
     * unloading, 13 paused unload.
     */
    public static int state;
    public static MetalSlug3 midlet;
    /**
     * Non-null while a loop thread exists. startGame creates a thread only when this is null, and
     * run clears it when its loop stops.
     */
    public static Thread gameThread;
    /**
     * Ring buffer of raw key codes filled on the UI thread, with keyDownQueue recording whether
     * each was a press. keyHead is the next write slot, keyTail the next read slot, and equal
     * values mean empty.
     */
    public static short[] keyQueue;
    /**
     * Switches indexed by number: 0 shows fps, 6 shows memory, 12 is set in initialize; several
     * others are flipped by digit codes in run.
     */
    public static boolean[] toggles;
    /**
     * Millisecond timers updated in run: 0 to 4 count down to 0, 5 counts up while a stage runs
     * with no transition, 6 always counts up, 7 counts up while operator mode is active.
     */
    public static int[] timers;
    /**
     * While 0, startGame stops sound when the canvas returns and may send a running stage back to
     * the menu.
     */
    public static byte pauseFlag;
    public static Image hudBar;
    /**
     * Time of the previous tick. startGame resets it, so time spent hidden is not taken as one
     * long frame.
     */
    public static long lastTimeMs;
    public static String gameName;
    /**
     * Last tick length in seconds, 20.12 fixed point.
     */
    public static int frameDelta;
    public static boolean stopRequested;
    public static boolean[] keyDownQueue;
    public static String catalogUrl;
    public static boolean soundOn;
    /**
     * frameDelta times 80, capped at 16.0 in fixed point.
     */
    public static int scaledDelta;
    public static GameScreen menuScreen;
    public static String locale;
    public static boolean operatorDeployed;
    /**
     * Whole part of scaledDelta.
     */
    public static int frameDeltaUnits;
    public static boolean bonusUnlocked;
    public static int savedFrames;
    public static boolean singleStage;
    public static int operatorCode;
    /**
     * Chooses, at load phase 16, between GameScreen.initSession when true and restoreSession when
     * false; advanceStage clears it so the session carries into the next stage.
     */
    public static boolean needsReload;
    public static int tickCount;
    /**
     * Consumed by saveState, which then stores stageLevel as -1.
     */
    public static boolean resetFlag;
    public static int sceneX;
    /**
     * Set after the first failed save; from then on saveRecord returns false without touching the
     * store.
     */
    public static boolean saveFailed;
    public static int spareInt;
    /**
     * Set just before the MIDlet is destroyed; releaseResources does nothing unless it is set.
     */
    public static boolean exiting;
    public static int scrollLimitX;
    /**
     * When set, the next tick switches to state 3 and makes GameScreen.selection the screen mode.
     */
    public static boolean pendingScene;
    /**
     * Index into GameScreen.levelIndex for new runs: 1 by default and 2 once the bonus is unlocked
     * at the end of stage 13.
     */
    public static int saveIndex;
    public static int stage;
    /**
     * Marks a finished run whose progress has not been saved yet. routeScreen saves it, unless the
     * score qualifies for the table, in which case addHighScore saves it.
     */
    public static boolean pendingSave;
    public static int points;
    public static int stageLevel;
    /**
     * Loading bar percent. In state 0 the value 101 marks loading as done and hides the bar.
     */
    public static int progress;
    /**
     * Current step of the stage load or unload sequence. In state 4, phaseStep cycles 0 to 2 so
     * only every third tick does work.
     */
    public static int phase;
    public static int phaseStep;
    public static int fontHeight;
    public static int langIndex;
    /**
     * Progress kept in the record for normal play; the operator copy lives in GameScreen fields.
     */
    public static int savedLevel;
    public static int savedStage;
    public static int savedPoints;
    public static int maxStage;
    public static int barY;
    public static int keyHead;
    public static int keyTail;

    static {
        int source = 1;
        soundNames = new String[]{"theme_poly_16s", "complete", "explosion", "weapon_up"};
        mimeTypes = new String[]{"audio/midi", "audio/amr"};
        soundExtensions = new String[]{".mid", ".amr"};
        // Sound arrays hold one entry per sound id; the player arrays hold one entry per player
        // slot.
        soundData = new byte[4][];
        soundTypes = new int[4];
        players = new Player[3];
        playerOwners = new int[3];
        playerStarted = new boolean[3];
        soundLoadIndex = 0;
        loadedPak = -1;
        pakNames = null;
        parseFixed("0.5");
        int index = 0;
        parseFixed("0.70");
        // first char holds the entry count, the rest are the table values
        String table = "[\0G\u008e\u00d6\u011d\u0164\u01ac\u01f2\u0239\u0280\u02c7\u030d\u0353\u0399\u03de\u0424\u0468\u04ad\u04f1\u0535\u0578\u05bb\u05fe\u0640\u0681\u06c2\u0703\u0743\u0782\u07c1\u0800\u083d\u087a\u08b6\u08f2\u092d\u0967\u09a0\u09d9\u0a11\u0a48\u0a7e\u0ab4\u0ae9\u0b1d\u0b50\u0b82\u0bb3\u0be3\u0c13\u0c41\u0c6f\u0c9b\u0cc7\u0cf1\u0d1b\u0d43\u0d6a\u0d91\u0db6\u0ddb\u0dfe\u0e20\u0e41\u0e61\u0e80\u0e9d\u0eba\u0ed5\u0eef\u0f08\u0f20\u0f37\u0f4d\u0f61\u0f74\u0f85\u0f96\u0fa6\u0fb4\u0fc1\u0fcd\u0fd7\u0fe1\u0fe9\u0ff0\u0ff5\u0ffa\u0ffd\u0fff\u1000";
        char count = table.charAt(0);
        int[] values = new int[count];
        // Each char after the count is taken as one unsigned 16-bit table value.
        while (index < count) {
            values[index] = table.charAt(source);
            index++;
            source++;
        }
        sineTable = values;
        // Defaults in place before initialize runs; several are replaced from the save record.
        firstFrame = true;
        frameDelta = 0;
        scaledDelta = 0;
        frameDeltaUnits = 0;
        savedFrames = 0;
        soundOn = false;
        version = "0.0.0";
        gameName = "Unknown";
        operatorDeployed = false;
        catalogUrl = null;
        operatorCode = -1;
        bonusUnlocked = false;
        // The first stage load starts a fresh session.
        needsReload = true;
        resetFlag = false;
        stage = 1;
        points = 0;
        stageLevel = -1;
        fontLoaded = false;
        stringData = null;
        stringOffsets = null;
        stringLengths = null;
        stringsLoaded = false;
        langIndex = -1;
        saveFailed = false;
        savedLevel = -1;
        savedStage = 1;
        savedPoints = 0;
        maxStage = 1;
        exiting = false;
        pauseFlag = 0;
        timers = new int[8];
        pendingScene = false;
        toggles = new boolean[13];
        pendingSave = false;
        keyQueue = new short[16];
        keyDownQueue = new boolean[16];
        keyHead = 0;
        keyTail = 0;
        wipeOffset = 0;
        // -1 means no wipe, so keys are accepted from the start.
        wipeMode = -1;
        wipeScreen = 0;
        wipeArg = 0;
    }

    /**
     * Does nothing; no Command has any effect on this canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Loads name.png and name.dat into sprite slot id with no offset.
     */
    public static void loadSprite(int id, String name, boolean flag) {
        loadSpriteAt(id, name, flag, 0, 0);
    }

    /**
     * Draws the width by height region at (srcX, srcY) of the image onto (destX, destY). The clip
     * limits drawing to the destination and the image is shifted so that region lands there: srcX
     * 48 and destX 10 draw the image at -38. The clip is left set for the caller.
     */
    public static final void drawClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int anchor) {
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, anchor);
    }

    /**
     * Reads the real canvas size right after switching full-screen mode.
     */
    public GameCanvas(boolean fullScreen) {
        setFullScreenMode(fullScreen);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Replaces the measured size with a fixed 240 by 320, so every derived geometry uses these
     * numbers whatever the device reports.
     */
    public GameCanvas(MetalSlug3 owner) {
        this(true);
        midlet = owner;
        screenWidth = 240;
        screenHeight = 320;
        initialized = false;
    }

    /**
     * Multiplies two 20.12 values through a 64-bit product before shifting back, so products above
     * 2^31 do not wrap. Example: 0.5 (2048) times 3.0 (12288) gives 25165824, which shifted right
     * 12 is 6144, that is 1.5.
     */
    public static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    /**
     * Top of a text line whose bottom sits two pixels above the screen edge: height 320 and
     * fontHeight 10 give 308.
     */
    public static int bottomTextY() {
        return screenHeight - (fontHeight + 2);
    }

    /**
     * Angles are degrees in 20.12 fixed point, so 368640 is 90 degrees and the cosine is read as
     * the sine of the angle plus 90.
     */
    public static int cosFixed(int angle, boolean interpolate) {
        return sinFixed(angle + 368640, interpolate);
    }

    /**
     * Drops the 12 fraction bits with an arithmetic shift, which rounds toward negative infinity:
     * -0.5 (-2048) becomes -1.
     */
    public static int fixedToInt(int value) {
        return value >> 12;
    }

    /**
     * Each time the canvas becomes visible, the resume logic in startGame runs and the loop
     * restarts if it had stopped.
     */
    public final void showNotify() {
        startGame();
    }

    /**
     * Drops the string table, so the next loadStrings call reads the language file again.
     */
    public static void clearCaches() {
        stringData = null;
        stringOffsets = null;
        stringLengths = null;
        stringCount = 0;
        stringsLoaded = false;
        System.gc();
    }

    /**
     * Stops sound and reloads the current stage from a fresh session, leaving stage and points as
     * they are.
     */
    public static void resetGame() {
        releasePlayers();
        singleStage = false;
        needsReload = true;
        GameScreen.resetStage();
    }

    /**
     * Starts from stage 1 with no points, taking stageLevel from the current save slot's entry in
     * GameScreen.levelIndex.
     */
    public static void newGame() {
        releasePlayers();
        singleStage = false;
        stage = 1;
        points = 0;
        stageLevel = GameScreen.levelIndex[saveIndex];
        needsReload = true;
        GameScreen.resetStage();
    }

    /**
     * The value is the stage number to play. Points start at 0 and stageLevel comes from the
     * current save slot.
     */
    public static void setStage(byte value) {
        releasePlayers();
        // A single-stage run plays one stage from stage select. The exit paths then return to mode
        // 10 without saving progress.
        singleStage = true;
        stage = value;
        points = 0;
        stageLevel = GameScreen.levelIndex[saveIndex];
        needsReload = true;
        GameScreen.resetStage();
    }

    public static final Image loadImageSafe(String name, String altName) {
        return loadImage(name);
    }

    /**
     * Asks the platform to open the URL and stops sound either way. Under MIDP, platformRequest
     * returning true means the MIDlet must exit before the request is served, so only then is exit
     * requested; a thrown error counts as false.
     */
    public static final void openUrl(String url) {
        boolean requested;
        try {
            requested = midlet.platformRequest(url);
        } catch (Throwable th) {
            requested = false;
        }
        pauseGame();
        if (requested) {
            try {
                requestExit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empties every slot that holds a player, so the next playSound builds new ones.
     */
    public static final void releasePlayers() {
        for (int i = 0; i < playerOwners.length; i++) {
            releasePlayer(i);
        }
    }

    /**
     * Runs on the UI thread and only queues the code. handleKey turns queued events into flags on
     * the game thread at the start of the next tick. Input is dropped while a wipe runs.
     */
    public final void keyPressed(int keyCode) {
        if (wipeMode == -1) {
            handleKey(false, true, keyCode);
        }
    }

    /**
     * Queued like a press; when processed it only clears bit 0 of the key's flag.
     */
    public final void keyReleased(int keyCode) {
        if (wipeMode == -1) {
            handleKey(false, false, keyCode);
        }
    }

    /**
     * True only when the descriptor marked the build as deployed and a recognised community value
     * set operatorCode.
     */
    public static boolean isOperatorActive() {
        return operatorDeployed && operatorCode != -1;
    }

    /**
     * Shifts an integer into 20.12 fixed point, so 3 becomes 12288; only integers within about
     * ±524287 fit.
     */
    public static int intToFixed(int value) {
        return value != 0 ? value << 12 : 0;
    }

    /**
     * True for both 3 and 2, so a key released earlier in the same tick still reads as pressed.
     */
    public static final boolean isFlagSet(int flag) {
        return keyFlags[flag] != 0;
    }

    /**
     * Reads and clears in one step, so one press triggers one action; the flag stays clear until
     * another press is processed.
     */
    public static final boolean consumeFlag(int flag) {
        boolean set = isFlagSet(flag);
        keyFlags[flag] = 0;
        return set;
    }

    /**
     * Clamps the index to the table: negative indexes give the first entry and indexes past the
     * end give the last, so the index+1 read in interpolateFixed stays in range at the top of the
     * table.
     */
    private static int lookupCurve(int index) {
        if (index >= 0) {
            return index < sineTable.length ? sineTable[index] : sineTable[sineTable.length - 1];
        }
        return sineTable[0];
    }

    /**
     * Clears every key flag, including slot 0 for unmapped keys.
     */
    public static void clearFlags() {
        for (int i = 0; i < flagCount; i++) {
            keyFlags[i] = 0;
        }
    }

    public static void clearFlag(int flag) {
        keyFlags[flag] = 0;
    }

    public static int getFontHeight() {
        return fontRenderer.getLineHeight();
    }

    /**
     * Multiplies by the font sprite's spacing value.
     */
    public static int scaleBySpacing(int value) {
        return value * fontRenderer.getSpacing();
    }

    public final void hideNotify() {
        // The game loop stops after its current tick. Restarting goes through showNotify and
        // startGame.
        stopRequested = true;
    }

    public static void requestExit() {
        // The exitRequested flag makes the loop destroy the MIDlet at the end of the current tick.
        MetalSlug3.exitRequested = true;
        stopRequested = true;
    }

    /**
     * Ends any wipe at once, which also re-enables key input.
     */
    public static void resetWipe() {
        wipeOffset = 0;
        wipeMode = -1;
    }

    /**
     * Starts a wipe at offset 0. Mode 1 covers the screen and then switches to screen and arg;
     * mode 0 uncovers it.
     */
    public static void startWipe(int mode, int screen, int arg) {
        wipeOffset = 0;
        wipeMode = mode;
        wipeScreen = screen;
        wipeArg = arg;
    }

    /**
     * Centres on the horizontal middle of the screen, x 120 at width 240.
     */
    public static void drawCenteredText(Graphics g, String text, int y) {
        drawCenteredLine(g, text, screenWidth >> 1, y);
    }

    public static void drawStringAt(Graphics g, String text, int x, int y) {
        drawChars(g, text.toCharArray(), x, y);
    }

    /**
     * Total width is each glyph plus a one-pixel gap between glyphs, the same advance drawChars
     * uses. For "AB" with glyph widths 5 and 6 the width is 12, so text centred at 120 starts at
     * 114.
     */
    public static void drawCenteredLine(Graphics g, String text, int x, int y) {
        int width = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            width += glyphWidth(text.charAt(i));
        }
        int left = x - (width + text.length() - 1 >> 1);
        drawChars(g, text.toCharArray(), left, y);
    }

    /**
     * Same sum as drawCenteredLine: glyph widths plus length-1 gaps, so an empty string measures
     * -1 and a single space measures 4.
     */
    public static int measureText(String text) {
        int width = text.length() - 1;
        int i = text.length();
        while (i-- > 0) {
            width += glyphWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Only the low byte of each char is compared, so names are matched as single-byte text.
     * Returns the first entry whose bytes match exactly, or -1, which is also the result when no
     * directory was loaded and pakCount is 0.
     */
    private static int findPakEntry(String name) {
        int length = name.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) name.charAt(i);
        }
        for (int i = 0; i < pakCount; i++) {
            if (bytes.length == pakNames[i].length) {
                boolean match = true;
                for (int j = 0; j < bytes.length && match; j++) {
                    if (bytes[j] != pakNames[i][j]) {
                        match = false;
                    }
                }
                if (match) {
                    return i;
                }
            }
        }
        return -1;
    }

    // decodes the UTF-8 encoded string stored at the given index
    public static String getString(int index) {
        // Any failure, such as an index out of range or strings not loaded yet, returns an empty
        // string instead of throwing.
        try {
            short length = stringLengths[index];
            int pos = stringOffsets[index];
            // The byte length bounds the char count, since each multi-byte sequence yields one
            // char.
            char[] chars = new char[length];
            int end = pos + length;
            int count = 0;
            while (pos < end) {
                int c = stringData[pos] & 0xff;
                pos++;
                // A lead byte of 224 or more starts a three-byte sequence and 128 to 223 a
                // two-byte one. Example C3 A9: (0x03 << 6) | 0x29 = 233, which is é.
                if (c >= 128) {
                    int high;
                    if (c >= 224) {
                        high = (c & 0xf) << 12 | (stringData[pos] & 0x3f) << 6;
                        pos++;
                    } else {
                        high = (c & 0x1f) << 6;
                    }
                    c = high | stringData[pos] & 0x3f;
                    pos++;
                }
                chars[count++] = (char) c;
            }
            return new String(chars, 0, count);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Puts the score in the last slot if it beats it, then moves it up while it is strictly
     * greater than the entry above, so a tie ranks below the older score. With 1000, 900, 800,
     * 700, 600 and score 850 it passes 700 and 800, stops below 900 and returns rank 2. Returns -1
     * when the score does not qualify.
     */
    public static int addHighScore(String name, int score) {
        int rank = -1;
        int pos = 4;
        if (score > highScores[4]) {
            highScores[4] = score;
            highScoreNames[4] = name;
            while (true) {
                rank = pos;
                if (rank <= 0 || highScores[rank] <= highScores[rank - 1]) {
                    break;
                }
                String swapName = highScoreNames[rank - 1];
                pos = rank - 1;
                int swapScore = highScores[rank - 1];
                highScoreNames[rank - 1] = highScoreNames[rank];
                highScores[rank - 1] = highScores[rank];
                highScoreNames[rank] = swapName;
                highScores[rank] = swapScore;
            }
            System.gc();
        }
        // A finished run still waiting to be saved is saved here instead of in routeScreen.
        // restoreState reloads the record without its scores, so the updated table in memory
        // survives and saveState writes it; stageLevel is kept across the reload.
        if (pendingSave) {
            int level = stageLevel;
            restoreState();
            stageLevel = level;
            saveState();
            pendingSave = false;
            return rank;
        }
        // Otherwise the record is written with the updated table and the current saved fields.
        saveRecord();
        return rank;
    }

    /**
     * Folds the angle into 0 to 360 degrees with a single add or subtract, so inputs from -360 up
     * to just under 720 degrees are handled, then maps each quadrant onto the 0 to 90 table by
     * mirroring and negation. Example: 120 degrees (491520) becomes 368640 - 122880 = 245760, that
     * is 60 degrees.
     */
    public static int sinFixed(int angle, boolean interpolate) {
        if (angle >= 0) {
            if (angle >= 1474560) {
                angle -= 1474560;
            }
        } else {
            angle += 1474560;
        }
        // Boundaries are inclusive, so exactly 90 degrees takes the first branch and exactly 180
        // the second.
        if (angle <= 368640) {
            return interpolateFixed(angle, interpolate);
        }
        if (angle <= 737280) {
            return interpolateFixed(368640 - (angle - 368640), interpolate);
        }
        // 180 to 270 degrees reads the table directly and negates; 270 to 360 mirrors around 270
        // first and then negates.
        return angle <= 1105920 ? -interpolateFixed(angle - 737280, interpolate) : -interpolateFixed(368640 - (angle - 1105920), interpolate);
    }

    /**
     * The whole degrees pick a table entry. With interpolate set, the fraction bits blend linearly
     * toward the next entry. Example: 30.5 degrees is 124928, index 30 and fraction 2048 (0.5), so
     * the result is the entry for 30 plus half the gap to the entry for 31.
     */
    private static int interpolateFixed(int angle, boolean interpolate) {
        int index = angle >> 12;
        boolean negative = angle < 0;
        int value = lookupCurve(index);
        if (interpolate) {
            int next = lookupCurve(negative ? index - 1 : index + 1);
            return value + mulFixed(next - value, angle - intToFixed(index));
        }
        return value;
    }

    // little-endian 32-bit int
    private static int readInt(byte[] data, int offset) {
        int b0 = data[offset];
        int b1 = data[offset + 1];
        int b2 = data[offset + 2];
        int b3 = data[offset + 3];
        // Java bytes are signed, so each negative one is raised by 256 before shifting: {0xFF,
        // 0x01, 0, 0} reads as 255 + 256 = 511.
        if (b0 < 0) {
            b0 += 256;
        }
        if (b1 < 0) {
            b1 += 256;
        }
        if (b2 < 0) {
            b2 += 256;
        }
        if (b3 < 0) {
            b3 += 256;
        }
        return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
    }

    /**
     * Stop, deallocate and close each have their own try, so a failure in one still lets the next
     * run. The slot is emptied and unowned whenever it held a player.
     */
    private static void releasePlayer(int slot) {
        if (players[slot] != null) {
            try {
                players[slot].stop();
            } catch (Throwable th) {
            }
            try {
                players[slot].deallocate();
            } catch (Throwable th) {
            }
            try {
                players[slot].close();
            } catch (Throwable th) {
            }
            players[slot] = null;
            playerOwners[slot] = -1;
            playerStarted[slot] = false;
        }
    }

    /**
     * Stops every player and marks it not started, so playSound will start it again. MIDI players
     * are also rewound to the start; AMR players stay where they stopped.
     */
    public static final void pauseGame() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        players[i].stop();
                        playerStarted[i] = false;
                        if (soundTypes[playerOwners[i]] == 0) {
                            players[i].setMediaTime(0L);
                        }
                    } catch (Throwable th) {
                    }
                }
            }
        }
    }

    /**
     * loadRecord overwrites stage, points and stageLevel along with other fields, and this method
     * then picks the operator copy or the normal copy of them. Callers that need the current
     * stageLevel save it first and put it back.
     */
    public static void restoreState() {
        loadRecord(false, false);
        int level;
        if (isOperatorActive() && !GameScreen.defaultsSet) {
            stage = GameScreen.operatorStage;
            points = GameScreen.operatorPoints;
            level = GameScreen.operatorLevel;
        } else {
            stage = savedStage;
            points = savedPoints;
            level = savedLevel;
        }
        stageLevel = level;
    }

    /**
     * Writes the current stage, points and stageLevel into the copy that restoreState reads, then
     * stores the whole record. A pending resetFlag makes the stored level -1.
     */
    private static void saveState() {
        if (resetFlag) {
            resetFlag = false;
            stageLevel = -1;
        }
        if (isOperatorActive() && !GameScreen.defaultsSet) {
            GameScreen.operatorStage = stage;
            GameScreen.operatorPoints = points;
            GameScreen.operatorLevel = stageLevel;
        } else {
            savedStage = stage;
            savedPoints = points;
            savedLevel = stageLevel;
        }
        saveRecord();
    }

    /**
     * Chooses the screen after a run ends. In operator mode without defaults it reports the
     * points, saves any pending progress and uses mode 513 for codes 0 and 1, otherwise 512.
     * Outside operator mode it returns to state 3 with flags cleared and uses mode 9 when the
     * points beat the lowest table score, leaving pendingSave for addHighScore; otherwise it saves
     * and uses mode 3.
     */
    public static final void routeScreen() {
        int mode;
        if (isOperatorActive()) {
            if (!GameScreen.defaultsSet) {
                GameScreen.reportedPoints = points;
                if (pendingSave) {
                    int level = stageLevel;
                    restoreState();
                    stageLevel = level;
                    saveState();
                    pendingSave = false;
                }
                mode = (operatorCode == 0 || operatorCode == 1) ? 513 : 512;
            } else {
                mode = 3;
            }
        } else {
            GameScreen.resetCursor();
            state = 3;
            clearFlags();
            if (points > highScores[highScores.length - 1]) {
                mode = 9;
            } else {
                if (pendingSave) {
                    int level = stageLevel;
                    restoreState();
                    stageLevel = level;
                    saveState();
                    pendingSave = false;
                }
                mode = 3;
            }
        }
        GameScreen.setMode(0, mode);
    }

    /**
     * Does nothing unless exiting is set, so it cannot strip assets from a running game. Sprite
     * sets 24 and 14 are the HUD font and the items sheet loaded in loading step 1.
     */
    public static void releaseResources() {
        if (exiting) {
            hudBar = null;
            goImage = null;
            wipeImage = null;
            if (fontRenderer != null) {
                fontRenderer.clearData();
                fontRenderer = null;
            }
            fontLoaded = false;
            clearCaches();
            if (menuScreen != null) {
                GameScreen.releaseResources();
                menuScreen = null;
            }
            if (gameScreen != null) {
                GameScreen.unloadLevel();
                gameScreen = null;
            }
            if (hudFont != null) {
                hudFont.clearData();
                hudFont = null;
            }
            GameScreen.releaseSpriteSet(24);
            GameScreen.releaseSpriteSet(14);
        }
    }

    /**
     * Collects the run's points and unloads the stage. A normal run defers its save through
     * pendingSave to routeScreen or addHighScore; a single-stage run goes back to mode 10 without
     * saving.
     */
    public static void finishGame() {
        points = GameScreen.runPoints;
        GameScreen.unloadLevel();
        gameScreen = null;
        if (!singleStage) {
            pendingSave = true;
            routeScreen();
            return;
        }
        GameScreen.setMode(0, 10);
        state = 3;
        GameScreen.initStage();
    }

    /**
     * Unlike finishGame, a normal run is saved immediately before routing, and pendingSave is not
     * set.
     */
    public static void leaveGame() {
        points = GameScreen.runPoints;
        GameScreen.unloadLevel();
        gameScreen = null;
        if (singleStage) {
            GameScreen.resetCursor();
            GameScreen.setMode(0, 10);
            GameScreen.initStage();
        } else {
            saveState();
            routeScreen();
        }
        tickCount = 0;
    }

    /**
     * A normal run is saved with resetFlag set, so stageLevel is stored as -1, and mode 17
     * follows.
     */
    public static void retryLevel() {
        points = GameScreen.runPoints;
        GameScreen.unloadLevel();
        gameScreen = null;
        if (!singleStage) {
            resetFlag = true;
            saveState();
            GameScreen.resetCursor();
            GameScreen.setMode(0, 17);
        } else {
            GameScreen.setMode(0, 10);
            state = 3;
            GameScreen.initStage();
        }
        tickCount = 0;
    }

    /**
     * After stage 13 the run is saved with a reset level, maxStage becomes 13, and from save slot
     * 1 the bonus is unlocked by switching to slot 2; mode 16 follows. Before that, maxStage
     * records the stage just finished, the stage number rises and needsReload is cleared so the
     * next load restores the session. Finishing stage 3 with maxStage 2 sets maxStage 3 and stage
     * 4.
     */
    public static void advanceStage() {
        points = GameScreen.runPoints;
        GameScreen.unloadLevel();
        if (!singleStage) {
            if (stage >= 13) {
                maxStage = 13;
                if (saveIndex == 1) {
                    bonusUnlocked = true;
                    saveIndex = 2;
                }
                gameScreen = null;
                resetFlag = true;
                saveState();
                GameScreen.resetCursor();
                GameScreen.setMode(0, 16);
                tickCount = 0;
                return;
            }
            if (stage > maxStage) {
                maxStage = stage;
            }
            stage++;
            // gameScreen is kept on this path; load phase 0 unloads the level when gameScreen is
            // still set, and phase 1 clears it.
            needsReload = false;
            GameScreen.resetStage();
            return;
        }
        gameScreen = null;
        GameScreen.setMode(0, 10);
        state = 3;
        GameScreen.initStage();
    }

    // maps a device key code to up to two game key codes
    private static byte[] keyCodesFor(int keyCode) {
        // The sign of the device code is ignored, matching the absolute values stored from
        // keys.txt.
        int code = Math.abs(keyCode);
        byte[] codes = new byte[2];
        codes[0] = 0;
        codes[1] = 0;
        int found = 0;
        // Entries are scanned in file order and the first two matches win; an unmatched code
        // leaves 0, which sets flag slot 0.
        for (int i = 0; i < keyPairLength; i += 2) {
            if (code == keyPairs[i]) {
                codes[found++] = keyPairs[i + 1];
                if (found == 2) {
                    break;
                }
            }
        }
        if (false && screenWidth > screenHeight && GameScreen.screenMode != 9 && GameScreen.screenMode != 505) {
            switch (codes[0]) {
                case 12:
                    codes[0] = 18;
                    break;
                case 13:
                    codes[0] = 15;
                    break;
                case 14:
                    codes[0] = 12;
                    break;
                case 15:
                    codes[0] = 19;
                    break;
                case 17:
                    codes[0] = 13;
                    break;
                case 18:
                    codes[0] = 20;
                    break;
                case 19:
                    codes[0] = 17;
                    break;
                case 20:
                    codes[0] = 14;
                    break;
            }
        }
        return codes;
    }

    /**
     * Prepends zeros until the text is at least digits long: padNumber(42, 5) gives 00042, and a
     * longer number is returned unchanged.
     */
    public static String padNumber(int value, int digits) {
        String text = new StringBuffer().append("").append(value).toString();
        int length = text.length();
        while (length < digits) {
            length++;
            text = new StringBuffer().append("0").append(text).toString();
        }
        return text;
    }

    /**
     * Loads name.png and name.dat as a pair and passes both to GameScreen.addSprite with the given
     * offsets; the data stream is closed even when addSprite throws. An IOException leaves the
     * slot unloaded without reporting it.
     */
    public static void loadSpriteAt(int id, String name, boolean flag, int x, int y) {
        String imageName = new StringBuffer().append(name).append(".png").toString();
        String dataName = new StringBuffer().append(name).append(".dat").toString();
        try {
            Image image = loadImage(imageName);
            DataInputStream stream = openStream(dataName);
            try {
                GameScreen.addSprite(id, image, stream, x, y);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * The file is /pak<index>.pak: a 4-byte little-endian length followed by that many bytes, all
     * read into pakData. loadedPak changes only after the whole read succeeds.
     */
    private static void loadPakFile(int index) {
        DataInputStream stream = null;
        try {
            String path = new StringBuffer().append("/").append(pakPrefix).append(index).append(".pak").toString();
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            byte[] header = new byte[4];
            stream.read(header);
            pakData = new byte[readInt(header, 0)];
            stream.readFully(pakData);
            loadedPak = index;
        } catch (Throwable th) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A loose resource takes precedence over a pak entry with the same name. A pak entry comes
     * back as a stream over a slice of pakData; ByteArrayInputStream keeps its own reference to
     * that array, so the stream stays readable if another pak is loaded later. Returns null when
     * neither source has the name.
     */
    public static DataInputStream openStream(String name) {
        InputStream resource = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        if (resource == null) {
            if (pakCount > 0) {
                int entry = findPakEntry(name);
                if (entry >= 0) {
                    byte pak = pakIndex[entry];
                    if (loadedPak != pak) {
                        loadPakFile(pak);
                    }
                    int offset = pakOffsets[entry] & 0xffff;
                    int length = pakLengths[entry] & 0xffff;
                    return new DataInputStream(new ByteArrayInputStream(pakData, offset, length));
                }
            }
            return null;
        }
        return new DataInputStream(resource);
    }

    /**
     * Looks in the pak directory first and falls back to a loose resource, the reverse of
     * openStream's order. Only the resource path catches errors and returns null.
     */
    public static Image loadImage(String name) {
        int[] range = new int[2];
        int entry = findPakEntry(name);
        byte[] data;
        if (entry >= 0) {
            byte pak = pakIndex[entry];
            if (loadedPak != pak) {
                loadPakFile(pak);
            }
            range[0] = pakOffsets[entry] & 0xffff;
            range[1] = pakLengths[entry] & 0xffff;
            data = pakData;
        } else {
            data = null;
        }
        if (data != null) {
            return Image.createImage(data, range[0], range[1]);
        }
        try {
            return Image.createImage(new StringBuffer().append("/").append(name).toString());
        } catch (Exception e) {
            return null;
        }
    }

    // parses a decimal string into 20.12 fixed point
    private static int parseFixed(String text) {
        int start = 0;
        // A leading minus is left out of the whole part and applied to the combined value at the
        // end, so -1.5 gives -(4096 + 2048).
        if (text.charAt(0) == '-') {
            start = 1;
        }
        int dot = -1;
        // Scanning stops at the first dot or at a NUL char.
        for (int i = 0; i < text.length() && text.charAt(i) != '\0' && dot == -1; i++) {
            if (text.charAt(i) == '.') {
                dot = i;
            }
        }
        if (dot != -1) {
            String whole = text.substring(start, dot);
            // Appending four zeros and then cutting to four digits turns any fraction into
            // ten-thousandths: "0.5" gives "5000", so the fraction adds intToFixed(5000) / 10000 =
            // 2048, which is 0.5. Digits past the fourth are dropped.
            String fraction = new StringBuffer().append(text.substring(dot + 1, text.length())).append("0000").toString();
            if (fraction.length() > 4) {
                fraction = fraction.substring(0, 4);
            }
            int value = intToFixed(Integer.parseInt(whole)) + intToFixed(Integer.parseInt(fraction)) / 10000;
            if (start == 1) {
                return -value;
            }
            return value;
        }
        // Without a dot, the whole text, sign included, is parsed as an integer.
        return intToFixed(Integer.parseInt(text));
    }

    /**
     * Break marks (U+0082, zero-width space, soft hyphen) have no width, and a no-break space is
     * measured as a space. Any char missing from the glyph string, a plain space included, counts
     * as 4 pixels. The font sprite's frame is left on the last glyph measured.
     */
    private static int glyphWidth(char c) {
        if (c == '\u0082' || c == '\u200b' || c == '\u00ad') {
            return 0;
        }
        if (c == '\u00a0') {
            c = ' ';
        }
        // A char's position in this string is its frame number in the font sprite. drawChars uses
        // the identical string, so both must change together.
        int glyph = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201c\u00a3&\u20ac\u00aa".indexOf(c);
        if (glyph != -1) {
            fontRenderer.frame = glyph;
            return fontRenderer.getWidth();
        }
        return 4;
    }

    /**
     * Draws one glyph per char from left to right, advancing by the glyph width plus one pixel;
     * zero-width marks still advance by that one pixel and unknown chars by 5. The caller's clip
     * is restored at the end.
     */
    public static void drawChars(Graphics g, char[] chars, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (char c : chars) {
            int advance;
            if (c == '\u0082' || c == '\u200b' || c == '\u00ad') {
                advance = 0;
            } else {
                if (c == '\u00a0') {
                    c = ' ';
                }
                int glyph = "0123456789'\",()/\\?\u00bf.:!\u00a1+-#%$@\u00a9\u00baABCDEFGHIJKLMNOPQRSTUVWXYZ\u00df\u00c2\u00ca\u00ce\u00d4\u00db\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c4\u00cb\u00cf\u00d6\u00dc\u00d1\u00c7\u00e7abcdefghijklmnopqrstuvwxyz\u00e2\u00ea\u00ee\u00f4\u00fb\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e4\u00eb\u00ef\u00f6\u00fc\u00f1_;\u00ab\u00bb\u201e\u00ae\u2019\u201c\u00a3&\u20ac\u00aa".indexOf(c);
                if (glyph != -1) {
                    fontRenderer.frame = glyph;
                    advance = fontRenderer.getWidth();
                    fontRenderer.x = x;
                    fontRenderer.y = y;
                    fontRenderer.drawFrame(g);
                } else {
                    advance = 4;
                }
            }
            x += advance + 1;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Called from showNotify. It resets the frame clock and clears stopRequested, moves a running
     * stage load to the paused state 11, and sends a running stage back to menu selection 1 when
     * pauseFlag is 0 and no transition is counting. Sound is stopped while pauseFlag is 0.
     */
    public final void startGame() {
        lastTimeMs = System.currentTimeMillis();
        stopRequested = false;
        switch (state) {
            case 3:
                if (GameScreen.screenMode == 20) {
                    GameScreen.setSelection(3);
                    state = 3;
                }
                break;
            case 4:
                state = 11;
                GameScreen.leftLabelId = 0;
                break;
            case 5:
                if (0 == pauseFlag && GameScreen.transitionTicks == 0) {
                    GameScreen.setSelection(1);
                    state = 3;
                    savedFrames = tickCount;
                }
                break;
            default:
                break;
        }
        if (0 == pauseFlag) {
            pauseGame();
        }
        // startApp and showNotify may both call this at once (MicroEmulator calls showNotify from
        // its event thread), so only one of them starts the loop.
        synchronized (GameCanvas.class) {
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
        repaint();
        // MicroEmulator calls showNotify before the canvas is current, and serviceRepaints fails
        // there.
        if (isShown()) {
            serviceRepaints();
        }
    }

    /**
     * Reads record 1 in the order saveRecord writes it: language byte, sound flag, save slot,
     * saved level, stage and points, the three operator values, maxStage, bonus flag, then one
     * name and score pair per table entry. Returns false when the record is missing or cut short;
     * fields read before the failure keep their new values.
     */
    private static boolean loadRecord(boolean readSound, boolean readScores) {
        byte[] data = null;
        RecordStore store = null;
        try {
            // Opened without creating, so on a first run no store exists and data stays null.
            store = RecordStore.openRecordStore("MetalSlug3", false);
            data = store.getRecord(1);
        } catch (Throwable th) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Throwable th) {
            }
        }
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(data));
            langIndex = stream.readByte();
            if (readSound) {
                soundOn = stream.readBoolean();
            } else {
                // The sound flag is still read when it is not wanted, so the following fields stay
                // aligned.
                stream.readBoolean();
            }
            saveIndex = stream.readInt();
            // Current and saved copies are filled together, so the current values start equal to
            // the saved ones.
            stageLevel = savedLevel = stream.readInt();
            stage = savedStage = stream.readInt();
            points = savedPoints = stream.readInt();
            GameScreen.operatorLevel = stream.readInt();
            GameScreen.operatorStage = stream.readInt();
            GameScreen.operatorPoints = stream.readInt();
            maxStage = stream.readInt();
            bonusUnlocked = stream.readBoolean();
            if (readScores) {
                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = stream.readUTF();
                    highScores[i] = stream.readInt();
                }
            }
        } catch (Throwable th) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable th2) {
                }
            }
            return false;
        }
        try {
            stream.close();
        } catch (Throwable th) {
        }
        return true;
    }

    /**
     * Serialises the layout loadRecord reads and stores it as record 1, adding it when the store
     * is empty. Any failure sets saveFailed, after which each later call returns false without
     * trying again.
     */
    public static boolean saveRecord() {
        boolean saved = false;
        if (saveFailed) {
            return false;
        }
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(langIndex);
            out.writeBoolean(soundOn);
            out.writeInt(saveIndex);
            out.writeInt(savedLevel);
            out.writeInt(savedStage);
            out.writeInt(savedPoints);
            out.writeInt(GameScreen.operatorLevel);
            out.writeInt(GameScreen.operatorStage);
            out.writeInt(GameScreen.operatorPoints);
            out.writeInt(maxStage);
            out.writeBoolean(bonusUnlocked);
            for (int i = 0; i < highScoreNames.length; i++) {
                out.writeUTF(highScoreNames[i]);
                out.writeInt(highScores[i]);
            }
            out.flush();
            data = bytes.toByteArray();
            out.close();
        } catch (Throwable th) {
        }
        try {
            // Opened with create set, so the store is made on the first save.
            RecordStore store = RecordStore.openRecordStore("MetalSlug3", true);
            try {
                if (store != null) {
                    // The first record added to a new store gets ID 1, the ID that setRecord and
                    // loadRecord use afterwards.
                    if (store.getNumRecords() <= 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                }
                saved = true;
            } catch (Throwable th) {
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        if (!saved) {
            saveFailed = true;
        }
        return saved;
    }

    /**
     * Does nothing with sound off or when the sound never loaded. A slot that already owns this
     * sound is reused; otherwise a free slot of the right kind gets a new Player built from the
     * stored bytes, replacing what it held. A sound already playing in its slot keeps running and
     * is not restarted, and if every suitable slot is busy nothing plays.
     */
    public static final void playSound(int id) {
        if (soundOn) {
            int slot = -1;
            if (id < 4 && soundData[id] != null) {
                slot = 0;
                while (slot < 3 && playerOwners[slot] != id) {
                    slot++;
                }
                if (slot >= 3) {
                    slot = -1;
                }
                if (slot == -1) {
                    // MIDI (type 0) shares slots 1 and 2, AMR samples (type 1) use slot 0
                    if (soundTypes[id] != 1) {
                        if (playerStarted[1]) {
                            if (!playerStarted[2]) {
                                slot = 2;
                            }
                        } else {
                            slot = 1;
                        }
                    } else if (!playerStarted[0]) {
                        slot = 0;
                    }
                    if (slot != -1) {
                        releasePlayer(slot);
                        try {
                            players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), mimeTypes[soundTypes[id]]);
                            playerOwners[slot] = id;
                        } catch (Throwable th) {
                        }
                        System.gc();
                    }
                }
            }
            if (slot != -1 && !playerStarted[slot]) {
                if (false) {
                    players[slot].setLoopCount(-1);
                }
                try {
                    players[slot].start();
                    playerStarted[slot] = true;
                } catch (Throwable th) {
                }
            }
        }
    }

    // queues key events, or drains the queue into the key flags when process is set
    private static synchronized void handleKey(boolean process, boolean pressed, int keyCode) {
        // Producer side, called from keyPressed and keyReleased on the UI thread. When the write
        // position catches up with the read position, keyTail moves on and drops the oldest event,
        // so the queue keeps the latest 15 events.
        if (!process) {
            keyDownQueue[keyHead] = pressed;
            keyQueue[keyHead++] = (short) keyCode;
            if (keyHead == 16) {
                keyHead = 0;
            }
            if (keyHead == keyTail) {
                keyTail++;
                if (keyTail == 16) {
                    keyTail = 0;
                }
            }
        } else {
            // Consumer side, called once per tick from run. A press sets both mapped flags to 3
            // and feeds the digit sequence in cheatCode.
            while (keyTail != keyHead) {
                boolean down = keyDownQueue[keyTail];
                short code = keyQueue[keyTail++];
                if (keyTail == 16) {
                    keyTail = 0;
                }
                if (down) {
                    byte[] codes = keyCodesFor(code);
                    keyFlags[codes[0]] = 3;
                    keyFlags[codes[1]] = 3;
                    int next;
                    // Game keys 11 to 20 are the digits 0 to 9, taken from the first mapping and
                    // then the second. Key 10 restarts the sequence at 0, and any other key sets
                    // -1. Example from 0: keys 13, 17 and 20 give 2, 26 and 269.
                    if (codes[0] != 10 && codes[1] != 10) {
                        if (codes[0] >= 11 && codes[0] <= 20) {
                            cheatCode *= 10;
                            next = cheatCode + (codes[0] - 11);
                        } else if (codes[1] >= 11 && codes[1] <= 20) {
                            cheatCode *= 10;
                            next = cheatCode + (codes[1] - 11);
                        } else {
                            next = -1;
                        }
                    } else {
                        next = 0;
                    }
                    cheatCode = next;
                    // When GameScreen.consumeKey returns true for a code, that flag is cleared
                    // again, so later checks in this tick see no press.
                    if (GameScreen.consumeKey(codes[0])) {
                        keyFlags[codes[0]] = 0;
                    }
                    if (GameScreen.consumeKey(codes[1])) {
                        keyFlags[codes[1]] = 0;
                    }
                    continue;
                }
                // A release clears bit 0 and leaves 2, so the key still counts for this tick; run
                // clears the 2 at the start of the next tick.
                byte[] codes = keyCodesFor(code);
                keyFlags[codes[0]] &= 2;
                keyFlags[codes[1]] &= 2;
            }
        }
    }

    /**
     * Sizes the progress bar from screen percentages and shrinks the fill by one pixel when
     * needed, so the gap on each side is equal and the fill sits exactly centred. At 240 by 320:
     * outline 192 by 12 at (24, 288); fill width 187 leaves an odd gap of 5 and becomes 186 at x
     * 27; fill height 6 at y 291.
     */
    private static void computeLayout() {
        barOuterWidth = screenWidth * 80 / 100;
        barHeight = screenHeight * 4 / 100;
        if (barHeight < 5) {
            barHeight = 5;
        }
        barX = screenWidth * 10 / 100;
        barY = screenHeight * 90 / 100;
        barFillWidth = screenWidth * 78 / 100;
        if (barFillWidth <= barOuterWidth - 2) {
            if ((barOuterWidth - barFillWidth) % 2 != 0) {
                barFillWidth--;
            }
        } else {
            // If the fill would not leave at least a pixel on each side, it is made four pixels
            // narrower than the outline.
            barFillWidth = barOuterWidth - 4;
        }
        barFillX = barX + (barOuterWidth - barFillWidth >> 1);
        barFillHeight = screenHeight * 2 / 100;
        if (barFillHeight < 4) {
            barFillHeight = 4;
        }
        if (barFillHeight <= barHeight - 2) {
            if ((barHeight - barFillHeight) % 2 != 0) {
                barFillHeight--;
            }
        } else {
            barFillHeight = barHeight - 4;
        }
        barFillY = barY + (barHeight - barFillHeight >> 1);
    }

    /**
     * Clamps the percent to 0 to 100 and draws the outline, then fills from the bottom row upward:
     * up to four shaded rows at the bottom, the rest in one colour. Each row reaches one pixel
     * past both ends of the fill, and offset moves the whole bar vertically. At 50 percent with
     * fill width 186 the fill ends at x 27 + 93 = 120.
     */
    private static void drawProgress(Graphics g, int percent, int offset) {
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(barX, barY + offset, barOuterWidth, barHeight);
        int fill = percent * barFillWidth / 100;
        if (fill >= 0) {
            int right = fill + barFillX;
            int top = barFillY + offset;
            int bottom = top + barFillHeight;
            g.setColor(153, 34, 0);
            int line = bottom - 1;
            g.drawLine(barFillX - 1, bottom, right + 1, bottom);
            if (line > top) {
                g.setColor(204, 85, 0);
                g.drawLine(barFillX - 1, line, right + 1, line);
                line--;
            }
            if (line > top) {
                g.setColor(238, 119, 0);
                g.drawLine(barFillX - 1, line, right + 1, line);
                line--;
            }
            if (line > top) {
                g.setColor(255, 153, 17);
                g.drawLine(barFillX - 1, line, right + 1, line);
                line--;
            }
            while (line >= top) {
                g.setColor(255, 204, 0);
                g.drawLine(barFillX - 1, line, right + 1, line);
                line--;
            }
        }
    }

    /**
     * Draws the current state, then the wipe over it, then the debug overlays, so a wipe hides
     * everything except the fps and memory text. Errors while drawing a state are swallowed, so
     * the wipe and overlays are still drawn.
     */
    public final void paint(Graphics g) {
        try {
            switch (state) {
                case 0:
                case 1:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        // The splash is centred by its own size.
                        g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    }
                    if (state == 0) {
                        // progress reaches 101 in the last loading step, which hides the bar
                        // before the splash changes.
                        if (progress <= 100) {
                            drawProgress(g, progress, 0);
                        }
                    } else if (state == 1 && System.currentTimeMillis() % 1000 < 500) {
                        drawCenteredText(g, getString(10), (screenHeight - fontHeight) - 4);
                    }
                    break;
                case 2:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                    }
                    if (System.currentTimeMillis() % 1000 < 500) {
                        drawCenteredText(g, getString(10), (screenHeight - fontHeight) - 4);
                    }
                    break;
                case 3:
                    GameScreen.paint(g);
                    break;
                case 4:
                case 11:
                case 12:
                case 13: {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(5596757);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(2245666);
                    // Band sizes are screen percentages, mirrored at top and bottom: at height 320
                    // the bands are 51 pixels, then 9-pixel stripes and 6-pixel lines.
                    int band = screenHeight * 16 / 100;
                    g.fillRect(0, 0, screenWidth, band);
                    g.fillRect(0, screenHeight - band, screenWidth, band);
                    int stripe = screenHeight * 3 / 100;
                    int stripeY = band + 1;
                    g.fillRect(0, stripeY, screenWidth, stripe);
                    g.fillRect(0, screenHeight - (stripeY + stripe), screenWidth, stripe);
                    int thinY = stripeY + (stripe + screenHeight * 2 / 100);
                    int thin = screenHeight * 2 / 100;
                    g.fillRect(0, thinY, screenWidth, thin);
                    g.fillRect(0, screenHeight - (thinY + thin), screenWidth, thin);
                    // The loading bar is recentred: the offset passed to drawProgress moves it
                    // from barY to the middle. At height 320 with a 12-pixel bar, barTop is 154
                    // and the offset is 160 - 294 = -134.
                    int barTop = screenHeight - barHeight >> 1;
                    drawCenteredText(g, getString(12), barTop - (fontHeight + 1) - 3);
                    int textY = barTop + (barHeight + 1);
                    switch (state) {
                        case 4: {
                            drawProgress(g, progress, (screenHeight >> 1) - (barY + (barHeight >> 1)));
                            String[] args = {new StringBuffer().append("").append(stage).toString()};
                            drawCenteredText(g, formatString(getString(13), args), textY);
                            break;
                        }
                        case 11:
                        case 13:
                            drawCenteredText(g, getString(1), textY);
                            break;
                        case 12:
                            drawProgress(g, progress, (screenHeight >> 1) - (barY + (barHeight >> 1)));
                            if (GameScreen.leftLabelId == 2) {
                                GameScreen.leftLabelId = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    GameScreen.paintSoftLabel(g, true);
                    break;
                }
                case 5:
                    GameScreen.paintFrame(g);
                    break;
                default:
                    break;
            }
        } catch (Throwable th) {
        }
        // Eight 24-pixel columns of the wipe image, each tiled down the full height in (320 + 24)
        // / 24 = 14 rows. In both modes the columns span wipeOffset - 192 to wipeOffset; mode 0
        // draws them in image order and the other modes reverse the order.
        if (wipeMode != -1) {
            for (int column = 0; column < 8; column++) {
                int srcX = column * 24;
                int pos;
                int shift;
                if (wipeMode != 0) {
                    pos = wipeOffset - srcX;
                    shift = 24;
                } else {
                    shift = 192;
                    pos = wipeOffset + srcX;
                }
                int destX = pos - shift;
                for (int row = 0; row < (screenHeight + 24) / 24; row++) {
                    g.setClip(destX, row * 24, 24, 24);
                    // Shifting the image by srcX makes each clip show only that column.
                    g.drawImage(wipeImage, destX - srcX, row * 24, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Mode 1 blacks out everything left of the strip, so the black area grows as the strip
            // moves right. Mode 0 blacks out everything right of wipeOffset, so the scene appears
            // behind the moving strip.
            if (wipeMode != 0) {
                if (wipeOffset > 192) {
                    g.setClip(0, 0, wipeOffset - 192, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, wipeOffset - 192, screenHeight);
                }
            } else if (wipeOffset < screenWidth) {
                g.setClip(wipeOffset, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(wipeOffset, 0, screenWidth, screenHeight);
            }
        }
        if (toggles[0]) {
            // fpsValue is in tenths, so 123 shows as fps:12.3.
            drawStringAt(g, new StringBuffer().append("fps:").append(fpsValue / 10).append(".").append(fpsValue % 10).toString(), 5, 20);
        }
        if (toggles[6]) {
            // A collection runs first so the free figure reflects live data; the load phase is
            // appended.
            System.gc();
            drawStringAt(g, new StringBuffer().append("").append(Runtime.getRuntime().freeMemory()).append("/").append(Runtime.getRuntime().totalMemory()).append(",").append(phase).toString(), 5, 40);
        }
    }

    /**
     * Splits text into lines no wider than maxWidth after substituting args. Words collect between
     * spaces and newlines. At each separator the word joins the current line if it fits; otherwise
     * the line closes, first keeping part of the word up to its last break mark that fits. A word
     * wider than a whole line is cut char by char. Returns null for null text or a width of 0 or
     * less.
     */
    public static String[] wrapText(String text, int maxWidth, String[] args) {
        if (text != null && maxWidth > 0) {
            int breakCount = 0;
            String formatted = formatString(text, args);
            // The added space makes sure the last word reaches a separator and is placed.
            char[] chars = new StringBuffer().append(formatted).append(' ').toString().toCharArray();
            int length = chars.length;
            String[] lines = new String[50];
            StringBuffer line = new StringBuffer();
            StringBuffer word = new StringBuffer();
            int[] breakPositions = new int[5];
            int lineCount = 0;
            char[] breakChars = new char[5];
            for (int i = 0; i < length; i++) {
                char c = chars[i];
                switch (c) {
                    case '\n':
                    case ' ': {
                        int next;
                        // The check measures the line so far plus a space and the word; break
                        // marks inside the word are tried only when this overflows.
                        if (measureText(new StringBuffer().append(line.toString()).append(' ').append(word.toString()).toString()) > maxWidth) {
                            if (breakCount > 0) {
                                int b = breakCount - 1;
                                // Break marks are tried from the last back to the first, so the
                                // longest prefix that fits stays on the line.
                                while (b >= 0) {
                                    if (measureText(new StringBuffer().append(line.toString()).append(' ').append(word.toString().substring(0, breakPositions[b])).toString()) > maxWidth) {
                                        b--;
                                        continue;
                                    }
                                    switch (breakChars[b]) {
                                        case '-':
                                        case '\u00ad':
                                            // A hyphen split needs room for a hyphen. A soft
                                            // hyphen adds a visible '-' because its own glyph has
                                            // no width; a real hyphen is already in the prefix.
                                            if (measureText(new StringBuffer().append(line.toString()).append(' ').append(word.toString().substring(0, breakPositions[b])).append('-').toString()) <= maxWidth) {
                                                line.append(word.toString().substring(0, breakPositions[b]));
                                                if (breakChars[b] == '\u00ad') {
                                                    line.append('-');
                                                }
                                                word.delete(0, breakPositions[b]);
                                            }
                                            break;
                                        // U+0082 and zero-width space split without adding a
                                        // hyphen.
                                        case '\u0082':
                                        case '\u200b':
                                            line.append(word.toString().substring(0, breakPositions[b]));
                                            word.delete(0, breakPositions[b]);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                            lines[lineCount] = line.toString();
                            next = lineCount + 1;
                            // After a space the line restarts empty, and the rest of the word is
                            // added to it below.
                            if (c == ' ') {
                                line.setLength(0);
                                if (measureText(word.toString()) > maxWidth) {
                                    // a single word wider than the line is split by characters
                                    char[] wordChars = word.toString().toCharArray();
                                    StringBuffer piece = new StringBuffer();
                                    for (int j = 0; j < wordChars.length; j++) {
                                        if (measureText(new StringBuffer().append(piece.toString()).append(wordChars[j]).toString()) > maxWidth) {
                                            lines[next] = piece.toString();
                                            next++;
                                            piece.setLength(0);
                                        }
                                        piece.append(wordChars[j]);
                                    }
                                    if (piece.length() > 0) {
                                        word = piece;
                                    }
                                }
                            } else if (c == '\n') {
                                // A newline with overflow puts the word on a line of its own.
                                lines[next] = word.toString();
                                next++;
                            }
                        } else if (c != '\n') {
                            next = lineCount;
                        } else {
                            next = lineCount + 1;
                            line.append(word.toString());
                            lines[lineCount] = line.toString();
                        }
                        lineCount = next;
                        if (c == ' ') {
                            line.append(word.toString());
                            line.append(' ');
                        } else if (c == '\n') {
                            line.setLength(0);
                        }
                        word.setLength(0);
                        // Break marks are recorded per word and reset at every separator.
                        if (breakCount > 0) {
                            for (int j = 0; j < 5; j++) {
                                breakPositions[j] = 0;
                                breakChars[j] = ' ';
                            }
                            breakCount = 0;
                        }
                        break;
                    }
                    case '-':
                        word.append(c);
                        // A hyphen at the start, right after a space or after 'I' is not used as a
                        // break point.
                        if (i > 0 && chars[i - 1] != ' ' && chars[i - 1] != 'I') {
                            breakPositions[breakCount] = word.length();
                            breakChars[breakCount] = c;
                            breakCount++;
                        }
                        break;
                    case '\u0082':
                    case '\u00ad':
                    case '\u200b':
                        // These marks are not added to the word; only their position is kept.
                        breakPositions[breakCount] = word.length();
                        breakChars[breakCount] = c;
                        breakCount++;
                        break;
                    case '\u00a0':
                        // A no-break space becomes part of the word, so it never causes a wrap.
                        c = ' ';
                    default:
                        word.append(c);
                        break;
                }
                // Keeps at least two free slots ahead of lineCount, since a single separator can
                // store two lines.
                if (lineCount + 2 >= lines.length) {
                    String[] grown = new String[lineCount + 20];
                    System.arraycopy(lines, 0, grown, 0, lineCount);
                    lines = grown;
                }
            }
            line.append(word.toString());
            int count;
            // A last line holding only spaces is dropped.
            if (line.toString().trim().length() > 0) {
                count = lineCount + 1;
                lines[lineCount] = line.toString();
            } else {
                count = lineCount;
            }
            String[] result = new String[count];
            System.arraycopy(lines, 0, result, 0, count);
            return result;
        }
        return null;
    }

    // replaces $0..$9 with the matching argument
    public static final String formatString(String text, String[] args) {
        // Example: "Stage $0" with {"3"}. At the digit the text before the '$' ("Stage ") is
        // copied, start moves past the digit and "3" is appended, giving "Stage 3". Digits with no
        // matching argument stay as written, and null or empty args return the text unchanged.
        if (args != null && args.length > 0) {
            int start = 0;
            char[] chars = text.toCharArray();
            int length = chars.length;
            boolean marker = false;
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < length; i++) {
                char c = chars[i];
                if (c != '$') {
                    if (marker && c >= '0' && c <= '9' && c - '0' < args.length) {
                        out.append(chars, start, i - 1 - start);
                        start = i + 1;
                        marker = false;
                        out.append(args[c - '0']);
                    }
                } else {
                    marker = true;
                }
            }
            out.append(chars, start, length - start);
            return out.toString();
        }
        return text;
    }

    /**
     * Loads the language table once; later calls return at once until clearCaches resets it.
     * langIndex 1 to 5 picks the file and any other value gives EN; if the chosen file is missing,
     * EN is used and langIndex becomes 1. The file holds a short count, then for each string a
     * short byte length and its UTF-8 bytes, packed in order into one array.
     */
    public static void loadStrings() {
        if (!stringsLoaded) {
            locale = "EN";
            String code;
            switch (langIndex) {
                case 1:
                    code = "EN";
                    break;
                case 2:
                    code = "FR";
                    break;
                case 3:
                    code = "IT";
                    break;
                case 4:
                    code = "DE";
                    break;
                case 5:
                    code = "ES";
                    break;
                default:
                    code = "EN";
                    break;
            }
            locale = code;
            InputStream probe;
            try {
                probe = openStream(new StringBuffer().append(locale).append(".bin").toString());
                if (probe == null) {
                    locale = "EN";
                    langIndex = 1;
                }
            } catch (Throwable th) {
                probe = null;
                locale = "EN";
                langIndex = 1;
            }
            if (probe != null) {
                try {
                    probe.close();
                } catch (Throwable th) {
                }
            }
            byte[] partial = null;
            short used = 0;
            short written = 0;
            DataInputStream stream = null;
            // The buffer starts at 4096 bytes and grows by 2048 when the next string would reach
            // its end. Offsets and lengths are shorts, so the packed data must stay within 32767
            // bytes.
            int capacity = 4096;
            byte[] buffer;
            try {
                stream = openStream(new StringBuffer().append(locale).append(".bin").toString());
                buffer = new byte[4096];
                partial = buffer;
                stringCount = stream.readShort();
                stringOffsets = new short[stringCount];
                stringLengths = new short[stringCount];
                for (int i = 0; i < stringCount; i++) {
                    written = used;
                    partial = buffer;
                    short length = stream.readShort();
                    if (used + length >= capacity) {
                        int grown = capacity + 2048;
                        byte[] bigger = new byte[grown];
                        System.arraycopy(buffer, 0, bigger, 0, used);
                        buffer = bigger;
                        capacity = grown;
                    }
                    partial = buffer;
                    stringOffsets[i] = used;
                    stringLengths[i] = length;
                    for (int j = 0; j < length; j++) {
                        written = (short) (used + 1);
                        buffer[used] = stream.readByte();
                        used = written;
                    }
                }
            } catch (Throwable th) {
                // On a read error the bytes already read are kept, so strings before the failure
                // stay usable.
                used = written;
                buffer = partial;
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            // Trims the buffer to the bytes actually used.
            stringData = new byte[used];
            System.arraycopy(buffer, 0, stringData, 0, used);
            stringsLoaded = true;
        }
    }

    /**
     * One-time setup before the loop: reads descriptor properties, sets the default score table,
     * parses the pak directory and keys.txt, loads the font, then loads or creates the save record
     * and builds the first menu screen from the result code before showing the canvas.
     */
    public final void initialize() {
        // Zero marks the language as not known yet; loadRecord replaces it with the record's first
        // byte when a record exists.
        langIndex = 0;
        String versionProperty = midlet.getAppProperty("MIDlet-Version");
        if (versionProperty != null) {
            version = versionProperty.trim();
        }
        String nameProperty = midlet.getAppProperty("MIDlet-Name");
        if (nameProperty != null) {
            gameName = nameProperty.trim();
        }
        String catalogProperty = midlet.getAppProperty("UNITYGAMECATALOGURL");
        if (catalogProperty != null) {
            catalogUrl = catalogProperty;
        }
        toggles[12] = true;
        // Operator mode needs a positive deployed property. The community property then picks
        // operator code 1 or 2 and the matching menu text id; any other value leaves the code at
        // -1, so operator mode stays off.
        String deployedProperty = midlet.getAppProperty("UNITYDEPLOYED");
        if (deployedProperty != null && Integer.parseInt(deployedProperty) > 0) {
            operatorDeployed = true;
            String communityProperty = midlet.getAppProperty("OPERATORCOMMUNITY");
            if (communityProperty != null) {
                String community = communityProperty.trim();
                if (community.equals("CNG")) {
                    operatorCode = 1;
                    GameScreen.menuTextId = 71;
                } else if (community.equals("IPC")) {
                    operatorCode = 2;
                    GameScreen.menuTextId = 72;
                }
            } else {
                operatorCode = -1;
            }
        }
        DataInputStream stream = null;
        // The default table is already in descending order, as addHighScore requires; loadRecord
        // replaces it when a record exists.
        highScores = new int[5];
        highScoreNames = new String[5];
        highScoreNames[0] = "Alex Rowan";
        highScores[0] = 1000;
        highScoreNames[1] = "Sam Hale";
        highScores[1] = 900;
        highScoreNames[2] = "Robin Ward";
        highScores[2] = 800;
        highScoreNames[3] = "Casey Moore";
        highScores[3] = 700;
        highScoreNames[4] = "Jordan Price";
        highScores[4] = 600;
        saveIndex = 1;
        if (!"pak".equals(pakPrefix)) {
            String path = new StringBuffer().append("/").append("pak").append(".dir").toString();
            try {
                stream = new DataInputStream("pak".getClass().getResourceAsStream(path));
                byte[] header = new byte[4];
                stream.read(header);
                byte[] directory = new byte[readInt(header, 0)];
                stream.readFully(directory);
                // directory: count, name offsets, lengths, padding, then pak index and offset pairs
                pakCount = readInt(directory, 0);
                pakNames = new byte[pakCount][];
                pakLengths = new short[pakCount];
                pakOffsets = new short[pakCount];
                pakIndex = new byte[pakCount];
                int pos = 4;
                for (int i = 0; i < pakCount; i++) {
                    int nameStart = readInt(directory, pos);
                    pos += 4;
                    int nameLength = 0;
                    // Names are NUL-terminated inside the directory.
                    for (int j = nameStart; directory[j] != 0; j++) {
                        nameLength++;
                    }
                    pakNames[i] = new byte[nameLength];
                    for (int j = 0; j < nameLength; j++) {
                        pakNames[i][j] = directory[nameStart + j];
                    }
                }
                for (int i = 0; i < pakCount; i++) {
                    pakLengths[i] = (short) readInt(directory, pos);
                    pos += 4;
                }
                pos += pakCount;
                // The skipped block is pakCount bytes, padded to a multiple of four. With 5
                // entries: name offsets at 4 to 23, lengths at 24 to 43, 5 bytes plus 3 of
                // padding, then index and offset pairs from byte 52.
                int entry = pos + ((pakCount + 3 & ~3) - pakCount);
                for (int i = 0; i < pakCount; i++) {
                    int next = entry + 4;
                    pakIndex[i] = (byte) readInt(directory, entry);
                    pakOffsets[i] = (short) readInt(directory, next);
                    entry = next + 4;
                }
                // The prefix is set only after the whole directory parsed. A failed parse leaves
                // it unset, and the next initialize tries again.
                pakPrefix = "pak";
            } catch (Throwable th) {
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            // No pak is in memory after this, so the first lookup loads its pak file.
            loadedPak = -1;
        }
        String[] keyLines = null;
        int read = 0;
        int total = -1;
        StringBuffer buffer = new StringBuffer();
        try {
            DataInputStream keys = openStream("keys.txt");
            try {
                // first line holds the number of "code=key" lines that follow
                while (read != total) {
                    boolean endOfLine = false;
                    buffer.setLength(0);
                    while (!endOfLine) {
                        // Bytes map straight to chars one at a time, and carriage returns are
                        // dropped, so CRLF files work.
                        byte value = keys.readByte();
                        switch (value) {
                            case '\n':
                                endOfLine = true;
                                break;
                            case '\r':
                                break;
                            default:
                                buffer.append((char) (value & 0xff));
                                break;
                        }
                    }
                    // Reading stops after exactly that many lines, so any text after them is
                    // ignored.
                    if (total == -1) {
                        total = Integer.parseInt(buffer.toString().trim());
                        keyLines = new String[total];
                        continue;
                    }
                    keyLines[read] = buffer.toString();
                    read++;
                }
            } finally {
                if (keys != null) {
                    keys.close();
                }
            }
        } catch (IOException e) {
        }
        // One flag per key line, plus slot 0 for unmapped keys.
        flagCount = keyLines.length + 1;
        keyFlags = new byte[flagCount];
        keyPairLength = keyLines.length << 1;
        keyPairs = new byte[keyPairLength];
        int pairPos = 0;
        for (int i = 0; i < keyLines.length; i++) {
            String keyLine = keyLines[i];
            if (keyLine.length() > 0) {
                // Text before '=' is the device key code and text after it the game key code, both
                // parsed as signed bytes; empty lines leave their pair as zeros.
                int separator = keyLine.indexOf('=');
                String keyCode = keyLine.substring(0, separator).trim();
                String gameKey = keyLine.substring(separator + 1).trim();
                // The device code is stored as an absolute value, matching keyCodesFor.
                keyPairs[pairPos] = (byte) Math.abs(Byte.parseByte(keyCode));
                keyPairs[pairPos + 1] = Byte.parseByte(gameKey);
                pairPos += 2;
            }
        }
        System.gc();
        introStep = 0;
        fpsValue = 0;
        tickCount = 0;
        elapsedMs = 0L;
        lastTimeMs = System.currentTimeMillis();
        sceneX = 0;
        scrollLimitX = 0;
        computeLayout();
        progress = 0;
        if (!fontLoaded) {
            loadSprite(0, "font", false);
            fontRenderer = new GameScreen(0);
            // The line height is narrowed to a byte before it is stored.
            fontHeight = (byte) fontRenderer.getLineHeight();
            fontLoaded = true;
        }
        resetWipe();
        // Menu screen to start with: 19 by default, 2 when no record was read and the language is
        // still unknown, 22 when a new record could not be written. Operator codes 0 and 1 always
        // use 19 with langIndex 1.
        int result = 19;
        if (!loadRecord(true, true)) {
            // If the record was read only partly, its language byte is already in langIndex, so
            // the default screen stays and timers[0] starts at 10000 ms.
            if (langIndex != 0) {
                timers[0] = 10000;
                result = 19;
            } else {
                result = 2;
                langIndex = 1;
            }
            // A fresh record is written in either case; failure switches to screen 22.
            if (!saveRecord()) {
                result = 22;
            }
        }
        if (isOperatorActive() && (operatorCode == 1 || operatorCode == 0)) {
            result = 19;
            langIndex = 1;
        }
        wipeImage = loadImage("wipe.png");
        wipeMode = -1;
        menuScreen = new GameScreen((byte) result);
        state = 3;
        // Making the canvas current leads to showNotify, which starts the loop.
        MetalSlug3.display.setCurrent(this);
    }

    /**
     * Body of the game thread: one tick per pass, about every 100 ms, until stopRequested is set
     * or an exit is requested.
     */
    public final void run() {
        try {
            if (!initialized) {
                // hideNotify ends the loop after the current tick. startGame starts a new thread
                // when gameThread is null.
                while (!stopRequested) {
                    System.gc();
                    // Flags left at 2 by a release in the previous tick are cleared before new
                    // events apply.
                    for (int i = 0; i < flagCount; i++) {
                        if (keyFlags[i] == 2) {
                            keyFlags[i] = 0;
                        }
                    }
                    initialized = true;
                    if (!firstFrame) {
                        for (int i = 0; i < 3; i++) {
                            // A player that has stopped by itself frees its slot for playSound.
                            if (players[i] != null && players[i].getState() != Player.STARTED) {
                                playerStarted[i] = false;
                            }
                        }
                    }
                    // Drains the key queue into keyFlags for this tick.
                    handleKey(true, false, 0);
                    long now = System.currentTimeMillis();
                    int delta = (int) (now - lastTimeMs);
                    int fixedDelta = delta << 12;
                    elapsedMs += delta;
                    boolean negative = false;
                    int divisor = 4096000;
                    lastTimeMs = now;
                    // frame time in seconds, fixed point
                    int ratio;
                    if (divisor != 4096) {
                        if ((divisor & 0xfff) != 0) {
                            if (fixedDelta < 0) {
                                negative = true;
                                fixedDelta = -fixedDelta;
                            }
                            if (divisor < 0) {
                                divisor = -divisor;
                                negative = !negative;
                            }
                            int shift = 0;
                            if (fixedDelta > 413695) {
                                shift = 3;
                            }
                            if (fixedDelta > 4100095) {
                                shift = 4;
                            }
                            if (fixedDelta > 8257535) {
                                shift = 6;
                            }
                            if (fixedDelta > 32833535) {
                                shift = 8;
                            }
                            if (fixedDelta > 132120575) {
                                shift = 10;
                            }
                            if (shift > 0) {
                                int rounding = 1 << shift;
                                fixedDelta += rounding;
                                divisor += rounding;
                            }
                            ratio = 1;
                            if (divisor >> shift != 0) {
                                ratio = (fixedDelta << 12 - shift) / (divisor >> shift);
                            }
                            if (negative) {
                                ratio = -ratio;
                            }
                        } else {
                            // The divisor has no fraction bits, so this branch runs: (delta << 12)
                            // / 1000. A 100 ms tick gives 409600 / 1000 = 409, just under 0.1
                            // seconds.
                            ratio = fixedDelta / (divisor >> 12);
                        }
                    } else {
                        ratio = fixedDelta;
                    }
                    frameDelta = ratio;
                    // 327680 is 80.0, so scaledDelta is 80 times the tick length in seconds: 409
                    // gives 32720, about 7.99, and frameDeltaUnits 7. The 16.0 cap applies from
                    // about 205 ms per tick.
                    scaledDelta = mulFixed(327680, frameDelta);
                    if (scaledDelta > intToFixed(16)) {
                        scaledDelta = intToFixed(16);
                    }
                    frameDeltaUnits = scaledDelta >> 12;
                    fpsSamples++;
                    if (fpsSamples == 10) {
                        // Ten ticks over 1000 ms give 100000 / 1000 = 100, shown as 10.0.
                        fpsValue = (int) (100000L / (elapsedMs - lastFpsTime));
                        fpsSamples = 0;
                        lastFpsTime = elapsedMs;
                    }
                    // Each matched code resets the sequence to 0 so it can be entered again.
                    switch (cheatCode) {
                        case 269:
                            toggles[5] = !toggles[5];
                            cheatCode = 0;
                            break;
                        case 463:
                            toggles[1] = !toggles[1];
                            cheatCode = 0;
                            break;
                        case 627:
                            toggles[8] = !toggles[8];
                            cheatCode = 0;
                            break;
                        case 767:
                            GameScreen.setSelection(22);
                            cheatCode = 0;
                            break;
                        case 946:
                            if (gameScreen != null) {
                                stage = 13;
                                GameScreen.restartStage();
                            }
                            cheatCode = 0;
                            break;
                        case 2005:
                            toggles[0] = !toggles[0];
                            cheatCode = 0;
                            break;
                        case 4327:
                            toggles[6] = !toggles[6];
                            cheatCode = 0;
                            break;
                        case 5455:
                            if (gameScreen != null) {
                                GameScreen.levelReady = false;
                                toggles[1] = false;
                                GameScreen.jumpToSection(GameScreen.sections[0] + 1);
                            }
                            cheatCode = 0;
                            break;
                        case 6263:
                            if (isOperatorActive()) {
                                toggles[12] = false;
                                GameScreen.enterName(GameScreen.playerName);
                                toggles[12] = true;
                            }
                            cheatCode = 0;
                            break;
                        case 6398:
                            GameScreen.restartStage();
                            cheatCode = 0;
                            break;
                        case 6736:
                            maxStage = 13;
                            cheatCode = 0;
                            break;
                        case 7336:
                            GameScreen.initSession();
                            cheatCode = 0;
                            break;
                        case 8365:
                            GameScreen.score += 10000;
                            cheatCode = 0;
                            break;
                        case 9283:
                            GameScreen.barrierX = -2;
                            GameScreen.barrierUnit = -1;
                            cheatCode = 0;
                            break;
                        default:
                            // Six consecutive codes select attack mode 0 to 5 and refill
                            // ammunition to its maximum.
                            if (cheatCode >= 9371 && cheatCode <= 9376) {
                                GameScreen.ammunition = GameScreen.maxCounters[0];
                                GameScreen.attackMode = cheatCode - 9371;
                                cheatCode = 0;
                            }
                            break;
                    }
                    // Only timers 0 to 4 count down, and they stop at 0; code waiting on them
                    // tests for 0.
                    for (int i = 0; i < 5; i++) {
                        if (timers[i] > 0) {
                            timers[i] -= delta;
                            if (timers[i] < 0) {
                                timers[i] = 0;
                            }
                        }
                    }
                    if (state == 5 && GameScreen.transitionTicks == 0) {
                        timers[5] += delta;
                    }
                    timers[6] += delta;
                    if (isOperatorActive()) {
                        timers[7] += delta;
                    }
                    GameScreen.resetQueues();
                    GameScreen.drawingPass = false;
                    // A scene change requested earlier is applied before the state logic of this
                    // tick runs.
                    if (pendingScene) {
                        GameScreen.resetCursor();
                        GameScreen.drawingPass = true;
                        pendingScene = false;
                        state = 3;
                        GameScreen.screenMode = GameScreen.selection;
                    }
                    if (false) {
                        int oldWidth = screenWidth;
                        int oldHeight = screenHeight;
                        int width = getWidth();
                        int height = getHeight();
                        if (width != oldWidth || height != oldHeight) {
                            screenWidth = width;
                            screenHeight = height;
                            GameScreen.drawingPass = true;
                            GameScreen.overlayActive = false;
                            GameScreen.resetQueues();
                            computeLayout();
                            GameScreen.layoutMenu();
                            GameScreen.computeViewport();
                            GameScreen.computeScrollLimitY();
                            scrollLimitX = GameScreen.scrollLimit;
                            GameScreen.computeScrollLimitX();
                            GameScreen.initLayout();
                            GameScreen.drawn = true;
                            repaint();
                        }
                    }
                    // These per-tick UI hints go back to -1 each tick, and the states set them
                    // again as needed.
                    GameScreen.leftLabelId = -1;
                    GameScreen.downArrowIndex = -1;
                    switch (state) {
                        case 0: {
                            firstFrame = false;
                            // The first splash image loads once, and timers[2] holds it for at
                            // least 2 seconds.
                            if (splashImage == null) {
                                splashImage = loadImageSafe("iplay.png", null);
                                timers[2] = 2000;
                            }
                            boolean introDone = false;
                            load: {
                                // Each tick runs one step and then moves introStep on, except step
                                // 2, which repeats until every sound is loaded. Progress goes 0,
                                // 33, 41, 49, 57 during the sound loads, then 66, 100 and 101.
                                switch (introStep) {
                                    case 0:
                                        progress = 0;
                                        break;
                                    case 1:
                                        try {
                                            goImage = loadImage("go.png");
                                            hudBar = loadImage("hudbar.png");
                                            loadSprite(24, "hudfont", false);
                                            loadSpriteAt(14, "items", false, 63, 73);
                                            hudFont = new GameScreen(24);
                                        } catch (Throwable th) {
                                        }
                                        progress = 33;
                                        break;
                                    case 2: {
                                        // one sound per frame, trying each format in turn
                                        int index = soundLoadIndex++;
                                        try {
                                            if (index < 4) {
                                                byte[] data = null;
                                                int ext = 0;
                                                soundData[index] = null;
                                                soundTypes[index] = -1;
                                                // Tries .mid and then .amr, stopping at the first
                                                // that reads. ext is incremented after the success,
                                                // so ext - 1 is the extension used: a .mid file
                                                // gives type 0 and an .amr file type 1.
                                                for (; ext < 2 && data == null; ext++) {
                                                    ByteArrayOutputStream out = null;
                                                    DataInputStream in = null;
                                                    String name = new StringBuffer().append(soundNames[index]).append(soundExtensions[ext]).toString();
                                                    try {
                                                        in = openStream(name);
                                                        out = new ByteArrayOutputStream();
                                                        while (true) {
                                                            // Copies byte by byte to collect the whole file,
                                                            // whether it comes from a resource or a pak slice.
                                                            int value = in.read();
                                                            if (value < 0) {
                                                                break;
                                                            }
                                                            out.write(value);
                                                        }
                                                        data = out.toByteArray();
                                                    } catch (Throwable th) {
                                                        data = null;
                                                    } finally {
                                                        try {
                                                            in.close();
                                                        } catch (Exception e) {
                                                        }
                                                        try {
                                                            out.close();
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }
                                                if (data != null) {
                                                    soundTypes[index] = ext - 1;
                                                    soundData[index] = data;
                                                }
                                            }
                                        } catch (Throwable th) {
                                        }
                                        boolean soundsLoaded;
                                        if (soundLoadIndex >= 4) {
                                            // Once soundLoadIndex reaches 4, all sounds have been
                                            // tried and the player slots are marked unowned.
                                            for (int i = 0; i < 3; i++) {
                                                playerOwners[i] = -1;
                                            }
                                            soundsLoaded = true;
                                        } else {
                                            soundsLoaded = false;
                                        }
                                        if (!soundsLoaded) {
                                            introDone = false;
                                            progress += 8;
                                            // Leaving the labelled block skips introStep++, so the
                                            // next tick loads the next sound.
                                            break load;
                                        }
                                        break;
                                    }
                                    case 3:
                                        progress = 66;
                                        break;
                                    case 4:
                                        progress = 100;
                                        break;
                                    case 5:
                                        progress = 101;
                                        introDone = true;
                                        break;
                                    default:
                                        break;
                                }
                                // From step 5 on the sequence counts as done; the switch to state
                                // 1 still waits for timers[2].
                                if (introStep > 4) {
                                    introDone = true;
                                }
                                introStep++;
                            }
                            if (introDone && timers[2] == 0) {
                                splashImage = null;
                                splashImage = loadImageSafe("snk.png", null);
                                timers[2] = 2000;
                                state = 1;
                            }
                            repaint();
                            serviceRepaints();
                            break;
                        }
                        case 1:
                            // Moves on when timers[2] runs out, or when key flag 16 is pressed,
                            // which consumes it.
                            if (timers[2] != 0 && !consumeFlag(16)) {
                                break;
                            }
                            splashImage = null;
                            splashImage = loadImageSafe("splash.png", null);
                            // The third image stays up to 10 seconds, and sound 0 starts with it.
                            timers[2] = 10000;
                            state = 2;
                            playSound(0);
                            break;
                        case 2:
                            if (timers[2] != 0 && !consumeFlag(16)) {
                                break;
                            }
                            timers[2] = 0;
                            splashImage = null;
                            GameScreen.resetCursor();
                            state = 3;
                            GameScreen.setMode(0, 3);
                            break;
                        case 3:
                            GameScreen.advanceState();
                            break;
                        case 4:
                            GameScreen.leftLabelId = 0;
                            // Key flag 6 pauses the load in state 11. Otherwise one phase runs on
                            // every third tick, and the other two ticks only collect garbage and
                            // repaint.
                            if (!consumeFlag(6)) {
                                if (phaseStep == 0) {
                                    phaseStep++;
                                    switch (phase) {
                                        case 0:
                                            if (gameScreen != null) {
                                                GameScreen.unloadLevel();
                                            }
                                            progress = 0;
                                            break;
                                        case 1:
                                            tickCount = 0;
                                            gameScreen = null;
                                            saveRecord();
                                            break;
                                        case 2:
                                            System.gc();
                                            gameScreen = new GameScreen(false);
                                            progress += 6;
                                            break;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                        case 13:
                                        case 14:
                                        case 15:
                                            // Phases 3 to 15 call prepareUnits thirteen times, one
                                            // call per work tick.
                                            GameScreen.prepareUnits();
                                            break;
                                        case 16:
                                            // needsReload picks a fresh session or the one carried
                                            // over by advanceStage.
                                            if (needsReload) {
                                                GameScreen.initSession();
                                            } else {
                                                GameScreen.restoreSession();
                                            }
                                            progress = 100;
                                            // Jumping to 99 makes the phase++ below land on 100,
                                            // which starts the stage on the next work tick.
                                            phase = 99;
                                            break;
                                        case 100:
                                            progress = 100;
                                            state = 5;
                                            if (soundOn) {
                                                playSound(3);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    phase++;
                                } else {
                                    phaseStep++;
                                    phaseStep %= 3;
                                    System.gc();
                                }
                                repaint();
                                serviceRepaints();
                                break;
                            }
                            state = 11;
                            break;
                        case 5:
                            GameScreen.updateState();
                            break;
                        case 6:
                            // Start of a stage load: sound stops, progress is saved for normal
                            // runs, and state 4 begins at phase 0.
                            pauseGame();
                            // Single-stage runs do not save progress when a stage loads.
                            if (!singleStage) {
                                saveState();
                            }
                            state = 4;
                            progress = 0;
                            phase = 0;
                            phaseStep = 0;
                            break;
                        case 11:
                            GameScreen.leftLabelId = 2;
                            // Key flag 6 resumes the paused load; phaseStep 0 makes the next tick
                            // do work at once.
                            if (consumeFlag(6)) {
                                state = 4;
                                phaseStep = 0;
                            }
                            break;
                        case 12:
                            GameScreen.leftLabelId = 0;
                            // Unload sequence, one phase per tick: unload the level, drop the
                            // screen and save, then after two progress-only steps return to menu
                            // mode 3 with sound 0.
                            if (!consumeFlag(6)) {
                                switch (phase) {
                                    case 0:
                                        GameScreen.unloadLevel();
                                        System.gc();
                                        progress = 20;
                                        break;
                                    case 1:
                                        gameScreen = null;
                                        System.gc();
                                        saveRecord();
                                        progress = 40;
                                        break;
                                    case 2:
                                        progress = 60;
                                        break;
                                    case 3:
                                        progress = 100;
                                        break;
                                    case 4:
                                        GameScreen.setMode(0, 3);
                                        state = 3;
                                        tickCount = 0;
                                        if (soundOn) {
                                            playSound(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                repaint();
                                serviceRepaints();
                                phase++;
                                break;
                            }
                            state = 13;
                            break;
                        case 13:
                            GameScreen.leftLabelId = 2;
                            if (consumeFlag(6)) {
                                state = 12;
                            }
                            break;
                        default:
                            break;
                    }
                    repaint();
                    serviceRepaints();
                    tickCount++;
                    // The wipe advances 64 pixels per tick and finishes once it passes screenWidth
                    // + 216; at width 240 that is the eighth tick (512 > 456).
                    if (wipeMode != -1) {
                        boolean finished;
                        wipeOffset += 64;
                        if (wipeOffset <= screenWidth + 216) {
                            finished = false;
                        } else {
                            wipeOffset = 0;
                            finished = true;
                        }
                        // Mode 1 switches to the target state and selection when it finishes and
                        // hands over to the mode-0 reveal. Any other mode simply ends the wipe.
                        if (finished) {
                            if (wipeMode == 1) {
                                GameScreen.setSelection(wipeArg);
                                state = wipeScreen;
                                wipeMode = 0;
                            } else {
                                wipeMode = -1;
                            }
                        }
                    }
                    if (!MetalSlug3.exitRequested) {
                        // Keeps each tick near 100 ms: a 30 ms tick sleeps 70 ms, and a tick that
                        // leaves 5 ms or less still sleeps 5 ms.
                        int spent = (int) (System.currentTimeMillis() - now);
                        if (100 - spent > 5) {
                            try {
                                Thread.sleep(100 - spent);
                            } catch (Exception e) {
                            }
                        } else {
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                            }
                        }
                        continue;
                    }
                    // Sets exiting, which releaseResources requires, then destroys the MIDlet from
                    // this thread.
                    exiting = true;
                    midlet.destroyApp(true);
                    return;
                }
                // The loop was stopped by hideNotify. Clearing the thread lets startGame start a
                // new one, and the time since the last tick is credited to elapsedMs.
                initialized = false;
                gameThread = null;
                long now = System.currentTimeMillis();
                elapsedMs += now - lastTimeMs;
                lastTimeMs = now;
                pauseGame();
                clearFlags();
                int next;
                // This decides which state to show when the canvas comes back. A paused load
                // resumes in state 11, an unload resumes in state 13, and play returns to menu
                // selection 1 when transitionTicks is 0.
                switch (state) {
                    case 3:
                        if (GameScreen.screenMode == 20) {
                            next = 3;
                            GameScreen.setSelection(3);
                            break;
                        }
                        // Other screen modes stay as they are.
                        return;
                    case 4:
                        if (phase == 2) {
                            gameScreen = null;
                        }
                        next = 11;
                        break;
                    case 5:
                        if (GameScreen.transitionTicks == 0) {
                            GameScreen.setSelection(1);
                            state = 3;
                            savedFrames = tickCount;
                        }
                        return;
                    case 12:
                        next = 13;
                        break;
                    default:
                        return;
                }
                state = next;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
