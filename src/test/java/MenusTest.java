/*
 * Drives the shared emulated MIDlet with Emulator's key taps and checks menu numbers, canvas
 * states and flags after each step. Every test starts from Emulator.mainMenu or Emulator.startRun,
 * so it does not depend on where an earlier test left the screen. As in ExitTest, -5 is fire, -6
 * the left softkey and -7 the right softkey; -2 moves the highlight down, and 48 is the 0 key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The jobs reached through EventDispatcher's menus: level preview, high scores, options, exit, the
 * in-game menu, pause, interruption and the value editor.
 */
public class MenusTest {

    @Test
    public void levelPreviewBrowsesAndReturns() {
        GameCanvas canvas = Emulator.mainMenu();
        // One down reaches the levels item, whose action 3 sets selectedIndex to 50, hides the
        // menu and switches to state 6.
        Emulator.press( -2);
        Emulator.press( -5);
        Emulator.waitFor( () -> canvas.state == 6 && !canvas.busy);
        assertFalse(EventDispatcher.menuVisible);
        Emulator.press( -4);
        Emulator.waitFor( () -> !canvas.busy);
        // One -4 takes the preview from 50 to 51; two -3 then end on 50, not below it.
        assertEquals(51, canvas.selectedIndex);
        Emulator.press( -3);
        Emulator.waitFor( () -> !canvas.busy);
        Emulator.press( -3);
        assertEquals(50, canvas.selectedIndex);
        Emulator.press( -7);
        assertEquals(3, canvas.state);
        assertTrue(EventDispatcher.menuVisible);
        assertEquals(0, EventDispatcher.currentMenu);
    }

    @Test
    public void highScoresClearOnlyWhenConfirmed() {
        GameCanvas canvas = Emulator.mainMenu();
        canvas.hiscore[1] = 1200;
        canvas.hiscorelevel[1] = 2;
        // Two downs reach high scores, which opens menu 7; its items are all plain text, so
        // nothing is highlighted.
        Emulator.press( -2);
        Emulator.press( -2);
        Emulator.press( -5);
        assertEquals(7, EventDispatcher.currentMenu);
        // While a score is set, fire asks the clear question (menu 14), and its right softkey
        // returns with the score kept.
        Emulator.press( -5);
        assertEquals(14, EventDispatcher.currentMenu);
        Emulator.press( -7);
        assertEquals(7, EventDispatcher.currentMenu);
        assertEquals(1200, canvas.hiscore[1]);
        Emulator.press( -5);
        // The left softkey runs action 13, which zeroes all three modes' scores and levels, saves,
        // and shows menu 7 again.
        Emulator.press( -6);
        assertEquals(7, EventDispatcher.currentMenu);
        assertEquals(0, canvas.hiscore[1]);
        assertEquals(0, canvas.hiscorelevel[1]);
        // With every score at 0 there is nothing to clear.
        Emulator.press( -5);
        assertEquals(7, EventDispatcher.currentMenu);
        Emulator.press( -7);
        assertEquals(0, EventDispatcher.currentMenu);
    }

    @Test
    public void optionsSwitchSoundAndHideTheOtherSettings() {
        Emulator.mainMenu();
        // The switch flips whatever an earlier test left, so the start value is read first.
        int sound = EventDispatcher.settings[2];
        for ( int i = 0; i < 3; i++) {
            Emulator.press( -2);
        }
        // Three downs reach options, whose first item is the sound switch, action 17, flipping
        // settings[2].
        Emulator.press( -5);
        assertEquals(1, EventDispatcher.currentMenu);
        assertEquals(0, EventDispatcher.selectedItem);
        Emulator.press( -5);
        assertEquals(1 - sound, EventDispatcher.settings[2]);
        // The test expects two more downs to stop on item 1, the back item.
        Emulator.press( -2);
        Emulator.press( -2);
        assertEquals(1, EventDispatcher.selectedItem);
        Emulator.press( -7);
        assertEquals(0, EventDispatcher.currentMenu);
    }

    @Test
    public void inGameMenuResumesOrLeavesTheRun() {
        // The right softkey on the ready screen, state 8, pauses and opens the in-game menu 6; its
        // right softkey resumes the run.
        GameCanvas canvas = Emulator.startRun();
        Emulator.press( -7);
        assertTrue(canvas.paused);
        assertEquals(6, EventDispatcher.currentMenu);
        Emulator.press( -7);
        assertFalse(EventDispatcher.menuVisible);
        assertFalse(canvas.paused);
        assertEquals(8, canvas.state);
        Emulator.press( -7);
        // Down to the main menu item, action 4: it saves record 1, unpauses and goes to state 3
        // with menu 0.
        Emulator.press( -2);
        Emulator.press( -5);
        assertEquals(3, canvas.state);
        assertFalse(canvas.paused);
        assertEquals(0, EventDispatcher.currentMenu);
        assertTrue(EventDispatcher.hasRecord(1));
    }

    @Test
    public void pauseHoldsPlayAndItsMenuReturnsToIt() {
        GameCanvas canvas = Emulator.startRun();
        // Fire turns the ready screen into state 7, where the 0 key pauses play.
        Emulator.press( -5);
        assertEquals(7, canvas.state);
        Emulator.press(48);
        assertTrue(canvas.paused);
        Emulator.press( -7);
        assertEquals(6, EventDispatcher.currentMenu);
        // Closing the in-game menu keeps that pause; another 0 press lifts it.
        Emulator.press( -7);
        assertFalse(EventDispatcher.menuVisible);
        assertTrue(canvas.paused);
        Emulator.press(48);
        assertFalse(canvas.paused);
        assertEquals(7, canvas.state);
    }

    @Test
    public void interruptionHidesTheMenuUntilZero() {
        GameCanvas canvas = Emulator.mainMenu();
        // While hidden is set, fire on the main menu does not open the mode menu 16.
        canvas.hideNotify();
        assertTrue(canvas.hidden);
        Emulator.press( -5);
        assertEquals(0, EventDispatcher.currentMenu);
        assertTrue(canvas.hidden);
        Emulator.press(48);
        assertFalse(canvas.hidden);
        assertTrue(EventDispatcher.menuVisible);
    }

    @Test
    public void valueEditorChangesValuesWithinBoundsAndApplies() {
        GameCanvas canvas = Emulator.startRun();
        Emulator.press(48);
        // Keys that are not the hidden code leave the editor shut.
        int keys[] = { 49, 50, 51, -1, -2, 52, 53 };
        for ( int i = 0; i < keys.length; i++) {
            Emulator.press(keys[i]);
        }
        assertFalse(GameCanvas.editorOpen);
        int score = canvas.score;
        // The editor is opened through its static fields, on row 0, with rows 1, 3 and 4 set to 0,
        // 1 and 8.
        GameCanvas.sel = 0;
        GameCanvas.cheatCodes[1][2] = 0;
        GameCanvas.cheatCodes[3][2] = 1;
        GameCanvas.cheatCodes[4][2] = 8;
        GameCanvas.editorOpen = true;
        // One -4 steps to row 1, and -1 takes its value from 0 to 5000.
        Emulator.press( -4);
        Emulator.press( -1);
        assertEquals(5000, GameCanvas.cheatCodes[1][2]);
        Emulator.press( -4);
        Emulator.press( -4);
        // Row 3 stays at 1 under -2, and row 4 stays at 8 under -1.
        Emulator.press( -2);
        assertEquals(1, GameCanvas.cheatCodes[3][2]);
        Emulator.press( -4);
        Emulator.press( -1);
        assertEquals(8, GameCanvas.cheatCodes[4][2]);
        // The right softkey shuts the editor without changing the score; the left softkey applies
        // it, giving score 5000 and level number 8.
        Emulator.press( -7);
        assertFalse(GameCanvas.editorOpen);
        assertEquals(score, canvas.score);
        GameCanvas.editorOpen = true;
        Emulator.press( -6);
        assertFalse(GameCanvas.editorOpen);
        assertEquals(5000, canvas.score);
        assertEquals(8, canvas.levelNumber);
        assertTrue(canvas.paused);
    }
}
