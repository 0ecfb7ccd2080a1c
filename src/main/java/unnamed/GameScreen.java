/*
 * Loads sprite sets from a data stream and draws their frames, runs the menu screens from key
 * flags read through GameCanvas, and plays a side-scrolling stage of units, player shots and unit
 * bullets. Menu state (screenMode, cursor, items) is shared by advanceState, which reads keys each
 * tick, and paint, which draws the rows; both rebuild the rows through layoutMenu when items is
 * null. A stage needs a fixed order: the boolean constructor sizes the arrays, prepareUnits fills
 * them over 13 calls, and initSession or restoreSession places the player. After that, each tick
 * updateState moves everything and paintFrame draws it. All play arrays are static, so only one
 * level exists at a time, and unloadLevel drops it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens, the menus and the play of Crater Patrol. One object is one of three kinds: a drawer
 * over a sprite set (new GameScreen(int)), the menu screen (new GameScreen(byte)) or the level of
 * the stage being played (new GameScreen(boolean)); the state of the screens and of play is static.
 */
public final class GameScreen {
    // Sprite sets by id: the image, the frame table (x, y, width, height per frame), the line
    // height, the spacing and where a new drawer over the set starts.
    private static final Image[] setImages = new Image[32];
    /**
     * The id arrays all hold 32 entries, so addSprite and the drawers accept set ids 0 to 31 only.
     */
    private static final short[][] setFrames = new short[32][];
    private static final int[] setLineHeights = new int[32];
    private static final int[] setSpacings = new int[32];
    private static final int[] setStartX = new int[32];
    private static final int[] setStartY = new int[32];

    /**
     * Name entry cycles through these 37 characters: one step up from '9' gives the space, and one
     * more wraps to 'A'.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
    private static final int ROW_HEIGHT = 16;
    /**
     * Screen y of the first menu row; rows below it are ROW_HEIGHT apart, and computeViewport fits
     * as many as the screen height allows.
     */
    private static final int LIST_TOP = 90;
    // stage select rows hold STAGE_ITEM + stage; every other row holds the string id it shows
    private static final int STAGE_ITEM = 1000;
    /**
     * Screen y of the ground line. The player, units, shots and bullets all measure height from
     * it, and y grows downward, so a smaller y is higher.
     */
    private static final int GROUND = 260;
    /**
     * World width of one section. scrollLimit is the section count times this, so stage 4 with 3 +
     * 4/4 = 4 sections ends at 1920.
     */
    private static final int SECTION_LENGTH = 480;
    private static final int KIND_WALKER = 0;
    private static final int KIND_GUNNER = 1;
    private static final int KIND_GUARD = 2;
    /**
     * transitionTicks counts up from -OPENING_TICKS to 0 while the stage title shows, and down
     * from CLEARING_TICKS to 0 before the next stage.
     */
    private static final int OPENING_TICKS = 15;
    private static final int CLEARING_TICKS = 15;
    // weapons 0..5: shot speed, damage, shots per volley, ticks between volleys
    private static final int[] SHOT_SPEED = {12, 18, 12, 12, 20, 10};
    private static final int[] SHOT_DAMAGE = {1, 1, 1, 2, 2, 4};
    private static final int[] SHOT_COUNT = {1, 1, 3, 1, 2, 1};
    private static final int[] SHOT_DELAY = {3, 1, 3, 3, 2, 4};

    // the stageLevel (difficulty) a run starts with, by saveIndex
    public static final int[] levelIndex = {0, 1, 2};
    // full ammunition, lives at a run's start
    public static final int[] maxCounters = {40, 5};
    // the current section, the number of sections
    public static final int[] sections = new int[2];

    /**
     * Chooses the screen that layoutMenu, advanceState, titleId and paint handle: 1 is the pause
     * menu, 3 the main menu, 4 the high-score table, 9 and 505 name entry, and 10 stage select.
     */
    public static int screenMode;
    public static int selection;
    /**
     * -1 shows no label. paintSoftLabel draws only ids of 0 or more, and it draws ids 0 and 2 as
     * strings 33 and 17.
     */
    public static int leftLabelId = -1;
    /**
     * Index of the first row below the visible window, or -1 when all rows fit; paint draws a down
     * arrow whenever it is not -1.
     */
    public static int downArrowIndex = -1;
    public static boolean drawingPass;
    /**
     * Set by paint: true while the pause menu is drawn over the stage instead of over a plain
     * background.
     */
    public static boolean overlayActive;
    public static boolean drawn;
    public static int menuTextId;
    public static String playerName = "";
    public static int reportedPoints;
    public static boolean defaultsSet;
    /**
     * -1 means the operator has no saved run; hasSavedRun checks this value and skips the resume
     * row.
     */
    public static int operatorLevel = -1;
    public static int operatorStage = 1;
    public static int operatorPoints;
    /**
     * Index into items. advanceState wraps it with the up and down keys and clamps it when the
     * list has become shorter.
     */
    private static int cursor;
    private static int scrollTop;
    private static int visibleRows;
    private static int rightLabelId = -1;
    /**
     * null means the rows must be rebuilt. setMode and resetQueues clear it, and the next
     * advanceState or paint calls layoutMenu.
     */
    private static int[] items;
    /**
     * Row of the high-score table that paint highlights, or -1 for none; it is set from
     * addHighScore after name entry on screen 9.
     */
    private static int markedRank = -1;
    private static StringBuffer nameBuffer = new StringBuffer();

    /**
     * World x of the stage's end. The player is clamped to it, and the end post is drawn there.
     */
    public static int scrollLimit;
    public static boolean levelReady;
    /**
     * Negative while the opening title counts up, positive while the clearing countdown runs, and
     * zero during normal play.
     */
    public static int transitionTicks;
    public static int runPoints;
    public static int score;
    public static int attackMode;
    public static int ammunition;
    /**
     * A barrierX of -2 together with a barrierUnit of -1 means no unit is blocking the way.
     */
    public static int barrierX = -2;
    public static int barrierUnit = -1;
    private static GameScreen level;
    private static int difficulty;
    private static int lives;
    /**
     * GameCanvas.points when the stage began. runPoints is this plus the stage's score.
     */
    private static int basePoints;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedY;
    /**
     * 1 for right and -1 for left. It multiplies a shot's speed and its spawn offset.
     */
    private static int facing;
    /**
     * Ticks the player stays safe after a hit. paintFrame skips the player on odd values, so the
     * player blinks.
     */
    private static int hurtTicks;
    private static int shotTicks;
    /**
     * How many of the 13 prepareUnits calls have run. Each call works out its share of units from
     * this count.
     */
    private static int unitsPrepared;
    /**
     * Parallel per-unit arrays; the last index is always the guard. A unitItem of 0 means no drop;
     * otherwise it holds the weapon 1 to 5 that the unit leaves behind.
     */
    private static int[] unitX;
    private static int[] unitKind;
    private static int[] unitHealth;
    private static int[] unitTimer;
    private static int[] unitItem;
    /**
     * Eight pickup slots; an itemWeapon of 0 marks a free slot.
     */
    private static int[] itemX;
    private static int[] itemWeapon;
    /**
     * Twelve player-shot slots; a shotDamage of 0 marks a free slot.
     */
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotSpeedX;
    private static int[] shotSpeedY;
    private static int[] shotDamage;
    /**
     * Twelve unit-bullet slots; a bulletSpeedX of 0 marks a free slot, because every bullet flies
     * at plus or minus 8.
     */
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletSpeedX;

    /**
     * A caller sets frame, x and y before calling drawFrame; x and y are screen pixels of the
     * top-left corner.
     */
    public int frame;
    public int x;
    public int y;
    /**
     * -1 for menu and level objects, which never draw through the sprite methods.
     */
    private final int spriteSet;
    /**
     * A drawer over set 14 that paintFrame uses for pickups; its frame number is the weapon
     * number.
     */
    private GameScreen itemDrawer;

    /**
     * Starts at the position the set was registered with, on frame 0.
     */
    public GameScreen(int spriteSet) {
        this.spriteSet = spriteSet;
        x = setStartX[spriteSet];
        y = setStartY[spriteSet];
    }

    /**
     * Loads the strings before setMode, because the first screen's rows and title are looked up by
     * string id.
     */
    public GameScreen(byte mode) {
        spriteSet = -1;
        GameCanvas.loadStrings();
        setMode(0, mode);
    }

    /**
     * frozen goes to toggles[1], which moveUnits reads to hold units still. Sizes, traced for
     * stage 5 at difficulty 1: 3 + 5/4 = 4 sections, and 4 * (2 + 5/3 + 1) + 1 = 17 units, the
     * last being the guard. Units stay empty until prepareUnits runs, and level = this makes this
     * object the current stage.
     */
    public GameScreen(boolean frozen) {
        spriteSet = -1;
        GameCanvas.toggles[1] = frozen;
        int stage = GameCanvas.stage;
        difficulty = Math.max(0, GameCanvas.stageLevel);
        sections[0] = 0;
        sections[1] = 3 + stage / 4;
        scrollLimit = sections[1] * SECTION_LENGTH;
        int count = sections[1] * (2 + stage / 3 + difficulty) + 1;
        unitX = new int[count];
        unitKind = new int[count];
        unitHealth = new int[count];
        unitTimer = new int[count];
        unitItem = new int[count];
        itemX = new int[8];
        itemWeapon = new int[8];
        shotX = new int[12];
        shotY = new int[12];
        shotSpeedX = new int[12];
        shotSpeedY = new int[12];
        shotDamage = new int[12];
        bulletX = new int[12];
        bulletY = new int[12];
        bulletSpeedX = new int[12];
        unitsPrepared = 0;
        barrierUnit = -1;
        barrierX = -2;
        levelReady = false;
        itemDrawer = new GameScreen(14);
        level = this;
    }

    /**
     * Stream layout: a byte line height, a byte spacing, a short frame count, then four shorts per
     * frame. A count of 3 reads 12 shorts. The image is stored as passed in.
     */
    public static void addSprite(int id, Image image, DataInputStream stream, int x, int y) throws IOException {
        setLineHeights[id] = stream.readByte();
        setSpacings[id] = stream.readByte();
        short[] frames = new short[stream.readShort() * 4];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = stream.readShort();
        }
        setFrames[id] = frames;
        setImages[id] = image;
        setStartX[id] = x;
        setStartY[id] = y;
    }

    /**
     * Drops the set for every drawer that uses the id; drawing from it afterwards throws
     * NullPointerException until addSprite registers it again.
     */
    public static void releaseSpriteSet(int id) {
        setImages[id] = null;
        setFrames[id] = null;
    }

    /**
     * Width of the current frame: the third of its four shorts.
     */
    public int getWidth() {
        return setFrames[spriteSet][frame * 4 + 2];
    }

    public int getLineHeight() {
        return setLineHeights[spriteSet];
    }

    public int getSpacing() {
        return setSpacings[spriteSet];
    }

    public void drawFrame(Graphics g) {
        short[] frames = setFrames[spriteSet];
        int i = frame * 4;
        // Source rectangle from the frame table, drawn with its top-left corner at x, y.
        GameCanvas.drawClipped(g, setImages[spriteSet], frames[i], frames[i + 1], frames[i + 2], frames[i + 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void clearData() {
        // Frees the whole shared set, not only this drawer.
        releaseSpriteSet(spriteSet);
    }

    // ---- screens ----

    public static void setMode(int start, int mode) {
        // Opens a screen with the cursor on row start. Clearing items makes the next advanceState
        // or paint rebuild the rows for the new mode, and state 3 hands the canvas back to the
        // menu loop.
        screenMode = mode;
        cursor = start;
        scrollTop = 0;
        items = null;
        if (mode == 9) {
            nameBuffer = new StringBuffer("A");
        } else if (mode == 3) {
            // the theme plays on the main menu; a theme already playing goes on
            GameCanvas.playSound(0);
        }
        GameCanvas.state = 3;
    }

    public static void setSelection(int mode) {
        // Only records the request and raises pendingScene; the canvas acts on it later.
        selection = mode;
        GameCanvas.pendingScene = true;
    }

    public static void resetCursor() {
        cursor = 0;
        scrollTop = 0;
    }

    public static void resetQueues() {
        items = null;
        rightLabelId = -1;
    }

    public static void enterName(String name) {
        // Starts entry from the given name, or from "A" when it is empty, on screen 505.
        nameBuffer = new StringBuffer(name.length() > 0 ? name : "A");
        setSelection(505);
    }

    private static boolean hasSavedRun() {
        // While the operator is active and defaults are not set, the operator's level decides;
        // otherwise GameCanvas.savedLevel does. -1 means there is no run to resume.
        return (GameCanvas.isOperatorActive() && !defaultsSet ? operatorLevel : GameCanvas.savedLevel) != -1;
    }

    // builds the rows of the current screen; a screen without rows goes on with any key
    public static int[] layoutMenu() {
        // Rows are string ids, except stage rows. With no saved run, no catalogUrl and no
        // operator, the main menu gives {2, 4, 5, 6, 7, 9}; the array of 10 holds the most it can
        // give, which is 9. With maxStage 3, stage select gives {1001, 1002, 1003, 11}.
        int[] list;
        switch (screenMode) {
            case 1:
                list = new int[]{17, 18, 19};
                break;
            case 2:
            case 7:
                list = new int[]{37, 38, 39, 40, 41};
                break;
            case 3: {
                int[] all = new int[10];
                int n = 0;
                all[n++] = 2;
                if (hasSavedRun()) {
                    all[n++] = 3;
                }
                all[n++] = 4;
                all[n++] = 5;
                all[n++] = 6;
                all[n++] = 7;
                if (GameCanvas.catalogUrl != null) {
                    all[n++] = 8;
                }
                if (GameCanvas.isOperatorActive()) {
                    all[n++] = menuTextId;
                }
                all[n++] = 9;
                list = new int[n];
                System.arraycopy(all, 0, list, 0, n);
                break;
            }
            case 5:
                list = new int[]{14, 16, 11};
                break;
            case 10:
                list = new int[GameCanvas.maxStage + 1];
                for (int i = 0; i < GameCanvas.maxStage; i++) {
                    list[i] = STAGE_ITEM + i + 1;
                }
                list[GameCanvas.maxStage] = 11;
                break;
            case 17:
            case 19:
            case 20:
                list = new int[]{21, 22};
                break;
            default:
                list = new int[0];
                break;
        }
        items = list;
        // visibleRows is refreshed with each rebuild, so a new screen height takes effect.
        computeViewport();
        return list;
    }

    public static void computeViewport() {
        // 40 pixels stay free at the bottom for the arrow and the soft labels; a screen 320 high
        // gives (320 - 90 - 40) / 16 = 11 rows.
        visibleRows = (GameCanvas.screenHeight - LIST_TOP - 40) / ROW_HEIGHT;
    }

    // keeps the cursor's row on the screen
    public static void computeScrollLimitY() {
        // Moves the window only as far as needed: with 11 rows and scrollTop 0, a cursor of 12
        // gives scrollTop 2.
        if (cursor < scrollTop) {
            scrollTop = cursor;
        }
        if (cursor >= scrollTop + visibleRows) {
            scrollTop = cursor - visibleRows + 1;
        }
    }

    public static void advanceState() {
        int[] list = items;
        if (list == null) {
            list = layoutMenu();
        }
        // Name screens take their keys through consumeKey, so reading flags here would steal them.
        if (screenMode == 9 || screenMode == 505) {
            // typed through consumeKey
            return;
        }
        if (list.length == 0) {
            // The non-short-circuit | consumes all three flags in the same tick, so no stale key
            // is left for the next screen.
            if (GameCanvas.consumeFlag(16) | GameCanvas.consumeFlag(6) | GameCanvas.consumeFlag(7)) {
                messageDone();
            }
            return;
        }
        leftLabelId = 34;
        if (screenMode == 1 || screenMode == 4 || screenMode == 5 || screenMode == 7 || screenMode == 10 || screenMode == 20) {
            // The right label is only ever set here; resetQueues clears it.
            rightLabelId = 11;
        }
        // The list can shrink between rebuilds, for example when the resume row goes away.
        if (cursor >= list.length) {
            cursor = list.length - 1;
        }
        if (GameCanvas.consumeFlag(13)) {
            // Adding length - 1 before the modulo keeps the value positive: cursor 0 of 6 rows
            // goes to 5.
            cursor = (cursor + list.length - 1) % list.length;
        }
        if (GameCanvas.consumeFlag(19)) {
            cursor = (cursor + 1) % list.length;
        }
        computeScrollLimitY();
        // With 11 rows shown from scrollTop 2 in a list of 15, the arrow index is 13.
        downArrowIndex = scrollTop + visibleRows < list.length ? scrollTop + visibleRows : -1;
        // | again consumes both confirm flags together.
        if (GameCanvas.consumeFlag(16) | GameCanvas.consumeFlag(6)) {
            choose(list[cursor]);
        } else if (GameCanvas.consumeFlag(7)) {
            back();
        }
    }

    // a screen of the main menu, opened behind the cover wipe
    private static void openScreen(int mode) {
        GameCanvas.startWipe(1, 3, mode);
    }

    private static void choose(int item) {
        // Stage rows pass item - 1000 as the stage. Language rows 37 to 41 become langIndex 1 to
        // 5; the strings are reloaded and the choice is saved before the next screen opens.
        if (item >= STAGE_ITEM) {
            GameCanvas.setStage((byte) (item - STAGE_ITEM));
        } else if (item >= 37 && item <= 41) {
            GameCanvas.langIndex = item - 36;
            GameCanvas.clearCaches();
            GameCanvas.loadStrings();
            GameCanvas.saveRecord();
            if (screenMode == 2) {
                setMode(0, 19);
            } else {
                setMode(1, 5);
            }
        } else if (item == menuTextId && GameCanvas.isOperatorActive()) {
            enterName(playerName);
        } else {
            switch (item) {
                case 2:
                    GameCanvas.newGame();
                    break;
                case 3:
                    GameCanvas.restoreState();
                    GameCanvas.resetGame();
                    break;
                case 4:
                    openScreen(10);
                    break;
                case 5:
                    // The table opened from the menu highlights no row.
                    markedRank = -1;
                    openScreen(4);
                    break;
                case 6:
                    openScreen(5);
                    break;
                case 7:
                    openScreen(6);
                    break;
                case 8:
                    openScreen(20);
                    break;
                case 9:
                    GameCanvas.requestExit();
                    break;
                case 11:
                    back();
                    break;
                case 14:
                    // The choice is saved at once; turning sound off also frees the players.
                    GameCanvas.soundOn = !GameCanvas.soundOn;
                    GameCanvas.saveRecord();
                    if (GameCanvas.soundOn) {
                        GameCanvas.playSound(0);
                    } else {
                        GameCanvas.releasePlayers();
                    }
                    break;
                case 16:
                    setMode(0, 7);
                    break;
                case 17:
                    resume();
                    break;
                case 18:
                    GameCanvas.retryLevel();
                    break;
                case 19:
                    GameCanvas.leaveGame();
                    break;
                case 21:
                case 22:
                    answer(item == 21);
                    break;
                default:
                    break;
            }
        }
    }

    private static void answer(boolean yes) {
        // Mode 19 stores the answer as the sound setting; mode 17 resets the game on yes or routes
        // on no; any other mode is treated as screen 20.
        switch (screenMode) {
            case 19:
                GameCanvas.soundOn = yes;
                GameCanvas.saveRecord();
                // the canvas's own start: loading bar, splashes, title, then screen 3
                GameCanvas.state = 0;
                break;
            case 17:
                if (yes) {
                    GameCanvas.resetGame();
                } else {
                    GameCanvas.routeScreen();
                }
                break;
            default:
                // screen 20: the catalogue; coming back to the game returns to the menu
                if (yes) {
                    GameCanvas.openUrl(GameCanvas.catalogUrl);
                } else {
                    setMode(0, 3);
                }
                break;
        }
    }

    private static void resume() {
        // tickCount goes back to the value saved when play paused, so tick-based timers and
        // blinking continue where they stopped.
        GameCanvas.state = 5;
        GameCanvas.tickCount = GameCanvas.savedFrames;
    }

    private static void back() {
        // Modes not listed ignore the back key.
        switch (screenMode) {
            case 1:
                resume();
                break;
            case 7:
                setMode(1, 5);
                break;
            case 4:
            case 5:
            case 10:
            case 20:
                setMode(0, 3);
                break;
            default:
                break;
        }
    }

    private static void messageDone() {
        // Screens without rows end here; most return to the main menu.
        switch (screenMode) {
            case 16:
                GameCanvas.routeScreen();
                break;
            case 22:
                setMode(0, 19);
                break;
            default:
                setMode(0, 3);
                break;
        }
    }

    // name entry on screens 9 and 505: up and down change the last letter, right adds one, left
    // deletes one, fire or the left soft key confirms a name that is not empty
    public static boolean consumeKey(int gameKey) {
        // Returns true when it used the key, so the caller skips it; any other state or screen
        // returns false.
        if (GameCanvas.state != 3 || (screenMode != 9 && screenMode != 505)) {
            return false;
        }
        int last = nameBuffer.length() - 1;
        switch (gameKey) {
            case 13:
            case 19:
                if (last >= 0) {
                    // Stepping by 36 in a ring of 37 is one step back: 'A' at index 0 plus 36
                    // gives the space. A character missing from LETTERS has index -1, so it
                    // becomes 'A' going forward and '9' going back.
                    int step = gameKey == 13 ? 1 : LETTERS.length() - 1;
                    int letter = (LETTERS.indexOf(nameBuffer.charAt(last)) + step) % LETTERS.length();
                    nameBuffer.setCharAt(last, LETTERS.charAt(letter));
                }
                break;
            case 17:
                // last < 9 caps names at 10 characters.
                if (last < 9) {
                    nameBuffer.append('A');
                }
                break;
            case 15:
                if (last >= 0) {
                    // Drops the last character; an empty buffer stays empty.
                    nameBuffer.setLength(last);
                }
                break;
            case 16:
            case 6: {
                // trim rejects names made only of spaces, and an empty name leaves the screen
                // open.
                String name = nameBuffer.toString().trim();
                if (name.length() > 0) {
                    if (screenMode == 9) {
                        markedRank = GameCanvas.addHighScore(name, GameCanvas.points);
                        setMode(0, 4);
                    } else {
                        playerName = name;
                        setMode(0, 3);
                    }
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private static String rowText(int item) {
        // Stage rows are shown through format string 13 with the stage number.
        if (item >= STAGE_ITEM) {
            return GameCanvas.formatString(GameCanvas.getString(13), new String[]{"" + (item - STAGE_ITEM)});
        }
        // Row 14 shows string 15 while sound is off, so one row names both states.
        if (item == 14 && !GameCanvas.soundOn) {
            item = 15;
        }
        return GameCanvas.getString(item);
    }

    private static int titleId() {
        // Any mode not listed shows string 1.
        switch (screenMode) {
            case 2:
            case 7:
                return 23;
            case 3:
                return 0;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 29;
            case 9:
                return 27;
            case 10:
                return 4;
            case 16:
                return 25;
            case 17:
                return 26;
            case 19:
                return 20;
            case 20:
                return 30;
            case 22:
                return 24;
            case 505:
                return 35;
            case 512:
            case 513:
                return menuTextId;
            default:
                return 1;
        }
    }

    public static void paint(Graphics g) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        // the pause menu stands over the stage it pauses
        overlayActive = screenMode == 1 && level != null;
        if (overlayActive) {
            paintFrame(g);
        }
        g.setClip(0, 0, width, height);
        if (!overlayActive) {
            g.setColor(0x102030);
            g.fillRect(0, 0, width, height);
        }
        // The game name and version are passed as format arguments for the title text.
        String[] args = {GameCanvas.gameName, GameCanvas.version};
        String[] lines = GameCanvas.wrapText(GameCanvas.getString(titleId()), width - 20, args);
        int y = 30;
        for (int i = 0; lines != null && i < lines.length; i++) {
            GameCanvas.drawCenteredText(g, lines[i], y);
            y += GameCanvas.fontHeight + 2;
        }
        y = LIST_TOP;
        if (screenMode == 4) {
            for (int i = 0; i < GameCanvas.highScores.length; i++) {
                if (i == markedRank) {
                    g.setColor(0x335577);
                    g.fillRect(10, y - 3, width - 20, ROW_HEIGHT);
                }
                GameCanvas.drawStringAt(g, (i + 1) + ". " + GameCanvas.highScoreNames[i], 16, y);
                String points = GameCanvas.padNumber(GameCanvas.highScores[i], 6);
                // Right-aligned: the x is the right margin minus the text width.
                GameCanvas.drawStringAt(g, points, width - 16 - GameCanvas.measureText(points), y);
                y += ROW_HEIGHT;
            }
        } else if (screenMode == 9 || screenMode == 505) {
            GameCanvas.drawCenteredText(g, nameBuffer.toString(), y);
            String[] help = GameCanvas.wrapText(GameCanvas.getString(28), width - 20, null);
            for (int i = 0; help != null && i < help.length; i++) {
                y += GameCanvas.fontHeight + 2;
                // Help lines are drawn one ROW_HEIGHT below their running y, which leaves a gap
                // under the name.
                GameCanvas.drawCenteredText(g, help[i], y + ROW_HEIGHT);
            }
        } else if (screenMode == 512 || screenMode == 513) {
            GameCanvas.drawCenteredText(g, playerName, y);
            GameCanvas.drawCenteredText(g, GameCanvas.formatString(GameCanvas.getString(31), new String[]{"" + reportedPoints}), y + ROW_HEIGHT);
        }
        int[] list = items;
        if (list == null) {
            list = layoutMenu();
        }
        // Only the window from scrollTop is drawn, and at most visibleRows rows.
        for (int row = 0; row < visibleRows && scrollTop + row < list.length; row++) {
            int i = scrollTop + row;
            y = LIST_TOP + row * ROW_HEIGHT;
            if (i == cursor) {
                g.setColor(0x335577);
                g.fillRect(10, y - 3, width - 20, ROW_HEIGHT);
            }
            GameCanvas.drawCenteredText(g, rowText(list[i]), y);
        }
        if (downArrowIndex != -1) {
            // The arrow sits just below the last visible row.
            y = LIST_TOP + visibleRows * ROW_HEIGHT;
            g.setColor(0xffffff);
            g.fillTriangle(width / 2 - 6, y, width / 2 + 6, y, width / 2, y + 6);
        }
        paintSoftLabel(g, true);
        paintSoftLabel(g, false);
        drawn = true;
    }

    // the left or right soft key's label; in loading, label 0 pauses and label 2 resumes
    public static void paintSoftLabel(Graphics g, boolean left) {
        // In play, updateState sets the left label to 0, so it shows string 33; label 2 shows
        // string 17.
        int id = left ? leftLabelId : rightLabelId;
        if (id == 0) {
            id = 33;
        } else if (id == 2) {
            id = 17;
        }
        if (id >= 0) {
            String text = GameCanvas.getString(id);
            // The right label is aligned to end 4 pixels from the screen's right edge.
            int x = left ? 4 : GameCanvas.screenWidth - 4 - GameCanvas.measureText(text);
            GameCanvas.drawStringAt(g, text, x, GameCanvas.bottomTextY());
        }
    }

    // ---- play ----

    public static void resetStage() {
        // state 6 saves the run, then state 4 loads GameCanvas.stage
        GameCanvas.state = 6;
    }

    public static void restartStage() {
        // Does nothing when no stage is loaded.
        if (level != null) {
            resetStage();
        }
    }

    public static void initStage() {
        resetCursor();
        if (GameCanvas.soundOn) {
            GameCanvas.playSound(0);
        }
    }

    public static void unloadLevel() {
        // Afterwards updateState returns at once and paintFrame draws only sky and ground.
        level = null;
        unitX = unitKind = unitHealth = unitTimer = unitItem = null;
        itemX = itemWeapon = null;
        shotX = shotY = shotSpeedX = shotSpeedY = shotDamage = null;
        bulletX = bulletY = bulletSpeedX = null;
        levelReady = false;
        barrierUnit = -1;
        barrierX = -2;
    }

    public static void releaseResources() {
        // The next screen rebuilds its rows, and the name starts empty.
        items = null;
        nameBuffer = new StringBuffer();
    }

    // the phone closes the MIDlet: everything is freed and the loop ends
    public static void releaseScreen() {
        // Sets both canvas flags before freeing the players and the level.
        GameCanvas.exiting = true;
        GameCanvas.stopRequested = true;
        GameCanvas.releasePlayers();
        unloadLevel();
    }

    // readies a share of the level's units; the loading phases call it 13 times
    public static void prepareUnits() {
        // Call k covers units k*count/13 up to (k+1)*count/13. With 17 units, call 0 does unit 0
        // and call 12 does units 15 and 16. Progress reaches 6 + 13*94/13 = 100 on the last call.
        // The level constructor must have run first.
        int count = unitX.length;
        int guard = count - 1;
        int end = Math.min(count, (unitsPrepared + 1) * count / 13);
        for (int i = unitsPrepared * count / 13; i < end; i++) {
            if (i == guard) {
                // The guard stands 80 pixels before the stage's end.
                unitX[i] = scrollLimit - 80;
                unitKind[i] = KIND_GUARD;
                // Stage 5 at difficulty 1 gives the guard 8 + 5 + 4 = 17 health.
                unitHealth[i] = 8 + GameCanvas.stage + 4 * difficulty;
            } else {
                // Spreads units from x 300 toward scrollLimit - 120. With scrollLimit 1920 and
                // guard index 16, unit 15 lands at 300 + 15*1500/16 = 1706.
                unitX[i] = 300 + i * (scrollLimit - 420) / guard;
                unitKind[i] = (i + GameCanvas.stage) % 3 == 0 ? KIND_GUNNER : KIND_WALKER;
                unitHealth[i] = 1 + difficulty + GameCanvas.stage / 6;
                // Every fourth unit carries weapon 1 + (i + stage) % 5, so its drop is never 0.
                unitItem[i] = i % 4 == 3 ? 1 + (i + GameCanvas.stage) % 5 : 0;
            }
            // Staggers the first shots of gunners by i % 7 ticks.
            unitTimer[i] = 10 + i % 7;
        }
        unitsPrepared++;
        GameCanvas.progress = 6 + unitsPrepared * 94 / 13;
    }

    // a new run on this stage: full lives, weapon 0
    public static void initSession() {
        if (level != null) {
            // Starts with 5 lives and the basic weapon; restoreSession then resets score and
            // position.
            lives = maxCounters[1];
            attackMode = 0;
            ammunition = 0;
            restoreSession();
        }
    }

    // the next stage of the same run: lives and weapon are kept
    public static void restoreSession() {
        basePoints = GameCanvas.points;
        // The stage's score starts at 0 on top of the points carried into it.
        score = 0;
        runPoints = basePoints;
        hurtTicks = 0;
        jumpToSection(0);
        // Set after jumpToSection, so the opening title always follows.
        transitionTicks = -OPENING_TICKS;
    }

    // puts the player at the start of section n; past the last section is the stage's end
    public static void jumpToSection(int n) {
        if (level != null) {
            int last = sections[1] - 1;
            // Section 2 starts at 2*480 + 24 = 984. Any n past the last section puts the player at
            // scrollLimit, and reachEnd starts the clearing countdown.
            playerX = n > last ? scrollLimit : n * SECTION_LENGTH + 24;
            playerY = GROUND;
            playerSpeedY = 0;
            facing = 1;
            sections[0] = Math.min(n, last);
            // Clearing levelReady makes the next updateState call setUpSection.
            levelReady = false;
            initLayout();
            if (n > last) {
                reachEnd();
            }
        }
    }

    // places the view on the player
    public static void initLayout() {
        // Keeps the player a third of the way across the view, clamped to 0 and scrollLimitX.
        // Width 240 at playerX 984 gives sceneX 904.
        int view = playerX - GameCanvas.screenWidth / 3;
        GameCanvas.sceneX = Math.max(0, Math.min(view, GameCanvas.scrollLimitX));
    }

    public static void computeScrollLimitX() {
        // Expects scrollLimitX to hold the world width beforehand, as setUpSection sets it. 1920 -
        // 240 gives 1680, the largest sceneX.
        GameCanvas.scrollLimitX = Math.max(0, GameCanvas.scrollLimitX - GameCanvas.screenWidth);
    }

    private static void setUpSection() {
        // Shots and bullets are cleared on each section change.
        for (int i = 0; i < 12; i++) {
            bulletSpeedX[i] = 0;
            shotDamage[i] = 0;
        }
        GameCanvas.scrollLimitX = scrollLimit;
        computeScrollLimitX();
        int guard = unitX.length - 1;
        // in the last section the guard blocks the way to the stage's end while it stands
        if (sections[0] == sections[1] - 1 && unitHealth[guard] > 0) {
            barrierUnit = guard;
            barrierX = unitX[guard];
        } else {
            barrierUnit = -1;
            barrierX = -2;
        }
        levelReady = true;
        initLayout();
    }

    public static void updateState() {
        // Order each tick: set up the section, handle transitions, move the player, then units and
        // shots, follow the section, and finally check lives and the end.
        if (level == null) {
            return;
        }
        if (!levelReady) {
            setUpSection();
        }
        runPoints = basePoints + score;
        // While clearing, nothing moves; advanceStage runs on the tick that reaches 0.
        if (transitionTicks > 0) {
            transitionTicks--;
            if (transitionTicks == 0) {
                GameCanvas.advanceStage();
            }
            return;
        }
        // During the opening the player stands still. Units hold too, because moveUnits needs
        // transitionTicks 0, but contact still hurts.
        if (transitionTicks < 0) {
            transitionTicks++;
        } else {
            leftLabelId = 0;
            // Stores the tick count so resume can restore it.
            if (GameCanvas.consumeFlag(6)) {
                GameCanvas.savedFrames = GameCanvas.tickCount;
                setMode(0, 1);
                return;
            }
            movePlayer();
        }
        if (hurtTicks > 0) {
            hurtTicks--;
        }
        moveUnits();
        moveShots();
        // playerX 1000 gives section 2, clamped to the last section at the stage's end.
        int section = Math.min(playerX / SECTION_LENGTH, sections[1] - 1);
        if (section != sections[0]) {
            sections[0] = section;
            levelReady = false;
        }
        initLayout();
        runPoints = basePoints + score;
        if (lives <= 0) {
            GameCanvas.finishGame();
        } else if (transitionTicks == 0 && playerX >= scrollLimit - 24) {
            reachEnd();
        }
    }

    // the stage is cleared: after the clearing ticks the canvas moves on to the next stage
    private static void reachEnd() {
        // The positive count makes updateState freeze play and count down to advanceStage.
        transitionTicks = CLEARING_TICKS;
        GameCanvas.playSound(1);
    }

    private static void movePlayer() {
        // Each held direction moves 12 pixels. The left clamp keeps the player from walking back
        // out of the view.
        if (GameCanvas.isFlagSet(15)) {
            playerX -= 12;
            facing = -1;
        }
        if (GameCanvas.isFlagSet(17)) {
            playerX += 12;
            facing = 1;
        }
        playerX = Math.max(playerX, GameCanvas.sceneX + 8);
        if (barrierUnit != -1) {
            // The barrier stops the player 24 pixels short of the guard.
            playerX = Math.min(playerX, barrierX - 24);
        }
        playerX = Math.min(playerX, scrollLimit);
        // A jump starts only from the ground. Speed -16 with gravity 4 climbs 16 + 12 + 8 + 4 = 40
        // pixels to y 220, then falls back.
        if (GameCanvas.consumeFlag(13) && playerY == GROUND) {
            playerSpeedY = -16;
        }
        playerY += playerSpeedY;
        if (playerY < GROUND) {
            playerSpeedY += 4;
        } else {
            playerY = GROUND;
            playerSpeedY = 0;
        }
        // A delay of 3 fires on every fourth tick while fire is held, because the firing tick sets
        // 3 and three ticks count it down.
        if (shotTicks > 0) {
            shotTicks--;
        } else if (GameCanvas.isFlagSet(16)) {
            fire();
        }
        for (int i = 0; i < itemX.length; i++) {
            // Pickup needs the player within 16 pixels and feet lower than 20 pixels above the
            // ground; a new pickup replaces the weapon and refills its ammunition.
            if (itemWeapon[i] > 0 && Math.abs(itemX[i] - playerX) < 16 && playerY > GROUND - 20) {
                attackMode = itemWeapon[i];
                ammunition = maxCounters[0];
                itemWeapon[i] = 0;
                GameCanvas.playSound(3);
            }
        }
    }

    private static void fire() {
        int count = SHOT_COUNT[attackMode];
        // Uses the first free slots; if fewer are free, fewer shots fly, and ammunition is still
        // spent.
        for (int slot = 0, n = 0; slot < shotDamage.length && n < count; slot++) {
            if (shotDamage[slot] == 0) {
                // Shots start 10 pixels ahead of the player, at chest height.
                shotX[slot] = playerX + facing * 10;
                shotY[slot] = playerY - 14;
                shotSpeedX[slot] = facing * SHOT_SPEED[attackMode];
                shotSpeedY[slot] = (n - count / 2) * 3;
                shotDamage[slot] = SHOT_DAMAGE[attackMode];
                n++;
            }
        }
        shotTicks = SHOT_DELAY[attackMode];
        if (attackMode > 0) {
            ammunition--;
            // An empty weapon falls back to weapon 0, which never uses ammunition.
            if (ammunition <= 0) {
                attackMode = 0;
                ammunition = 0;
            }
        }
    }

    private static int unitHeight(int i) {
        // The guard is 40 pixels tall and other units 24; the same height is used for hits and
        // drawing.
        return unitKind[i] == KIND_GUARD ? 40 : 24;
    }

    private static boolean inView(int worldX) {
        // The view plus margins of 32 pixels on the left and 16 on the right; units outside it
        // neither move nor touch the player.
        return worldX > GameCanvas.sceneX - 32 && worldX < GameCanvas.sceneX + GameCanvas.screenWidth + 16;
    }

    private static void hurt() {
        // Taking a life starts 30 safe ticks, so touching several units at once costs one life.
        if (hurtTicks == 0 && lives > 0) {
            lives--;
            hurtTicks = 30;
        }
    }

    private static void moveUnits() {
        for (int i = 0; i < unitX.length; i++) {
            if (unitHealth[i] <= 0 || !inView(unitX[i])) {
                continue;
            }
            // cheat 463 holds the units where they stand
            if (!GameCanvas.toggles[1] && transitionTicks == 0) {
                // Walkers step 3 pixels toward the player. Gunners and the guard count a timer
                // down and fire on reaching 0.
                if (unitKind[i] == KIND_WALKER) {
                    unitX[i] += playerX < unitX[i] ? -3 : 3;
                } else if (--unitTimer[i] <= 0) {
                    // The reload shrinks with difficulty: a gunner at difficulty 2 waits 24 - 4 =
                    // 20 ticks.
                    unitTimer[i] = (unitKind[i] == KIND_GUARD ? 12 : 24) - 2 * difficulty;
                    for (int b = 0; b < bulletX.length; b++) {
                        // The first free slot takes the bullet; with all twelve busy, the volley
                        // is skipped.
                        if (bulletSpeedX[b] == 0) {
                            bulletX[b] = unitX[i];
                            bulletY[b] = GROUND - 12;
                            bulletSpeedX[b] = playerX < unitX[i] ? -8 : 8;
                            break;
                        }
                    }
                }
            }
            // Contact is checked even while units are held.
            if (Math.abs(unitX[i] - playerX) < 16 && playerY > GROUND - unitHeight(i)) {
                hurt();
            }
        }
    }

    private static void moveShots() {
        for (int s = 0; s < shotDamage.length; s++) {
            if (shotDamage[s] == 0) {
                continue;
            }
            // Each shot hits at most one unit: the first live one within 10 pixels whose height
            // range contains the shot.
            shotX[s] += shotSpeedX[s];
            shotY[s] += shotSpeedY[s];
            if (!inView(shotX[s])) {
                shotDamage[s] = 0;
                continue;
            }
            for (int i = 0; i < unitX.length; i++) {
                if (unitHealth[i] > 0 && Math.abs(shotX[s] - unitX[i]) < 10 && shotY[s] > GROUND - unitHeight(i) && shotY[s] < GROUND) {
                    unitHealth[i] -= shotDamage[s];
                    shotDamage[s] = 0;
                    if (unitHealth[i] <= 0) {
                        destroyUnit(i);
                    }
                    break;
                }
            }
        }
        for (int b = 0; b < bulletX.length; b++) {
            if (bulletSpeedX[b] == 0) {
                continue;
            }
            bulletX[b] += bulletSpeedX[b];
            if (!inView(bulletX[b])) {
                bulletSpeedX[b] = 0;
            } else if (Math.abs(bulletX[b] - playerX) < 8 && bulletY[b] > playerY - 24 && bulletY[b] < playerY) {
                bulletSpeedX[b] = 0;
                hurt();
            }
        }
    }

    private static void destroyUnit(int i) {
        // Walkers score 100, gunners 150 and the guard 1000.
        score += unitKind[i] == KIND_GUARD ? 1000 : 100 + 50 * unitKind[i];
        GameCanvas.playSound(2);
        if (i == barrierUnit) {
            barrierUnit = -1;
            barrierX = -2;
        }
        // The drop goes into the first free pickup slot; with all eight taken, it is lost.
        for (int n = 0; unitItem[i] > 0 && n < itemX.length; n++) {
            if (itemWeapon[n] == 0) {
                itemX[n] = unitX[i];
                itemWeapon[n] = unitItem[i];
                break;
            }
        }
    }

    private static void drawNumber(Graphics g, String digits, int x, int y) {
        GameScreen drawer = GameCanvas.hudFont;
        for (int i = 0; drawer != null && i < digits.length(); i++) {
            // Each digit character selects the frame of the same number, so the set's frames 0 to
            // 9 must be the digits.
            drawer.frame = digits.charAt(i) - '0';
            drawer.x = x;
            drawer.y = y;
            drawer.drawFrame(g);
            x += drawer.getWidth() + drawer.getSpacing();
        }
        // Restores the full clip for the drawing that follows.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void paintFrame(Graphics g) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        GameScreen current = level;
        // The sky and ground are drawn even with no level, which is all that shows after
        // unloadLevel.
        g.setClip(0, 0, width, height);
        g.setColor(0x1a1a33);
        g.fillRect(0, 0, width, GROUND);
        g.setColor(0x665544);
        g.fillRect(0, GROUND, width, height - GROUND);
        if (current == null) {
            return;
        }
        int left = GameCanvas.sceneX;
        g.setColor(0x443322);
        // Ellipses every 160 pixels scroll with the view: at left 250 the first is drawn from x
        // -90.
        for (int cx = -(left % 160); cx < width; cx += 160) {
            g.fillArc(cx + 40, GROUND + 8, 60, 16, 0, 360);
        }
        g.setColor(0xffffff);
        // A white post marks the stage's end at world x scrollLimit.
        g.fillRect(scrollLimit - left, GROUND - 60, 4, 60);
        for (int i = 0; i < itemX.length; i++) {
            if (itemWeapon[i] > 0) {
                current.itemDrawer.frame = itemWeapon[i];
                // Pickups are centred on their x: the 7-pixel offset is half of a 14-pixel frame.
                current.itemDrawer.x = itemX[i] - left - 7;
                current.itemDrawer.y = GROUND - 14;
                current.itemDrawer.drawFrame(g);
            }
        }
        g.setClip(0, 0, width, height);
        for (int i = 0; i < unitX.length; i++) {
            if (unitHealth[i] > 0 && inView(unitX[i])) {
                int size = unitHeight(i);
                g.setColor(unitKind[i] == KIND_GUARD ? 0x993300 : unitKind[i] == KIND_GUNNER ? 0xcc33cc : 0xcc3333);
                g.fillRect(unitX[i] - left - size / 3, GROUND - size, size * 2 / 3, size);
            }
        }
        // Even hurtTicks draw the player, so the player blinks while safe.
        if (hurtTicks % 2 == 0) {
            g.setColor(0x33ccff);
            g.fillRect(playerX - left - 7, playerY - 24, 14, 24);
        }
        g.setColor(0xffff66);
        for (int s = 0; s < shotDamage.length; s++) {
            if (shotDamage[s] > 0) {
                g.fillRect(shotX[s] - left - 2, shotY[s] - 1, 5, 3);
            }
        }
        g.setColor(0xff6666);
        for (int b = 0; b < bulletX.length; b++) {
            if (bulletSpeedX[b] != 0) {
                g.fillRect(bulletX[b] - left - 2, bulletY[b] - 2, 5, 5);
            }
        }
        if (GameCanvas.hudBar != null) {
            g.drawImage(GameCanvas.hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The score, lives and ammunition are drawn with the digit font; ammunition shows only for
        // weapons above 0.
        drawNumber(g, GameCanvas.padNumber(runPoints, 7), 4, 6);
        drawNumber(g, "" + lives, 120, 6);
        if (attackMode > 0) {
            drawNumber(g, GameCanvas.padNumber(ammunition, 2), 200, 6);
        }
        // With the way open during play, the image shows for 5 ticks and hides for 5.
        if (barrierUnit == -1 && transitionTicks == 0 && GameCanvas.goImage != null && GameCanvas.tickCount / 5 % 2 == 0) {
            g.drawImage(GameCanvas.goImage, width - 48, 40, Graphics.TOP | Graphics.LEFT);
        }
        // The stage number shows during the opening, and string 32 during clearing.
        if (transitionTicks < 0) {
            GameCanvas.drawCenteredText(g, GameCanvas.formatString(GameCanvas.getString(13), new String[]{"" + GameCanvas.stage}), height / 3);
        } else if (transitionTicks > 0) {
            GameCanvas.drawCenteredText(g, GameCanvas.getString(32), height / 3);
        }
        paintSoftLabel(g, true);
    }
}
