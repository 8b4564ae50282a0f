/*
 * Checks main-menu navigation rules on a phone whose options record is written before boot, so the
 * game starts with some modes locked. One static phone serves all the tests. The @Before step
 * brings the menu back to page 0, row 0 whatever the last test left, so the tests do not depend on
 * their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesIT {

    static Phone phone;

    /** Modes 1 and 3 unlocked, 0 and 2 locked, through the options record the game reads at boot. */
    @BeforeClass
    public static void start() throws Exception {
        // soundEnabled, lastReminderTime, the 4 mode flags, extrasVisited (saveOptions' order).
        phone = new Phone("TheOCOptions", new byte[] {1, 0, 0, 0, 0, 0, 1, 0, 1, 0});
        // The record's ten bytes are 1 for sound, four zero bytes for the reminder time, the mode
        // flags 0 1 0 1 and a zero for extras, so only modes 1 and 3 start unlocked.
        phone.toMainMenu();
    }

    /** Each test starts on page 0 of the main menu with the cursor on the first row. */
    @Before
    public void firstRow() throws Exception {
        phone.waitFor("the main menu", 5000, () -> phone.stack().equals("0 1") && phone.getInt("menuPage") == 0);
        // Each UP moves the main menu's cursor back one row, wrapping, until it reaches row 0.
        while (cursor() != 0) {
            phone.tap(Phone.UP);
        }
    }

    static int cursor() {
        // Index 1 is the main menu's level in the stack "0 1", since menuCursor keeps one cursor
        // for each stack level.
        return ((int[]) phone.get("menuCursor"))[1];
    }

    @Test
    public void upOnTheFirstRowWrapsToTheLast() throws Exception {
        phone.tap(Phone.UP);
        // Wrapping from row 0 puts the cursor on the last index, menuItems.length - 1.
        assertEquals(((byte[]) phone.get("menuItems")).length - 1, cursor());
    }

    @Test
    public void lockedModesAreSkippedSoOnlyUnlockedOnesStart() throws Exception {
        phone.tap(Phone.DOWN, Phone.FIRE);
        phone.waitFor("the modes page", 5000, () -> phone.getInt("menuPage") == 1);
        // Entering the page skips locked row 0 and lands on row 1; the next DOWN jumps over locked
        // row 2 to row 3.
        assertEquals("row 0 is locked", 1, cursor());
        phone.tap(Phone.DOWN);
        assertEquals("row 2 is locked", 3, cursor());
        phone.tap(Phone.FIRE);
        phone.waitFor("the difficulty menu", 5000, () -> phone.stack().equals("0 1 64"));
        assertEquals(3, phone.getInt("gameMode"));

        // Two right soft presses leave the difficulty menu and the modes page, so the next setup
        // finds the main menu on page 0.
        phone.tap(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    }

    @Test
    public void noInTheQuitBoxReturnsToTheRunningMenu() throws Exception {
        // Six DOWNs from row 0 reach row 6, Quit, the seventh entry when there is no save.
        for (int i = 0; i < 6; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        phone.waitFor("the quit box", 5000, () -> phone.stack().equals("0 1 58"));
        assertTrue(phone.is("confirmQuit"));
        // The box starts on "no".
        phone.tap(Phone.FIRE);
        phone.waitFor("the main menu", 5000, () -> phone.stack().equals("0 1"));
        assertFalse(phone.is("confirmQuit"));
        assertTrue(phone.is("running"));
        int frames = phone.getInt("blinkCounter");
        // blinkCounter rising by more than five shows the menu still updates after the box is
        // closed.
        phone.waitFor("frames", 5000, () -> phone.getInt("blinkCounter") > frames + 5);
    }
}
