/*
 * Two ordered tests share one phone through the asteroid shooter. Test a reaches the park in a new
 * story, plays the game item, wins with the cheat, and checks that 30 minutes passed and mode 2
 * unlocked. Test b plays mode 2 from the modes page, turns and fires the ship, then answers the
 * play-again question Yes once and No once. Test b relies on test a leaving the phone on the main
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigame 23, "asteroid shooter" (loader 16). One phone a JVM, so the two tests are one session,
 * in name order: playing a game in the park in the story unlocks mode 2, which the modes page then
 * plays. Cheats are on, so '#' wins a running round at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AsteroidsIT {
    private static Phone phone;

    @BeforeClass
    public static void mainMenuWithCheats() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
        phone.unlockCheats();
    }

    @Test
    public void a_theGameInTheParkPlaysTheRoundAndUnlocksMode2() throws Exception {
        phone.newGame();
        // The walk stops as soon as leaving (action 3) is offered, and FIRE then opens the
        // destination screen 56.
        phone.walkTowards(88, 60, "the door", () -> phone.offers(3));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(56);
        phone.tap(Phone.FIRE); // *park*, cafe, school, gym, mall
        phone.waitFor("the park", 20000, () -> phone.getInt("currentLocation") == 1 && phone.stack().equals("0 6 9"));
        // tables.txt: the park's item at 72,88 is "play game" (action 11); with someone there it is
        // offered as 12, which comes before talking.
        phone.walkTowards(56, 88, "the game", () -> phone.offers(11) || phone.offers(12));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, (byte[]) phone.get("modeUnlocked"));
        int time = phone.getInt("gameTime");
        phone.tap(Phone.FIRE);
        // In stack 0 6 9 25 23 the round runs above the activity, and rockGameReady waits for its
        // loading to finish.
        phone.waitFor("the round", 10000, () -> phone.stack().equals("0 6 9 25 23") && phone.is("rockGameReady"));
        // FIRE starts the round and POUND, the cheat, wins it, which leaves step 3 with
        // minigameWon set.
        phone.tap(Phone.FIRE, Phone.POUND);
        assertEquals(3, phone.getInt("screen23Step"));
        assertTrue(phone.is("minigameWon"));
        phone.tap(Phone.FIRE);
        // Back in the game screen; the game took its 30 minutes and mode 2 is open.
        // (autoPlay2 is set when the game screen is uncovered and cleared by its next update, which
        // ignores the keys.)
        phone.waitFor("the game screen", 10000, () -> phone.stack().equals("0 6 9") && !phone.is("autoPlay2"));
        assertTrue(phone.getInt("gameTime") >= time + 30);
        // Only index 2 changes, because this game unlocks mode 2.
        assertArrayEquals(new byte[] {0, 0, 1, 0}, (byte[]) phone.get("modeUnlocked"));
        // Back to the main menu through the pause menu.
        phone.pauseToMainMenu();
    }

    @Test
    public void b_modesPagePlaysMode2AgainUntilNo() throws Exception {
        assertEquals("the main menu test a left", "0 1", phone.stack());
        phone.selectItem(2); // Modes
        assertEquals(1, phone.getInt("menuPage"));
        phone.tap(Phone.FIRE); // the cursor is on the only unlocked mode
        phone.waitForScreen(64);
        assertEquals(2, phone.getInt("gameMode"));
        assertEquals(3, ((String[]) phone.get("linkParts")).length); // mode 2 has a third difficulty
        phone.tap(Phone.FIRE); // the first difficulty: no world, the game alone
        // From the modes page the round sits directly above the boot screen, as 0 23, with no
        // story screens between.
        phone.waitFor("the round", 20000, () -> phone.stack().equals("0 23") && phone.is("rockGameReady"));
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.getInt("screen23Step"));
        // The ship turns and shoots while the keys are held.
        phone.holdUntil("the ship turning", Phone.RIGHT, 3000, () -> phone.getInt("shipAngle") >= 36);
        // Any true entry in bulletActive means a shot is in flight.
        phone.holdUntil("a shot", Phone.FIRE, 3000, () -> {
            for (boolean flying : (boolean[]) phone.get("bulletActive")) {
                if (flying) {
                    return true;
                }
            }
            return false;
        });
        phone.tap(Phone.POUND);
        assertEquals(3, phone.getInt("screen23Step"));
        assertTrue(phone.is("minigameWon"));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(75);
        assertEquals("0 23 75", phone.stack());
        phone.tap(Phone.FIRE); // Yes: the round starts over
        phone.waitFor("a new round", 5000, () -> phone.stack().equals("0 23"));
        // Starting over resets the step and the ship's heading to 0.
        assertEquals(0, phone.getInt("screen23Step"));
        assertEquals(0, phone.getInt("shipAngle"));
        // Start, win with the cheat, and leave the result to reach the question again.
        phone.tap(Phone.FIRE, Phone.POUND, Phone.FIRE);
        phone.waitForScreen(75);
        phone.tap(Phone.DOWN, Phone.FIRE); // No
        phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));
    }
}
