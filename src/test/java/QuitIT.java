/*
 * Drives a started game into the pause menu, turns sound off, confirms Quit and then checks what
 * quitting left behind. The MIDlet must be destroyed and no longer running, and both records must
 * be written: the options record with the sound flag just set, and the save with character,
 * gameTime and currentLocation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitIT {

    @Test
    public void quitFromThePauseMenuSavesAndDestroysTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.newGame();
        // No save exists yet, so the record read after quitting can only have been written by the
        // quit.
        assertNull(phone.record("TheOC"));

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(27);
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Sound: off
        phone.waitFor("sound off", 2000, () -> !phone.is("soundEnabled"));
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Quit
        phone.waitForScreen(58);
        phone.tap(Phone.UP); // yes (the cursor starts on no)
        phone.display().keyPressed(Phone.FIRE); // the MIDlet is gone before the key comes up

        // A null MIDletContext from MIDletBridge is taken as the sign of destruction; this check
        // allows up to 10000 ms for it.
        phone.waitFor("the MIDlet destroyed", 10000, () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        assertFalse(phone.is("running"));
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(phone.record("TheOCOptions")));
        assertFalse(options.readBoolean()); // sound, as set just before quitting
        DataInputStream save = new DataInputStream(new ByteArrayInputStream(phone.record("TheOC")));
        assertEquals(1, save.readByte()); // player character
        // The fields are read after destruction, so the saved time and location must equal the
        // game's last values.
        assertEquals(phone.getInt("gameTime"), save.readInt());
        assertEquals(phone.getInt("currentLocation"), save.readByte());
    }
}
