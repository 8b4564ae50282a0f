/*
 * Skips the opening dialog of a new game with the right soft key. It checks that the chapter still
 * moves from 0 to 1, because the tags of the skipped lines still run.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogSkipIT {

    @Test
    public void rightSoftKeyEndsTheDialogAndRunsTheTagsOfItsRemainingLines() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.tap(Phone.FIRE); // New game
        phone.waitForScreen(39);
        phone.tap(Phone.FIRE); // Anna
        phone.waitFor("the opening dialog", 30000, () -> phone.screen() == 51 && phone.is("dialogReady"));
        assertEquals(0, phone.getInt("currentStage"));
        // Her opening has two lines; the second ends chapter 0 with [e].
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the game screen", 5000, () -> phone.stack().equals("0 6 9"));
        assertEquals(1, phone.getInt("currentStage"));
    }
}
