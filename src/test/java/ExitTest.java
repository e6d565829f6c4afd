import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The exit question: the right softkey goes back, fire does nothing, the left softkey ends the
 * MIDlet.
 */
public class ExitTest {

    static void openExit() {
        // Four steps down from "new game" reach exit, item 4.
        for ( int i = 0; i < 4; i++) {
            Emulator.press( -2);
        }
        Emulator.press( -5);
        assertEquals(2, EventDispatcher.currentMenu);
    }

    @Test
    public void exitEndsTheMidletOnlyOnTheLeftSoftkey() {
        GameCanvas canvas = Emulator.mainMenu();
        openExit();
        // The exit question has no selectable item, so fire has nothing to run.
        Emulator.press( -5);
        assertEquals(2, EventDispatcher.currentMenu);
        Emulator.press( -7);
        assertEquals(0, EventDispatcher.currentMenu);
        openExit();
        Emulator.press( -6);
        Emulator.waitFor( () -> !canvas.running);
        // The left softkey's exit goes through state 5, the state that menu action 11 sets.
        assertEquals(5, canvas.state);
    }
}
