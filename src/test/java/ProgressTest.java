/*
 * Saves progress inside Emulator.hold, wipes the fields, loads them back and then starts a run,
 * checking that the stored values return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The run and the high scores go to record 1 of the emulator's record store and come back from it,
 * and the next run goes on from them.
 */
public class ProgressTest {

    @Test
    public void savedRunComesBackAndGoesOn() throws Exception {
        GameCanvas canvas = Emulator.mainMenu();
        // With no record 1 yet, the defaults are maxLevel 49 and levelIndex 50.
        assertFalse(EventDispatcher.hasRecord(1));
        assertEquals(49, canvas.maxLevel);
        assertEquals(50, canvas.levelIndex);
        Emulator.hold( () -> {
            canvas.hiscore[2] = 900;
            canvas.hiscorelevel[2] = 4;
            canvas.score = 4321;
            canvas.levelIndex = 53;
            canvas.maxLevel = 53;
            canvas.lives = 3;
            canvas.saveProgress();
            // Two saves still leave one record, because writeRecord adds records only while there
            // are fewer than the id, then overwrites.
            canvas.saveProgress();
            canvas.hiscore[2] = 0;
            canvas.hiscorelevel[2] = 0;
            canvas.score = 0;
            canvas.levelIndex = 50;
            canvas.maxLevel = 49;
            canvas.lives = 0;
            // After the wipe, every value asserted below can only have come from the record.
            canvas.loadProgress();
        });
        assertEquals(1, EventDispatcher.store.getNumRecords());
        assertEquals(900, canvas.hiscore[2]);
        assertEquals(4, canvas.hiscorelevel[2]);
        assertEquals(53, canvas.maxLevel);
        // The new run starts from the saved level 53, score 4321 and 3 lives.
        Emulator.startRun();
        assertEquals(53, canvas.levelIndex);
        assertEquals(4321, canvas.score);
        assertEquals(3, canvas.lives);
        assertTrue(EventDispatcher.hasRecord(1));
    }
}
