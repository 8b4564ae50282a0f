/*
 * Talks to a person at the story's start and fires the talk action. The test checks the
 * interaction menu's options and that UP skips the locked one, picks interaction 0, and follows
 * the stack to its result and back. It then checks that half an hour passed and friendship rose by
 * one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InteractionIT {

    @Test
    public void talkingOpensTheInteractionMenuAndAnInteractionEndsInTheResult() throws Exception {
        Phone phone = new Phone();
        phone.toStory();
        // Finn (person 6) walks near the player's start and has no event: talk is offered.
        phone.waitFor("talk offered", 5000, () -> phone.actions().equals("0"));
        int start = phone.getInt("gameTime");
        assertEquals(10, ((byte[]) phone.get("friendship"))[6]);

        phone.tap(Phone.FIRE);
        phone.waitFor("the interaction menu", 5000, () -> phone.stack().equals("0 6 9 25 26"));
        // Friendship 10 locks interaction 1; the cursor starts on the gift (3).
        assertArrayEquals(new byte[] {0, 1, 3, 4, 5}, (byte[]) phone.get("interactionOptions"));
        phone.tap(Phone.UP);
        // menuCursor[4] is the interaction menu's row; from row 2, the gift, UP passes the locked
        // row 1 and stops on row 0.
        assertEquals("up skips the locked option", 0, ((int[]) phone.get("menuCursor"))[4]);
        phone.tap(Phone.FIRE);
        phone.waitFor("the result in place of the menu", 10000, () -> phone.stack().equals("0 6 9 25 49"));
        assertEquals(0, phone.getInt("selectedInteraction"));
        assertTrue("the interaction's half hour passed", phone.getInt("gameTime") >= start + 30);

        phone.waitFor("back on the game screen", 20000, () -> phone.stack().equals("0 6 9"));
        assertEquals(11, ((byte[]) phone.get("friendship"))[6]);
    }
}
