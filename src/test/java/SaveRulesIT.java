/*
 * Checks that New game asks for confirmation only when a save exists. With no "TheOC" record, the
 * menu items start at 1 and FIRE on the first row goes straight to screen 39. Once a one-byte
 * record is added, item 0 comes first, New game moves to the second row, and choosing it pushes
 * the question screen 58 before 39.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveRulesIT {

    @Test
    public void newGameAsksBeforeOverwritingASaveAndOnlyThen() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        // No save: no Continue, and New game (the first row) goes straight to the characters.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, (byte[]) phone.get("menuItems"));
        phone.tap(Phone.FIRE);
        // Either screen ends the wait, so an unwanted question fails on the stack check below
        // rather than timing out.
        phone.waitFor("the characters or a question", 20000, () -> phone.screen() == 39 || phone.screen() == 58);
        assertEquals("0 39", phone.stack());

        // A save (record 1 of "TheOC"; its first byte is the player character), then back.
        RecordStore store = RecordStore.openRecordStore("TheOC", true);
        store.addRecord(new byte[] {1}, 0, 1);
        store.closeRecordStore();
        // The wait needs both the stack and menuLoaded, so menuItems is read only after the menu
        // was loaded again with the record present.
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitForScreen(65);
        phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7}, (byte[]) phone.get("menuItems"));

        phone.tap(Phone.DOWN, Phone.FIRE); // New game
        phone.waitForScreen(58);
        assertEquals("0 1 58", phone.stack());
        assertEquals("Start a new game? The old one will be lost.", phone.get("confirmQuestion"));
        // After yes the menu and question are gone from the stack, leaving 0 39 as in the no-save
        // case.
        phone.tap(Phone.UP, Phone.FIRE); // yes
        phone.waitForScreen(39);
        assertEquals("0 39", phone.stack());
    }
}
