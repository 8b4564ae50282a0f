/*
 * Saves by quitting a running story to the main menu, then continues that save. The test confirms
 * the quit at screen 58, reads the first fields of the TheOC record written by the menu loader,
 * and checks that Continue restores the player, the clock and the location.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class ContinueIT {

    @Test
    public void continueRestoresTheGameSavedOnTheWayToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.newGame();
        // Four minutes past the 1920 start that the loader sets, so a restored clock can be told
        // apart from a fresh one.
        phone.waitFor("game time to pass", 20000, () -> phone.getInt("gameTime") >= 1924);

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(27);
        phone.tap(Phone.UP, Phone.UP, Phone.FIRE); // Main menu, two rows up from Resume
        phone.waitForScreen(58);
        int savedTime = phone.getInt("gameTime");
        phone.tap(Phone.UP, Phone.FIRE); // yes (the cursor starts on no)
        phone.waitForScreen(65); // the menu loader, which writes the save
        phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));

        // The record starts with the player byte, then the clock as an int, then the location
        // byte, read in that order.
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(phone.record("TheOC")));
        assertEquals(1, save.readByte()); // player character
        assertEquals(savedTime, save.readInt());
        int savedLocation = save.readByte();
        // Continue is now the first row.
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, (byte[]) phone.get("menuItems"));

        // FIRE on the first row, which is now Continue.
        phone.tap(Phone.FIRE);
        phone.waitFor("the game screen", 20000, () -> phone.stack().startsWith("0 6 9"));
        // The game-start loader sets the clock to 1920 before it loads the save.
        assertTrue("game time " + phone.getInt("gameTime"), phone.getInt("gameTime") >= savedTime);
        assertEquals(1, phone.getInt("playerCharacter"));
        assertEquals(savedLocation, phone.getInt("currentLocation"));
        assertEquals(0, phone.getInt("storyStart"));
    }
}
