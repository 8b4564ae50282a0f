/*
 * Answers a yes/no question inside a dialog. The test writes a save in which a meeting is due at
 * the cafe, continues it, talks to the person who brings the meeting's dialog, and answers the
 * question twice. No returns to the game screen before an hour has passed. Yes opens the
 * lane-catch minigame with an hour gone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class DialogQuestionIT {

    /**
     * Minutes from the clock's zero: two days of 1440 plus twelve hours, 2880 + 720 = 3600.
     */
    static final int NOON_DAY_2 = 2 * 1440 + 12 * 60;

    /** A save as saveGame writes it: Anna at the cafe at noon of day 2, her meeting with Eve (appointment 0) due now. */
    static byte[] meetingDue() throws Exception {
        // The fields must keep exactly the order and widths the loader reads, because one shifted
        // field would corrupt every field after it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);                                   // player: Anna
        out.writeInt(NOON_DAY_2);                           // clock
        out.writeByte(2);                                   // location: the cafe
        for (int i = 0; i < 4; i++) {
            out.writeShort(50);                             // stats
        }
        out.writeShort(15);                                 // money
        out.write(new byte[] {15, 10, 10, 10, 10, 10, 10}); // friendship
        // One zero byte per activity, so no activity has been used yet.
        out.write(new byte[23]);                            // activity uses
        for (int i = 0; i < 7; i++) {
            out.writeInt(NOON_DAY_2);                       // last visits
        }
        // Seven people times six counters, all zero.
        out.write(new byte[7 * 6]);                         // interactions today
        out.write(new byte[7]);                             // friendship losses
        out.writeInt(-1);                                   // appointments still open
        out.writeByte(1);                                   // an appointment is running:
        out.writeByte(-1);
        out.writeByte(0);                                   // number 0, Eve at the cafe,
        out.writeByte(2);                                   // its notice given,
        out.writeInt(NOON_DAY_2);                           // meeting now,
        out.writeInt(NOON_DAY_2 - 120);                     // notice two hours before
        out.writeInt(0);
        out.writeByte(1);                                   // chapter 1, its two goals open
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(false);
        // Two days past the save's clock, so no mood message breaks into the test.
        out.writeInt(NOON_DAY_2 + 2 * 1440);                // next mood message
        out.writeBoolean(false);
        out.write(new byte[] {1, 1, 1, 1, 1, 1});           // locations open
        out.writeBoolean(false);
        out.writeInt(-1);
        out.writeInt(0);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeInt(1);                                    // days played
        // Four zero counts, one per minigame mode.
        out.write(new byte[4]);                             // minigames played
        return bytes.toByteArray();
    }

    @Test
    public void eveAsksToPlayNoEndsTheTalkYesStartsTheMinigame() throws Exception {
        Phone phone = new Phone();
        byte[] save = meetingDue();
        // The record is in place before the phone reaches the main menu, so the menu finds a save
        // and offers Continue as the first row.
        RecordStore store = RecordStore.openRecordStore("TheOC", true);
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
        phone.toMainMenu();
        phone.tap(Phone.FIRE); // Continue
        phone.waitFor("the cafe", 20000, () -> phone.stack().equals("0 6 9") && phone.is("sceneReady")
                && phone.getInt("currentLocation") == 2);
        // Eve (person 5) stands near the door and brings the meeting's dialog (bank 7 text 2).
        phone.waitFor("talking to Eve", 3000, () -> phone.offers(0) && ((int[]) phone.get("slotTargets"))[5] == 2);

        phone.tap(Phone.FIRE);
        phone.waitFor("the question", 5000, () -> phone.screen() == 51 && phone.is("questionActive"));
        assertEquals("0 6 9 25 51", phone.stack());
        assertArrayEquals(new String[] {"Yes", "No"}, (String[]) phone.get("linkParts"));
        // DOWN moves to No, and the dialog then ends back on screen 9 with eventStep 2.
        phone.tap(Phone.DOWN, Phone.FIRE);
        phone.waitForScreen(9);
        assertEquals(2, phone.getInt("eventStep"));
        assertTrue(phone.getInt("gameTime") < NOON_DAY_2 + 60);

        phone.tap(Phone.FIRE);
        phone.waitFor("the question again", 5000, () -> phone.screen() == 51 && phone.is("questionActive"));
        // DOWN then UP puts the cursor back on Yes, so the cursor is checked moving both ways.
        phone.tap(Phone.DOWN, Phone.UP, Phone.FIRE);
        phone.waitFor("the lane-catch minigame", 5000, () -> phone.stack().startsWith("0 6 9 20"));
        assertEquals(7, phone.getInt("eventStep"));
        assertTrue(phone.getInt("gameTime") >= NOON_DAY_2 + 60);
    }
}
