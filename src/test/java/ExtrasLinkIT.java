/*
 * Confirming a link on the extras page ends the game. A listener collects the emulator's messages,
 * and FIRE is pressed on the second link. The test then waits for the message naming that link and
 * for the MIDlet to be replaced, and checks that exactly one URL was requested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Its own class, so its own JVM and phone: the game ends in it. */
public class ExtrasLinkIT {

    @Test
    public void confirmingALinkEndsTheGameAndHandsTheLinkToThePhone() throws Exception {
        // Headless MicroEmulator answers platformRequest with an info message naming the URL.
        List<String> messages = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone phone = new Phone();
        ExtrasIT.toExtras(phone);
        phone.tap(Phone.RIGHT);
        DisplayAccess display = phone.display();
        display.keyPressed(Phone.FIRE);
        phone.waitFor("the link handed over", 5000,
                () -> messages.stream().anyMatch(m -> m.endsWith(": " + ExtrasIT.LINKS[1])));
        assertTrue(phone.is("confirmed"));
        // notifyDestroyed: the emulator's launcher replaces the game.
        phone.waitFor("the game destroyed", 5000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // A single message with a URL shows that destroyApp requested the link only once.
        assertEquals(1, messages.stream().filter(m -> m.contains("http://")).count());
    }
}
