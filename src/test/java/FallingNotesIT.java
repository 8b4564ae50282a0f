/*
 * Two ordered tests share one phone through the falling-notes minigame. Test a starts a story as
 * Anna, walks to the cafe, sings, wins the round with the cheat, and checks that money rose and
 * mode 1 unlocked. Test b replays mode 1 from the modes page, moves the catcher, and answers the
 * play-again question Yes and then No. Test b relies on test a ending on the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigame 21, "falling notes" (loader 15). One phone a JVM, so the two tests are one session, in
 * name order: singing at the cafe in the story unlocks mode 1, which the modes page then plays.
 * Cheats are on, so '#' wins a running round at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FallingNotesIT {
    private static Phone phone;

    @BeforeClass
    public static void mainMenuWithCheats() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
        phone.tap(Phone.STAR, '2', '4', '6', '8', Phone.POUND);
        assertTrue(phone.is("cheatsUnlocked"));
    }

    /** The single action the player is offered, or -1. */
    private static int onlyAction() {
        // Gives the first action id only when exactly one action is offered, so a nearby talk
        // option turns the result into -1.
        return phone.getInt("actionListSize") == 1 ? ((byte[][]) phone.get("actionTable"))[0][0] : -1;
    }

    @Test
    public void a_singingAtTheCafePlaysTheRoundAndUnlocksMode1() throws Exception {
        phone.selectItem(1); // New game
        phone.waitForScreen(39);
        phone.tap(Phone.FIRE); // Anna
        phone.waitForScreen(51); // her opening scene, which opens the town
        // Up to ten FIREs page through the opening until screen 9 is on top, and the bound stops a
        // stuck dialog from looping forever.
        for (int i = 0; i < 10 && phone.screen() != 9; i++) {
            phone.tap(Phone.FIRE);
        }
        // tables.txt: every room has the door (go out, action 3) at 88,56 and its own item at
        // 72,88; the cafe's (location 2) is "sing" (action 13).
        phone.walkTowards(88, 60, "the door", () -> phone.getInt("actionListSize") > 0
                && ((byte[][]) phone.get("actionTable"))[0][0] == 3);
        phone.tap(Phone.FIRE);
        phone.waitForScreen(56);
        phone.tap(Phone.DOWN, Phone.FIRE); // park, *cafe*, school, gym, mall
        phone.waitFor("the cafe", 20000, () -> phone.getInt("currentLocation") == 2 && phone.stack().equals("0 6 9"));
        // Below the item, away from the people's walk (48,64 - 80,64), so talking does not win.
        phone.walkTowards(64, 92, "the stage", () -> onlyAction() == 13);
        int money = phone.getInt("gold");
        assertArrayEquals(new byte[] {0, 0, 0, 0}, (byte[]) phone.get("modeUnlocked"));
        phone.tap(Phone.FIRE);
        // In stack 0 6 9 25 21 the round runs above the activity, and loadingDone marks it ready
        // for keys.
        phone.waitFor("the round", 10000, () -> phone.stack().equals("0 6 9 25 21") && phone.is("loadingDone"));
        // FIRE starts play (step 2), and POUND, the cheat, then wins (step 4).
        phone.tap(Phone.FIRE);
        assertEquals(2, phone.getInt("screen21Step"));
        phone.tap(Phone.POUND);
        assertEquals(4, phone.getInt("screen21Step"));
        assertTrue(phone.is("catchWon"));
        phone.tap(Phone.FIRE);
        // A played round goes back to the activity, which shows its result.
        phone.waitForScreen(49);
        assertEquals("0 6 9 25 49", phone.stack());
        assertArrayEquals(new byte[] {0, 1, 0, 0}, (byte[]) phone.get("modeUnlocked"));
        // At most ten FIREs through the result screens until the game screen is back on top.
        for (int i = 0; i < 10 && !phone.stack().equals("0 6 9"); i++) {
            phone.tap(Phone.FIRE);
        }
        assertTrue(phone.getInt("gold") > money); // singing pays
        // Back to the main menu through the pause menu.
        phone.pauseToMainMenu();
    }

    @Test
    public void b_modesPagePlaysMode1AgainUntilNo() throws Exception {
        assertEquals("the main menu test a left", "0 1", phone.stack());
        phone.selectItem(2); // Modes
        assertEquals(1, phone.getInt("menuPage"));
        phone.tap(Phone.FIRE); // the cursor is on the only unlocked mode
        phone.waitForScreen(64);
        assertEquals(1, phone.getInt("gameMode"));
        phone.tap(Phone.FIRE); // the first difficulty
        // From the modes page the round runs over the game screen with no activity, as 0 6 9 21.
        phone.waitFor("the round", 20000, () -> phone.stack().equals("0 6 9 21") && phone.is("loadingDone"));
        phone.tap(Phone.FIRE);
        assertEquals(2, phone.getInt("screen21Step"));
        phone.tap(Phone.RIGHT); // the catcher moves a lane to the right
        // A round starts on lane 1, as the reset below shows, so one RIGHT gives 2.
        assertEquals(2, phone.getInt("laneIndex"));
        // Win with the cheat, then FIRE leaves the result for the play-again question, screen 75.
        phone.tap(Phone.POUND, Phone.FIRE);
        phone.waitForScreen(75);
        assertEquals("0 6 9 21 75", phone.stack());
        phone.tap(Phone.FIRE); // Yes: the same round starts over
        phone.waitFor("a new round", 5000, () -> phone.stack().equals("0 6 9 21"));
        assertEquals(0, phone.getInt("screen21Step"));
        assertEquals(1, phone.getInt("laneIndex"));
        phone.tap(Phone.FIRE, Phone.POUND, Phone.FIRE);
        phone.waitForScreen(75);
        phone.tap(Phone.DOWN, Phone.FIRE); // No
        phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));
    }
}
