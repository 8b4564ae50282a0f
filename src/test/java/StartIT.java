/*
 * Starts the MIDlet and checks that its static instance is the MIDlet itself and the current
 * Displayable is the game canvas. Frames must advance blinkCounter, the stack must hold one
 * screen, and a FIRE press and release must show up in heldKeys and pressedKeys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartIT {

    @Test
    public void midletShowsTheCanvasRunsFramesAndTakesKeys() throws Exception {
        Phone phone = new Phone();
        assertSame(phone.midlet, phone.midlet.getClass().getField("instance").get(null));
        assertSame(phone.game, phone.display().getCurrent().getClass());
        int first = phone.getInt("blinkCounter");
        phone.waitFor("frames", 5000, () -> phone.getInt("blinkCounter") > first + 5);
        assertEquals(1, phone.getInt("stackTop"));

        phone.display().keyPressed(Phone.FIRE);
        // FIRE is bit 22, so heldKeys is exactly 1 << 22 = 4194304 while only FIRE is down.
        phone.waitFor("fire held", 2000, () -> phone.getInt("heldKeys") == 1 << 22);
        phone.display().keyReleased(Phone.FIRE);
        phone.waitFor("fire released", 2000, () -> phone.getInt("pressedKeys") == 0);
    }
}
