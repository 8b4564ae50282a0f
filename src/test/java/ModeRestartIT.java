/*
 * Starts mode 0 from the modes page, lets the round scroll a little, then picks Restart in the
 * pause menu. It checks that the round is back to its first state. A boardOffsetX of 132 and the
 * first taskTime are the starting values: they are read before the round and compared after.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeRestartIT {

    @Test
    public void pauseMenuOfAWorldModeRestartsTheRound() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.unlockCheats();
        phone.selectItem(2); // Modes
        phone.tap(Phone.POUND, Phone.FIRE); // all modes open; mode 0, lane catch
        phone.waitForScreen(64);
        phone.tap(Phone.FIRE); // the first difficulty
        phone.waitFor("the round", 20000, () -> phone.stack().equals("0 6 9 20") && phone.is("boardReady"));
        int time = phone.getInt("taskTime");
        phone.tap(Phone.FIRE);
        // Both values must have moved before pausing, or the restart check would also pass on a
        // round that never changed.
        phone.waitFor("scrolling", 5000, () -> phone.getInt("boardOffsetX") < 132 && phone.getInt("taskTime") < time);

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(27);
        // A mode's pause menu lists Restart (8) where the story's menu has Objectives, Task and
        // Where is.
        assertArrayEquals(new byte[] {0, 8, 4, 5, 6, 7}, (byte[]) phone.get("menuItems"));
        phone.selectItem(8); // Restart
        phone.waitFor("the round again", 5000, () -> phone.stack().equals("0 6 9 20"));
        assertEquals(0, phone.getInt("screen20Step"));
        assertEquals(132, phone.getInt("boardOffsetX"));
        assertEquals(time, phone.getInt("taskTime"));
    }
}
