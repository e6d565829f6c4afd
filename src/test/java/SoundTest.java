import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sounds go through QueuedEventPump to the current player, only while the sound switch is on,
 * wait in the queue while the game is paused, and do not wait behind a sound that fails.
 */
public class SoundTest {

    /**
     * Puts the ball just above the bottom door, falling onto it.
     */
    static void dropOnBottomDoor( GameCanvas canvas) {
        Emulator.hold( () -> {
            // Clearing the sound first means a later wait only sees a sound started by this drop.
            EventDispatcher.currentSound = -1;
            // The ball is placed half of modes[gameMode][2] right of the door's left edge, less
            // 15, and 32 above its top.
            canvas.sx = canvas.doors[1][2] + (canvas.modes[canvas.gameMode][2] >> 1) - 15;
            canvas.sy = canvas.doors[1][3] - 32;
            canvas.velocityX = 1;
            canvas.velocityY = 1;
        });
    }

    @Test
    public void bounceSoundPlaysOnlyWhileSoundIsOn() {
        GameCanvas canvas = Emulator.startRun();
        EventDispatcher.settings[2] = 1;
        Emulator.press( -5);
        dropOnBottomDoor(canvas);
        Emulator.waitFor( () -> EventDispatcher.currentSound == 7);

        EventDispatcher.settings[2] = 0;
        dropOnBottomDoor(canvas);
        // After 500 ms the bounce has happened, but with the switch off no sound may be recorded.
        Emulator.pause(500);
        assertEquals( -1, EventDispatcher.currentSound);
    }

    @Test
    public void pauseHoldsQueuedSoundsUntilResumed() {
        GameCanvas canvas = Emulator.startRun();
        EventDispatcher.settings[1] = 1;
        EventDispatcher.currentSound = -1;
        // Key 48 pauses here, and the second press resumes.
        Emulator.press(48);
        EventDispatcher.playSound(8);
        Emulator.pause(300);
        assertEquals( -1, EventDispatcher.currentSound);
        Emulator.press(48);
        Emulator.waitFor( () -> EventDispatcher.currentSound == 8);
        assertEquals(8, canvas.state);
    }

    @Test
    public void soundThatFailsDoesNotHoldTheQueue() {
        Emulator.mainMenu();
        EventDispatcher.settings[2] = 1;
        EventDispatcher.currentSound = -1;
        // Sound 10 fails, and sound 8 must still reach the player after it.
        EventDispatcher.playSound(10);
        EventDispatcher.playSound(8);
        Emulator.waitFor( () -> EventDispatcher.currentSound == 8);
    }
}
