import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. It starts the canvas, and holds what the canvas shares with the rest of the phone:
 * strings, random numbers, the record store, the menus and the sounds. Its members are static
 * because GameCanvas and QueuedEventPump reach them without a reference.
 */
public class EventDispatcher
        extends MIDlet {
    /**
     * The running MIDlet, under the two names its callers use.
     */
    static EventDispatcher instance;
    static EventDispatcher midlet;
    GameCanvas canvas = null;

    /**
     * Colours by role, as GameCanvas reads them: 0 bar text, 1 box text, 2 box text outline, 4
     * loading background, 5 / 6 locked level and stripes, 7 / 8 / 9 title bar and its two lines,
     * 10 title text, 11 / 13 bottom bar and its frame, 12 / 14 message box and its frame, 16 / 17
     * the field's two frames, 20-24 the splash backgrounds.
     */
    int colors[] = {
        0xffffff, 0xffffff, 0x000000, 0x000000, 0x101830,
        0x404040, 0x606060, 0x183060, 0x80a0e0, 0x081020,
        0xffffff, 0x305080, 0x906010, 0x000000, 0xffc040,
        0x000000, 0xffffff, 0x000000, 0x000000, 0x000000,
        0x000000, 0x000000, 0x000000, 0x000000, 0x000000,
    };

    /**
     * Null until initialize runs, so randomRange works only after the first loading step.
     */
    static Random random;
    /**
     * Null until loadStrings has filled a whole table. getString treats null as "no strings yet".
     */
    static Hashtable strings = null;
    /**
     * Upper-case language code whose /lang/<code>.txt strings file loadStrings reads.
     */
    static String language = "EN";

    /**
     * Opened once by initialize and stays null if opening failed. hasRecord's catch then answers
     * false.
     */
    static RecordStore store;
    /**
     * The record reader and writer below are shared, so only one record is read or written at a
     * time.
     */
    static DataInputStream input;
    static DataOutputStream output;
    static ByteArrayOutputStream outputBuffer;

    /**
     * [0] and [1] are items 2 and 3 of the options menu, which the game hides; [2] == 1 turns
     * sound on.
     */
    static int settings[] = new int[3];

    static boolean menuVisible = false;
    /**
     * Indexes both menuItems and menuHeads, so it must name a row that is not null in each.
     */
    static int currentMenu = 0;
    /**
     * Item under the highlight, or -1 when the menu has no selectable item.
     */
    static int selectedItem = -1;
    /**
     * Per menu number, four ints an item: label string id, menu it opens (-1 none), 102 when
     * selectable (0 plain text, -1 hidden) and the action it runs (-1 none).
     */
    static int menuItems[][] = {
        // 0 main menu: new game, levels, high scores, options, exit
        { 101, 16, 102, -1, 102, -1, 102, 3, 103, 7, 102, -1, 104, 1, 102, -1, 105, 2, 102, -1 },
        // 1 options: sound switch, back, and the two switches of settings[0] and [1]
        { 106, -1, 102, 17, 120, -1, 102, 1, 0, -1, 102, 15, 0, -1, 102, 16 },
        // 2 exit?
        { 108, -1, 0, -1 },
        null, null, null,
        // 6 in-game menu: go on, main menu
        { 109, -1, 102, 2, 114, -1, 102, 4 },
        // 7 high scores of modes 0, 1 and 2
        { 16, -1, 0, -1, 18, -1, 0, -1, 17, -1, 0, -1 },
        null, null, null, null,
        // 12 sound on?
        { 115, -1, 0, -1 },
        null,
        // 14 clear the high scores?
        { 116, -1, 0, -1 },
        null,
        // 16 game mode 0, 1 or 2
        { 16, -1, 102, 14, 18, -1, 102, 14, 17, -1, 102, 14 },
    };
    /**
     * Per menu number: title string id, left and right softkey labels (see paintSoftkeys).
     */
    static int menuHeads[][] = {
        { 90, 1, -1 }, { 104, 1, 0 }, { 105, 2, 3 }, null, null, null, { 90, 1, 0 },
        { 103, 4, 0 }, null, null, null, null, { 106, 2, 3 }, null, { 103, 2, 3 }, null,
        { 101, 1, 0 },
    };
    /**
     * Menus to go back to, most recent last.
     */
    static Vector menuStack = new Vector();

    /**
     * Players by sound id: 1 menu tune, 5 level complete, 6 last ball lost, 7 door bounce, 8
     * pickup, 9 ball lost.
     */
    static Player players[] = new Player[10];
    /**
     * Id of the sound started last, or -1.
     */
    static int currentSound = -1;
    /**
     * While set, QueuedEventPump holds the queue and keeps the current sound stopped.
     */
    static boolean suspended = false;

    public EventDispatcher() {
        instance = this;
        midlet = this;
    }

    /**
     * The first call builds the canvas and starts its game loop; later calls, after pauseApp, find
     * it running.
     */
    public void startApp() {
        // startApp runs again after every pauseApp. Without this return a second canvas and game
        // thread would start.
        if (canvas != null) {
            return;
        }
        canvas = new GameCanvas(this);
        // The canvas gets this same array rather than a copy, so a colour changed on either side
        // is seen by both.
        canvas.colors = colors;
        // State 1 comes first, because its paint reads the loader that setState starts.
        canvas.setState(1);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.gameThread = new Thread(canvas);
        canvas.gameThread.start();
    }

    public void pauseApp() {
    }

    public void destroyApp( boolean unconditional) {
        canvas.running = false;
        stopSound();
        notifyDestroyed();
    }

    /**
     * First step of loading: the random source, the fonts and the record store.
     */
    static void initialize() {
        random = new Random();
        // Uses instance.canvas, so initialize must run after startApp has built the canvas. Index
        // 0 is the default font and 1 the bold one.
        instance.canvas.fonts = new Font[] {
            Font.getDefaultFont(),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        };
        try {
            // The true flag creates the store on first run. A failure is swallowed and the game
            // runs without saved progress.
            store = RecordStore.openRecordStore("progress", true);
        }
        catch (RecordStoreException caught) {
        }
    }

    /**
     * Takes the language of the locale (such as "DE" of "DE-DE") where a strings file exists for
     * it, and English otherwise.
     */
    static void setLocale( String locale) {
        // Reset first, so a later call with an unknown locale goes back to English instead of
        // keeping the last language.
        language = "EN";
        // Only the first two characters are used, in the case given: "DE-DE" looks for
        // /lang/DE.txt.
        if (locale != null && locale.length() >= 2
                && instance.getClass().getResourceAsStream("/lang/" + locale.substring(0, 2) + ".txt") != null) {
            language = locale.substring(0, 2);
        }
    }

    /**
     * Reads the language's strings file: one "id=text" a line.
     */
    static void loadStrings() {
        Hashtable table = new Hashtable();
        try {
            InputStream is = instance.getClass().getResourceAsStream("/lang/" + language + ".txt");
            // A missing file gives a null stream, and the reader throws NullPointerException on
            // it. strings then becomes an empty table and every lookup gives "".
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            // A "\r" left before "\n" is removed by trim() in addString's caller.
            for ( int c = reader.read(); c != -1; c = reader.read()) {
                if (c != '\n') {
                    line.append( (char) c);
                    continue;
                }
                addString(table, line.toString().trim());
                line.setLength(0);
            }
            // The last line counts even without a trailing newline.
            addString(table, line.toString().trim());
            reader.close();
        }
        catch (Exception caught) {
        }
        // Also set after a failure, keeping the lines read before it. The table is published only
        // once it is filled.
        strings = table;
    }

    static void addString( Hashtable table, String line) {
        // Lines with no '=' or with '=' first are skipped. "90=Door Ball" stores "Door Ball" under
        // 90, and later '=' signs stay in the text.
        int split = line.indexOf('=');
        if (split > 0) {
            // A non-numeric id throws NumberFormatException, and loadStrings stops there with the
            // lines read so far.
            table.put(new Integer(Integer.parseInt(line.substring(0, split))), line.substring(split + 1));
        }
    }

    /**
     * Returns "" for an unknown id and before loadStrings, because state 1 paints while it loads.
     */
    static String getString( int id) {
        Object text = strings == null ? null : strings.get(new Integer(id));
        return text == null ? "" : (String) text;
    }

    /**
     * Creates the sound players. A sound that cannot be played, as on a machine with no audio
     * device, is left out and stays silent.
     */
    static void loadData() {
        // These ids must stay below players.length, which is 10.
        int ids[] = { 1, 5, 6, 7, 8, 9 };
        for ( int i = 0; i < ids.length; i++) {
            try {
                // A missing file or an unsupported format throws, and the slot stays null.
                // applyEvent and stopSound skip null slots.
                players[ids[i]] = Manager.createPlayer(
                        instance.getClass().getResourceAsStream("/sounds/" + ids[i] + ".wav"), "audio/x-wav");
            }
            catch (Throwable caught) {
            }
        }
    }

    /**
     * Last step of loading: the sound queue starts taking sounds.
     */
    static void finishLoading() {
        new QueuedEventPump().start();
    }

    /**
     * Record ids start at 1, and writeRecord adds them in order, so a count of at least id means
     * record id exists. With one record, id 1 gives true and id 2 gives false.
     */
    static boolean hasRecord( int id) {
        try {
            return store.getNumRecords() >= id;
        }
        catch (Exception caught) {
            return false;
        }
    }

    static void openRecordForRead( int id) throws RecordStoreException {
        // Throws when record id does not exist, so callers check hasRecord first.
        input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
    }

    static void beginRecordWrite() {
        // A fresh buffer each time, so bytes of an earlier save are not written again.
        outputBuffer = new ByteArrayOutputStream();
        output = new DataOutputStream(outputBuffer);
    }

    /**
     * Stores what was written since beginRecordWrite as record id, adding records until it exists.
     */
    static void writeRecord( int id) throws RecordStoreException {
        byte data[] = outputBuffer.toByteArray();
        // On an empty store, id 1 adds one copy as record 1, and setRecord then writes the same
        // bytes. Saving twice still leaves one record.
        while (store.getNumRecords() < id) {
            store.addRecord(data, 0, data.length);
        }
        store.setRecord(id, data, 0, data.length);
    }

    /**
     * A number from lo to hi, both included.
     */
    static int randomRange( int lo, int hi) {
        // hi must not be below lo, because nextInt throws for a bound of 0 or less. (-1, 1) gives
        // nextInt(3) and so -1, 0 or 1.
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Breaks text, from index start, at spaces into lines no wider than width. A word wider than
     * width gets a line of its own.
     */
    static String[] wrapText( String text, Font font, int width, int start) {
        Vector lines = new Vector();
        String line = "";
        int from = start;
        while (from < text.length()) {
            int space = text.indexOf(' ', from);
            // Without a further space the word runs to the end of the text.
            int end = space < 0 ? text.length() : space;
            String word = text.substring(from, end);
            // A line breaks only when it already holds a word, so a word wider than width still
            // lands on a line by itself.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            }
            else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            // Steps past the space. After the last word, from is text.length() + 1 and the loop
            // ends.
            from = end + 1;
        }
        // The result never has zero lines: an empty text, or a start at or past its end, gives one
        // empty line.
        lines.addElement(line);
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Opens menu n with its first selectable item highlighted. The main menu is the root, so
     * opening it forgets the way back.
     */
    static void showMenu( int n) {
        if (n == 0) {
            menuStack.removeAllElements();
        }
        currentMenu = n;
        // Cleared before moving down, so the search starts at item 0. A menu with no selectable
        // item, like 2, 7, 12 or 14, keeps -1.
        selectedItem = -1;
        moveSelection(1);
    }

    static void menuUp() {
        moveSelection( -1);
    }

    static void menuDown() {
        moveSelection(1);
    }

    /**
     * Moves the highlight to the next selectable item in direction dir, passing over hidden and
     * plain text items, and stays put at either end.
     */
    static void moveSelection( int dir) {
        int items[] = menuItems[currentMenu];
        // Four ints an item, so length >> 2 is the item count: menu 0 has 20 ints and 5 items. The
        // search starts next to the current item and stops at either end without wrapping.
        for ( int i = selectedItem + dir; i >= 0 && i < (items.length >> 2); i += dir) {
            if (items[i * 4 + 2] == 102) {
                selectedItem = i;
                return;
            }
        }
    }

    /**
     * Opens the highlighted item's menu, remembering this one, or runs its action.
     */
    static void menuSelect() {
        if (selectedItem < 0) {
            return;
        }
        int items[] = menuItems[currentMenu];
        if (items[selectedItem * 4 + 1] >= 0) {
            // Pushed before opening, so menuBack comes back here. Opening menu 0 clears the stack
            // again.
            menuStack.addElement(new Integer(currentMenu));
            showMenu(items[selectedItem * 4 + 1]);
        }
        else {
            menuAction(items[selectedItem * 4 + 3]);
        }
    }

    static void menuBack() {
        if (!menuStack.isEmpty()) {
            int menu = ( (Integer) menuStack.lastElement()).intValue();
            // Popped before showMenu, which never pushes, so each back step shortens the stack by
            // one.
            menuStack.removeElementAt(menuStack.size() - 1);
            showMenu(menu);
        }
    }

    static void menuAction( int n) {
        GameCanvas game = instance.canvas;
        switch (n) {
        case 1:
            menuBack();
            break;
        case 2:
            menuVisible = false;
            game.resumeGame();
            break;
        case 3:
            // The level preview opens at 50. MenusTest expects it back at 50 after one step each
            // way.
            game.selectedIndex = 50;
            menuVisible = false;
            game.setState(6);
            break;
        case 4:
            // Saved before leaving. paused and pendingExit are cleared so that state 3 is not held
            // by a run left behind.
            game.saveProgress();
            game.paused = false;
            game.pendingExit = false;
            game.setState(3);
            showMenu(0);
            break;
        case 11:
            game.setState(5);
            break;
        case 12:
            showMenu(14);
            break;
        case 13:
            for ( int i = 0; i < 3; i++) {
                game.hiscore[i] = 0;
                game.hiscorelevel[i] = 0;
            }
            // Saved at once, so the cleared scores stay cleared after a restart.
            game.saveProgress();
            showMenu(7);
            break;
        case 14:
            // The item index is the mode, which holds while all three items of menu 16 stay
            // selectable and in mode order.
            game.gameMode = selectedItem;
            menuVisible = false;
            game.setState(13);
            break;
        case 15:
        case 16:
        case 17:
            // The three switches of the options menu, settings[0] to [2].
            settings[n - 15] = 1 - settings[n - 15];
            break;
        case 18:
            settings[2] = 1;
            // The menu tune starts as soon as sound is switched on.
            playSound(1);
            showMenu(0);
            break;
        case 19:
            settings[2] = 0;
            showMenu(0);
            break;
        case 20:
            showMenu(0);
            break;
        }
    }

    /**
     * Draws the current menu like the value editor: background, logo, the title bar from y 80 and
     * one bar an item below it, the highlighted one in the message box colours.
     */
    static void paintMenu( Graphics g) {
        GameCanvas game = instance.canvas;
        int h = game.menuHeight;
        int items[] = menuItems[currentMenu];
        game.drawFullBackground(g, 30);
        game.drawImageAt(g, 2, ( (GameCanvas.screenWidth >> 1) - 69), 0);
        // drawClippedText and drawOutlinedText place text 6 px below its area's top, so each area
        // starts 3 px above its bar and is 9 px taller than the text.
        g.setColor(game.colors[7]);
        g.fillRect(0, 80, GameCanvas.screenWidth, h + 6);
        // spriteRects holds six shorts an area, with +1 the top and +3 the height. Area 4 is the
        // title, placed 3 px above the bar at 80.
        GameCanvas.spriteRects[4 * 6 + 1] = 77;
        GameCanvas.spriteRects[4 * 6 + 3] = (short) (h + 9);
        game.drawSpriteText(getString(menuHeads[currentMenu][0]), 4, game.menuFont, g, 3, 4, game.colors[10],
                game.colors[13]);
        // With h = 16, the first item bar is at 112 and each next one is h + 12 = 28 px lower.
        int y = 80 + 2 * h;
        int area = 8;
        // Only areas 8 to 12 exist for items, so at most five items are drawn.
        for ( int i = 0; i < (items.length >> 2) && area <= 12; i++) {
            // Hidden items take no area. Plain text items are drawn but never highlighted.
            if (items[i * 4 + 2] == -1) {
                continue;
            }
            String text = getString(items[i * 4]);
            int action = items[i * 4 + 3];
            // The switch items show string 118 when their setting is 1 and 119 otherwise.
            if (action >= 15 && action <= 17) {
                text = text + ": " + getString(settings[action - 15] == 1 ? 118 : 119);
            }
            // Item i of menu 7 is mode i, in the same label order as menu 16.
            if (currentMenu == 7) {
                text = text + ": " + game.hiscore[i] + " (" + getString(56) + " " + game.hiscorelevel[i] + ")";
            }
            boolean selected = i == selectedItem;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(game.colors[selected ? 14 : 13]);
            // One pixel larger above and below than the bar drawn next, which leaves a frame line
            // in colour 13 or 14.
            g.fillRect(0, y - 1, GameCanvas.screenWidth, h + 8);
            g.setColor(game.colors[selected ? 12 : 11]);
            g.fillRect(0, y, GameCanvas.screenWidth, h + 6);
            GameCanvas.spriteRects[area * 6 + 1] = (short) (y - 3);
            GameCanvas.spriteRects[area * 6 + 3] = (short) (h + 9);
            game.drawSpriteText(text, area, game.menuFont, g, 3, 4, game.colors[selected ? 1 : 0],
                    game.colors[selected ? 2 : 13]);
            y = y + h + 12;
            area++;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintSoftkeys(g, menuHeads[currentMenu][1], menuHeads[currentMenu][2]);
    }

    /**
     * Bottom bar with the softkey labels: -1 none, 0 back, 1 OK, 2 yes, 3 no, 4 clear (strings 120
     * to 124).
     */
    static void paintSoftkeys( Graphics g, int left, int right) {
        GameCanvas game = instance.canvas;
        int h = game.bodyHeight;
        // The bar is h + 4 tall at the screen's foot. Label i is string 120 + i.
        int y = GameCanvas.screenHeight - h - 4;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(game.colors[7]);
        g.fillRect(0, y, GameCanvas.screenWidth, h + 4);
        g.setColor(game.colors[8]);
        g.drawLine(0, y, GameCanvas.screenWidth, y);
        if (left >= 0) {
            GameCanvas.drawOutlinedText(g, getString(120 + left), 4, y - 1, game.bodyFont, 4, 3, game.colors[10],
                    game.colors[13]);
        }
        if (right >= 0) {
            String text = getString(120 + right);
            // Right-aligned with a 4 px margin, measured in the font it is drawn with.
            GameCanvas.drawOutlinedText(g, text, GameCanvas.screenWidth - 4 - game.bodyFont.stringWidth(text), y - 1,
                    game.bodyFont, 4, 3, game.colors[10], game.colors[13]);
        }
    }

    /**
     * Queues sound id for QueuedEventPump, so the game thread does not wait on the player.
     */
    static void playSound( int id) {
        QueuedEventPump.enqueue(id);
    }

    /**
     * Starts sound id while sound is on. A player error leaves the game silent and running.
     */
    static void applyEvent( int id) {
        // Checked on every call, so turning sound off stops only later sounds and leaves one
        // already playing.
        if (settings[2] == 1 && players[id] != null) {
            try {
                players[id].start();
            }
            catch (Throwable caught) {
            }
        }
    }

    static void updateAfterEvent( int id) {
        // Recorded even when nothing was started, so stopSound and getPlayerState ask about the
        // last requested sound.
        currentSound = id;
    }

    /**
     * Plays v at once, without the queue.
     */
    static void handleValue( int v) {
        // Runs on the caller's thread and can wait on the player.
        applyEvent(v);
        updateAfterEvent(v);
    }

    static void suspendSound() {
        // The flag is set before the sound stops.
        suspended = true;
        stopSound();
    }

    static void resumeSound() {
        suspended = false;
    }

    static void updateWhileSuspended() {
        stopSound();
    }

    static void stopSound() {
        if (currentSound >= 0 && players[currentSound] != null) {
            try {
                players[currentSound].stop();
            }
            catch (Throwable caught) {
            }
        }
    }

    /**
     * State of the current sound: 0 playing, 1 stopped, 3 no sound.
     */
    static int getPlayerState( int channel) {
        // Never returns 2.
        if (currentSound < 0 || players[currentSound] == null) {
            return 3;
        }
        return players[currentSound].getState() == Player.STARTED ? 0 : 1;
    }
}
