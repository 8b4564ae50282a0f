/*
 * Plays a new game with cheats unlocked until 22:00, dismisses the bedtime dialog, walks to the
 * bed and sleeps. It then checks that gameTime jumped to 08:00 of the next day, dayCount is 1 and
 * the warning flag is cleared. Sleeping must also have written a save holding the character, that
 * time and location 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class SleepIT {

    @Test
    public void theBedAtNightSleepsToTheNextMorningAndSaves() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.unlockCheats();
        phone.newGame();
        // Nothing is saved yet, so the record checked at the end comes from sleeping.
        assertNull(phone.record("TheOC"));

        // Held '#' (cheat) moves the clock an hour an update; at 22:00 the "time to go home" dialog shows once a day.
        phone.holdUntil("10 pm", Phone.POUND, 10000, () -> phone.getInt("hourOfDay") >= 22);
        phone.waitForScreen(51);
        assertEquals(182, phone.getInt("nextScene"));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(9);
        assertTrue(phone.is("bedtimeWarned"));
        // Kept to work out the expected wake-up time.
        int night = phone.getInt("gameTime");

        // Down and left to the foot of the bed (action 14), away from where the other person walks.
        int[] x = (int[]) phone.get("unitX");
        int[] y = (int[]) phone.get("unitY");
        // x and y are the game's own arrays, so these conditions see the positions change while
        // the key is held; index 0 is the unit the keys move.
        phone.holdUntil("a step down", Phone.DOWN, 3000, () -> y[0] >= 76);
        phone.holdUntil("the bed", Phone.LEFT, 3000, () -> x[0] <= 20);
        phone.waitFor("the bed's action", 2000, () -> phone.offers(14));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(68);
        // Screen 68 shows first; the test then allows up to 20 s for the stack to come back to 0 6
        // 9.
        phone.waitFor("the morning", 20000, () -> phone.stack().equals("0 6 9"));

        // gameTime counts minutes, 1440 a day: a night of 1320 (22:00, day 0) gives (0 + 1) * 1440
        // + 480 = 1920, which is 08:00 on day 1.
        int morning = (night / 1440 + 1) * 1440 + 8 * 60;
        assertEquals(morning, phone.getInt("gameTime"));
        assertEquals(1, phone.getInt("dayCount"));
        assertFalse(phone.is("bedtimeWarned"));
        byte[] save = phone.record("TheOC");
        assertNotNull(save);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(save));
        assertEquals(1, in.readByte());     // Anna
        assertEquals(morning, in.readInt());
        assertEquals(0, in.readByte());     // at home
    }
}
