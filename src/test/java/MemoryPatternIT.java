/*
 * Plays the memory-pattern round twice on one shared phone, first as mode 3 started from the modes
 * page and then as the puzzle found at home in a new story. The static phone is built once in the
 * class setup, so the second test depends on the first one ending on the main menu with the stack
 * "0 1". During a round the test reads the game's own pattern and patternLength fields and types
 * them back on the digit keys. It follows the round's phases through screen22Step.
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
 * Minigame 22, "memory pattern" (loader 17). One phone a JVM, so the two tests are one session, in
 * name order: mode 3 from the modes page first, on a fresh start (the story's puzzle would leave
 * its item sprite behind for the mode), then the puzzle at home in a new story. Cheats are on, so
 * '#' unlocks the modes and wins a running round at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MemoryPatternIT {
    /**
     * Shared by both tests, so whatever the first test leaves behind is still there when the
     * second one starts.
     */
    private static Phone phone;

    @BeforeClass
    public static void mainMenuWithCheats() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
        phone.unlockCheats();
    }

    @Test
    public void a_modesPagePlaysMode3AgainUntilNo() throws Exception {
        phone.selectItem(2); // Modes
        assertEquals(1, phone.getInt("menuPage"));
        phone.tap(Phone.POUND);
        // The '#' cheat on the modes page sets all four mode flags to 1.
        assertArrayEquals(new byte[] {1, 1, 1, 1}, (byte[]) phone.get("modeUnlocked"));
        // Starting from row 0, UP lands on row 3, so gameMode reads 3 once the difficulty menu
        // (screen 64) is on top.
        phone.tap(Phone.UP, Phone.FIRE); // the cursor wraps to the last mode
        phone.waitForScreen(64);
        assertEquals(3, phone.getInt("gameMode"));
        phone.tap(Phone.FIRE); // the first difficulty
        // The round counts as ready only when screen 22 is on the game screen's stack and
        // memoryLoaded is set, so the next FIRE goes to the round.
        phone.waitFor("the round", 30000, () -> phone.stack().equals("0 6 9 22") && phone.is("memoryLoaded"));
        // Round 1: watch the pattern, then type it on the digit keys.
        phone.tap(Phone.FIRE);
        // Step 3 is the input phase, and the pattern is read only after the display phase has
        // handed over to it.
        phone.waitFor("the input", 20000, () -> phone.getInt("screen22Step") == 3);
        byte[] pattern = (byte[]) phone.get("pattern");
        int length = phone.getInt("patternLength");
        for (int i = 0; i < length; i++) {
            // Each symbol goes out as its digit's character code: a symbol of 3 gives '0' + 3,
            // which is the key '3'.
            phone.tap('0' + pattern[i]);
        }
        // collected counts the rounds scored, so 1 means round 1's pattern was accepted.
        phone.waitFor("round 1 scored", 5000, () -> phone.getInt("collected") == 1);
        // Round 2 shows one symbol more.
        phone.waitFor("round 2", 5000, () -> phone.getInt("screen22Step") == 1);
        // Round 2 adds one symbol; the restart later checks that the length drops back to round
        // 1's value.
        assertEquals(length + 1, phone.getInt("patternLength"));
        // With cheats on, '#' wins the running round at once, which shows as step 5 with memoryWon
        // set.
        phone.tap(Phone.POUND);
        assertEquals(5, phone.getInt("screen22Step"));
        assertTrue(phone.is("memoryWon"));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(75);
        // Screen 75 is the play-again box pushed over the round.
        assertEquals("0 6 9 22 75", phone.stack());
        phone.tap(Phone.FIRE); // Yes: the round starts over
        phone.waitFor("a new round", 5000, () -> phone.stack().equals("0 6 9 22"));
        // Yes resets the round: step 0, nothing collected, and the pattern back to round 1's
        // length.
        assertEquals(0, phone.getInt("screen22Step"));
        assertEquals(0, phone.getInt("collected"));
        assertEquals(length, phone.getInt("patternLength"));
        // Start, win by cheat and confirm again, which reaches the box a second time.
        phone.tap(Phone.FIRE, Phone.POUND, Phone.FIRE);
        phone.waitForScreen(75);
        phone.tap(Phone.DOWN, Phone.FIRE); // No
        // No unwinds to the main menu, the state the second test asserts first.
        phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));
    }

    @Test
    public void b_thePuzzleAtHomePlaysTheRoundInTheStory() throws Exception {
        assertEquals("the main menu test a left", "0 1", phone.stack());
        phone.newGame();
        // tables.txt: home (location 0) has the puzzle (action 9) at 72,88, cell (6,5); the player
        // stands below-left of it, away from the film item and from the people's walk.
        phone.walkTowards(56, 88, "the puzzle", () -> phone.actions().equals("9"));
        // Read before the round so its cost in game time can be checked afterwards.
        int time = phone.getInt("gameTime");
        phone.tap(Phone.FIRE);
        phone.waitFor("the round", 10000, () -> phone.stack().equals("0 6 9 25 22") && phone.is("memoryLoaded"));
        // A wrong first symbol loses round 1, and with it the game.
        phone.tap(Phone.FIRE);
        phone.waitFor("the input", 20000, () -> phone.getInt("screen22Step") == 3);
        // Adding one modulo 10 always gives a key different from the first symbol: a 9 gives '0'
        // and a 4 gives '5'.
        phone.tap('0' + (((byte[]) phone.get("pattern"))[0] + 1) % 10);
        phone.waitFor("the result", 10000, () -> phone.getInt("screen22Step") == 5);
        assertFalse(phone.is("memoryWon"));
        assertEquals(0, phone.getInt("collected"));
        phone.tap(Phone.FIRE);
        // Back in the game screen, the puzzle took its 30 minutes.
        phone.waitFor("the game screen", 10000, () -> phone.stack().equals("0 6 9"));
        // The round's 30 minutes are charged to gameTime even though the round was lost.
        assertTrue(phone.getInt("gameTime") >= time + 30);
    }
}
