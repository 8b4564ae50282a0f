/*
 * Checks the extras page. toExtras opens it, and the test checks what the loader set up: the links
 * from the manifest, text bank 8, three icons and the saved visited flag. It then cycles the link
 * cursor both ways around its four entries and checks that leaving releases all of it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ExtrasIT {
    /**
     * The links expected in the test jar's manifest, in cursor order; ExtrasLinkIT uses them too.
     */
    static final String[] LINKS = {
        "http://localhost/extras/1", "http://localhost/extras/2",
        "http://localhost/extras/3", "http://localhost/extras/4"};

    /** Main menu row 3 (Extras), then confirm: 66 runs its loader 76 and is back on top, ready. */
    static void toExtras(Phone phone) throws Exception {
        phone.toMainMenu();
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Checks that the row under the main menu cursor is item 4, Extras, before confirming.
        assertEquals(4, ((byte[]) phone.get("menuItems"))[((int[]) phone.get("menuCursor"))[1]]);
        phone.tap(Phone.FIRE);
        phone.waitFor("the extras page", 20000, () -> phone.stack().equals("0 1 66") && phone.is("menuReady"));
    }

    @Test
    public void extrasLoadTheLinksCycleAndGoBackToTheMenuReleased() throws Exception {
        Phone phone = new Phone();
        toExtras(phone);
        // The loader read the four links from the jar's manifest and text bank 8 from pack 20.
        assertArrayEquals(LINKS, (String[]) phone.get("appProps"));
        assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) phone.get("linkAvailable"));
        assertNotNull(((byte[][]) phone.get("textBanks"))[8]);
        assertEquals(20, phone.getInt("openPackIndex"));
        assertEquals(3, ((Object[]) phone.get("menuIcons")).length);
        // The "new" badge is gone for good: the loader saved extrasVisited, the options record's
        // last byte.
        assertTrue(phone.is("extrasVisited"));
        RecordStore options = RecordStore.openRecordStore("TheOCOptions", false);
        byte[] record = options.getRecord(1);
        options.closeRecordStore();
        assertEquals(1, record[record.length - 1]);

        assertEquals(0, phone.getInt("linkCursor"));
        phone.tap(Phone.RIGHT);
        assertEquals(1, phone.getInt("linkCursor"));
        // Two LEFT presses from 1 pass 0 and wrap to 3, and one RIGHT from 3 wraps to 0.
        phone.tap(Phone.LEFT, Phone.LEFT);
        assertEquals(3, phone.getInt("linkCursor"));
        phone.tap(Phone.RIGHT);
        assertEquals(0, phone.getInt("linkCursor"));

        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", 5000, () -> phone.stack().equals("0 1"));
        phone.waitFor("the menu music", 5000, () -> phone.getInt("currentSoundIndex") == 0);
        // After leaving, everything the loader set up is null again, or -1 for the pack index, and
        // no link is confirmed.
        assertNull(((byte[][]) phone.get("textBanks"))[8]);
        assertNull(((short[][]) phone.get("stringEnds"))[8]);
        assertEquals(-1, phone.getInt("openPackIndex"));
        assertNull(phone.get("menuIcons"));
        assertNull(phone.get("activeCanvas"));
        assertFalse(phone.is("confirmed"));
    }
}
