/*
 * Checks the tips viewer opened by the cheat code. STAR 2 4 6 8 POUND adds menu item 8, which
 * opens screen 77, and the shown status text is compared with tips read from the bank-6 text
 * source. DOWN and UP step through the tips, and the right soft key returns to the menu with
 * cheats still on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class CheatTipsIT {

    /** Tip n as written in the text source of bank 6. */
    static String tip(int n) throws Exception {
        // Each source line is the tip number, a space and the text, and the prefix is cut off;
        // get() throws if no such line exists.
        return Files.readAllLines(Paths.get("data/texts/bank6.txt")).stream()
                .filter(line -> line.startsWith(n + " ")).findFirst().get().substring((n + " ").length());
    }

    @Test
    public void cheatCodeAddsItemEightWhichOpensTheTipsViewer() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.tap(Phone.STAR, '2', '4', '6', '8', Phone.POUND);
        phone.waitFor("cheats", 5000, () -> phone.is("cheatsUnlocked"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, (byte[]) phone.get("menuItems"));

        // Item 8 is the last of the 8 rows; the cursor went back to row 0.
        for (int i = 0; i < 7; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        phone.waitFor("the tips viewer", 5000, () -> phone.stack().equals("0 1 77"));
        phone.waitFor("tip 0 shown", 5000, () -> tipShown(phone, 0));

        phone.tap(Phone.DOWN, Phone.DOWN);
        phone.waitFor("tip 2 shown", 5000, () -> tipShown(phone, 2));
        phone.tap(Phone.UP);
        phone.waitFor("tip 1 shown", 5000, () -> tipShown(phone, 1));
        assertEquals(1, phone.getInt("pageIndex"));

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", 5000, () -> phone.stack().equals("0 1"));
        assertTrue(phone.is("cheatsUnlocked"));
    }

    static boolean tipShown(Phone phone, int n) {
        try {
            // The checked exception is wrapped so that this helper can serve as a wait condition.
            return tip(n).equals(phone.get("statusText"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
