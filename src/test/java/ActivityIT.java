/*
 * Checks one timed activity in the story. Standing where only the film is offered, the test fires
 * it and follows the stack through the activity (25) and its result (49) back to the game screen.
 * It then checks the time taken, the money and the stats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivityIT {

    @Test
    public void aTimedActivityTakesItsTimeThenTheResultPaysAndRaisesTheStat() throws Exception {
        Phone phone = new Phone();
        phone.toStory();
        // Home (location 0): the film item stands by the room's bottom corner, out of reach of
        // Finn's path, so it is the only action there (data/tables.txt: action 19 takes 120
        // minutes, costs 10 and gives style +1).
        phone.hold(Phone.DOWN, 2500);
        phone.waitFor("the film offered alone", 5000, () -> phone.actions().equals("19"));
        int start = phone.getInt("gameTime");
        assertEquals(15, phone.getInt("gold"));

        phone.tap(Phone.FIRE);
        phone.waitFor("the activity", 5000, () -> phone.stack().equals("0 6 9 25"));
        phone.waitFor("the result", 20000, () -> phone.stack().equals("0 6 9 25 49"));
        // The clock must reach at least 120 minutes after the start, and the check at the end
        // keeps it under 130.
        assertTrue("time ran to the activity's end", phone.getInt("gameTime") >= start + 120);

        phone.waitFor("back on the game screen", 20000, () -> phone.stack().equals("0 6 9"));
        // 15 gold less the film's cost of 10 leaves 5, and the fourth stat, style, rises from 50
        // to 51.
        assertEquals(5, phone.getInt("gold"));
        assertArrayEquals(new short[] {50, 50, 50, 51}, (short[]) phone.get("skillLevels"));
        assertTrue(phone.getInt("gameTime") < start + 130);
    }
}
