import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, with the record store in
 * memory, and plays it through the canvas's own key callbacks. Every test class shares the one
 * running MIDlet, because the emulator's statics cannot be started twice.
 */
public class Emulator {
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet on the first call and waits for the sound question (menu 12).
     */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            // A memory record store makes each test JVM start empty. The system class loader lets
            // the tests read the same statics that the MIDlet uses.
            Headless.main(new String[] { "--resizableDevice", "360", "640", "--rms", "memory",
                "--appclassloader", "system", "EventDispatcher" });
            waitFor( () -> EventDispatcher.instance != null && EventDispatcher.instance.canvas != null);
            canvas = EventDispatcher.instance.canvas;
            // State 2 with menu 12 means that loading has finished and the sound question is
            // showing.
            waitFor( () -> canvas.state == 2 && EventDispatcher.currentMenu == 12);
        }
        return canvas;
    }

    /**
     * Brings the game to the main menu over state 3, answering the sound question first when it is
     * still open, whatever another test left on the screen.
     */
    static GameCanvas mainMenu() {
        start();
        if (EventDispatcher.currentMenu == 12) {
            // The left softkey answers the sound question, so menu 0 can open after it.
            press( -6);
        }
        hold( () -> {
            // These clear flags that an earlier test may have left set, which would block input or
            // hide the menu.
            canvas.hidden = false;
            canvas.pendingExit = false;
            GameCanvas.editorOpen = false;
            canvas.setState(3);
            EventDispatcher.showMenu(0);
            EventDispatcher.menuVisible = true;
        });
        return canvas;
    }

    /**
     * Starts a run in the first mode from the main menu and waits on the ready screen.
     */
    static GameCanvas startRun() {
        mainMenu();
        // Fire on "new game" opens menu 16, and a second fire picks mode 0, which leads to state
        // 13 and then the ready screen.
        press( -5);
        press( -5);
        waitFor( () -> canvas.state == 8);
        return canvas;
    }

    /**
     * Makes a change while the game loop skips updateState, so that no frame in flight overwrites
     * it.
     */
    static void hold( Runnable change) {
        canvas.paused = true;
        // Longer than one 75 ms frame, so a frame already running finishes before the change.
        pause(200);
        change.run();
        canvas.paused = false;
    }

    /**
     * Fails the test when the condition does not hold within ten seconds.
     */
    static void waitFor( Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }

    /**
     * A tap as the phone sends it; the game acts on it within the next two 75 ms frames.
     */
    static void press( int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        // 300 ms covers the two 75 ms frames a key may take to act.
        pause(300);
    }

    static void pause( long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException caught) {
        }
    }
}
