/*
 * Drives one game through key presses and direct writes to canvas fields, checking the canvas
 * after each stage: choosing a mode, losing a ball, clearing a level, reaching game over, then
 * starting a fresh run. Each stage waits for a particular canvas.state value before it presses on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A run from the mode menu through a lost ball, a completed level and a game over back to the
 * main menu, and the next run starting at the first level again.
 */
public class RunTest {

    @Test
    public void runPlaysThroughLevelsToGameOver() {
        GameCanvas canvas = Emulator.mainMenu();
        Emulator.press( -5);
        Emulator.press( -2);
        Emulator.press( -5);
        Emulator.waitFor( () -> canvas.state == 8);
        assertEquals(1, canvas.gameMode);
        assertEquals(13, canvas.doors[0][0]);
        assertEquals(12, canvas.doors[2][0]);
        assertEquals(50, canvas.levelIndex);
        assertEquals(1, canvas.levelNumber);
        int field[] = new int[2];
        // getRGB with width 1, height 2 and scan length 1 puts pixel (0,0) in field[0] and pixel
        // (0,1) in field[1]; the mask drops the alpha byte before the comparison with colors.
        canvas.backBuffer.getRGB(field, 0, 1, 0, 0, 1, 2);
        assertEquals(canvas.colors[6], field[0] & 0xffffff);
        assertEquals(canvas.colors[5], field[1] & 0xffffff);
        int doorTop = canvas.doors[2][3];
        Emulator.press( -1);
        assertTrue(canvas.doors[2][3] < doorTop);

        Emulator.press( -5);
        Emulator.waitFor( () -> canvas.state == 7 && canvas.paintedCount > 0);
        int lives = canvas.lives;
        Emulator.hold( () -> canvas.sx = 1000);
        Emulator.waitFor( () -> canvas.state == 8);
        assertEquals(lives - 1, canvas.lives);
        assertEquals(3, canvas.exitSide);

        Emulator.press( -5);
        // Setting paintedCount to goalPercent times 784 reaches state 11 without the level being
        // played.
        Emulator.hold( () -> canvas.paintedCount = canvas.goalPercent * 784);
        Emulator.waitFor( () -> canvas.state == 11);
        Emulator.waitFor( () -> !canvas.busy);
        Emulator.press( -5);
        // State 12 appears only on some runs; when it does, it needs its own wait and press before
        // play returns to state 8.
        if (canvas.state == 12) {
            Emulator.waitFor( () -> !canvas.busy);
            Emulator.press( -5);
        }
        Emulator.waitFor( () -> canvas.state == 8);
        assertEquals(51, canvas.levelIndex);
        assertEquals(50, canvas.maxLevel);

        Emulator.press( -5);
        // With one life left, losing the ball ends the game in state 10.
        Emulator.hold( () -> {
            canvas.lives = 1;
            canvas.sx = 1000;
        });
        Emulator.waitFor( () -> canvas.state == 10);
        assertEquals(EventDispatcher.getString(88), canvas.statusText);
        Emulator.press( -5);
        if (canvas.state == 15) {
            Emulator.waitFor( () -> !canvas.busy);
            Emulator.press( -5);
        }
        Emulator.waitFor( () -> canvas.state == 3 && EventDispatcher.currentMenu == 0);

        // Two presses from the main menu start the next run.
        Emulator.press( -5);
        Emulator.press( -5);
        Emulator.waitFor( () -> canvas.state == 8);
        assertEquals(50, canvas.levelIndex);
        assertEquals(5, canvas.lives);
        assertNotNull(canvas.tileBuffer);
    }
}
