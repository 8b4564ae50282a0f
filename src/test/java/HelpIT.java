/*
 * Opens the help screen. Row 4 opens screen 4 with nine pages from text bank 4, and DOWN and UP
 * turn one page each. The right soft key returns to main menu page 0 with the cursor still on
 * Help.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpIT {

    @Test
    public void helpPagesTurnWithUpAndDownAndBackReturnsToTheMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        // Rows without save or cheats: New game, Modes, Sound, Extras, Help, ...
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("help", 5000, () -> phone.stack().equals("0 1 4"));
        assertEquals(0, phone.getInt("pageIndex"));
        assertEquals(9, phone.getInt("pageCount"));
        assertEquals(4, phone.getInt("pageTextBank"));

        // Two DOWNs from page 0 reach page 2, and one UP goes back to page 1.
        phone.tap(Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.getInt("pageIndex"));
        phone.tap(Phone.UP);
        assertEquals(1, phone.getInt("pageIndex"));

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", 5000, () -> phone.stack().equals("0 1"));
        assertEquals(0, phone.getInt("menuPage"));
        assertEquals(4, ((int[]) phone.get("menuCursor"))[1]);
    }
}
