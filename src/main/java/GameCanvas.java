/*
 * Runs a ball-painting game on a full-screen canvas: a worker loop in run reads keys, advances a
 * numbered state machine and repaints, pacing each frame to about 75 ms. setState sends every
 * transition through applyState, which does one-time entry work and starts LoadTask threads for
 * slow jobs such as loading a level image; updateState does the per-frame work, such as moving the
 * ball and revealing the level image under it. Key callbacks only record raw codes in pressed and
 * released; applyKeyStates folds these into logical key states, which handleInput reads through
 * isRuleActive. The static text-area tables spriteRects and spriteOffsets are shared by all
 * drawing code, and paint often rewrites an area's position just before calling drawSpriteText.
 * loadResources holds the work for the task numbers that applyState passes, reporting through
 * loader.progress, and progress and high scores persist as a fixed sequence of ints in record 1.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The run loop, the paint callback and the key callbacks all read and write these fields. The key
 * callbacks touch only pressed, released, lastKeyPressed and the door acceleration, so every other
 * input reaches the game through handleInput on the loop thread.
 */
public class GameCanvas
        extends FullCanvas
        implements Runnable {
    EventDispatcher game;
    /**
     * run keeps looping while this is set; once it drops, run demotes any fresh logical key press
     * to held and returns.
     */
    boolean running = true;
    /**
     * While set, run skips updateState, so the ball, the timers and the state logic all freeze,
     * and paint draws drawStatusScreen instead of the current state.
     */
    boolean paused = false;
    /**
     * Set when the right softkey opens menu 6 from the paused screen. While it is set, resumeGame
     * keeps the game paused even after the menu closes.
     */
    boolean pendingExit = false;
    /**
     * pauseGame sets this instead of paused when a menu or the level preview is showing. While
     * set, handleInput waits only for logical key 90, paint draws drawMenuScreen instead of the
     * menu, and drawClippedText stops lifting clip tops to 80.
     */
    boolean hidden = false;
    /**
     * Time at the end of the previous frame. It starts at 0, so the first frame always looks long
     * and run does not sleep.
     */
    long lastFrameTime;
    Thread gameThread = null;
    /**
     * Set by the constructor and sizeChanged; nearly every layout value centres a 280 by 280 play
     * field on (screenWidth / 2, screenHeight / 2 + 18).
     */
    static int screenWidth = 0;
    static int screenHeight = 0;
    /**
     * Indexed color table read throughout. paint reads indices 20 to 24 for splash backgrounds and
     * falls back to white when the lookup throws.
     */
    int colors[];
    Font fonts[];
    /**
     * Most recent load job, replaced each time a loading state is entered. paint dereferences it
     * in states 0, 1, 6, 12 and 15, and updateState and handleInput poll its progress, so it must
     * exist before those states are drawn.
     */
    LoadTask loader;
    /**
     * 0 means the next splash image should load at once instead of waiting out the 3-second
     * display time.
     */
    long lastSplashTime = 0;
    Image splashImage = null;
    /**
     * Counts splash images tried, found or not; updateState leaves the splash state once it passes
     * 4.
     */
    int splashFrame = 0;
    /**
     * -1 until the first setState; every transition goes through setState so that applyState runs.
     */
    int state = -1;

    /**
     * Logical keys: id, repeat flag (15 = repeats while held), indices into pressed/released
     */
    final static byte keyMapping[][] = {
            { 15, 15, 0, 7 }, // up / 2
            { 20, 15, 3, 13 }, // down / 8
            { 25, 15, 1, 9 }, // left / 4
            { 30, 15, 2, 11 }, // right / 6
            { 35, 0, 4, 10 }, // fire / 5
            { 50, 0, 17 }, // right softkey
            { 45, 0, 18 }, // left softkey
            { 40, 0, 5 }, // 0
            { 100, 0, 11, 2 }, // right / 6
            { 95, 0, 9, 1 }, // left / 4
            { 55, 0, 0, 7 }, // up / 2
            { 60, 0, 3, 13 }, // down / 8
            { 65, 0, 4, 10, 18 }, // fire / 5 / left softkey
            { 85, 0, 17 }, // right softkey
            { 80, 0, 18 }, // left softkey
            { 90, 0, 5 }, // 0
            { 105, 0, 4, 10 }, // fire / 5
    };
    /**
     * keyMapping has 17 rows with all-distinct ids, so keyStates has one slot per logical key.
     */
    static int keyCount = keyMapping.length;
    /**
     * Per logical key: 5 on the pass it was newly pressed, 10 while held, 0 otherwise. Shared
     * statically and rebuilt by applyKeyStates.
     */
    static byte keyStates[] = new byte[keyCount];
    /**
     * Per physical key (indices as in keyPressed): 20 newly pressed, 30 held after one
     * applyKeyStates pass, 10 released.
     */
    byte pressed[] = new byte[19];
    /**
     * 10 or 40 marks a pending release; applyKeyStates turns it into pressed 10 and resets the
     * slot to 0.
     */
    byte released[] = new byte[19];

    /**
     * Text areas, six values each: x, y, width, height, layout flags, visible
     */
    static short spriteRects[] = new short[6 * 15];

    /**
     * Scrolling per text area: x step, y step, current scroll offset
     */
    static short spriteOffsets[] = new short[3 * 15];
    /**
     * Written by drawSpriteLines for bounce areas: 1 after the offset was clamped to height minus
     * text height, 2 after it was clamped to 0, otherwise 0.
     */
    static short spriteModes[] = new short[1 * 15];
    /**
     * One-slot array reused by drawSpriteText for non-wrapping areas, so drawing one line
     * allocates no array; each call overwrites its only element.
     */
    String singleLineBuffer[] = new String[1];

    /**
     * Created with 58 slots on the first loadImage call; image ids index it directly, so every id
     * used must be below 58.
     */
    Image images[] = null;

    /**
     * Image strips: image id, horizontal flag, vertical flag, frame width, frame height, frame count
     */
    static int imageTable[][] = {
        { 1, 1, 9, 20, 20, 0 },
        { 26, 1, 1, 15, 70, 0 },
        { 27, 1, 1, 70, 15, 0 },
        { 24, 1, 1, 15, 70, 0 },
        { 25, 1, 1, 70, 15, 0 },
        { 20, 1, 1, 15, 70, 0 },
        { 21, 1, 1, 70, 15, 0 },
        { 22, 1, 1, 15, 70, 0 },
        { 23, 1, 1, 70, 15, 0 },
        { 28, 1, 1, 15, 70, 0 },
        { 29, 1, 1, 70, 15, 0 },
        { 3, 1, 10, 14, 20, 0 }, // digits
        { 4, 1, 3, 20, 20, 3 },
    };

    /**
     * Startup images loaded in task 1. Id 30 appears twice, and the second load returns at once
     * because the slot is already filled.
     */
    int preloadIdsA[] = { 1, 2, 3, 30, 30 };
    /**
     * Images loaded before each level in task 13: door images 10 to 15, pickup images 20 to 29 and
     * others.
     */
    int preloadIdsB[] = { 9, 4, 10, 11, 12, 13, 14, 15, 26, 27, 24, 25, 20, 21, 22, 23, 28, 29 };

    /**
     * loadFonts points all six roles at fonts[1], so the heights below end up equal.
     */
    Font titleFont = null;
    Font bodyFont = null;
    Font smallFont = null;
    Font largeFont = null;
    Font menuFont = null;
    Font hintFont = null;
    int titleHeight = -1; // Text height while using title font
    int bodyHeight = -1; // Text height while using body font
    int smallHeight = -1; // Text height while using small font
    int menuHeight = -1; // Text height while using menu font
    int hintHeight = -1; // Text height while using hint font
    /**
     * Set when a level is completed (state 11) and cleared when the next level is built in task
     * 13. While set, paint draws the falling sprites and a title bar instead of the HUD.
     */
    boolean infoScreen = false;
    /**
     * Set by paint in states 8 and 11 unless infoScreen is on, and cleared on entering play (state
     * 7). While set, the bottom menu bar shows and popups wait.
     */
    boolean showMessage = false;
    boolean busy = false; // Prevent menu navigation during loading
    /**
     * Set in state 9 when the score beats this mode's high score. Continuing then goes to state 12
     * or 15 instead of 13 or the main menu, and layoutDoors clears it per level.
     */
    boolean newRecord = false;
    boolean levelOver = false; // Timer ran out
    /**
     * statusText is reused for the mode name, time-out, game-over and loading messages depending
     * on the state that set it last.
     */
    String statusText = null;
    String scoreLine = null;
    String titleText = null; // Title bar text
    String hintText = null;
    String popupText = null;
    String headerText = null;
    String footerText = null;
    String progressText = null; // Percent of level painted and target
    String modeText = null;
    String levelText = null;
    String menuText = null;

    /**
     * Side the ball left the field: 0 top, 1 bottom, 2 left, 3 right
     */
    int exitSide = 0;

    /**
     * Currently selected index in level preview
     */
    int selectedIndex = 50;

    /**
     * Index of currently loaded level
     */
    int levelIndex = 50;

    /**
     * Highest unlocked level
     */
    int maxLevel = 49;

    /**
     * Pickup types: id, image, effect duration in seconds
     */
    int pickupTypes[][] = {
        { 0, 28, -1 },
        { 1, 26, 2 },
        { 2, 24, 4 },
        { 3, 20, 4 },
        { 4, 22, 3 },
    };

    /**
     * Indexed [y][x] over the 280 by 280 field, 1 for each pixel already revealed. Null until
     * resetBuffer, and nulled again when a finished level's image is shown.
     */
    byte paintedMap[][] = null; // painted pixels of the level
    /**
     * -1 means the next updateTimers call only records the time and ticks nothing.
     */
    long lastSecondTick = -1; // Time reference to track elapsed time

    /**
     * Level image loaded by loadImage with tile set; paintTiles and paintBuffer copy regions of it
     * into the field.
     */
    Image tileBuffer = null;
    /**
     * 31 by 31 scratch image, the ball's size, built in task 13 so the ball's footprint can be
     * assembled before copying it into the field.
     */
    Image spriteImage = null;
    Graphics spriteGraphics = null;

    /**
     * Shown as the field. Tasks 6, 12 and 15 replace it with the loaded level image itself, and
     * task 13 replaces it with a fresh 280 by 280 image.
     */
    Image backBuffer = Image.createImage( 280, 280); // level tile area
    Graphics backGraphics = backBuffer.getGraphics(); // for in-level tile painting

    int levelNumber = 1; // Internal level counter for scaling difficulty
    int previousLevel = 0; // Number of the last loaded level
    /**
     * Ball top-left in screen coordinates; the ball is a 31 by 31 box in every collision and paint
     * check.
     */
    int sx = ( screenWidth >> 1) - 15; // player X
    int sy = ( screenHeight >> 1) + 18 - 15; // player y

    /**
     * Direction part of the ball step. movePlayer adds the mode's base speed away from zero, so a
     * value of 1 moves 4 pixels in modes with base speed 3.
     */
    int velocityX = 1; //player X velocity
    int velocityY = -2; // player Y velocity
    /**
     * Set by handleInput each frame the doors move (1 left, 2 right, 3 up, 4 down, 0 none) and
     * read by movePlayer to speed up a ball that hits a moving door.
     */
    int doorDirX = 0; // horizontal door movement direction
    int doorDirY = 0; // vertical door movement direction
    /**
     * Grows by one for each frame the doors keep moving the same way, making each step larger; any
     * key release resets it to 0.
     */
    int doorAccelX = 0; // horizontal door acceleration
    int doorAccelY = 0; // vertical door acceleration

    /**
     * Highest score per mode
     */
    int hiscore[] = new int[3];
    /**
     * levelNumber at the moment each mode's high score was set.
     */
    int hiscorelevel[] = new int[3];
    /**
     * 78400 = 280 * 280 pixels is the whole field, so percent = paintedCount * 100 / 78400.
     */
    int paintedCount = 0; // Painted pixel count
    /**
     * Rises by one per revealed pixel plus bonuses; each crossing of a multiple of 100000 gives an
     * extra life.
     */
    int score = 0;
    /**
     * Snapshot of score taken when a level's bonus is added.
     */
    int lastscore = 0;
    /**
     * Countdown seconds, -1 when inactive: 0 level time, 1 to 4 the effects of pickup types 1 to
     * 4, 5 how long the popup shows.
     */
    int timers[] = new int[6];
    int lives = 0;
    /**
     * Copy of lives taken when the bonus is added and after each successful save.
     */
    int savedLives = 0;

    // Percent of the level to paint
    int goalPercent = 0;

    /**
     * 15 rows for the level-complete animation: image id, x, y, animation frame.
     */
    int fallingSprites[][] = new int[15][4];

    /**
     * Doors: image, orientation (1 horizontal), x, y
     */
    int doors[][] = {
        { 0, 1, 0, ( screenHeight >> 1) + 18 - 140 - 1 - 20 },
        { 0, 1, 0, ( screenHeight >> 1) + 18 + 140 + 1 + 1 },
        { 0, 0, ( screenWidth >> 1) - 140 - 1 - 20, 0 },
        { 0, 0, ( screenWidth >> 1) + 140 + 1, 0 },
    };

    /**
     * Pickups placed in the current level: type, orientation, x, y
     */
    int pickups[][] = null;
    /**
     * Row index into modes and into the high-score arrays, expected to be 0 to 2.
     */
    int gameMode = 0;

    /**
     * RGB triples read from image 9's palette file; paintTiles indexes it by mask byte times 3.
     */
    byte paletteB[] = null;
    /**
     * 31 by 31 palette indices in row-major order for the ball footprint; the 962-byte buffer
     * holds the 961 needed.
     */
    byte maskB[] = null;
    /**
     * Pickup effects: 0 freezes the doors, 1 adds 1 to the ball's base speed, 2 hides the ball, 3
     * swaps the door controls. All four are cleared when a life is lost or a level ends.
     */
    boolean flags[] = new boolean[4];

    /**
     * Per mode: lives, base speed, door size, start velocity, velocity limit
     */
    public int modes[][] = new int[][] {
        { 5, 3, 60, 2, 2 },
        { 5, 3, 45, 2, 2 },
        { 5, 3, 35, 2, 2 }
    };

    /**
     * Raw code of the last key press, whatever key it was. handleInput feeds it to handleCheat
     * while paused, then writes -5 as a consumed marker.
     */
    public static int lastKeyPressed;
    /**
     * Eight rolling key buffers for handleCheat, restarted one per press. lastBuffer is the one
     * restarted last.
     */
    public static int codeBuffers[] = new int[8];
    /**
     * Slot of codeBuffers restarted most recently, cycling 0 to 7.
     */
    public static int lastBuffer;
    /**
     * Row of cheatCodes shown in the value editor; left and right wrap it around.
     */
    public static byte sel = 0;
    public static boolean editorOpen = false;

    // Editable values: value id, label string id, value
    public static int[][] cheatCodes = {
        { 0, 100, 0 },
        { 1, 25, 0 },
        { 2, 13, 0 },
        { 3, 21, 0 },
        { 5, 56, 0 },
        { 6, 14, 0 },
    };

/**
 * prepareState runs while the old state is still set, and applyState after the new one is stored.
 * Because applyState can call setState itself (state 9 moves on to 10 or 11), state may already be
 * different when this call returns.
 */
public void setState( int newState) {
    prepareState();
    this.state = newState;
    applyState();
}

/**
 * Hook run before each state change; it does nothing.
 */
public void prepareState() {
}

/**
 * Entry actions for the state just stored. States without a case here (3, 4, 5, 14 among them)
 * only have per-frame work in updateState.
 */
public void applyState() {
    switch (state) {
    case 1:
        // Startup: the load job runs fonts, strings, menus and saved progress, while updateState
        // waits for it to finish.
        loader = new LoadTask(EventDispatcher.instance, 1);
        ( new Thread(loader)).start();
        break;
    case 2:
        // Main menu over the splash state's background.
        EventDispatcher.menuVisible = true;
        EventDispatcher.showMenu(12);
        break;
    case 6:
        paused = false;
        // Level preview: loads the image for selectedIndex; paint shows a loading box until
        // progress reaches 100.
        loader = new LoadTask(EventDispatcher.instance, 6);
        ( new Thread(loader)).start();
        break;
    case 7:
        showMessage = false;
        break;
    case 8:
        // No pixels painted yet means a fresh start, so the ball is parked above the bottom door.
        // With mode 0's 60-pixel door, sx = door x + 30 - 15 centres the 31-pixel ball on it, and
        // the ball sits 31 + 1 pixels above the door's top.
        if (paintedCount == 0) {
            exitSide = 1; // Place player at bottom
            sx = doors[1][2] + ((modes[gameMode][2] >> 1)) - 15;
            sy = doors[1][3] - 31 - 1;
        }
        if (levelOver) {
            // A timed-out level restarts from nothing: the timer gets the level's full time back
            // and the field is wiped. For levelNumber 3, 3 * 560 >> 6 = 26, so the timer restarts
            // at 101 seconds.
            timers[0] = 127 - ((((levelNumber << 6 << 6) / 512) >> 3) * 560 >> 6);
            resetBuffer();
        }

        // Rerolls until both parts are nonzero, so the ball always starts diagonally; with a start
        // value of 2 each part is drawn from -2 to 2.
        do {
            velocityX = EventDispatcher.randomRange( -1 * modes[gameMode][3], modes[gameMode][3]);
            velocityY = EventDispatcher.randomRange( -1 * modes[gameMode][3], modes[gameMode][3]);
        }
        while (velocityX == 0 || velocityY == 0);
        // Level ids 50 to 57 are shown to the player as 1 to 8.
        popupText = EventDispatcher.getString(91) + " " + String.valueOf(levelIndex - 50 + 1);
        hintText = EventDispatcher.getString(100) + " " + String.valueOf(timers[0]);
        statusText = "";
        // scoreLine and hintText fill the start-of-life boxes that paint draws while showMessage
        // is set and nothing is painted yet.
        scoreLine = EventDispatcher.getString(13) + " ";
        scoreLine = scoreLine + String.valueOf(goalPercent) + "%";
        switch (gameMode) {
        case 0:
            statusText = EventDispatcher.getString(16);
            break;
        case 1:
            statusText = EventDispatcher.getString(18);
            break;
        case 2:
            statusText = EventDispatcher.getString(17);
            break;
        }
        break;
    case 9:
        // Level end, reached through the goal check, a timer running out or the last life lost.
        // Effect timers go back to -1 so no effect carries into the next level.
        timers[1] = -1;
        timers[2] = -1;
        timers[3] = -1;
        timers[4] = -1;
        for ( byte t = ( byte) (flags.length - 1); t > -1; t--) {
            flags[t] = false;
        }
        popupText = null;
        // Adds the remaining time bonus before the high-score check, so the bonus counts toward
        // the record.
        addScore();
        if (hiscore[gameMode] < score) {
            hiscore[gameMode] = score;
            hiscorelevel[gameMode] = levelNumber;
            newRecord = true;
        }
        // Goal not reached
        if ( ( (paintedCount * 100) / 78400) <= (goalPercent - 1)) {
            // Integer percent must reach goalPercent: 54879 of 78400 pixels gives 69, which misses
            // a 70% goal. The nested setState has already replaced state, so nothing in this case
            // may run after it.
            setState(10);
            break;
        }
        // Moves the ball position to the field's top-left, where state 11 uses it as a cursor
        // while it reveals the finished level image block by block.
        sx = ( screenWidth >> 1) - 140;
        sy = ( screenHeight >> 1) + 18 - 140;
        // maxLevel only ever rises here, unlocking the level just completed in the preview.
        if (maxLevel <= levelIndex) {
            maxLevel = levelIndex;
        }
        // Remembers the completed level so states 12 and 15 can show its full image after
        // levelIndex moves on.
        previousLevel = levelIndex;
        levelNumber++;
        levelIndex++;
        // Each mode cycles over its own level ids: mode 0 runs 50 to 53 and wraps from 54 back to
        // 50, mode 1 wraps from 56 to 54, and mode 2 wraps from 58 to 56.
        switch (gameMode) {
        case 0:
            if (levelIndex - 50 >= 4) {
                levelIndex = 50;
            }
            break;
        case 1:
            if (levelIndex - 50 >= 6) {
                levelIndex = 54;
            }
            break;
        case 2:
            if (levelIndex - 50 > 7) {
                levelIndex = 56;
            }
            break;
        }
        setState(11);
        break;
    case 10:
        // Level failed. Only a timed-out level costs a life here; a ball lost off-screen has
        // already taken one in movePlayer.
        if (timers[0] <= 0) {
            statusText = EventDispatcher.getString(99);
            levelOver = true;
            paintedCount = 0;
            lives--;
        }
        previousLevel = levelIndex;
        // Out of lives without a time-out gives string 88. A time-out that uses the last life
        // keeps string 99, and handleInput still ends the run because lives is 0.
        if (lives <= 0 && !levelOver) {
            statusText = EventDispatcher.getString(88);
        }
        // Saved at once, so a restart resumes from the same level with the lowered lives.
        saveProgress();
        break;
    case 11:
        infoScreen = true;
        // 15 sprites start at random x within the screen and random y from one screen height above
        // the top down to 0, each on a random frame of image row 12's three.
        for ( int q = 0; q < 15; q++) {
            fallingSprites[q][0] = imageTable[12][0];
            fallingSprites[q][1] = EventDispatcher.randomRange( 0, screenWidth - imageTable[12][3]);
            fallingSprites[q][2] = EventDispatcher.randomRange( -1 * screenHeight, 0);
            fallingSprites[q][3] = EventDispatcher.randomRange( 0, imageTable[12][5] - 1);
        }
        // Sound plays only when settings[2] is 1; every playSound call here follows the same
        // check.
        if (EventDispatcher.settings[2] == 1) {
            EventDispatcher.playSound(5);
        }
        // 57 is the highest level id, so the unlock never goes past the last level.
        if (maxLevel > 57) {
            maxLevel = 57;
        }
        saveProgress();
        break;
    case 12:
    case 15:
        // States 12 and 15 load the finished level's image. busy blocks the continue key until
        // task 12 or 15 clears it, and wiping paintedMap drops the old level's coverage.
        busy = true;
        paintedMap = null;
        statusText = EventDispatcher.getString(87);
        // Passing state lets loadResources tell the two states apart, though it runs the same load
        // for both.
        loader = new LoadTask(EventDispatcher.instance, state);
        ( new Thread(loader)).start();
        break;
    case 13:
        // Builds the next level in the background; updateState moves to state 8 when
        // loader.progress reaches 100.
        loader = new LoadTask(EventDispatcher.instance, 13);
        ( new Thread(loader)).start();
        break;
    }
}

/**
 * Per-frame work for the current state. It runs only while not paused, and any setState inside
 * takes effect on the same frame.
 */
public void updateState() {
    switch (state) {
    case 1:
        // Startup finished: the menu is hidden and the splash images start.
        if (loader != null && loader.progress >= 100) {
            EventDispatcher.menuVisible = false;
            setState(14);
        }
        break;
    case 5:
        // destroyApp is called on every frame this state is current.
        EventDispatcher.midlet.destroyApp(false);
        break;
    case 7:
        // The ball paints where it is before it moves, then timers tick, then the goal check runs.
        // A 70% goal needs the integer percent to pass 69, meaning at least 54880 of the 78400
        // pixels, since 54880 * 100 / 78400 = 70.
        paintTiles();
        movePlayer();
        updateTimers();
        if ( ( (paintedCount * 100) / 78400) > (goalPercent - 1)) {
            setState(9);
        }
        break;
    case 8:
        // Waiting to launch: the ball is re-parked on its exit side's door every frame, because
        // handleInput still moves the doors in this state and the ball has to follow. Top and left
        // place it past the door's 20-pixel thickness plus 1, bottom and right 31 + 1 before the
        // door.
        switch (exitSide) {
        case 0:
            sx = doors[0][2] + ((modes[gameMode][2] >> 1)) - 15;
            sy = doors[0][3] + 20 + 1;
            break;
        case 1:
            sx = doors[1][2] + ((modes[gameMode][2] >> 1)) - 15;
            sy = doors[1][3] - 31 - 1;
            break;
        case 2:
            sx = doors[2][2] + 20 + 1;
            sy = doors[2][3] + ((modes[gameMode][2] >> 1)) - 15;
            break;
        case 3:
            sx = doors[3][2] - 31 - 1;
            sy = doors[3][3] + ((modes[gameMode][2] >> 1)) - 15;
            break;
        }
        break;
    case 11:
        // Reveals one 31 by 31 block of the level image per frame at the cursor, moving right and
        // then down a row. A row makes 11 calls, at field-relative x 0, 31 … 310; the last starts
        // past 280, so paintBuffer skips it.
        paintBuffer(selectedIndex, sx, sy, 31, 31);

        if (sx > ( screenWidth >> 1) + 140) {
            sx = ( screenWidth >> 1) - 140;
            sy = sy + 31;
        }
        else {
            sx = sx + 31;
        }
        // Once the cursor passes the field's bottom the whole image is shown, and the continue key
        // is freed.
        if (sy > ( screenHeight >> 1) + 18 + 140) {
            busy = false;
        }
        // Each sprite falls 4 pixels per frame and goes back to y 0 once it is more than 4 pixels
        // below the screen.
        for ( int i = 0; i < 15; i++) {
            if (fallingSprites[i][2] - 4 > screenHeight) {
                fallingSprites[i][2] = 0;
            }
            else {
                fallingSprites[i][2] = fallingSprites[i][2] + 4;
            }
            animateFallingSprite(i);
        }
        break;
    case 13:
        if (loader != null && loader.progress >= 100) {
            setState(8);
        }
        break;
    case 14:
        // Shows up to five splash images, files 65000 to 65004, each for 3 seconds, then moves on
        // to the main menu.
        if (splashFrame > 4) {
            setState(2);
            break;
        }
        // A lastSplashTime of 0 bypasses the wait, so the first image, a skipped one or one after
        // a failed load shows at once.
        if (System.currentTimeMillis() < lastSplashTime + 3000L && lastSplashTime != 0) {
            break;
        }
        lastSplashTime = System.currentTimeMillis();
        try {
            splashImage = Image.createImage("/images/" + (65000 + splashFrame) + ".png");
            splashFrame++;
        }
        catch (Exception caught) {
            // A missing image counts as a frame and clears the timer, so the next file is tried on
            // the next frame.
            lastSplashTime = 0;
            splashFrame++;
        }
        break;
    }
}

protected void keyPressed( int code) {
    // Keys pressed during startup loading are dropped, and every physical key is marked released.
    if (state == 1) {
        clearKeys();
        return;
    }
    // Raw codes map to physical indices: -1 up 0, -2 down 3, -3 left 1, -4 right 2, -5 fire 4, -6
    // and -7 the soft keys 18 and 17, '0'-'9' to 5-14, '#' 15, '*' 16. Other codes only update
    // lastKeyPressed.
    switch (code) {
    case -7:
        // 20 marks a fresh press; applyKeyStates turns it into a one-pass logical press and then
        // into held (30).
        pressed[17] = 20;
        break;
    case -6:
        pressed[18] = 20;
        break;
    case -5:
        pressed[4] = 20;
        break;
    case -4:
        pressed[2] = 20;
        break;
    case -3:
        pressed[1] = 20;
        break;
    case -2:
        pressed[3] = 20;
        break;
    case -1:
        pressed[0] = 20;
        break;
    case 35:
        pressed[15] = 20;
        break;
    case 42:
        pressed[16] = 20;
        break;
    case 48:
        pressed[5] = 20;
        break;
    case 49:
        pressed[6] = 20;
        break;
    case 50:
        pressed[7] = 20;
        break;
    case 51:
        pressed[8] = 20;
        break;
    case 52:
        pressed[9] = 20;
        break;
    case 53:
        pressed[10] = 20;
        break;
    case 54:
        pressed[11] = 20;
        break;
    case 55:
        pressed[12] = 20;
        break;
    case 56:
        pressed[13] = 20;
        break;
    case 57:
        pressed[14] = 20;
        break;
    }
    // Recorded even for codes that have no physical index, because handleCheat reads raw codes.
    lastKeyPressed = code;
}

protected void keyRepeated( int keyCode) {
}

/**
 * Mirrors keyPressed, setting released to 10 for the same physical index so the next
 * applyKeyStates ends the press.
 */
protected void keyReleased( int code) {
    if (state == 1) {
        clearKeys();
        return;
    }
    // Any release, from any key, drops door acceleration, so the next door move starts again from
    // the base step of 5.
    doorAccelX = 0;
    doorAccelY = 0;
    switch (code) {
    case -7:
        released[17] = 10;
        break;
    case -6:
        released[18] = 10;
        break;
    case -5:
        released[4] = 10;
        break;
    case -4:
        released[2] = 10;
        break;
    case -3:
        released[1] = 10;
        break;
    case -2:
        released[3] = 10;
        break;
    case -1:
        released[0] = 10;
        break;
    case 35:
        released[15] = 10;
        break;
    case 42:
        released[16] = 10;
        break;
    case 48:
        released[5] = 10;
        break;
    case 49:
        released[6] = 10;
        break;
    case 50:
        released[7] = 10;
        break;
    case 51:
        released[8] = 10;
        break;
    case 52:
        released[9] = 10;
        break;
    case 53:
        released[10] = 10;
        break;
    case 54:
        released[11] = 10;
        break;
    case 55:
        released[12] = 10;
        break;
    case 56:
        released[13] = 10;
        break;
    case 57:
        released[14] = 10;
        break;
    }
}

/**
 * Marks every physical key released. After the next applyKeyStates no logical key remains active,
 * which drops input across loading, pausing and editor frames.
 */
void clearKeys() {
    for ( int i = 0; i < 19; i++) {
        released[i] = 10;
    }
}

/**
 *  Turn raw key presses and releases into logical key states
 */
void applyKeyStates() {
    // A logical key is newly pressed (5) if any of its physical keys has a fresh press, otherwise
    // held (10) if any is held. Pressing the left softkey sets pressed[18] to 20, which makes both
    // id 45 and id 65 read 5 on this pass, since both rows list index 18.
    for ( int k = 0; k < keyCount; k++) {
        byte a[] = keyMapping[k];
        // All ids in keyMapping are distinct, so this finds row k itself.
        int id = findRuleIndex(a[0]);
        int keysdown = a.length;
        int o = 0;
        int pressedFlag = 0;
        for ( int k2 = 2; k2 < keysdown; k2++) {
            byte k2i = a[k2];
            if (pressed[k2i] == 20) {
                pressedFlag = 1;
            }
            else if (pressed[k2i] == 30) {
                o = 1;
            }
        }
        if (pressedFlag != 0) {
            keyStates[id] = 5;
        }
        else if (o != 0) {
            keyStates[id] = 10;
        }
        else {
            keyStates[id] = 0;
        }
    }
    // Evaluation runs before this aging step, so a key pressed and released within one frame still
    // yields one pass of state 5 before its release is applied.
    for ( int i = 0; i < 19; i++) {
        if (pressed[i] == 20) {
            pressed[i] = 30;
        }
        if (released[i] == 10 || released[i] == 40) {
            pressed[i] = 10;
            released[i] = 0;
        }
    }
}

/**
 * Linear search returning -1 for an unknown id. setRuleState uses the result as an index, so it
 * needs an id present in keyMapping.
 */
int findRuleIndex( int code) {
    int match = -1;
    for ( int j = 0; j < keyCount; j++) {
        if (code == keyMapping[j][0]) {
            match = j;
            break;
        }
    }
    return match;
}

/**
 * @param code logical key id
 * @return true if just pressed, or held for a repeating key
 */
boolean isRuleActive( int code) {
    boolean active = false;

    // Ids 15 to 30 repeat and drive door movement every frame while held; ids such as 55 share the
    // same physical keys without repeating, so one press moves a menu cursor only once.
    int id = findRuleIndex(code);
    if (id >= 0) {
        active = keyStates[id] == 5;
        if (!active) {
            byte a[] = keyMapping[id];
            if (keyStates[id] == 10) {
                active = a[1] == 15;
            }
        }
    }
    return active;
}

/**
 * Overwrites a logical key's state. It affects isRuleActive only until the next applyKeyStates
 * rebuilds the row, and is used with 35 and 0 so a fire press is not acted on twice.
 */
void setRuleState( int keyCode, int state) {
    int id = findRuleIndex(keyCode);
    keyStates[id] = (byte) state;
}

/**
 * Clips drawing to area ID's rectangle and draws text one pixel right of x.
 */
public void drawClippedText( String s, int x, int y, int ID, Graphics ag,
                 Font font, int shade, int mode, int color, int outlineColor) {
    short x1 = spriteRects[6 * ID + 0];
    short y1 = spriteRects[6 * ID + 1];
    short w = spriteRects[6 * ID + 2]; // Clip width
    short h = spriteRects[6 * ID + 3]; // Clip height

    // drawOutlinedText adds another 3, so text lands 6 pixels below the y passed in.
    y = y + 3;
    // Keep text below the title area while the menu is shown
    if (y1 < 80 && EventDispatcher.menuVisible && !hidden && ID != 14) {
        // The top moves to 80 but the height stays h, so the clipped band also reaches 80 - y1
        // pixels lower than the area.
        ag.setClip(x1, 80, w, h);
    }
    else {
        ag.setClip(x1, y1, w, h);
    }
    drawOutlinedText(ag, s, x + 1, y, font, shade, mode, color, outlineColor);
}

/**
 * Make sprite visible or invisible
 * @param i sprite index
 * @param b visible?
 */
public static void setSpriteVisible( int i, boolean b) {
    if (b)
        spriteRects[6 * i + 5] = 1;
    else
        spriteRects[6 * i + 5] = 0;
}

/**
 * Layout bits are 0x01 left, 0x02 right, 0x04 centre, 0x10 scroll, 0x20 wrap, 0x40 bounce.
 * setupSprites passes 20, which is 0x14: centred and scrolling.
 */
public static void setSpriteBounds( int ID, int x, int y, int width, int height, int layout) {
    spriteRects[6 * ID + 0] = (short) x;
    spriteRects[6 * ID + 1] = (short) y;
    spriteRects[6 * ID + 2] = (short) width;
    spriteRects[6 * ID + 3] = (short) height;
    spriteRects[6 * ID + 4] = (short) layout;
    setSpriteVisible(ID, true);
}

/**
 * Sets the per-frame scroll step and restarts the scroll. A step of (-2, 0) moves overflowing text
 * 2 pixels left each frame.
 */
public void setSpriteOffset( int ID, int x, int y) {
    spriteOffsets[3 * ID + 0] = (short) x;
    spriteOffsets[3 * ID + 1] = (short) y;
    spriteOffsets[3 * ID + 2] = 0;
}

/**
 * Does nothing while the area is hidden. With the wrap bit set, text is split to the area width by
 * EventDispatcher.wrapText; otherwise it is drawn as one line.
 */
public void drawSpriteText( String text, int ID, Font font, Graphics g, int mode,
                int shade, int color, int outlineColor) {
    if (spriteRects[( ID * 6) + 5] == 1) {
        String s[];
        if ( (spriteRects[6 * ID + 4] & 0x20) == 0x20) {
            s = EventDispatcher.wrapText(text, font, spriteRects[6 * ID + 2], 0);
        }
        else {
            s = singleLineBuffer;
            // Overwrites the shared one-line buffer, so the previous call's line is gone by the
            // time drawSpriteLines runs.
            s[0] = text;
        }
        drawSpriteLines(s, ID, font, g, mode, shade, color, outlineColor);
    }
}

/**
 * Draws lines into text area ID using its alignment and scrolling. It does nothing while
 * the area is hidden. Alignment uses each line's own width, but the scroll decision uses only the
 * first line's width.
 */
public void drawSpriteLines( String[] strings, int ID, Font font, Graphics g,
                int mode, int shade, int color, int outlineColor) {
    if (spriteRects[( ID * 6) + 5] == 1) {
        short render = spriteRects[6 * ID + 4];
        short x = spriteRects[6 * ID + 0];
        short y = spriteRects[6 * ID + 1];
        short clipWidth = spriteRects[6 * ID + 2];
        short height = spriteRects[6 * ID + 3];
        int h = font.getHeight();
        int totalHeight = strings.length * h;
        int width = font.stringWidth(strings[0]);
        int v = (render & 0x01) == 0x01 ? 1 : 0; // left
        int hv = (render & 0x02) == 0x02 ? 1 : 0; // right
        int cv = (render & 0x04) == 0x04 ? 1 : 0; // center
        int sv = (render & 0x10) == 0x10 ? 1 : 0; // scroll
        int p = (render & 0x40) == 0x40 ? 1 : 0; // bounce
        int xoff = 0;
        // A nonzero x step means horizontal scrolling, and the offset then moves x; otherwise the
        // offset moves y.
        int cm = spriteOffsets[( ID * 3) + 0] != 0 ? 1 : 0;
        short xoff2 = spriteOffsets[( ID * 3) + 0];
        short yoff2 = spriteOffsets[( ID * 3) + 1];

        int loop = 0;
        int loop2 = -1;
        if (p == 0) {
            if (sv != 0) { // Scrolling enabled?
                // Wrapping happens in a non-bounce scroll area. With a 400-pixel line in a
                // 270-pixel area and step -2, a second copy 440 pixels to the right is drawn once
                // the offset reaches -90. At -400 the offset jumps to 40, where that copy was, so
                // the loop shows no seam.
                int done = width - clipWidth - 40;
                // The offset is negative for leftward or upward steps, so the thresholds compare
                // its magnitude.
                int roundCount = spriteOffsets[( ID * 3) + 2];
                if (roundCount < 0)
                    roundCount = -roundCount;
                if (width > clipWidth) { // String too long?
                    loop = 1;
                    if (roundCount >= done) {
                        loop2 = width + 40;
                    }
                    if (roundCount >= width) {
                        spriteOffsets[( ID * 3) + 2] = (short) (40 - (roundCount - width));
                    }
                }
                else if (yoff2 == 0) {
                    spriteOffsets[( ID * 3) + 2] = 0;
                }
                // Text block is taller than the area
                if (totalHeight > height) {
                    loop = 1;
                    // Once the text has moved its whole height out of view, the offset jumps to
                    // the area height so the text comes back in from the other side.
                    if (totalHeight <= roundCount) {
                        spriteOffsets[( ID * 3) + 2] = (short) height;
                    }
                }
                else if (xoff2 == 0) {
                    spriteOffsets[( ID * 3) + 2] = 0;
                }
            }
        }
        else if (sv != 0) {
            if (width > clipWidth) {
                loop = 1;
            }
            else if (yoff2 == 0) {
                spriteOffsets[( ID * 3) + 2] = 0;
            }
            if (totalHeight > height) {
                loop = 1;
            }
            else if (xoff2 == 0) {
                spriteOffsets[( ID * 3) + 2] = 0;
            }
        }

        // Keeps the offset between height - totalHeight and 0. For a 20-pixel area holding 60
        // pixels of lines that range is -40 to 0.
        if (p != 0 && loop != 0) {
            short offset = spriteOffsets[( ID * 3) + 2];
            int p1 = height - totalHeight;
            spriteModes[ID] = 0;
            if (offset < p1) {
                spriteOffsets[( ID * 3) + 2] = (short) p1;
                spriteModes[ID] = 1;
            }
            if (offset > 0) {
                spriteOffsets[( ID * 3) + 2] = 0;
                spriteModes[ID] = 2;
            }
        }
        for ( int j = 0; j < strings.length; j++) {
            int h1 = font.stringWidth(strings[j]);
            // Left uses x, right puts the line's end at x + clipWidth, and centre splits the spare
            // width and falls back to the left edge when the line is wider. A 200-pixel line in a
            // 270-pixel area starts at x + 35. With none of these bits, xoff stays at its last
            // value, 0 on the first line.
            if (v != 0) {
                xoff = x;
            }
            else if (hv != 0) {
                xoff = x + ( (clipWidth - h1));
            }
            else if (cv != 0) {
                xoff = x + ( (clipWidth - h1) >> 1);
                if (xoff < spriteRects[( ID * 6) + 0]) {
                    xoff = spriteRects[( ID * 6) + 0];
                }
            }
            int yoff = y;
            if (cm != 0) {
                xoff2 = spriteOffsets[( ID * 3) + 0];
                if (xoff2 != 0) {
                    xoff = xoff + (spriteOffsets[( ID * 3) + 2]);
                }
            }
            else {
                yoff = yoff + (spriteOffsets[( ID * 3) + 2]);
            }
            // Each line sits one font height below the one before it.
            drawClippedText(strings[j], xoff, yoff + (j * h), ID, g, font, shade,
                    mode, color, outlineColor);
            // Draw the wrapped-around copy of scrolling text
            if (loop2 > 0) {
                drawClippedText(strings[j], xoff + loop2, yoff + (j * h), ID, g, font, shade,
                        mode, color, outlineColor);
            }
        }
        // The step is applied after drawing, so the first frame shows the text unmoved.
        if (loop != 0) {
            if (p == 0) {
                if (xoff2 != 0) {
                    spriteOffsets[( ID * 3) + 2] += xoff2;
                }
                else {
                    spriteOffsets[( ID * 3) + 2] += yoff2;
                }
            }
        }
    }
}

/**
 * Loads "/images/NN.png", padding ids below 10 with a 0 (9 becomes "09.png", 57 becomes "57.png").
 * A tile load goes to tileBuffer and is not cached, while other images fill images[index].
 * Failures are ignored, leaving the slot null or tileBuffer unchanged.
 */
public void loadImage( int index, boolean tile) {
    if (images == null) {
        images = new Image[58];
    }
    // Checked before the tile branch, so a tile load of an index already cached as an ordinary
    // image returns without touching tileBuffer.
    if (images[index] != null) {
        return;
    }

    String ins = "/images/";
    if (index < 10) {
        ins = "/images/" + "0";
    }
    String ins2 = ins + index + ".png";
    try {
        if (tile)
            tileBuffer = Image.createImage(ins2);
        else
            images[index] = Image.createImage(ins2);
    }
    catch (Exception caught) {
    }
}

public void loadPreloadImagesA() {
    for ( int i = 0; i < preloadIdsA.length; i++) {
        loadImage(preloadIdsA[i], false);
    }
}

/**
 * Called before each level; images already loaded are skipped by loadImage.
 */
public void loadPreloadImagesB() {
    for ( int i = 0; i < preloadIdsB.length; i++) {
        loadImage(preloadIdsB[i], false);
    }
}

/**
 * Images that failed to load are skipped quietly. images itself must already exist, which the
 * startup image load ensures.
 */
public void drawImageAt( Graphics g, int imageId, int x, int y) {
    if (images[imageId] != null) {
        g.drawImage(images[imageId], x, y, Graphics.TOP | Graphics.LEFT);
    }
}

/**
 * Draws one frame of an image strip by clipping to a frame-sized box at (x, y) and drawing the
 * whole strip shifted so that frame lands in the box. For digit row 11 (14 pixels wide), frame 7
 * draws the strip at x - 98. Ids not found in imageTable draw nothing.
 */
public void drawTileSprite( Graphics g, int id, int frame, int x, int y) {
    int boxWidth = 0;
    int boxHeight = 0;
    int xAdjust = 0;
    int yAdjust = 0;

    int index = 0;
    boolean e = false;
    if (g == null)
        return;
    for ( int j = 0; j < imageTable.length; j++) {
        if (imageTable[j][0] == id) {
            index = j;
            e = true;
            break;
        }
    }
    Image ia = images[id];
    if (e && ia != null) {
        boxWidth = imageTable[index][3];
        boxHeight = imageTable[index][4];

        // Column 1 set with column 2 not 1 means frames run horizontally; column 2 set with column
        // 1 not 1 means vertically. When both are 1, both adjustments stay 0.
        if (imageTable[index][2] != 1 && imageTable[index][1] == 1) {
            xAdjust = x - (frame * imageTable[index][3]);
            yAdjust = y;
        }
        else if (imageTable[index][2] == 1 && imageTable[index][1] != 1) {
            xAdjust = x;
            yAdjust = y - (frame * imageTable[index][4]);
        }
        g.setClip(x, y, boxWidth, boxHeight);
        g.drawImage(ia, xAdjust, yAdjust, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full screen so later drawing is not cut to the frame box.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}

public void drawFallingSprite( Graphics g, int index, int x, int y) {
    drawTileSprite(g, fallingSprites[index][0], fallingSprites[index][3], x, y);
}

/**
 * Cycles through row 12's frame count, 3, so frames run 0, 1, 2, 0.
 */
public void animateFallingSprite( int index) {
    if (fallingSprites[index][3] + 1 >= imageTable[12][5]) {
        fallingSprites[index][3] = 0;
    }
    else {
        fallingSprites[index][3] = fallingSprites[index][3] + 1;
    }
}

/**
 * Moves the preview to the next level id, at most 57, and starts loading its image. busy blocks
 * further moves until the load finishes or paint finds the level locked.
 */
public void nextMenuItem() {
    selectedIndex++;
    // Slot 17 is 3 * 5 + 2, the scroll offset of text area 5, so the locked-level message restarts
    // its scroll.
    spriteOffsets[17] = 0;
    if (selectedIndex > 57) {
        selectedIndex--;
    }
    else {
        setState(6);
        busy = true;
    }
}

/**
 * Mirror of nextMenuItem, with 50 as the lowest id.
 */
public void previousMenuItem() {
    selectedIndex--;
    spriteOffsets[17] = 0;
    if (selectedIndex < 50) {
        selectedIndex++;
    }
    else {
        setState(6);
        busy = true;
    }
}

public void layoutDoors() {
    // The door length is the mode's opening size. Top and bottom doors are centred on the field
    // horizontally and left and right ones vertically, each placed just outside its side. On a
    // 320-pixel-wide screen in mode 0 (60 pixels) the top door starts at x 160 - 30 = 130.
    int holeSize = modes[gameMode][2];

    // Position door
    doors[0][2] = ( screenWidth >> 1) - (holeSize >> 1);
    doors[0][3] = ( screenHeight >> 1) + 18 - 140 - 1 - 20 - 1;

    doors[1][2] = ( screenWidth >> 1) - (holeSize >> 1);
    doors[1][3] = ( screenHeight >> 1) + 18 + 140 + 1 + 1;

    doors[2][2] = ( screenWidth >> 1) - 140 - 1 - 20 - 1;
    doors[2][3] = ( screenHeight >> 1) + 18 - (holeSize >> 1);

    doors[3][2] = ( screenWidth >> 1) + 140 + 1 + 1;
    doors[3][3] = ( screenHeight >> 1) + 18 - (holeSize >> 1);

    // Door images
    doors[0][0] = 10 + (gameMode * 2) + 1;
    // Mode m uses image 11 + 2m for the horizontal doors and 10 + 2m for the vertical ones, so ids
    // 10 to 15 cover all three modes.
    doors[1][0] = 10 + (gameMode * 2) + 1;

    doors[2][0] = 10 + (gameMode * 2) + 0;
    doors[3][0] = 10 + (gameMode * 2) + 0;

    // The record flag is per level, and the fire press that led here is consumed so it does not
    // also launch the ball.
    newRecord = false;
    setRuleState(35, 0);
}

/**
 * Adds 10 points per second left on the level timer. If that moves the score across a multiple of
 * 100000 a life is added: 99500 with 80 seconds left becomes 100300, whose remainder 300 is below
 * 99500.
 */
public void addScore() {
    int oldscore = 0;
    switch (gameMode) {
    case 0:
        oldscore = score % 100000;
        break;
    case 1:
        oldscore = score % 100000;
        break;
    case 2:
        oldscore = score % 100000;
        break;
    }
    score += timers[0] * 10;
    // Snapshots are taken after the bonus and before any extra life, so savedLives does not
    // include the extra life.
    lastscore = score;
    savedLives = lives;

    int newscore = 0;
    switch (gameMode) {
    case 0:
        newscore = score % 100000;
        break;
    case 1:
        newscore = score % 100000;
        break;
    case 2:
        newscore = score % 100000;
        break;
    }
    // Passing a multiple of 100000 gives an extra life
    if (newscore < oldscore) {
        lives++;
    }
}

public void updateTimers() {
    // The first call only sets the reference time, so no second is lost to an old timestamp.
    if (lastSecondTick == -1) {
        lastSecondTick = System.currentTimeMillis();
        return;
    }
    // Ticks at most one second per call, however long ago the last tick was.
    if (lastSecondTick + 1000L < System.currentTimeMillis()) {
        for ( int i = 0; i < timers.length; i++) {
            if (timers[i] != -1) {
                timers[i]--;
                if (timers[i] <= 0) {
                    switch (i) {
                    case 0:
                        levelOver = true;
                        // This runs while timers[0] is still 0; the -1 is written afterwards, so
                        // the nested state 9 adds no time bonus and state 10 treats the level as
                        // timed out. Later timers in the loop still tick on this pass.
                        setState(9);
                        break;
                    case 1:
                        flags[0] = false;
                        break;
                    case 2:
                        flags[1] = false;
                        break;
                    case 3:
                        flags[2] = false;
                        break;
                    case 5:
                        popupText = null;
                        break;
                    }
                    // Expiry of timer 4 resets only the timer and leaves flags[3] as the last
                    // pickup toggled it.
                    timers[i] = -1;
                }
            }
        }
        lastSecondTick = System.currentTimeMillis();
    }
}

// Load persistent data
public void loadProgress() {
    // Reads 13 ints in the order saveProgress writes them. A failure stops reading and keeps
    // whatever fields were read up to that point.
    try {
        EventDispatcher.openRecordForRead(1);

        hiscore[0] = EventDispatcher.input.readInt();
        hiscore[1] = EventDispatcher.input.readInt();
        hiscore[2] = EventDispatcher.input.readInt();

        score = EventDispatcher.input.readInt();
        levelIndex = EventDispatcher.input.readInt();
        maxLevel = EventDispatcher.input.readInt();
        gameMode = EventDispatcher.input.readInt();
        lives = EventDispatcher.input.readInt();
        // Lives read from the record also count as the saved baseline.
        savedLives = lives;
        levelNumber = EventDispatcher.input.readInt();

        hiscorelevel[0] = EventDispatcher.input.readInt();
        hiscorelevel[1] = EventDispatcher.input.readInt();
        hiscorelevel[2] = EventDispatcher.input.readInt();

        lastscore = EventDispatcher.input.readInt();
        lastscore = score;
    }
    catch (Exception caught) {
    }
}

// Store persistent data
public void saveProgress() {
    // Writes 13 ints to record 1 in a fixed order. Errors are ignored, and savedLives changes only
    // after a successful write.
    try {
        // Values go to EventDispatcher.output, and writeRecord(1) stores them.
        EventDispatcher.beginRecordWrite();

        EventDispatcher.output.writeInt(hiscore[0]);
        EventDispatcher.output.writeInt(hiscore[1]);
        EventDispatcher.output.writeInt(hiscore[2]);

        EventDispatcher.output.writeInt(score);
        EventDispatcher.output.writeInt(levelIndex);
        EventDispatcher.output.writeInt(maxLevel);
        EventDispatcher.output.writeInt(gameMode);
        EventDispatcher.output.writeInt(lives);
        EventDispatcher.output.writeInt(levelNumber);

        EventDispatcher.output.writeInt(hiscorelevel[0]);
        EventDispatcher.output.writeInt(hiscorelevel[1]);
        EventDispatcher.output.writeInt(hiscorelevel[2]);

        EventDispatcher.output.writeInt(lastscore);

        EventDispatcher.writeRecord(1);

        savedLives = lives;
    }
    catch (Exception caught) {
    }
}

/**
 * Tiles image id over the screen in 64-pixel steps and skips tiles that lie wholly inside the
 * field. Loop variable y walks the horizontal axis and x the vertical one. On a 320 by 320 screen
 * the skipped tiles are those with left and top both in 64, 128 and 192.
 */
public void drawBackground( Graphics g, int id) {
    g.setClip(0, 0, screenWidth, screenHeight);

    for ( int y = 0; y < screenWidth; y += 64) {
        for ( int x = 0; x < screenHeight; x += 64) {
            if ( ( ( (screenHeight >> 1) + 18 - 140) <= x)
                    && ( ( (screenHeight >> 1) + 18 + 140 - 64) >= x)) {
                if ( ( (screenWidth >> 1) - 140) > y
                        || ( (screenWidth >> 1) + 140 - 64) < y) { // Skip the play field
                    drawImageAt(g, id, y, x);
                }
            }
            else {
                drawImageAt(g, id, y, x);
            }
        }
    }
}

/**
 * Like drawBackground but covers the field area too, for screens that do not show the field.
 */
public void drawFullBackground( Graphics g, int id) {
    g.setClip(0, 0, screenWidth, screenHeight);

    for ( int y = 0; y < screenWidth; y += 64) {
        for ( int x = 0; x < screenHeight; x += 64) {
            drawImageAt(g, id, y, x);
        }
    }
}

/**
 * Menu screen drawn while hidden is set. spriteRects[6 * ID] to [6 * ID + 2] are an area's x, y
 * and width, so slots 18 to 20 place area 3 for the header and slots 12 to 14 area 2 for the
 * footer.
 */
public void drawMenuScreen( Graphics g) {
    drawFullBackground(g, 30);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(colors[13]);
    // Every bar is a 272-pixel outer rectangle with a 270-pixel inner fill one pixel inside, which
    // gives it a one-pixel frame.
    g.fillRect( ( (screenWidth >> 1) - 140 + 4) - 1, (menuHeight + 1) - 1, 272,
            menuHeight + 2);
    g.setColor(colors[11]);
    g.fillRect( (screenWidth >> 1) - 140 + 4, menuHeight + 1, 270, menuHeight);
    headerText = EventDispatcher.getString(90);
    spriteRects[19] = (short) (menuHeight + 1);
    spriteRects[18] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
    spriteRects[20] = 270;
    drawSpriteText(headerText, 3, menuFont, g, 3, 4, colors[0], colors[13]);

    g.setClip(0, 0, screenWidth, screenHeight);
    footerText = EventDispatcher.getString(93) + " " + EventDispatcher.getString(42);
    g.setColor(colors[13]);
    g.fillRect( ( (screenWidth >> 1) - 140 + 4) - 1, screenHeight - (2 * menuHeight) - 1 - 1,
            272, titleHeight + 2);
    g.setColor(colors[11]);
    g.fillRect( (screenWidth >> 1) - 140 + 4, screenHeight - (2 * menuHeight) - 1, 270,
            titleHeight);
    spriteRects[13] = (short) (screenHeight - (2 * menuHeight) - 1);
    spriteRects[14] = 270;
    spriteRects[12] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
    drawSpriteText(footerText, 2, menuFont, g, 3, 4, colors[0], colors[13]);
    g.setClip(0, 0, screenWidth, screenHeight);
}

/**
 * Pause screen: the field as painted so far, a title, and in states 7 and 8 three bars with mode,
 * level and progress. The value editor replaces it while editorOpen is set.
 */
public void drawStatusScreen( Graphics g, int state) {
    if (editorOpen) {
        drawSettings(g);
        return;
    }
    drawBackground(g, 30);

    // Only states 7 and 8 show the mode, level and progress bars. Other paused states show the
    // field, title and bottom bar.
    boolean showBars = false;
    titleText = EventDispatcher.getString(90);
    headerText = EventDispatcher.getString(93) + " " + EventDispatcher.getString(42);
    switch (state) {
    case 7:
    case 8:
        modeText = "";
        switch (gameMode) {
        case 0:
            modeText = EventDispatcher.getString(16);
            break;
        case 1:
            modeText = EventDispatcher.getString(18);
            break;
        case 2:
            modeText = EventDispatcher.getString(17);
            break;
        }
        levelText = EventDispatcher.getString(56) + " " + String.valueOf(levelNumber);
        // 39200 painted pixels show as "50 / 70%" when the goal is 70.
        progressText = String.valueOf( ( (paintedCount * 100) / 78400)) + " / "
                + String.valueOf(goalPercent) + "%";
        showBars = true;
        break;
    }

    // Frame around the play field
    g.setColor(colors[16]);
    g.fillRect( ( (screenWidth >> 1) - 140) - 2, ( (screenHeight >> 1) + 18 - 140) - 2, 284, 284);
    g.setColor(colors[17]);
    g.fillRect( ( (screenWidth >> 1) - 140) - 1, ( (screenHeight >> 1) + 18 - 140) - 1, 282, 282);
    g.drawImage(backBuffer, ( (screenWidth >> 1) - 140), ( (screenHeight >> 1) + 18 - 140),
            Graphics.LEFT | Graphics.TOP);
    // Title bar
    g.setColor(colors[7]);
    g.fillRect(0, 0, screenWidth, bodyHeight);
    g.setColor(colors[8]);
    g.drawLine(0, bodyHeight, screenWidth, bodyHeight);
    g.setColor(colors[9]);
    g.drawLine(0, bodyHeight + 1, screenWidth, bodyHeight + 1);
    // Area 6 (slots 36 to 38) spans the whole screen width at y 0 for the title.
    spriteRects[37] = 0;
    spriteRects[38] = (short) screenWidth;
    spriteRects[36] = 0;
    drawSpriteText(titleText, 6, bodyFont, g, 3, 4, colors[10], colors[13]);
    g.setClip(0, 0, screenWidth, screenHeight);
    if (showBars) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Bar 1
        g.setColor(colors[13]);
        g.fillRect( ( (screenWidth >> 1) - 140 + 4) - 1,
                ( (screenHeight >> 1) + 18 - 140 + 1) + titleHeight + 4 - 1, 272,
                titleHeight + 2);
        g.setColor(colors[11]);
        g.fillRect( (screenWidth >> 1) - 140 + 4,
                ( (screenHeight >> 1) + 18 - 140 + 1) + titleHeight + 4, 270, titleHeight);
        // The three bars stack below the field's top edge, each titleHeight + 4 lower than the one
        // before, in areas 3, 5 and 7.
        spriteRects[19] = (short) ( (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4);
        spriteRects[20] = 270;
        spriteRects[18] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
        drawSpriteText(modeText, 3, titleFont, g, 3, 4, colors[0], colors[13]);

        g.setClip(0, 0, screenWidth, screenHeight);
        // Bar 2
        g.setColor(colors[13]);
        g.fillRect( ( (screenWidth >> 1) - 140 + 4) - 1,
                ( (screenHeight >> 1) + 18 - 140 + 1) + titleHeight + 4 + titleHeight
                + 4 - 1, 272, titleHeight + 2);
        g.setColor(colors[11]);
        g.fillRect(
                (screenWidth >> 1) - 140 + 4,
                ( (screenHeight >> 1) + 18 - 140 + 1) + titleHeight + 4 + titleHeight
                + 4, 270, titleHeight);
        spriteRects[31] = (short) ( (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4
                + titleHeight + 4);
        spriteRects[32] = 270;
        spriteRects[30] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
        drawSpriteText(levelText, 5, titleFont, g, 3, 4, colors[0], colors[13]);

        g.setClip(0, 0, screenWidth, screenHeight);
        // Bar 3
        g.setColor(colors[13]);
        g.fillRect(
                ( (screenWidth >> 1) - 140 + 4) - 1,
                ( (screenHeight >> 1) + 18 - 140 + 1) + titleHeight + 4 + titleHeight
                + 4 + titleHeight + 4 - 1, 272, titleHeight + 2);
        g.setColor(colors[11]);
        g.fillRect(
                (screenWidth >> 1) - 140 + 4,
                ( (screenHeight >> 1) + 18 - 140 + 1) + titleHeight + 4 + titleHeight
                + 4 + titleHeight + 4, 270, titleHeight);
        spriteRects[43] = (short) ( (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4
                + titleHeight + 4 + titleHeight + 4);
        spriteRects[44] = 270;
        spriteRects[42] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
        drawSpriteText(progressText, 7, titleFont, g, 3, 4, colors[0], colors[13]);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // Bottom bar
    g.setColor(colors[13]);
    g.fillRect( ( (screenWidth >> 1) - 140 + 4) - 1, (screenHeight - bodyHeight - 1)
            - 1, 272, titleHeight + 2);
    g.setColor(colors[11]);
    g.fillRect( (screenWidth >> 1) - 140 + 4, screenHeight - bodyHeight - 1, 270,
            titleHeight);
    // Area 2 moves to the bottom of the screen for the footer.
    spriteRects[13] = (short) (screenHeight - bodyHeight - 1);
    spriteRects[14] = 270;
    spriteRects[12] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
    drawSpriteText(headerText, 2, titleFont, g, 3, 4, colors[0], colors[13]);
    g.setClip(0, 0, screenWidth, screenHeight);
}

/**
 * Draw text. Mode 1 adds a shadow, mode 2 an inverted shadow, mode 3 an outline,
 * any other mode draws plain text.
 * @param g graphics engine
 * @param text string to be drawn
 * @param x location of top-left corner in the canvas
 * @param y location of top-left corner in the canvas
 * @param f font to be set
 * @param shade not used
 * @param mode drawing mode
 * @param v0 main color
 * @param v1 alternative color
 */
public static void drawOutlinedText( Graphics g, String text, int x, int y, Font f, int shade,
                 int mode, int v0, int v1) {
    if (text == null)
        return;
    g.setFont(f);
    // Together with the 3 added in drawClippedText, text is drawn 6 pixels below the caller's y.
    y = y + 3;

    switch (mode) {
    case 1:
        g.setColor(v1);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(v0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        break;
    case 2:
        g.setColor(v0);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(v1);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        break;
    // The outline is drawn in the second color at all eight one-pixel neighbours first, so the
    // main-color text drawn last stays on top.
    case 3:
        g.setColor(v1); // Set border color
        g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(v0); // Set text color
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        break;
    default:
        g.setColor(v0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        break;
    }
}

/**
 * Draw the loading progress bar or the loading message box
 * @param graphics graphics engine
 * @param value progress percentage, or 101/102 for the message box
 */
public void drawLoadingScreen( Graphics graphics, int value) {
    // 101 draws the full background and a centred message box; 102 draws only the box, over
    // whatever the caller has drawn.
    if (value == 101) {
        drawFullBackground(graphics, 30);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(colors[14]);
        graphics.fillRect( ( (screenWidth >> 1) - 140 + 4) - 1, (short) ( (screenHeight - titleHeight) / 2) - 1,
                272, titleHeight + 2);
        graphics.setColor(colors[12]);
        graphics.fillRect( (screenWidth >> 1) - 140 + 4, (short) ( (screenHeight - titleHeight) / 2),
                270, titleHeight);
        String message = EventDispatcher.getString(92);
        spriteRects[31] = (short) ( (screenHeight - titleHeight) / 2);
        spriteRects[32] = 270;
        spriteRects[30] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
        drawSpriteText(message, 5, bodyFont, graphics, 3, 4, colors[10], colors[2]);
    }
    else if (value == 102) {
        graphics.setColor(colors[14]);
        graphics.fillRect( ( (screenWidth >> 1) - 140 + 4) - 1, (short) ( (screenHeight - titleHeight) / 2) - 1,
                272, titleHeight + 2);
        graphics.setColor(colors[12]);
        graphics.fillRect( (screenWidth >> 1) - 140 + 4, (short) ( (screenHeight - titleHeight) / 2),
                270, titleHeight);
        String message = EventDispatcher.getString(92);
        spriteRects[31] = (short) ( (screenHeight - titleHeight) / 2);
        spriteRects[32] = 270;
        spriteRects[30] = (short) ( (screenWidth >> 1) - 140 + 4 + 1);
        drawSpriteText(message, 5, bodyFont, graphics, 3, 4, colors[10], colors[2]);
    }
    else {
        int height = screenHeight >> 1;
        // The bar is screenWidth - 80 pixels long at 100%, so 50% on a 240-pixel screen fills 80
        // pixels.
        int length = ( (screenWidth - 80) * value) / 100;
        String message = EventDispatcher.getString(92);
        graphics.setColor(colors[4]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Early in startup the fonts are not loaded yet, so the message is skipped until menuFont
        // is set.
        if (menuFont != null) {
            graphics.setColor(colors[1]);
            graphics.drawString(message, screenWidth >> 1, (height - 30) - menuHeight,
                    Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(colors[13]);
        graphics.fillRect(38, height - 2, (screenWidth - 80) + 4, 34);
        // The fill covers the whole bar row, and the clip cuts it to the progress length from x
        // 40.
        graphics.setClip(40, height, length, 30);
        graphics.setColor(colors[0]);
        graphics.fillRect(0, height, screenWidth, 30);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}

/**
 * Top 35-pixel bar: image 9 at (2, 2) with the lives count from x 38, the level timer centred, and
 * the score right-aligned. Each character is drawn as a frame of digit strip row 11, 14 pixels
 * wide, so a 4-digit score starts 56 pixels from the right edge.
 */
public void drawHud( Graphics g) {
    int fw = imageTable[11][3];
    g.setColor(colors[7]);
    g.fillRect(0, 0, screenWidth, 35);
    g.setColor(colors[8]);
    g.drawLine(0, 35, screenWidth, 35);
    g.setColor(colors[9]);
    g.drawLine(0, 36, screenWidth, 36);
    String text = String.valueOf(lives);
    int tln = text.length();
    int x = 38;
    drawImageAt(g, 9, 2, 2);
    for ( int i = 0; i < tln; i++) {
        // The digit's value picks the frame, and each digit is centred on y 17 by subtracting half
        // of the 20-pixel frame height.
        int value = Integer.valueOf(text.substring(i, i + 1)).intValue();
        drawTileSprite(g, imageTable[11][0], value, x, 17 - (imageTable[11][4] >> 1));
        x = x + fw;
    }
    text = String.valueOf(timers[0]);
    tln = text.length();
    x = (screenWidth >> 1) - ( ( (tln * fw) >> 1));
    for ( int i = 0; i < tln; i++) {
        int value = Integer.valueOf(text.substring(i, i + 1)).intValue();
        drawTileSprite(g, imageTable[11][0], value, x, 17 - (imageTable[11][4] >> 1));
        x = x + fw;
    }
    text = String.valueOf(score);
    tln = text.length();
    x = screenWidth - (tln * fw);
    for ( int i = 0; i < tln; i++) {
        int value = Integer.valueOf(text.substring(i, i + 1)).intValue();
        drawTileSprite(g, imageTable[11][0], value, x, 17 - (imageTable[11][4] >> 1));
        x = x + fw;
    }
}

/**
 * Prepares level state for a mode before the level image loads. It resets lives and score for a
 * new run, clears timers, picks a start velocity, places pickups and sets the time limit and goal
 * from levelNumber.
 */
public void startLevel( int mode) {
    // Level ids past 57 start again from 50 with every level unlocked.
    if (levelIndex > 57) {
        levelIndex = 50;
        maxLevel = 57;
    }
    paintedCount = 0;
    // A score of 0 or no lives means a new run, which gets the mode's full lives and a zero score.
    // Otherwise lives and score carry over from the last level.
    if (score <= 0 || lives == 0) {
        lives = modes[mode][0];
        score = 0;
    }
    timers[1] = -1;
    timers[2] = -1;
    timers[3] = -1;
    timers[4] = -1;
    for ( byte t = ( byte) (flags.length - 1); t > -1; t--) {
        flags[t] = false;
    }
    popupText = null;
    // Same diagonal start as state 8, using the mode passed in rather than gameMode.
    do {
        velocityX = EventDispatcher.randomRange( -1 * modes[mode][3], modes[mode][3]);
        velocityY = EventDispatcher.randomRange( -1 * modes[mode][3], modes[mode][3]);
    }
    while (velocityX == 0 || velocityY == 0);

    // Completing level 8 raises levelNumber to 9, which comes back to 8 here, so time and goal
    // stop getting harder after that.
    if (levelNumber > 8) {
        levelNumber--;
    }
    // ((n << 12) / 512) >> 3 equals n for non-negative n below 2^19, so pickupCount = 11 - n * 56
    // / 64 - 2 * mode. Example: n = 3 in mode 1 gives 11 - 2 - 2 = 7 pickups. Negative results
    // become 0.
    int pickupCount = 11 - ((((levelNumber << 6 << 6) / 512) >> 3) * 56 >> 6) - 2 * mode;
    // Mode 2 at levelNumber 8 gives 11 - 7 - 4 = 0 pickups.
    if (pickupCount < 0)
        pickupCount = 0;
    pickups = new int[pickupCount][4];
    // 16 spawn points, four per side just outside the field, spaced 70 pixels apart. Column 2 is
    // the orientation: 1 (70 by 15) above and below the field, 0 (15 by 70) beside it.
    int spawnpoints[][] = new int[][] {
        // top
        { (screenWidth >> 1) - 70, ( (screenHeight >> 1) + 18 - 140) - 1 - 1 - 20 - 15, 1 },
        { (screenWidth >> 1) - 140, ( (screenHeight >> 1) + 18 - 140) - 1 - 1 - 20 - 15, 1 },
        { screenWidth >> 1, ( (screenHeight >> 1) + 18 - 140) - 1 - 1 - 20 - 15, 1 },
        { (screenWidth >> 1) + 70, ( (screenHeight >> 1) + 18 - 140) - 1 - 1 - 20 - 15, 1 },
        // right
        { ( (screenWidth >> 1) + 140) + 1 + 1 + 20, (screenHeight >> 1) + 18 - 70, 0 },
        { ( (screenWidth >> 1) + 140) + 1 + 1 + 20, (screenHeight >> 1) + 18 - 140, 0 },
        { ( (screenWidth >> 1) + 140) + 1 + 1 + 20, (screenHeight >> 1) + 18, 0 },
        { ( (screenWidth >> 1) + 140) + 1 + 1 + 20, (screenHeight >> 1) + 18 + 70, 0 },
        // bottom
        { (screenWidth >> 1) - 70, ( (screenHeight >> 1) + 18 + 140) + 1 + 1 + 20, 1 },
        { (screenWidth >> 1) - 140, ( (screenHeight >> 1) + 18 + 140) + 1 + 1 + 20, 1 },
        { screenWidth >> 1, ( (screenHeight >> 1) + 18 + 140) + 1 + 1 + 20, 1 },
        { (screenWidth >> 1) + 70, ( (screenHeight >> 1) + 18 + 140) + 1 + 1 + 20, 1 },
        // left
        { ( (screenWidth >> 1) - 140) - 1 - 1 - 20 - 15, (screenHeight >> 1) + 18 - 70, 0 },
        { ( (screenWidth >> 1) - 140) - 1 - 1 - 20 - 15, (screenHeight >> 1) + 18 - 140, 0 },
        { ( (screenWidth >> 1) - 140) - 1 - 1 - 20 - 15, (screenHeight >> 1) + 18, 0 },
        { ( (screenWidth >> 1) - 140) - 1 - 1 - 20 - 15, (screenHeight >> 1) + 18 + 70, 0 },
    };

    // Pick distinct random spawn points
    boolean taken[] = new boolean[spawnpoints.length];
    for ( int i = 0; i < pickupCount; i++) {
        // k is the rank among free points, and the range shrinks by one per pickup placed, so k
        // always names a free point. The loop then moves k past taken points: with point 1 taken,
        // rank 1 becomes point 2. At most 11 pickups fit among the 16 points.
        int k = EventDispatcher.randomRange( 0, spawnpoints.length - 1 - i);
        for ( int j = 0; j < taken.length && j <= k; j++) {
            if (taken[j]) {
                k++;
            }
        }
        taken[k] = true;
        // The type is random; the orientation comes from the chosen point's side.
        pickups[i][0] = pickupTypes[EventDispatcher.randomRange( 0, pickupTypes.length - 1)][0];
        pickups[i][2] = spawnpoints[k][0];
        pickups[i][3] = spawnpoints[k][1];
        pickups[i][1] = spawnpoints[k][2];
    }
    // For levelNumber 3: 127 - (3 * 560 >> 6) = 101 seconds, and a goal of 70 + (3 * 160 >> 6) =
    // 77%. At 8 the limits are 57 seconds and 90%.
    timers[0] = 127 - ((((levelNumber << 6 << 6) / 512) >> 3) * 560 >> 6);
    goalPercent = 70 + ((((levelNumber << 6 << 6) / 512) >> 3) * 160 >> 6);
}

/**
 * The second box is always the 31 by 31 ball. Strict comparisons mean boxes that only share an
 * edge do not overlap, which is what lets the step-back loops in movePlayer end with the ball
 * touching.
 */
public boolean boxesOverlap( int x1, int y1, int w, int h, int x2, int y2) {
    // True when the ball box at (x2, y2) and the w by h box at (x1, y1) share any interior area.
    if (x2 < x1 + w && x2 + 31 > x1 && y2 < y1 + h && y2 + 31 > y1) {
        return true;
    }
    return false;
}

/**
 * Move the ball and bounce it off doors and pickups
 */
public void movePlayer() {
    int adjustedVelocity = modes[gameMode][1];
    int velocityX1 = 0;
    int velocityY1 = 0;
    // The speed effect adds one to the base speed only, so it does not collide with the velocity
    // limit below.
    if (flags[1]) {
        adjustedVelocity++;
    }

    // Slow down towards the velocity limit
    int maxVelocity = modes[gameMode][4];
    if (velocityX < maxVelocity * -1
            || velocityX > maxVelocity || velocityY < maxVelocity * -1
            || velocityY > maxVelocity) {
        // When either part is over the limit, both shrink by one toward zero, but never to zero.
        // With a limit of 2, (5, -1) becomes (4, -1).
        if (velocityX < 0) {
            if (velocityX + 1 != 0) {
                velocityX++;
            }
        }
        if (velocityX > 0) {
            if (velocityX - 1 != 0) {
                velocityX--;
            }
        }
        if (velocityY < 0) {
            if (velocityY + 1 != 0) {
                velocityY++;
            }
        }
        if (velocityY > 0) {
            if (velocityY - 1 != 0) {
                velocityY--;
            }
        }
    }

    // The step is the direction value pushed away from zero by the base speed, with 0 counting as
    // negative. With base 3, -2 moves 5 pixels left and 2 moves 5 right.
    if (velocityX <= 0) {
        velocityX1 = velocityX - adjustedVelocity;
    }
    if (velocityX > 0) {
        velocityX1 = velocityX + adjustedVelocity;
    }
    if (velocityY <= 0) {
        velocityY1 = velocityY - adjustedVelocity;
    }
    if (velocityY > 0) {
        velocityY1 = velocityY + adjustedVelocity;
    }
    // Collisions only matter outside the play field
    if ( (sx + velocityX1 < ( (screenWidth >> 1) - 140))
            || (sx + velocityX1 + 31 > ( (screenWidth >> 1) + 140))
            || (sy + velocityY1 < ( (screenHeight >> 1) + 18 - 140))
            || (sy + velocityY1 + 31 > ( (screenHeight >> 1) + 18 + 140))) {
        for ( int i = 0; i < doors.length; i++) {
            int orientation = doors[i][1];
            int boxWidth;
            int boxHeight;
            // Side doors (orientation 0) are 20 wide and as tall as the opening; top and bottom
            // doors are the reverse.
            if (orientation == 0) {
                boxWidth = 20;
                boxHeight = modes[gameMode][2];
            }
            else {
                boxWidth = modes[gameMode][2];
                boxHeight = 20;
            }
            int xP = doors[i][2];
            int yP = doors[i][3];
            if (boxesOverlap(xP, yP, boxWidth, boxHeight, sx + velocityX1, sy + velocityY1)) {
                // A zero part gets 1 or 2, so the step-back loop below always has a direction to
                // move in.
                if (velocityX == 0) {
                    velocityX = velocityX + EventDispatcher.randomRange( 1, 2);
                }
                if (velocityY == 0) {
                    velocityY = velocityY + EventDispatcher.randomRange( 1, 2);
                }
                // Step back until the ball no longer overlaps
                while (boxesOverlap(xP, yP, boxWidth, boxHeight, sx + velocityX1, sy + velocityY1)) {
                    if (velocityX > 0) {
                        velocityX1--;
                    }
                    else if (velocityX < 0) {
                        velocityX1++;
                    }
                    if (velocityY > 0) {
                        velocityY1--;
                    }
                    else if (velocityY < 0) {
                        velocityY1++;
                    }
                }
                // After the step-back the ball touches the door on some edge, and that edge
                // decides which part flips: the ball's right edge meeting the door's left edge
                // flips X, and a top or bottom contact flips Y.
                if ( (xP - (velocityX1 + sx + 31)) == 0
                        || (xP + boxWidth - (velocityX1 + sx)) == 0) {
                    velocityX = velocityX * -1;
                }
                if ( (yP - (velocityY1 + sy + 31)) == 0
                        || (yP + boxHeight - (velocityY1 + sy)) == 0) {
                    velocityY = velocityY * -1;
                }
                // A moving door speeds the ball up along its direction
                if (orientation == 0) {
                    // doorDirY 3 or 4 means the vertical doors moved up or down this frame. Either
                    // one adds 1-2 to the speed along Y, keeping its sign.
                    if (doorDirY == 3) {
                        if (velocityY < 0) {
                            velocityY = velocityY - EventDispatcher.randomRange(1, 2);
                        }
                        else {
                            velocityY = velocityY + EventDispatcher.randomRange(1, 2);
                        }
                    }
                    if (doorDirY == 4) {
                        if (velocityY < 0) {
                            velocityY = velocityY - EventDispatcher.randomRange(1, 2);
                        }
                        else {
                            velocityY = velocityY + EventDispatcher.randomRange(1, 2);
                        }
                    }
                }
                else {
                    // doorDirX 1 or 2 means the horizontal doors moved left or right this frame.
                    // Either one adds 1 or 2 to the speed along X, keeping its sign.
                    if (doorDirX == 1) {
                        if (velocityX < 0) {
                            velocityX = velocityX - EventDispatcher.randomRange(1, 2);
                        }
                        else {
                            velocityX = velocityX + EventDispatcher.randomRange(1, 2);
                        }
                    }
                    if (doorDirX == 2) {
                        if (velocityX < 0) {
                            velocityX = velocityX - EventDispatcher.randomRange(1, 2);
                        }
                        else {
                            velocityX = velocityX + EventDispatcher.randomRange(1, 2);
                        }
                    }
                }
                if (EventDispatcher.settings[2] == 1) {
                    EventDispatcher.playSound(7);
                }
            }
        }
        // Only the first pickup hit is handled each frame, because the loop breaks after a hit.
        for ( int j = 0; j < pickups.length; j++) {
            int orientation = pickups[j][1];
            int boxWidth;
            int boxHeight;
            // Side pickups are 15 by 70 and top and bottom ones 70 by 15.
            if (orientation == 0) {
                boxWidth = 15;
                boxHeight = 70;
            }
            else {
                boxWidth = 70;
                boxHeight = 15;
            }
            int xP = pickups[j][2];
            int yP = pickups[j][3];
            // The ball steps back along its direction until it only touches the pickup, as with
            // doors.
            if (boxesOverlap(xP, yP, boxWidth, boxHeight, sx + velocityX1, sy + velocityY1)) {
                while (boxesOverlap(xP, yP, boxWidth, boxHeight, sx + velocityX1, sy
                        + velocityY1)) {
                    if (velocityX > 0) {
                        velocityX1--;
                    }
                    else if (velocityX < 0) {
                        velocityX1++;
                    }
                    if (velocityY > 0) {
                        velocityY1--;
                    }
                    else if (velocityY < 0) {
                        velocityY1++;
                    }
                }

                // Hitting a joint between two neighbouring pickups bounces on the other axis
                boolean cannotReboundX = false;
                boolean cannotReboundY = false;
                // Spawn points are 70 apart, so neighbouring pickups of the same orientation share
                // an end. Hitting that shared end from along their line is treated as hitting the
                // flat side, flipping the other part of the velocity.
                if ( (xP - (velocityX1 + sx + 31)) == 0) {
                    cannotReboundX = true;
                    if (orientation == 1) {
                        for ( int q = 0; q < pickups.length; q++) {
                            if (xP - 70 == pickups[q][2] && yP == pickups[q][3]) {
                                cannotReboundX = false;
                                cannotReboundY = true;
                                break;
                            }
                        }
                    }
                }
                else if ( (xP + boxWidth - (velocityX1 + sx)) == 0) {
                    cannotReboundX = true;
                    if (orientation == 1) {
                        for ( int q = 0; q < pickups.length; q++) {
                            if (xP + 70 == pickups[q][2] && yP == pickups[q][3]) {
                                cannotReboundX = false;
                                cannotReboundY = true;
                                break;
                            }
                        }
                    }
                }
                if ( (yP - (velocityY1 + sy + 31)) == 0) {
                    cannotReboundY = true;
                    if (orientation == 0) {
                        for ( int q = 0; q < pickups.length; q++) {
                            if (yP - 70 == pickups[q][3] && xP == pickups[q][2]) {
                                cannotReboundY = false;
                                cannotReboundX = true;
                                break;
                            }
                        }
                    }
                }
                else if ( (yP + boxHeight - (velocityY1 + sy)) == 0) {
                    cannotReboundY = true;
                    if (orientation == 0) {
                        for ( int q = 0; q < pickups.length; q++) {
                            if (yP + 70 == pickups[q][3] && xP == pickups[q][2]) {
                                cannotReboundY = false;
                                cannotReboundX = true;
                                break;
                            }
                        }
                    }
                }
                // A bounce off a pickup also drops door acceleration on that axis.
                if (cannotReboundX) {
                    velocityX = velocityX * -1;
                    doorAccelX = 0;
                }
                if (cannotReboundY) {
                    velocityY = velocityY * -1;
                    doorAccelY = 0;
                }
                // Types 1-4 start timer [type] with the duration from pickupTypes and set their
                // flag. Type 4 toggles its flag, so two hits cancel out. Type 0 only clears the
                // popup.
                switch (pickups[j][0]) {
                case 1:
                    timers[pickups[j][0]] = pickupTypes[pickups[j][0]][2];
                    popupText = (EventDispatcher.getString(95));
                    flags[0] = true;
                    break;
                case 2:
                    timers[pickups[j][0]] = pickupTypes[pickups[j][0]][2];
                    popupText = (EventDispatcher.getString(98));
                    flags[1] = true;
                    break;
                case 3:
                    timers[pickups[j][0]] = pickupTypes[pickups[j][0]][2];
                    popupText = (EventDispatcher.getString(96));
                    flags[2] = true;
                    break;
                case 4:
                    timers[pickups[j][0]] = pickupTypes[pickups[j][0]][2];
                    popupText = (EventDispatcher.getString(94));
                    flags[3] = !flags[3];
                    break;
                default:
                    popupText = null;
                    break;
                }
                // The popup lasts 2 seconds; for type 0 it stays cleared.
                timers[5] = 2;
                if (EventDispatcher.settings[2] == 1) {
                    EventDispatcher.playSound(8);
                }
                break;
            }
        }
    }
    // The step is applied after any step-back, so after a collision the ball ends this frame
    // touching the object.
    sx = sx + velocityX1;
    sy = sy + velocityY1;

    // Ball left the screen
    if (sx > screenWidth || sy > screenHeight || ( (sy + 31) < 36)
            || ( (sx + 31) < 0)) {
        // Top means above the HUD's bottom line at y 36, not above the screen. If two sides apply,
        // the last check wins, so a ball off both the top and the left counts as leaving on the
        // left.
        if (sx > screenWidth) {
            exitSide = 3;
        }
        if (sy > screenHeight) {
            exitSide = 1;
        }
        if ( (sy + 31) < 36) {
            exitSide = 0;
        }
        if ( (sx + 31) < 0) {
            exitSide = 2;
        }
        // Losing the ball removes all pickup effects and the popup, just as a level end does.
        lives--;

        timers[1] = -1;
        timers[2] = -1;
        timers[3] = -1;
        timers[4] = -1;
        for ( byte t = ( byte) (flags.length - 1); t > -1; t--) {
            flags[t] = false;
        }
        popupText = null;

        // The last life ends the level through state 9. Otherwise state 8 parks the ball at the
        // door on the side it left by.
        if (lives == 0) {
            setState(9);
            if (EventDispatcher.settings[2] == 1) {
                EventDispatcher.playSound(6);
            }
            return;
        }
        if (EventDispatcher.settings[2] == 1) {
            EventDispatcher.playSound(9);
        }
        setState(8);
    }
}

/**
 * Reads "/images/NN.pal" one byte at a time into a 770-byte buffer and returns null only if the
 * resource is missing. A longer file makes read throw once the buffer is full; that is caught and
 * the first 770 bytes are kept. A read error returns the partly filled buffer.
 */
public byte[] loadPalette( int imageId) {
    byte[] palette = new byte[770];
    InputStream is = null;
    try {
        String i = "";
        if (imageId < 10) {
            i = "0";
        }
        is = EventDispatcher.midlet.getClass().getResourceAsStream(
                "/images/" + i + imageId + ".pal");
        if (is == null) {
            return null;
        }
        for ( int fc = 0; is.read(palette, fc, 1) > 0; fc++) {
        }
    }
    catch (Exception caught) {
    }
    finally {
        // Closed on every path, a read error included, so no level load leaves it open.
        try {
            if (is != null) {
                is.close();
            }
        }
        catch (Exception caught) {
        }
    }
    return palette;
}

/**
 * Same scheme as loadPalette for the ".data" mask, with a 962-byte buffer.
 */
public byte[] loadMask( int imageId) {
    byte[] mask = new byte[962];
    InputStream is = null;
    try {
        String i = "";
        if (imageId < 10) {
            i = "0";
        }
        is = EventDispatcher.midlet.getClass().getResourceAsStream(
                "/images/" + i + imageId + ".data");
        if (is == null) {
            return null;
        }
        for ( int fc = 0; is.read(mask, fc, 1) > 0; fc++) {
        }
    }
    catch (Exception caught) {
    }
    finally {
        // Closed on every path, a read error included, so no level load leaves it open.
        try {
            if (is != null) {
                is.close();
            }
        }
        catch (Exception caught) {
        }
    }
    return mask;
}

public void resetBuffer() {
    // Marks every pixel unpainted and redraws the unpainted pattern. Drawing goes to backGraphics,
    // which is whatever image that Graphics was last made from.
    paintedMap = new byte[280][280];
    for ( int y = 0; y < 280; y++) {
        for ( int x = 0; x < 280; x++) {
            paintedMap[y][x] = 0;
        }
    }

    backGraphics.setColor(colors[5]);
    backGraphics.fillRect(0, 0, 280, 280);
    backGraphics.setColor(colors[6]);
    // colors[6] lines on every even row, 0 to 278, over a colors[5] fill.
    for ( int i = 0; i < 280; i += 2) {
        backGraphics.drawLine(0, i, 280, i);
    }
}

/**
 * Reveal the level image under the ball and count newly painted pixels
 */
public void paintTiles() {

    // Ball position relative to the field's top-left, so 0 to 279 means inside.
    int diffX = sx - ( (screenWidth >> 1) - 140);
    int diffY = sy - ( (screenHeight >> 1) + 18 - 140);

    int xOff1 = 0;
    int yOff1 = 0;
    int locX = diffX;
    int locY = diffY;
    int dx = 31;
    int dy = 31;

    // Runs only while some of the ball's 31 by 31 box overlaps the field.
    if (diffY + 31 > 0 && diffX + 31 > 0 && diffY < 280 && diffX < 280) {
        // Clips the copy at the field's left and top edges. At diffX -10, image columns 0 to 20 go
        // to scratch columns 10 to 30.
        if (diffX < 0) {
            xOff1 = -1 * diffX;
            dx = diffX + 31;
            locX = 0;
        }
        if (diffY < 0) {
            yOff1 = -1 * diffY;
            dy = diffY + 31;
            locY = 0;
        }

        if (diffX + 31 > 280) {
            dx = 280 - diffX;
        }
        if (diffY + 31 > 280) {
            dy = 280 - diffY;
        }

        try {
            // Fills the scratch box first and then copies the level image under the ball into it.
            // Copy errors are ignored, leaving the fill.
            spriteGraphics.setColor(0x0000ff00);
            spriteGraphics.fillRect(0, 0, 31, 31);
            spriteGraphics.drawRegion(tileBuffer, locX, locY, dx, dy, 0, xOff1, yOff1, 0);
        }
        catch (Exception caught) {
        }

        // Visits each scratch pixel that maps onto the field. A pixel already revealed keeps the
        // level image copied above; an unrevealed one either becomes revealed or is set to black.
        for ( int y = yOff1; y < 31; y++) {
            for ( int x = xOff1; x < 31; x++) {
                if (diffY + y >= 0 && diffX + x >= 0 && diffY + y < 280 && diffX + x < 280
                        && paintedMap[diffY + y][diffX + x] == 0) {
                    // Pixel belongs to the ball shape when its palette color has no zero channel
                    if ( (paletteB[(maskB[31 * y + x] & 0xFF) * 3 + 0] & 0xFF) != 0
                            && (paletteB[(maskB[31 * y + x] & 0xFF) * 3 + 1] & 0xFF) != 0
                            && (paletteB[(maskB[31 * y + x] & 0xFF) * 3 + 2] & 0xFF) != 0) {
                        // Each newly revealed pixel scores 1, plus 2 * gameMode on pixels where (x
                        // + y) is divisible by 3, so mode 2 earns 5 on every third pixel.
                        paintedMap[diffY + y][diffX + x] = 1;
                        int oldscore = 0;
                        switch (gameMode) {
                        case 0:
                            oldscore = score % 100000;
                            break;
                        case 1:
                            oldscore = score % 100000;
                            break;
                        case 2:
                            oldscore = score % 100000;
                            break;
                        }
                        score++;
                        if ( ( (y + x) % 3) == 0) {
                            score += gameMode * 2;
                        }

                        int newscore = 0;
                        switch (gameMode) {
                        case 0:
                            newscore = score % 100000;
                            break;
                        case 1:
                            newscore = score % 100000;
                            break;
                        case 2:
                            newscore = score % 100000;
                            break;
                        }
                        // Crossing a multiple of 100000 gives a life and shows string 21 for 2
                        // seconds.
                        if (newscore < oldscore) {
                            lives++;
                            popupText = EventDispatcher.getString(21);
                            timers[5] = 2;
                        }
                        // Counts toward the goal check, which compares against 78400.
                        paintedCount++;
                    }
                    else {
                        spriteGraphics.setColor(0);
                        spriteGraphics.fillRect(x, y, 1, 1);
                    }
                }
            }
        }
        // The whole 31 by 31 box goes into the field, so the black pixels overwrite unrevealed
        // spots in the ball's box.
        backGraphics.drawImage(spriteImage, diffX, diffY, Graphics.LEFT | Graphics.TOP);
    }
}

/**
 * With all four of x1, y1, x2 and y2 nonzero, copies an x2 by y2 block at screen position (x1, y1)
 * from tileBuffer into the field through the 31 by 31 scratch image, trimmed at the field's right
 * and bottom edges. If any of them is 0, it copies a 280 by 280 region of tileBuffer starting at
 * (x1, y1) straight to the field's origin.
 */
public void paintBuffer( int imageIndex, int x1, int y1, int x2, int y2) {
    if (x2 != 0 && y2 != 0 && x1 != 0 && y1 != 0) {
        int dx1 = x1 - ( (screenWidth >> 1) - 140); // Convert location to buffer
        int dy1 = y1 - ( (screenHeight >> 1) + 18 - 140);

        if (dx1 + x2 > 280) {
            x2 = 280 - dx1;
        }
        if (dy1 + y2 > 280) {
            y2 = 280 - dy1;
        }
        // Blocks whose corner falls outside the field draw nothing.
        if (dx1 >= 0 && dy1 >= 0 && dx1 < 280 && dy1 < 280) {
            try {
                spriteGraphics.drawRegion(tileBuffer, dx1, dy1, x2, y2, 0, 0, 0, 0);
            }
            catch (Exception caught) {
            }
            backGraphics.drawImage(spriteImage, dx1, dy1, Graphics.LEFT | Graphics.TOP);
        }
    }
    else {
        backGraphics.drawRegion(tileBuffer, x1, y1, 280, 280, 0, 0, 0, 0);
    }
}

public void setupSprites() {
    // Every area gets layout 20 (centred and scrolling) and a step of 2 pixels leftward. Most y
    // values are 0 because the drawing code writes an area's y just before drawing it.
    setSpriteBounds(4, 0, 0, screenWidth, menuHeight, 20);
    setSpriteOffset(4, -2, 0);
    setSpriteBounds(13, 40, 0, screenWidth - 80, menuHeight, 20);
    setSpriteOffset(13, -2, 0);
    setSpriteBounds(0, 40, 0, screenWidth - 80, menuHeight, 20);
    setSpriteOffset(0, -2, 0);
    // Areas 8 to 12 span the full screen width at menu height.
    for ( byte x = 4; x > -1; x--) {
        setSpriteBounds(8 + x, 0, 0, screenWidth, menuHeight, 20);
        setSpriteOffset(8 + x, -2, 0);
    }
    // Areas 1 to 7 are field-wide 270-pixel bars inset 5 from the field's left; area 3 starts two
    // title heights below the screen's centre line.
    setSpriteBounds(1, ( (screenWidth >> 1) - 140) + 4 + 1, 0, 270, titleHeight, 20);
    setSpriteOffset(1, -2, 0);
    setSpriteBounds(2, ( (screenWidth >> 1) - 140) + 4 + 1, 0, 270, titleHeight, 20);
    setSpriteOffset(2, -2, 0);
    setSpriteBounds(3, ( (screenWidth >> 1) - 140) + 4 + 1,
            (short) ( (screenHeight - titleHeight) / 2) + 2 * titleHeight, 270, titleHeight, 20);
    setSpriteOffset(3, -2, 0);
    setSpriteBounds(5, ( (screenWidth >> 1) - 140) + 4 + 1,
            (short) ( (screenHeight - titleHeight) / 2), 270, titleHeight, 20);
    setSpriteOffset(5, -2, 0);
    setSpriteBounds(6, ( (screenWidth >> 1) - 140) + 4 + 1, 0, 270, titleHeight, 20);
    setSpriteOffset(6, -2, 0);
    setSpriteBounds(7, ( (screenWidth >> 1) - 140) + 4 + 1, 0, 270, titleHeight, 20);
    setSpriteOffset(7, -2, 0);
}

/**
 * All six roles use fonts[1], and the heights are cached once, so fonts must be filled before
 * startup task 1 calls this.
 */
public void loadFonts() {
    titleFont = fonts[1];
    bodyFont = fonts[1];
    smallFont = fonts[1];
    largeFont = fonts[1];
    menuFont = fonts[1];
    hintFont = fonts[1];
    titleHeight = titleFont.getHeight();
    bodyHeight = bodyFont.getHeight();
    smallHeight = smallFont.getHeight();
    menuHeight = menuFont.getHeight();
    hintHeight = hintFont.getHeight();
}

/**
 * Feed a key into rolling code buffers; a matching code opens the value editor
 */
public void handleCheat( int cKey) {
    if (editorOpen)
        return;
    // Each press restarts a different slot, so after eight presses each slot holds a different
    // span of recent keys.
    lastBuffer = (lastBuffer + 1) % 8;
    // Restarting one slot per press makes slot lastBuffer hold the seed plus this press, the slot
    // before it the seed plus the last two presses, and so on, so a code matches whichever press
    // it starts on.
    codeBuffers[lastBuffer] = 397594;
    int cheatCounter = 0;
    // Every slot takes the key in turn, and the first slot that matches the code opens the editor
    // and stops the loop.
    while (cheatCounter < 8) {
        int key;
        // Direction keys map to 10 to 13 and number keys to 1 to 9; these fill a 4-bit position in
        // each slot.
        switch (cKey) {
        case -4:
            key = 13;
            break;
        case -3:
            key = 12;
            break;
        case -2:
            key = 11;
            break;
        case -1:
            key = 10;
            break;
        case 49:
            key = 1;
            break;
        case 50:
            key = 2;
            break;
        case 51:
            key = 3;
            break;
        case 52:
            key = 4;
            break;
        case 53:
            key = 5;
            break;
        case 54:
            key = 6;
            break;
        case 55:
            key = 7;
            break;
        case 56:
            key = 8;
            break;
        case 57:
            key = 9;
            break;
        // Any other key returns without shifting, but slot lastBuffer has already been restarted.
        default:
            return;
        }
        // The shift by 4 pushes the oldest key toward the top, so a 32-bit slot holds the last
        // eight keys; the mask clears bit 29 after each shift.
        codeBuffers[cheatCounter] = (codeBuffers[cheatCounter] << 4 ^ key) & 0xdfffffff;
        boolean er;
        // A match copies the live values into the editor and opens it. While editorOpen is set,
        // drawStatusScreen draws the editor and handleInput drives it.
        switch (codeBuffers[cheatCounter]) {
        case 1148745505:
            er = true;
            editorOpen = true;
            for ( int j = 0; j < cheatCodes.length; j++) {
                switch (cheatCodes[j][0]) {
                case 0:
                    cheatCodes[j][2] = timers[0];
                    break;
                case 1:
                    cheatCodes[j][2] = score;
                    break;
                case 2:
                    // Integer percent, so 54879 pixels shows as 69.
                    cheatCodes[j][2] = (paintedCount * 100) / 78400;
                    break;
                case 3:
                    cheatCodes[j][2] = lives;
                    break;
                case 5:
                    cheatCodes[j][2] = levelNumber;
                    break;
                case 6:
                    // maxLevel 49 means nothing unlocked and shows as 0; 52 shows as 3.
                    cheatCodes[j][2] = maxLevel - 49;
                    break;
                }
            }
            break;
        default:
            er = false;
            break;
        }
        if (!er) {
            cheatCounter++;
            continue;
        }
        // After a match every slot goes back to the seed, so the same code must be entered in full
        // again.
        for ( int k = 0; k < 8; k++) {
            codeBuffers[k] = 397594;
        }
        break;
    }
}

/**
 * Editor screen: the selected value's label in area 2 at y 83 with arrows on either side, and its
 * value three rows lower in area 5 with arrows above and below. The arrows are frames 4, 5, 7 and
 * 8 of strip id 1, whose frames are 20 by 20.
 */
public final void drawSettings( Graphics g) {
    drawFullBackground(g, 30);
    drawImageAt(g, 2, ( (screenWidth >> 1) - 69), 0);
    g.setClip(0, 80, screenWidth, screenHeight - 80);
    g.setColor(colors[11]);
    g.fillRect(0, 83, screenWidth, screenHeight - 80 - 6 - bodyHeight);
    int h = menuHeight;
    g.setColor(colors[14]);
    g.fillRect(0, 82, screenWidth, h + 2);
    g.setColor(colors[12]);
    g.fillRect(0, 83, screenWidth, h);
    spriteRects[13] = 83;
    drawSpriteText(EventDispatcher.getString(cheatCodes[sel][1]), 2, menuFont, g, 3, 4, colors[1], colors[2]);
    g.setClip(0, 80, screenWidth, screenHeight);
    int ly = 83 + ( (h + 2) - imageTable[0][4] >> 1);
    // The side arrows are placed from area 2's x (slot 12) and width (slot 14), 5 pixels beyond
    // each end.
    drawTileSprite(g, 1, 7, spriteRects[12] - imageTable[0][3] - 5, ly);
    drawTileSprite(g, 1, 8, spriteRects[12] + spriteRects[14] + 5, ly);
    int y = 83 + 3 * h;
    g.setColor(colors[14]);
    g.fillRect(0, y - 1, screenWidth, h + 2);
    g.setColor(colors[12]);
    g.fillRect(0, y, screenWidth, h);
    spriteRects[31] = (short) y;
    drawSpriteText("" + cheatCodes[sel][2], 5, menuFont, g, 3, 4, colors[1], colors[2]);
    g.setClip(0, 80, screenWidth, screenHeight);
    int arrowY = y - imageTable[0][4];
    drawTileSprite(g, 1, 5, (screenWidth - imageTable[0][3]) >> 1, arrowY);
    drawTileSprite(g, 1, 4, (screenWidth - imageTable[0][3]) >> 1, y + h + 2);
    EventDispatcher.paintSoftkeys(g, 1, 0);
}

/**
 *  Change the selected value in the value editor
 * @param dir direction of change
 */
public void changeSetting( int dir) {
    // Steps and bounds per value: timer ±10 with a floor of 0, score ±5000 with a floor of 0,
    // progress ±10 within 0 to 100, lives ±1 with a floor of 1, level 1 to 8, unlocked count 0 to
    // 8. Lowering a score of 2000 gives 0, not -3000.
    switch (cheatCodes[sel][0]) {
    case 0: // Timer
        if (cheatCodes[sel][2] + dir * 10 < 0)
            cheatCodes[sel][2] = 0;
        else
            cheatCodes[sel][2] = cheatCodes[sel][2] + dir * 10;
        break;
    case 1: // Score
        if (cheatCodes[sel][2] + dir * 5000 < 0)
            cheatCodes[sel][2] = 0;
        else
            cheatCodes[sel][2] = cheatCodes[sel][2] + dir * 5000;
        break;
    case 2: // Progress
        if (cheatCodes[sel][2] + dir * 10 < 0)
            cheatCodes[sel][2] = 0;
        else if (cheatCodes[sel][2] + dir * 10 > 100)
            cheatCodes[sel][2] = 100;
        else
            cheatCodes[sel][2] = cheatCodes[sel][2] + dir * 10;
        break;
    case 3: // Lives
        if (cheatCodes[sel][2] + dir < 1)
            cheatCodes[sel][2] = 1;
        else
            cheatCodes[sel][2] = cheatCodes[sel][2] + dir;
        break;
    case 5: // level
        if (cheatCodes[sel][2] + dir < 1)
            cheatCodes[sel][2] = 1;
        else if (cheatCodes[sel][2] + dir > 8)
            cheatCodes[sel][2] = 8;
        else
            cheatCodes[sel][2] = cheatCodes[sel][2] + dir;
        break;
    case 6: // max
        if (cheatCodes[sel][2] + dir < 0)
            cheatCodes[sel][2] = 0;
        else if (cheatCodes[sel][2] + dir > 8)
            cheatCodes[sel][2] = 8;
        else
            cheatCodes[sel][2] = cheatCodes[sel][2] + dir;
        break;
    }
}

/**
 * Takes the screen size from the canvas. Field initializers that read screenWidth and screenHeight
 * have already run by then, which is why layoutDoors and the state code set positions again later.
 */
public GameCanvas( EventDispatcher parent) {
    super();
    this.game = parent;
    screenWidth = getWidth();
    screenHeight = getHeight();
}

public void paint( Graphics graphics) {
    // States that draw a complete screen leave the labelled block early. States 7, 8 and 11 fall
    // out of the switch into the play-field drawing below, and any menu is drawn last on top of
    // everything.
    drawing: {
        if (paused) {
            drawStatusScreen(graphics, state);
        }
        else {
            graphics.setColor(12303291);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            switch (state) {
            case 0:
            case 1:
                // Loading states need loader to exist, which applyState ensures by starting the
                // job before the state is painted.
                drawLoadingScreen(graphics, loader.progress);
                break drawing;
            // Level preview, with the field centred on the screen rather than 18 pixels lower as
            // in play.
            case 6: {
                drawFullBackground(graphics, 30);
                int arrowWidth = imageTable[0][3];
                int arrowHeight = imageTable[0][4];
                graphics.setColor(colors[16]);
                graphics.fillRect((screenWidth >> 1) - 140 - 2, (screenHeight >> 1) - 140 - 2, 284, 284);
                graphics.setColor(colors[17]);
                graphics.fillRect((screenWidth >> 1) - 140 - 1, (screenHeight >> 1) - 140 - 1, 282, 282);
                // Unlocked levels show the loading box until their image is in; locked levels skip
                // loading and show the locked panel at once.
                if (loader.progress < 100 && selectedIndex <= maxLevel) {
                    drawLoadingScreen(graphics, 102);
                }
                else {
                    // The preview is usable again once its image is in or the level is locked.
                    busy = false;
                    if (selectedIndex <= maxLevel) {
                        graphics.drawImage(backBuffer, (screenWidth >> 1) - 140, (screenHeight >> 1) - 140,
                                Graphics.LEFT | Graphics.TOP);
                    }
                    else {
                        // Locked level
                        graphics.setColor(colors[5]);
                        graphics.fillRect((screenWidth >> 1) - 140, (screenHeight >> 1) - 140, 280, 280);
                        graphics.setColor(colors[6]);
                        for ( int y = (screenHeight >> 1) - 140; y < (screenHeight >> 1) + 140; y += 2) {
                            graphics.drawLine((screenWidth >> 1) - 140, y, (screenWidth >> 1) + 140 - 1, y);
                        }
                        graphics.setColor(colors[14]);
                        graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1,
                                (short) ((screenHeight - titleHeight) / 2) - 1, 272, titleHeight + 2);
                        graphics.setColor(colors[12]);
                        graphics.fillRect((screenWidth >> 1) - 140 + 4,
                                (short) ((screenHeight - titleHeight) / 2), 270, titleHeight);
                        spriteRects[31] = (short) ((screenHeight - titleHeight) / 2);
                        spriteRects[30] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                        spriteRects[32] = 270;
                        drawSpriteText(EventDispatcher.getString(89), 5, bodyFont, graphics, 3, 4, colors[1],
                                colors[2]);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[7]);
                graphics.fillRect(0, 0, screenWidth, bodyHeight);
                graphics.setColor(colors[8]);
                graphics.drawLine(0, bodyHeight, screenWidth, bodyHeight);
                graphics.setColor(colors[9]);
                graphics.drawLine(0, bodyHeight + 1, screenWidth, bodyHeight + 1);
                graphics.setColor(colors[7]);
                graphics.fillRect(0, screenHeight - bodyHeight, screenWidth, bodyHeight);
                graphics.setColor(colors[8]);
                graphics.drawLine(0, screenHeight - bodyHeight, screenWidth, screenHeight - bodyHeight);
                graphics.setColor(colors[9]);
                graphics.drawLine(0, screenHeight - bodyHeight + 1, screenWidth, screenHeight - bodyHeight + 1);
                // The preview counts ids 50 to 57 as levels 1 to 8 out of 8.
                String s = EventDispatcher.getString(91) + " " + String.valueOf(selectedIndex - 50 + 1) + " / "
                        + "8";
                spriteRects[37] = 0;
                spriteRects[36] = 0;
                spriteRects[38] = (short) screenWidth;
                drawSpriteText(s, 6, bodyFont, graphics, 3, 4, colors[10], colors[13]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // A right arrow shows while later ids remain and a left arrow while earlier ones
                // do.
                if (selectedIndex < 57) {
                    drawTileSprite(graphics, 1, 8, screenWidth - 5 - arrowWidth,
                            (bodyHeight >> 1) - (arrowHeight >> 1));
                }
                if (selectedIndex > 50) {
                    drawTileSprite(graphics, 1, 7, 5, (bodyHeight >> 1) - (arrowHeight >> 1));
                }
                drawTileSprite(graphics, 1, 2, screenWidth - 5 - arrowWidth,
                        screenHeight - (bodyHeight >> 1) - (arrowHeight >> 1));
                break drawing;
            }
            case 7:
                break;
            case 8:
            case 11:
                // The first paint of a start or level-complete state raises the start message
                // unless the info screen is up.
                if (!infoScreen) {
                    showMessage = true;
                }
                break;
            case 10:
                // Failure screen: field as it stands, title string 23, the failure message in area
                // 3 and the menu text at the bottom.
                drawBackground(graphics, 30);
                graphics.setColor(colors[16]);
                graphics.fillRect((screenWidth >> 1) - 140 - 2, (screenHeight >> 1) + 18 - 140 - 2, 284, 284);
                graphics.setColor(colors[17]);
                graphics.fillRect((screenWidth >> 1) - 140 - 1, (screenHeight >> 1) + 18 - 140 - 1, 282, 282);
                graphics.drawImage(backBuffer, (screenWidth >> 1) - 140, (screenHeight >> 1) + 18 - 140,
                        Graphics.LEFT | Graphics.TOP);
                graphics.setColor(colors[7]);
                graphics.fillRect(0, 0, screenWidth, bodyHeight);
                graphics.setColor(colors[8]);
                graphics.drawLine(0, bodyHeight, screenWidth, bodyHeight);
                graphics.setColor(colors[9]);
                graphics.drawLine(0, bodyHeight + 1, screenWidth, bodyHeight + 1);
                spriteRects[37] = 0;
                spriteRects[36] = 0;
                spriteRects[38] = (short) screenWidth;
                drawSpriteText(EventDispatcher.getString(23), 6, bodyFont, graphics, 3, 4, colors[10], colors[13]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[14]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1,
                        (short) ((screenHeight - titleHeight) / 2) + 2 * titleHeight - 1, 272, titleHeight + 2);
                graphics.setColor(colors[12]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4,
                        (short) ((screenHeight - titleHeight) / 2) + 2 * titleHeight, 270, titleHeight);
                spriteRects[19] = (short) ((short) ((screenHeight - titleHeight) / 2) + 2 * titleHeight);
                spriteRects[18] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[20] = 270;
                drawSpriteText(statusText, 3, titleFont, graphics, 3, 4, colors[1], colors[2]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[13]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1, screenHeight - bodyHeight - 1 - 1, 272,
                        titleHeight + 2);
                graphics.setColor(colors[11]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4, screenHeight - bodyHeight - 1, 270, titleHeight);
                spriteRects[13] = (short) (screenHeight - bodyHeight - 1);
                spriteRects[12] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[14] = 270;
                drawSpriteText(menuText, 2, titleFont, graphics, 3, 4, colors[0], colors[13]);
                break drawing;
            case 12:
            case 15:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Shows the loading box until the finished level's image arrives, then the image
                // with the status title.
                if (loader.progress < 100 && selectedIndex <= maxLevel) {
                    drawFullBackground(graphics, 30);
                    drawLoadingScreen(graphics, 102);
                }
                else {
                    drawBackground(graphics, 30);
                    graphics.setColor(colors[16]);
                    graphics.fillRect((screenWidth >> 1) - 140 - 2, (screenHeight >> 1) + 18 - 140 - 2, 284, 284);
                    graphics.setColor(colors[17]);
                    graphics.fillRect((screenWidth >> 1) - 140 - 1, (screenHeight >> 1) + 18 - 140 - 1, 282, 282);
                    graphics.drawImage(backBuffer, (screenWidth >> 1) - 140, (screenHeight >> 1) + 18 - 140,
                            Graphics.LEFT | Graphics.TOP);
                    graphics.setColor(colors[7]);
                    graphics.fillRect(0, 0, screenWidth, bodyHeight);
                    graphics.setColor(colors[8]);
                    graphics.drawLine(0, bodyHeight, screenWidth, bodyHeight);
                    graphics.setColor(colors[9]);
                    graphics.drawLine(0, bodyHeight + 1, screenWidth, bodyHeight + 1);
                    spriteRects[37] = 0;
                    spriteRects[36] = 0;
                    spriteRects[38] = (short) screenWidth;
                    drawSpriteText(statusText, 6, bodyFont, graphics, 3, 4, colors[10], colors[13]);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(colors[13]);
                    graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1, screenHeight - bodyHeight - 1 - 1, 272,
                            titleHeight + 2);
                    graphics.setColor(colors[11]);
                    graphics.fillRect((screenWidth >> 1) - 140 + 4, screenHeight - bodyHeight - 1, 270,
                            titleHeight);
                    spriteRects[13] = (short) (screenHeight - bodyHeight - 1);
                    spriteRects[12] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                    spriteRects[14] = 270;
                    drawSpriteText(menuText, 2, titleFont, graphics, 3, 4, colors[0], colors[13]);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break drawing;
            case 13:
                drawLoadingScreen(graphics, 101);
                break drawing;
            case 14:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Each splash image gets its own background color, colors[20] to colors[24]; a
                // missing color falls back to white.
                if (splashImage != null) {
                    try {
                        graphics.setColor(colors[20 + splashFrame - 1]);
                    }
                    catch (Exception caught) {
                        graphics.setColor(16777215);
                    }
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    try {
                        graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    catch (Exception caught) {
                    }
                }
                break drawing;
            default:
                // States without their own screen get only the tiled background.
                drawBackground(graphics, 30);
                break drawing;
            }
            // Play field
            drawBackground(graphics, 30);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(colors[16]);
            graphics.fillRect((screenWidth >> 1) - 140 - 2, (screenHeight >> 1) + 18 - 140 - 2, 284, 284);
            graphics.setColor(colors[17]);
            graphics.fillRect((screenWidth >> 1) - 140 - 1, (screenHeight >> 1) + 18 - 140 - 1, 282, 282);
            graphics.drawImage(backBuffer, (screenWidth >> 1) - 140, (screenHeight >> 1) + 18 - 140,
                    Graphics.LEFT | Graphics.TOP);
            // Image id is the type's image plus the orientation: type 1's vertical pickup uses
            // image 26 (15 by 70) and its horizontal one image 27 (70 by 15).
            for ( int i = 0; i < pickups.length; i++) {
                drawImageAt(graphics, pickupTypes[pickups[i][0]][1] + pickups[i][1], pickups[i][2], pickups[i][3]);
            }
            for ( int i = 0; i < doors.length; i++) {
                drawImageAt(graphics, doors[i][0], doors[i][2], doors[i][3]);
            }
            // The ball is hidden while the hide effect is on and during the level-complete reveal.
            if (!flags[2] && state != 11) {
                drawImageAt(graphics, 9, sx, sy);
            }
            // Effect popups show only when the start message is not up.
            if (popupText != null && !showMessage) {
                graphics.setColor(colors[14]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1, (short) ((screenHeight - titleHeight) / 2) - 1,
                        272, titleHeight + 2);
                graphics.setColor(colors[12]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4, (short) ((screenHeight - titleHeight) / 2), 270,
                        titleHeight);
                spriteRects[31] = (short) ((screenHeight - titleHeight) / 2);
                spriteRects[30] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[32] = 270;
                drawSpriteText(popupText, 5, menuFont, graphics, 3, 4, colors[1], colors[2]);
            }
            // Before the first pixel is painted the start message shows four boxes: level name,
            // mode, time limit and goal.
            if (showMessage && paintedCount == 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[14]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1, (screenHeight >> 1) + 18 - 140 + 1 - 1, 272,
                        titleHeight + 2);
                graphics.setColor(colors[12]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4, (screenHeight >> 1) + 18 - 140 + 1, 270,
                        titleHeight);
                spriteRects[37] = (short) ((screenHeight >> 1) + 18 - 140 + 1);
                spriteRects[36] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[38] = 270;
                drawSpriteText(popupText, 6, titleFont, graphics, 3, 4, colors[1], colors[2]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[14]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1,
                        (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4 - 1, 272, titleHeight + 2);
                graphics.setColor(colors[12]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4, (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4,
                        270, titleHeight);
                spriteRects[19] = (short) ((screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4);
                spriteRects[18] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[20] = 270;
                drawSpriteText(statusText, 3, titleFont, graphics, 3, 4, colors[1], colors[2]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[14]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1,
                        (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4 + titleHeight + 4 - 1, 272,
                        titleHeight + 2);
                graphics.setColor(colors[12]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4,
                        (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4 + titleHeight + 4, 270, titleHeight);
                spriteRects[7] = (short) ((screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4 + titleHeight + 4);
                spriteRects[6] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[8] = 270;
                drawSpriteText(hintText, 1, titleFont, graphics, 3, 4, colors[1], colors[2]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[14]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1,
                        (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4 + titleHeight + 4 + titleHeight + 4 - 1,
                        272, titleHeight + 2);
                graphics.setColor(colors[12]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4,
                        (screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4 + titleHeight + 4 + titleHeight + 4, 270,
                        titleHeight);
                spriteRects[43] = (short) ((screenHeight >> 1) + 18 - 140 + 1 + titleHeight + 4 + titleHeight + 4
                        + titleHeight + 4);
                spriteRects[42] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[44] = 270;
                drawSpriteText(scoreLine, 7, titleFont, graphics, 3, 4, colors[1], colors[2]);
            }
            if (showMessage) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[13]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1, screenHeight - bodyHeight - 1 - 1, 272,
                        titleHeight + 2);
                graphics.setColor(colors[11]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4, screenHeight - bodyHeight - 1, 270, titleHeight);
                spriteRects[13] = (short) (screenHeight - bodyHeight - 1);
                spriteRects[12] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[14] = 270;
                drawSpriteText(menuText, 2, titleFont, graphics, 3, 4, colors[0], colors[13]);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // During play the HUD shows; after a level the info bar and falling sprites replace
            // it.
            if (!infoScreen) {
                drawHud(graphics);
            }
            if (infoScreen) {
                graphics.setColor(colors[7]);
                graphics.fillRect(0, 0, screenWidth, 35);
                graphics.setColor(colors[8]);
                graphics.drawLine(0, 35, screenWidth, 35);
                graphics.setColor(colors[9]);
                graphics.drawLine(0, 36, screenWidth, 36);
                spriteRects[37] = 0;
                spriteRects[36] = 0;
                spriteRects[38] = (short) screenWidth;
                drawSpriteText(EventDispatcher.getString(22), 6, bodyFont, graphics, 3, 4, colors[10], colors[13]);
                for ( int i = 0; i < 15; i++) {
                    // Sprites still far above the screen are skipped.
                    if (fallingSprites[i][2] >= 0 - imageTable[12][5]) {
                        drawFallingSprite(graphics, i, fallingSprites[i][1], fallingSprites[i][2]);
                    }
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(colors[13]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4 - 1, screenHeight - bodyHeight - 1 - 1, 272,
                        titleHeight + 2);
                graphics.setColor(colors[11]);
                graphics.fillRect((screenWidth >> 1) - 140 + 4, screenHeight - bodyHeight - 1, 270, titleHeight);
                spriteRects[13] = (short) (screenHeight - bodyHeight - 1);
                spriteRects[12] = (short) ((screenWidth >> 1) - 140 + 4 + 1);
                spriteRects[14] = 270;
                drawSpriteText(menuText, 2, titleFont, graphics, 3, 4, colors[0], colors[13]);
            }
        }
    }
    // Drawn after everything else so the menu sits on top of any state.
    if (EventDispatcher.menuVisible) {
        if (hidden) {
            drawMenuScreen(graphics);
        }
        else {
            EventDispatcher.paintMenu(graphics);
        }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
}

void handleInput() {
    // Input is read only while no load job is running (progress at most 0, or 100 and above).
    // During a load even applyKeyStates is skipped, so pending presses wait for the load to end.
    if (loader != null && (loader.progress <= 0 || loader.progress >= 100)) {
        input: {
            if (hidden) {
                // While hidden, only logical key 90 (the 0 key) does anything: it unhides, closes
                // the preview's menu and resumes.
                if (isRuleActive(90)) {
                    hidden = false;
                    if (state == 6) {
                        EventDispatcher.menuVisible = false;
                        pendingExit = false;
                    }
                    resumeGame();
                }
            }
            else if (EventDispatcher.menuVisible) {
                // Ids 60 and 55 are the non-repeating down and up keys, so one press moves the
                // menu cursor once.
                if (isRuleActive(60)) {
                    EventDispatcher.menuDown();
                }
                if (isRuleActive(55)) {
                    EventDispatcher.menuUp();
                }
                int selected = 0;
                // Fire or 5 selects at once only for items whose type slot (index * 4 + 2) holds
                // 102; other items go through the per-menu handling below.
                if (isRuleActive(105) && EventDispatcher.selectedItem >= 0
                        && EventDispatcher.menuItems[EventDispatcher.currentMenu][EventDispatcher.selectedItem * 4 + 2] == 102) {
                    EventDispatcher.menuSelect();
                    selected = 1;
                }
                // Ids 80 and 65 are the left softkey and the fire, 5 and left-softkey combination.
                // Their meaning depends on the menu being shown.
                if (selected == 0 && (isRuleActive(80) || isRuleActive(65))) {
                    switch (EventDispatcher.currentMenu) {
                    case 2:
                        if (isRuleActive(80)) {
                            EventDispatcher.menuAction(11);
                        }
                        break;
                    case 7:
                        // Menu 7 ignores this key while all three high scores are 0.
                        if (hiscore[0] == 0 && hiscore[1] == 0 && hiscore[2] == 0) {
                            break;
                        }
                        EventDispatcher.menuAction(12);
                        break;
                    case 12:
                        EventDispatcher.menuAction(18);
                        break;
                    case 14:
                        EventDispatcher.menuAction(13);
                        break;
                    case 16:
                        EventDispatcher.menuAction(14);
                        break;
                    default:
                        EventDispatcher.menuSelect();
                        break;
                    }
                }
                // Id 85, the right softkey, is the back action for each menu.
                if (isRuleActive(85)) {
                    switch (EventDispatcher.currentMenu) {
                    case 2:
                        EventDispatcher.menuAction(20);
                        break;
                    case 6:
                        EventDispatcher.menuAction(2);
                        break;
                    case 12:
                        EventDispatcher.menuAction(19);
                        break;
                    case 14:
                        EventDispatcher.showMenu(7);
                        break;
                    default:
                        EventDispatcher.menuBack();
                        break;
                    }
                }
            }
            else if (!paused) {
                // The 0 key pauses any state except the splash; door acceleration is dropped so
                // doors restart slowly after the pause.
                if (isRuleActive(40) && state != 14) {
                    doorAccelX = 0;
                    doorAccelY = 0;
                    pauseGame();
                }
                else {
                    switch (state) {
                    // Preview controls work only once the image is in: left and right step through
                    // levels, and the right softkey returns to state 3 with the menu up.
                    case 6:
                        if (!busy) {
                            if (isRuleActive(100)) {
                                nextMenuItem();
                            }
                            if (isRuleActive(95)) {
                                previousMenuItem();
                            }
                            if (isRuleActive(50)) {
                                selectedIndex = 50;
                                setState(3);
                                EventDispatcher.menuVisible = true;
                            }
                        }
                        break input;
                    // States 7 and 8 leave the switch with a plain break so the door movement
                    // below runs for them; every other state skips it through break input.
                    case 7:
                        break;
                    case 8:
                        // Before launch the right softkey opens the pause menu and fire starts
                        // play.
                        if (isRuleActive(50)) {
                            paused = true;
                            EventDispatcher.showMenu(6);
                            EventDispatcher.menuStack.removeAllElements();
                            EventDispatcher.menuVisible = true;
                        }
                        if (isRuleActive(35)) {
                            popupText = null;
                            levelOver = false;
                            setState(7);
                        }
                        // The fire press is consumed so it is not read again on this frame.
                        setRuleState(35, 0);
                        break;
                    case 10:
                        if (isRuleActive(35)) {
                            // No lives left ends the run: a new record first goes through state
                            // 15, otherwise score and level reset and the main menu opens. With
                            // lives left, state 8 relaunches and, after a time-out, restores the
                            // timer and wipes the field.
                            if (lives <= 0) {
                                if (newRecord) {
                                    setState(15);
                                }
                                else {
                                    score = 0;
                                    levelNumber = 1;
                                    levelIndex = 50;
                                    paintedMap = null;
                                    EventDispatcher.stopSound();
                                    EventDispatcher.playSound(1);
                                    setState(3);
                                    EventDispatcher.showMenu(0);
                                    EventDispatcher.menuVisible = true;
                                }
                            }
                            else {
                                setState(8);
                            }
                        }
                        if (isRuleActive(50)) {
                            paused = true;
                            EventDispatcher.showMenu(6);
                            EventDispatcher.menuStack.removeAllElements();
                            EventDispatcher.menuVisible = true;
                        }
                        break input;
                    case 11:
                        // A new record goes through state 12 to show the finished level; otherwise
                        // the next level is built at once.
                        if (isRuleActive(35)) {
                            if (newRecord) {
                                setState(12);
                            }
                            else {
                                setState(13);
                            }
                        }
                        if (isRuleActive(50)) {
                            paused = true;
                            EventDispatcher.showMenu(6);
                            EventDispatcher.menuStack.removeAllElements();
                            EventDispatcher.menuVisible = true;
                        }
                        break input;
                    case 12:
                        if (!busy) {
                            if (isRuleActive(35)) {
                                setState(13);
                                setRuleState(35, 0);
                            }
                            if (isRuleActive(50)) {
                                paused = true;
                                EventDispatcher.showMenu(6);
                                EventDispatcher.menuStack.removeAllElements();
                                EventDispatcher.menuVisible = true;
                            }
                        }
                        break input;
                    case 14:
                        // Any key skips the current splash image
                        for ( int i = 0; i < 19; i++) {
                            if (pressed[i] == 20) {
                                lastSplashTime = 0;
                            }
                        }
                        break input;
                    case 15:
                        // Continue from the record screen resets the run and returns to the main
                        // menu, like the no-record path in state 10.
                        if (isRuleActive(35)) {
                            score = 0;
                            levelNumber = 1;
                            levelIndex = 50;
                            paintedMap = null;
                            EventDispatcher.stopSound();
                            EventDispatcher.playSound(1);
                            setState(3);
                            EventDispatcher.showMenu(0);
                            EventDispatcher.menuVisible = true;
                        }
                        if (isRuleActive(50)) {
                            paused = true;
                            EventDispatcher.showMenu(6);
                            EventDispatcher.menuStack.removeAllElements();
                            EventDispatcher.menuVisible = true;
                        }
                        break input;
                    default:
                        break input;
                    }
                    // Door movement
                    doorDirY = 0;
                    doorDirX = 0;
                    // Acceleration runs from -12 to 12 in practice. Holding up gives steps of 5,
                    // 6, 7 and so on, settling at 17 pixels per frame once the acceleration
                    // reaches its limit.
                    if (doorAccelY > 12) {
                        doorAccelY--;
                    }
                    if (doorAccelY < -12) {
                        doorAccelY++;
                    }
                    if (doorAccelX > 12) {
                        doorAccelX--;
                    }
                    if (doorAccelX < -12) {
                        doorAccelX++;
                    }
                    int up = 15;
                    int down = 20;
                    int left = 25;
                    int right = 30;
                    // The control-swap effect exchanges up with down and left with right.
                    if (flags[3]) {
                        up = 20;
                        down = 15;
                        left = 30;
                        right = 25;
                    }
                    // While the freeze effect is on, the doors do not move.
                    if (!flags[0]) {
                        if (isRuleActive(up)) {
                            doorDirY = 3;
                            int step = 5 - doorAccelY;
                            // The move happens only if neither side door, at its new spot, would
                            // overlap the ball where it is now; the two doors always move
                            // together.
                            if (!boxesOverlap(doors[2][2], doors[2][3] - step, 15, 70, sx, sy)
                                    && !boxesOverlap(doors[3][2], doors[3][3] - step, 15, 70, sx, sy)) {
                                // Movement stops at the field's top edge, where acceleration
                                // resets. Going down, the limit is the field's bottom minus the
                                // opening size.
                                if (doors[2][3] - step > (screenHeight >> 1) + 18 - 140) {
                                    doors[2][3] -= step;
                                    doors[3][3] -= step;
                                    doorAccelY--;
                                }
                                else {
                                    doors[2][3] = (screenHeight >> 1) + 18 - 140;
                                    doors[3][3] = (screenHeight >> 1) + 18 - 140;
                                    doorAccelY = 0;
                                }
                            }
                        }
                        if (isRuleActive(down)) {
                            doorDirY = 4;
                            int step = 5 + doorAccelY;
                            if (!boxesOverlap(doors[2][2], doors[2][3] + step, 15, 70, sx, sy)
                                    && !boxesOverlap(doors[3][2], doors[3][3] + step, 15, 70, sx, sy)) {
                                if (doors[2][3] + step < (screenHeight >> 1) + 18 + 140 - modes[gameMode][2]) {
                                    doors[2][3] += step;
                                    doors[3][3] += step;
                                    doorAccelY++;
                                }
                                else {
                                    doors[2][3] = (screenHeight >> 1) + 18 + 140 - modes[gameMode][2];
                                    doors[3][3] = (screenHeight >> 1) + 18 + 140 - modes[gameMode][2];
                                    doorAccelY = 0;
                                }
                            }
                        }
                        if (isRuleActive(left)) {
                            doorDirX = 1;
                            int step = 5 - doorAccelX;
                            if (!boxesOverlap(doors[0][2] - step, doors[0][3], 70, 15, sx, sy)
                                    && !boxesOverlap(doors[1][2] - step, doors[1][3], 70, 15, sx, sy)) {
                                // Horizontal doors stop at the field's left edge and, going right,
                                // at the right edge minus the opening size.
                                if (doors[0][2] - step > (screenWidth >> 1) - 140) {
                                    doors[0][2] -= step;
                                    doors[1][2] -= step;
                                    doorAccelX--;
                                }
                                else {
                                    doors[0][2] = (screenWidth >> 1) - 140;
                                    doors[1][2] = (screenWidth >> 1) - 140;
                                    doorAccelX = 0;
                                }
                            }
                        }
                        if (isRuleActive(right)) {
                            doorDirX = 2;
                            int step = 5 + doorAccelX;
                            if (!boxesOverlap(doors[0][2] + step, doors[0][3], 70, 15, sx, sy)
                                    && !boxesOverlap(doors[1][2] + step, doors[1][3], 70, 15, sx, sy)) {
                                if (doors[0][2] + step < (screenWidth >> 1) + 140 - modes[gameMode][2]) {
                                    doors[0][2] += step;
                                    doors[1][2] += step;
                                    doorAccelX++;
                                }
                                else {
                                    doors[0][2] = (screenWidth >> 1) + 140 - modes[gameMode][2];
                                    doors[1][2] = (screenWidth >> 1) + 140 - modes[gameMode][2];
                                    doorAccelX = 0;
                                }
                            }
                        }
                    }
                    // The right softkey pauses play and opens menu 6 with an empty menu stack.
                    if (isRuleActive(50)) {
                        doorAccelX = 0;
                        doorAccelY = 0;
                        paused = true;
                        EventDispatcher.showMenu(6);
                        EventDispatcher.menuStack.removeAllElements();
                        EventDispatcher.menuVisible = true;
                    }
                }
            }
            else {
                // Paused. While the editor is open, right softkey discards and left softkey
                // applies all six values and closes; up and down change the value and left and
                // right pick the row with wraparound. Keys are then folded and cleared, so nothing
                // carries into the next frame.
                if (editorOpen) {
                    if (isRuleActive(50)) {
                        editorOpen = false;
                    }
                    if (isRuleActive(45)) {
                        for ( int i = 0; i < cheatCodes.length; i++) {
                            switch (cheatCodes[i][0]) {
                            case 0:
                                timers[0] = cheatCodes[i][2];
                                break;
                            case 1:
                                score = cheatCodes[i][2];
                                break;
                            case 2:
                                // Progress is applied only if it changed: the field is wiped and
                                // the level image is revealed row by row from the top. 50% is
                                // 39200 pixels, which is 140 full rows; 33% is 25872, which is 92
                                // rows plus 112 pixels.
                                if (paintedCount * 100 / 78400 != cheatCodes[i][2]) {
                                    resetBuffer();
                                    int rows = 78400 * cheatCodes[i][2] / 100 / 280;
                                    int rest = 78400 * cheatCodes[i][2] / 100 % 280;
                                    try {
                                        backGraphics.drawRegion(tileBuffer, 0, 0, 280, rows, 0, 0, 0, 0);
                                        backGraphics.drawRegion(tileBuffer, 0, rows, rest, 1, 0, 0, rows, 0);
                                    }
                                    catch (Exception caught) {
                                    }
                                    // paintedCount is then set to the target, raised in steps of
                                    // 100 until the integer percent is at least the chosen value.
                                    paintedCount = cheatCodes[i][2] * 78400 / 100;
                                    while (paintedCount * 100 / 78400 < cheatCodes[i][2]) {
                                        paintedCount += 100;
                                    }
                                }
                                break;
                            case 3:
                                lives = cheatCodes[i][2];
                                break;
                            case 5:
                                levelNumber = cheatCodes[i][2];
                                break;
                            case 6:
                                // The shown count 0 to 8 maps back to maxLevel 49 to 57.
                                maxLevel = cheatCodes[i][2] + 49;
                                break;
                            }
                        }
                        editorOpen = false;
                    }
                    if (isRuleActive(55)) {
                        changeSetting(1);
                    }
                    if (isRuleActive(60)) {
                        changeSetting(-1);
                    }
                    if (isRuleActive(95)) {
                        if (sel > 0) {
                            sel--;
                        }
                        else {
                            sel = (byte) (cheatCodes.length - 1);
                        }
                    }
                    if (isRuleActive(100)) {
                        if (sel < cheatCodes.length - 1) {
                            sel++;
                        }
                        else {
                            sel = 0;
                        }
                    }
                    applyKeyStates();
                    clearKeys();
                    return;
                }
                // The 0 key resumes only while no menu is over the paused screen.
                if (isRuleActive(40) && !EventDispatcher.menuVisible) {
                    doorDirY = 0;
                    doorDirX = 0;
                    resumeGame();
                }
                // The right softkey opens menu 6 and marks pendingExit, so leaving that menu keeps
                // the game paused.
                if (isRuleActive(50)) {
                    pendingExit = true;
                    EventDispatcher.showMenu(6);
                    EventDispatcher.menuStack.removeAllElements();
                    EventDispatcher.menuVisible = true;
                }
                // Any other key pressed since the last frame goes to the code detector once. -5,
                // the fire key's code, marks it consumed; handleCheat ignores that code anyway.
                if (!editorOpen && lastKeyPressed != -5) {
                    handleCheat(lastKeyPressed);
                    lastKeyPressed = -5;
                    applyKeyStates();
                    clearKeys();
                    return;
                }
            }
        }
        // Paths that do not return above fold this frame's key events here.
        applyKeyStates();
    }
}

/**
 * Called when the canvas is hidden; it pauses or hides the game just as the 0 key does.
 */
public void hideNotify() {
    pauseGame();
}

/**
 * Showing the canvas again does not resume; the player has to press a key.
 */
public void showNotify() {
}

/**
 * Drops held keys first so the key that resumed does not also act on the game. Unless pendingExit
 * is set, play resumes only if no menu is up, and sound is resumed in either case. All 15 text
 * areas restart their scroll.
 */
public void resumeGame() {
    clearKeys();
    if (pendingExit) {
        if (EventDispatcher.menuVisible) {
            paused = true;
            pendingExit = true;
        }
        else {
            paused = true;
            pendingExit = false;
        }
    }
    else {
        if (EventDispatcher.menuVisible) {
            paused = true;
        }
        else {
            paused = false;
        }
        EventDispatcher.resumeSound();
    }
    for ( int i = 14; i > -1; i--) {
        spriteOffsets[i * 3 + 2] = 0;
    }
}

/**
 * During play (no menu, not the preview) the game is paused. Otherwise hidden is set, and the
 * preview gets its menu shown. Sound is stopped unless settings[1] is 1 or the player reports
 * state 0 or 3; in those cases it is suspended.
 */
public void pauseGame() {
    if (!EventDispatcher.menuVisible && state != 6) {
        paused = true;
    }
    else {
        hidden = true;
        if (state == 6) {
            EventDispatcher.menuVisible = true;
        }
    }
    for ( int i = 14; i > -1; i--) {
        spriteOffsets[i * 3 + 2] = 0;
    }
    if (EventDispatcher.settings[1] != 1 && EventDispatcher.getPlayerState(0) != 0
            && EventDispatcher.getPlayerState(0) != 3) {
        EventDispatcher.stopSound();
    }
    else {
        EventDispatcher.suspendSound();
    }
}

public void run() {
    // Each frame reads input first, then updates unless paused, then repaints and waits for paint
    // to finish, so a frame's input and update are both done before it is drawn.
    while (running) {
        handleInput();
        if (!paused) {
            updateState();
        }
        try {
            repaint();
            serviceRepaints();
        }
        catch (Exception caught) {
        }
        // Frame time of 75 ms
        long elapsed = System.currentTimeMillis() - lastFrameTime;
        // A frame that took 30 ms sleeps for 45; a frame over 75 ms runs the next one at once.
        if (elapsed < 75L) {
            try {
                Thread.sleep(75L - elapsed);
            }
            catch (Exception caught) {
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }
    // On exit any fresh logical press is demoted to held.
    for ( int i = 0; i < keyCount; i++) {
        int id = findRuleIndex(keyMapping[i][0]);
        if (keyStates[id] == 5) {
            keyStates[id] = 10;
        }
    }
}

/**
 * Only the statics change; door, ball and text-area positions computed earlier keep their values
 * until layoutDoors, state entry or paint sets them again.
 */
public void sizeChanged( int width, int height) {
    screenWidth = width;
    screenHeight = height;
}

/**
 * Work for a load job, numbered like the states that start it. Each case sets loader.progress,
 * which updateState and paint read from the loop thread.
 */
public void loadResources( int task) {
    switch (task) {
    case 1: {
        EventDispatcher.initialize();
        // The locale may be null and is passed on as is; otherwise it is upper-cased first.
        String property = System.getProperty("microedition.locale");
        if (property != null) {
            property = property.toUpperCase();
        }
        EventDispatcher.setLocale(property);
        EventDispatcher.loadStrings();
        break;
    }
    default:
        break;
    }
    switch (task) {
    case 1:
        // The progress steps drive the startup bar: fonts, text areas and menus, images, saved
        // progress, then data.
        loader.progress = 0;
        loadFonts();
        loader.progress = 20;
        setupSprites();
        menuText = EventDispatcher.getString(93) + " " + EventDispatcher.getString(47);
        loader.progress = 40;
        EventDispatcher.menuItems[1][10] = -1;
        EventDispatcher.menuItems[1][14] = -1;
        loader.progress = 50;
        loadPreloadImagesA();
        loader.progress = 60;
        if (EventDispatcher.hasRecord(1)) {
            loadProgress();
        }
        // A saved level id outside 50 to 57 falls back to the first level.
        if (levelIndex < 50 || levelIndex > 57) {
            levelIndex = 50;
        }
        loader.progress = 65;
        EventDispatcher.loadData();
        loader.progress = 75;
        loader.progress = 85;
        EventDispatcher.finishLoading();
        loader.progress = 99;
        break;
    case 6:
        loader.progress = 0;
        // The preview uses the loaded image itself as the field. Locked levels load nothing, and
        // paint shows the locked panel instead.
        if (selectedIndex <= maxLevel) {
            loadImage(selectedIndex, true);
            backBuffer = tileBuffer;
            tileBuffer = null;
        }
        busy = false;
        loader.progress = 100;
        break;
    case 12:
    case 15:
        loader.progress = 0;
        // States 12 and 15 show the finished level, whose id was kept in previousLevel.
        loadImage(previousLevel, true);
        backBuffer = tileBuffer;
        tileBuffer = null;
        busy = false;
        loader.progress = 100;
        break;
    case 13:
        loader.progress = 0;
        // startLevel must run first: it may reset levelIndex and sets the difficulty. layoutDoors
        // then reads gameMode, and loadImage reads levelIndex.
        startLevel(gameMode);
        layoutDoors();
        // Palette and mask come from image 9, the same id paint draws as the ball, so the revealed
        // footprint matches the ball's shape.
        paletteB = loadPalette(9);
        maskB = loadMask(9);
        loadPreloadImagesB();
        loadImage(levelIndex, true);
        // A fresh scratch image and field image are made for each level, and resetBuffer then
        // draws the unpainted pattern into the new field.
        spriteImage = Image.createImage(31, 31);
        spriteGraphics = spriteImage.getGraphics();
        backBuffer = Image.createImage(280, 280);
        backGraphics = backBuffer.getGraphics();
        resetBuffer();
        infoScreen = false;
        // Progress is saved once the level is built, so a restart resumes at this level.
        saveProgress();
        loader.progress = 99;
        break;
    default:
        break;
    }
}
}
