/*
 * Turns sound off from the main menu, confirms Quit on screen 58 and waits for the game thread to
 * end. The options record written on quit must then be ten bytes with a zero first byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class SoundOptionIT {

    @Test
    public void soundTurnedOffInTheMenuIsSavedInTheOptionsRecordOnQuit() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        // Read by reflection from the current canvas before quitting, so join can wait on it
        // afterwards.
        Thread gameThread = (Thread) phone.game.getField("gameThread").get(phone.display().getCurrent());
        // Row 2: Sound, on as answered at start.
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("sound off", 5000, () -> !phone.is("soundEnabled"));
        // Row 6: Quit. The box starts on "no", so up to "yes".
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(58);
        phone.tap(Phone.UP, Phone.FIRE);
        // join returns after 10 s even if the thread still runs; the next line turns that into a
        // failure.
        gameThread.join(10000);
        assertFalse("the game loop ended", gameThread.isAlive());

        byte[] options = phone.record("TheOCOptions");
        assertNotNull(options);
        // soundEnabled, lastReminderTime, the 4 mode flags, extrasVisited.
        assertEquals(1 + 4 + 4 + 1, options.length);
        assertEquals(0, options[0]);
    }
}
