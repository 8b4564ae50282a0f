/*
 * Boots a fresh phone to the main menu. It then checks that sound starts on and that the menu
 * lists the seven entries 1 to 7 when there is no save and no cheats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuIT {

    @Test
    public void startLeadsThroughSoundQuestionAndTitleToTheMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        assertTrue(phone.is("soundEnabled"));
        // No save and no cheats: New game, Modes, Sound, Extras, Help, About, Quit.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, (byte[]) phone.get("menuItems"));
    }
}
