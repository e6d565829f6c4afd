/*
 * Starts the MIDlet, answers the optional sound question, and checks the selection and submenu
 * keys of the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet loads, shows the sound question and reaches the main menu by keys.
 */
public class StartTest {

    @Test
    public void soundQuestionLeadsToMainMenu() {
        Emulator.start();
        assertEquals(360, GameCanvas.screenWidth);
        assertEquals(640, GameCanvas.screenHeight);
        // Menu 12 shows only on some starts; a -6 press dismisses it so that menu 0 follows.
        if (EventDispatcher.currentMenu == 12) {
            Emulator.press( -6);
        }
        Emulator.waitFor( () -> EventDispatcher.currentMenu == 0);
        assertTrue(EventDispatcher.menuVisible);
        assertEquals(0, EventDispatcher.selectedItem);
        // A -2 press raises selectedItem by one and a -1 press lowers it again.
        Emulator.press( -2);
        assertEquals(1, EventDispatcher.selectedItem);
        Emulator.press( -1);
        assertEquals(0, EventDispatcher.selectedItem);
        Emulator.press( -5);
        assertEquals(16, EventDispatcher.currentMenu);
        Emulator.press( -7);
        assertEquals(0, EventDispatcher.currentMenu);
    }
}
