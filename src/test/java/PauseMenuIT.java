/*
 * Pauses a fresh story with the right soft key and uses the pause menu to check four things: the
 * clock stops, Sound toggles in place, Resume restarts the clock, and Main menu saves before
 * leaving. The save is then read back from the record stores. Record 1 of "TheOC" starts with the
 * character byte and the game time. The first byte of "TheOCOptions" is the sound flag.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import org.junit.Test;

public class PauseMenuIT {

    @Test
    public void rightSoftKeyPausesTheStoryAndTheMenuResumesTogglesSoundAndLeavesForTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.tap(Phone.FIRE); // New game
        phone.waitForScreen(39);
        phone.tap(Phone.FIRE); // the first character
        phone.waitFor("the opening scene", 20000, () -> phone.stack().equals("0 6 9 51") && phone.is("dialogReady"));
        phone.tap(Phone.FIRE, Phone.FIRE);
        phone.waitFor("the game screen", 5000, () -> phone.stack().equals("0 6 9"));

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(27);
        assertEquals("0 6 9 27", phone.stack());
        // Resume, Objectives, Task, Where is, Sound, Help, Main menu, Quit.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, (byte[]) phone.get("menuItems"));
        int paused = phone.getInt("gameTime");
        Thread.sleep(2000); // the clock (screen 6) steps every 15 updates unless an overlay is shown
        // Compared while the pause menu is shown, where the clock is not meant to step.
        assertEquals(paused, phone.getInt("gameTime"));

        // Four DOWNs from Resume reach row 4, Sound; the toggle acts at once and the menu stays
        // open.
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Sound
        assertFalse(phone.is("soundEnabled"));
        assertEquals("0 6 9 27", phone.stack());

        phone.tap(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE); // Resume
        phone.waitFor("the game screen", 2000, () -> phone.stack().equals("0 6 9"));
        phone.waitFor("the clock", 5000, () -> phone.getInt("gameTime") > paused);

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(27);
        int left = phone.getInt("gameTime");
        // UP from row 0 wraps to Quit (row 7), and a second UP reaches Main menu (row 6).
        phone.tap(Phone.UP, Phone.UP, Phone.FIRE); // Main menu, from Resume up past Quit
        phone.waitForScreen(58);
        assertEquals("0 6 9 27 58", phone.stack());
        // UP moves the box from No to Yes.
        phone.tap(Phone.UP, Phone.FIRE); // the cursor starts on No
        phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));

        // The game was saved on the way: Continue is offered and the save holds the time.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, (byte[]) phone.get("menuItems"));
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(phone.record("TheOC")));
        assertEquals(1, save.readByte()); // the player's character
        // readInt takes the next four bytes big-endian: the game time read when the pause menu
        // opened.
        assertEquals(left, save.readInt());
        assertEquals(0, phone.record("TheOCOptions")[0]); // sound off
    }
}
