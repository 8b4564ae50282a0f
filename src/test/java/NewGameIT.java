/*
 * Goes from the main menu through the character screen (39) into the story and checks which
 * character starts and where. The character cursor is menuCursor[1], the screen's level in the
 * stack "0 39". The ids in menuItems map cursor rows to characters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameIT {

    @Test
    public void newGameLoadsTheCharactersAndStartsTheChosenOne() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.tap(Phone.FIRE); // New game, the first row without a save
        phone.waitForScreen(39);
        assertEquals("0 39", phone.stack());
        assertArrayEquals(new byte[] {1, 4, 2, 3}, (byte[]) phone.get("menuItems"));
        for (Object sprite : (Object[]) phone.get("sprites")) {
            assertNotNull("the loader 40 builds one sprite a character", sprite);
        }

        phone.tap(Phone.LEFT); // wraps to the last character
        // LEFT from row 0 wraps to row 3, the last of the four characters.
        assertEquals(3, ((int[]) phone.get("menuCursor"))[1]);
        phone.tap(Phone.RIGHT, Phone.RIGHT); // wraps to the first, then the second: character 4
        assertEquals(1, ((int[]) phone.get("menuCursor"))[1]);
        phone.tap(Phone.FIRE);

        phone.waitFor("the game screen", 20000, () -> phone.stack().startsWith("0 6 9"));
        // Row 1 holds id 4 in menuItems {1, 4, 2, 3}, so character 4 plays.
        assertEquals(4, phone.getInt("playerCharacter"));
        assertEquals(-1, phone.getInt("storyStart"));
        assertEquals(phone.getInt("startLocation"), phone.getInt("currentLocation"));
        // The clock starts at 1920 and may tick a few times before this check; the bound of 1925
        // allows for that.
        assertTrue(phone.getInt("gameTime") >= 1920 && phone.getInt("gameTime") < 1925);
    }
}
