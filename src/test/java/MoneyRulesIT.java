/*
 * Walks right at home until only the shop action is offered and tries it with 15 gold against its
 * price of 20. It checks that a popup appears and that gold, the four skill levels and the clock
 * are unchanged afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoneyRulesIT {

    @Test
    public void anActivityDearerThanThePlayersMoneyShowsNotEnoughMoneyAndTakesNothing() throws Exception {
        Phone phone = new Phone();
        phone.toStory();
        // Home: the shop item stands by the room's right corner (data/tables.txt: action 5
        // costs 20); a new game starts with 15.
        phone.hold(Phone.RIGHT, 3000);
        phone.waitFor("the shop offered alone", 5000, () -> phone.actions().equals("5"));
        assertEquals(15, phone.getInt("gold"));
        int start = phone.getInt("gameTime");

        phone.tap(Phone.FIRE);
        phone.waitFor("the popup", 5000, () -> phone.stack().equals("0 6 9 25 50"));
        assertTrue(((String) phone.get("popupText")).length() > 0);
        phone.tap(Phone.RIGHT_SOFT);
        phone.waitFor("back on the game screen", 5000, () -> phone.stack().equals("0 6 9"));

        assertEquals(15, phone.getInt("gold"));
        assertArrayEquals(new short[] {50, 50, 50, 50}, (short[]) phone.get("skillLevels"));
        // Less than ten minutes of change means the activity's hour was not charged; only the idle
        // clock ticked.
        assertTrue("the shop's hour did not pass", phone.getInt("gameTime") < start + 10);
    }
}
