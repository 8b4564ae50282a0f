/*
 * Plays a short story with two trips and leaves it for the main menu. It then starts world mode 0
 * from the modes page twice and checks that each round builds its board. The trips and the later
 * mode rounds share one phone, so whatever the trips leave in the game's statics is still in place
 * when the mode loads its location.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A world mode from the modes page after a story session (issue 10). The story's trips leave unit
 * slots taken; every location load must free them, or a person who stays in place gets no slot
 * and walks on without a sprite. Cheats are on, so '#' opens all modes and wins a round at once.
 */
public class ModeAfterStoryIT {
    private Phone phone;

    @Test
    public void worldRoundsStartAfterTheStoryTravelled() throws Exception {
        phone = new Phone();
        phone.toMainMenu();
        phone.unlockCheats();
        phone.newGame();
        travel(1, 2); // park, *cafe*, school, gym, mall: Cleo and Finn are there
        travel(0, 0); // *home*, park, school, gym, mall: Finn walks on with the player
        phone.pauseToMainMenu();
        // The mode picks its player at random; two rounds fail either way without the fix.
        for (int round = 0; round < 2; round++) {
            phone.selectItem(2); // Modes
            // '#' opens all modes while the cursor stays on row 0, so FIRE starts mode 0.
            phone.tap(Phone.POUND, Phone.FIRE);
            phone.waitForScreen(64);
            assertEquals(0, phone.getInt("gameMode"));
            phone.tap(Phone.DOWN, Phone.FIRE); // Hard
            // boardReady marks the round's board as built; the next FIRE is sent only after that.
            phone.waitFor("the round", 30000, () -> phone.stack().equals("0 6 9 20") && phone.is("boardReady"));
            // Start, win at once by cheat, and confirm to reach the play-again box.
            phone.tap(Phone.FIRE, Phone.POUND, Phone.FIRE);
            phone.waitForScreen(75);
            phone.tap(Phone.DOWN, Phone.FIRE); // No
            phone.waitFor("the main menu", 20000, () -> phone.stack().equals("0 1") && phone.is("menuLoaded"));
        }
    }

    /** Out through the door to the destination at this row of the list. */
    private void travel(int row, int location) throws Exception {
        // Walks towards a point by the door until the action list offers type 3, the door.
        phone.walkTowards(88, 60, "the door", () -> phone.offers(3));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(56);
        // row counts the rows of the destination list on screen 56, separately from the location
        // number it leads to.
        for (int i = 0; i < row; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
        // Arrival needs the location number, the game screen on top, a ready scene and autoPlay2
        // cleared, so the next walk starts from a settled scene.
        phone.waitFor("location " + location, 20000, () -> phone.getInt("currentLocation") == location
                && phone.stack().equals("0 6 9") && phone.is("sceneReady") && !phone.is("autoPlay2"));
    }
}
