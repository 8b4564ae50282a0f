/*
 * Lets the boot loader run with no input until the sound question, screen 42. It then checks that
 * the fonts, text bank 7 and all 13 sounds are loaded and that stackTop is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootIT {

    @Test
    public void bootLoaderRunsItsStepsToTheSoundQuestion() throws Exception {
        Phone phone = new Phone();
        phone.waitFor("the sound question", 20000, () -> phone.screen() == 42);
        assertEquals(1, phone.getInt("stackTop"));
        assertNotNull(phone.get("font"));
        assertNotNull(phone.get("fontSmall"));
        assertNotNull(((byte[][]) phone.get("textBanks"))[7]);
        assertTrue(((Object[]) phone.get("sounds")).length == 13);
    }
}
