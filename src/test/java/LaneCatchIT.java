/*
 * Two ordered tests share one phone through the lane-catch minigame. Test a starts a story, talks
 * to Finn at home, and gives a gift that is played as a round. It wins that round with the cheat
 * and checks the 30 minutes and the unlock of mode 0. Test b replays mode 0 from the modes page,
 * watches the board scroll and the clock run down, changes lane, and answers the play-again
 * question Yes then No.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Minigame 20, "lane catch" (loader 14). One phone a JVM, so the two tests are one session, in
 * name order: the story's gift round unlocks mode 0, which the modes page then plays. Cheats are
 * on, so '#' wins a running round at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaneCatchIT {
    /**
     * One phone for both tests, so test b sees the unlock that test a earned.
     */
    private static Phone phone;

    @BeforeClass
    public static void mainMenuWithCheats() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
        phone.tap(Phone.STAR, '2', '4', '6', '8', Phone.POUND);
        assertTrue(phone.is("cheatsUnlocked"));
    }

    @Test
    public void a_giftInTheStoryPlaysTheRoundAndUnlocksMode0() throws Exception {
        phone.selectItem(1); // New game
        phone.waitForScreen(39);
        phone.tap(Phone.FIRE); // Anna
        phone.waitForScreen(51); // her opening scene, which opens the town
        for (int i = 0; i < 10 && phone.screen() != 9; i++) {
            phone.tap(Phone.FIRE);
        }
        // Finn (person 6, anywhere) stands beside the player at home.
        phone.waitFor("talk to Finn", 5000, () -> phone.getInt("actionListSize") == 1
                && ((byte[][]) phone.get("actionTable"))[0][2] == 6);
        assertArrayEquals(new byte[] {0, 0, 0, 0}, (byte[]) phone.get("modeUnlocked"));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(26);
        // The cursor starts on the gift; the first gift of the day is played for.
        phone.tap(Phone.FIRE);
        // The round sits on the interaction menu as 0 6 9 25 26 20, and boardReady marks it ready
        // for keys.
        phone.waitFor("the round", 10000, () -> phone.stack().equals("0 6 9 25 26 20") && phone.is("boardReady"));
        int minutes = phone.getInt("gameTime");
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.getInt("screen20Step"));
        // POUND, allowed by the cheats, ends the round won: step 2 with canWin set.
        phone.tap(Phone.POUND);
        assertEquals(2, phone.getInt("screen20Step"));
        assertTrue(phone.is("canWin"));
        phone.tap(Phone.FIRE);
        // The result goes back into the talk: the gift takes its 30 minutes, then its result.
        phone.waitForScreen(49);
        assertEquals("0 6 9 25 49", phone.stack());
        assertTrue(phone.getInt("gameTime") >= minutes + 30);
        assertArrayEquals(new byte[] {1, 0, 0, 0}, (byte[]) phone.get("modeUnlocked"));
        // Back to the main menu through the pause menu.
        for (int i = 0; i < 10 && !phone.stack().equals("0 6 9"); i++) {
            phone.tap(Phone.FIRE);
        }
        phone.pauseToMainMenu();
    }

    @Test
    public void b_modesPagePlaysMode0AgainUntilNo() throws Exception {
        assertEquals("the main menu test a left", "0 1", phone.stack());
        phone.selectItem(2); // Modes
        assertEquals(1, phone.getInt("menuPage"));
        phone.tap(Phone.FIRE); // the cursor is on the only unlocked mode
        phone.waitForScreen(64);
        assertEquals(0, phone.getInt("gameMode"));
        phone.tap(Phone.FIRE); // the first difficulty
        // From the modes page the round sits directly on the game screen, with no talk screens
        // between.
        phone.waitFor("the round", 20000, () -> phone.stack().equals("0 6 9 20") && phone.is("boardReady"));
        phone.tap(Phone.FIRE);
        // The round runs: the rows scroll in, the clock counts down, DOWN changes lane.
        phone.waitFor("scrolling", 5000, () -> phone.getInt("boardOffsetX") < 132 && phone.getInt("taskTime") < 30000);
        phone.tap(Phone.DOWN);
        // startingLine moves from 1, its value in a new round as checked below, to 2.
        assertEquals(2, phone.getInt("startingLine"));
        phone.tap(Phone.POUND, Phone.FIRE);
        phone.waitForScreen(75);
        assertEquals("0 6 9 20 75", phone.stack());
        phone.tap(Phone.FIRE); // Yes: the same round starts over
        phone.waitFor("a new round", 5000, () -> phone.stack().equals("0 6 9 20"));
        assertEquals(0, phone.getInt("screen20Step"));
        assertEquals(1, phone.getInt("startingLine"));
        // Start, win with the cheat, and leave the result to reach the question again.
        phone.tap(Phone.FIRE, Phone.POUND, Phone.FIRE);
        phone.waitForScreen(75);
        phone.tap(Phone.DOWN, Phone.FIRE); // No
        phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));
    }
}
