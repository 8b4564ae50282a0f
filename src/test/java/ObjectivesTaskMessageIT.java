/*
 * Plays a two-chapter story with cheats, visiting the pause menu's Objectives and Task screens on
 * the way. It ends at the message the ending sends before its dialog. completeChapter finishes a
 * chapter through the pause menu's cheats page and then holds '#' to run the clock. readDialog
 * confirms a scene line by line once screen 51 shows the expected scene. The checks read
 * eventTriggers, fired, the scroll fields and the prompt fields straight from the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectivesTaskMessageIT {
    private Phone phone;

    @Test
    public void pauseMenuOpensObjectivesAndTaskAndTheStorysEndingSendsAMessage() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
        phone.tap(Phone.STAR, '2', '4', '6', '8', Phone.POUND); // the cheat code, for the story's end
        assertTrue(phone.is("cheatsUnlocked"));
        phone.tap(Phone.FIRE); // New game
        phone.waitForScreen(39);
        phone.tap(Phone.FIRE);
        readDialog(53, 2); // the opening scene ends chapter 0
        phone.waitFor("chapter 1", 5000, () -> phone.stack().equals("0 6 9") && phone.getInt("currentStage") == 1);

        // Objectives: chapter 1's two goals, none done; held down scrolls, confirm closes.
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(27);
        phone.tap(Phone.DOWN, Phone.FIRE);
        phone.waitFor("the objectives", 3000, () -> phone.stack().equals("0 6 9 27 32") && phone.is("objectivesShown"));
        // eventTriggers[1] holds chapter 1's goals, two of them, and fired holds one flag for
        // each.
        assertEquals(2, ((int[][]) phone.get("eventTriggers"))[1].length);
        assertArrayEquals(new boolean[] {false, false}, (boolean[]) phone.get("fired"));
        int bottom = phone.getInt("objectiveScrollMax"); // goal 10 wraps over several lines
        assertTrue(bottom > 0);
        phone.hold(Phone.DOWN, 2000); // 3 pixels an update while held
        // The scroll stops at objectiveScrollMax and does not go past it while DOWN stays held.
        assertEquals(bottom, phone.getInt("objectiveScroll"));
        phone.tap(Phone.FIRE);
        phone.waitFor("the pause menu", 2000, () -> phone.stack().equals("0 6 9 27"));

        // Task: no appointment is running, so the screen shows none; confirm closes it.
        phone.tap(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(31);
        assertEquals("0 6 9 27 31", phone.stack());
        // With no appointment running, summonedMask stays at -1.
        assertEquals(-1, phone.getInt("summonedMask"));
        phone.tap(Phone.FIRE);
        phone.waitFor("the pause menu", 2000, () -> phone.stack().equals("0 6 9 27"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the game screen", 2000, () -> phone.stack().equals("0 6 9"));

        // Chapter 1 done (cheat), its closing scene moves to the park: chapter 2.
        completeChapter();
        readDialog(12, 2); // "Meet me at the park." then [l1]: travel
        readDialog(12, 2); // again at the park, to its end
        phone.waitFor("chapter 2", 5000, () -> phone.stack().equals("0 6 9") && phone.getInt("currentStage") == 2);

        // Chapter 2 done: the ending's first line carries [z5Thank you for everything!].
        completeChapter();
        // Screen 34 is pushed over the dialog (51) and the test waits for the sender's portrait
        // before checking.
        phone.waitFor("the message", 20000, () -> phone.stack().equals("0 6 9 51 34") && phone.is("portraitLoaded"));
        // The ending dialog, scene 15, waits under the message screen.
        assertEquals(15, phone.getInt("nextScene"));
        assertEquals(5, phone.getInt("promptType"));
        assertEquals("Thank you for everything!", phone.get("promptText"));
        assertNotNull(((Object[]) phone.get("pages"))[5]); // Eve's portrait, loaded by 69
        phone.tap(Phone.FIRE);
        phone.waitFor("the ending dialog", 2000, () -> phone.stack().equals("0 6 9 51"));
    }

    /** Waits for dialog scene to be ready on top and confirms lines of it. */
    private void readDialog(int scene, int lines) throws Exception {
        // The scene number must match too, so a dialog from the previous scene that is still on
        // top is not taken for the next one.
        phone.waitFor("dialog " + scene, 20000,
                () -> phone.screen() == 51 && phone.getInt("nextScene") == scene && phone.is("dialogReady"));
        for (int i = 0; i < lines; i++) {
            phone.tap(Phone.FIRE);
        }
    }

    /** Pause, cheats page, "complete all objectives"; the objectives-done notice (32, 70); then time on (held #). */
    private void completeChapter() throws Exception {
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(27);
        // With cheats unlocked, row 6 of the pause menu holds Cheats.
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Cheats
        // UP from the first cheat wraps to the last one.
        phone.tap(Phone.UP, Phone.FIRE); // the last cheat: complete all objectives
        // These presses close the cheats page and the pause menu; the game then pushes the
        // objectives-done screen (32) on its own.
        phone.tap(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        phone.waitFor("objectives done", 5000, () -> phone.stack().equals("0 6 9 32") && phone.is("objectivesShown"));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(70);
        phone.tap(Phone.FIRE);
        phone.waitFor("the game screen", 2000, () -> phone.stack().equals("0 6 9"));
        // At 60 minutes an update, any update while the key is held passes the 30 minutes the
        // chapter's end waits for.
        phone.hold(Phone.POUND, 250); // cheat: +60 minutes an update; the chapter's end comes 30 after
    }
}
