/*
 * Starts a new game at location 0 and walks to the door, which opens the travel screen 56 with
 * five linked places. Picking the second link passes through the loader screen 10. The test ends
 * when the scene is ready at location 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TravelIT {

    @Test
    public void theDoorOffersTravelAndTheChosenLocationLoadsThroughTheLoader() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.newGame();
        assertEquals(0, phone.getInt("currentLocation"));

        // From the middle of the room up, then right along the wall to the door (action 3).
        int[] y = (int[]) phone.get("unitY");
        phone.holdUntil("the wall", Phone.UP, 3000, () -> y[0] <= 60);
        // Stops as soon as the door's action is offered, not at a fixed x.
        phone.holdUntil("the door", Phone.RIGHT, 3000, () -> phone.offers(3));
        phone.tap(Phone.FIRE);
        phone.waitForScreen(56);
        assertEquals("0 6 9 56", phone.stack());
        // Every location but home was opened by the opening scene.
        assertArrayEquals(new String[] {"Park", "Cafe", "School", "Gym", "Mall"}, (String[]) phone.get("linkParts"));

        // The list skips home (location 0), so Cafe at list index 1 is expected to load as
        // location 2.
        phone.tap(Phone.DOWN, Phone.FIRE);
        phone.waitFor("the location loader", 5000, () -> phone.stack().equals("0 6 9 10"));
        // Waits for both the stack and sceneReady, so currentLocation is read only once the new
        // scene is marked ready.
        phone.waitFor("the cafe", 20000, () -> phone.stack().equals("0 6 9") && phone.is("sceneReady"));
        assertEquals(2, phone.getInt("currentLocation"));
    }
}
