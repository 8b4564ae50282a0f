/*
 * Opens the About screen from the main menu and checks that its first page, formatted the way the
 * screen formats it, carries the version declared in the jar's manifest. The test reads that
 * version, checks that the running MIDlet reports the same property, and then calls the game's
 * private text helpers by reflection to build page 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.jar.JarFile;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class AboutIT {

    @Test
    public void aboutPageZeroShowsTheManifestVersion() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        // Row 5 without save or cheats: About.
        phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Stack 0 1 5 puts the About screen, 5, on top of the boot and main menu screens.
        phone.waitFor("about", 5000, () -> phone.stack().equals("0 1 5"));
        assertEquals(0, phone.getInt("pageIndex"));
        assertEquals(14, phone.getInt("pageCount"));
        int frames = phone.getInt("blinkCounter");
        // Waiting until more than five frames have passed means page 0 has been painted before its
        // text is checked.
        phone.waitFor("frames painted on page 0", 5000, () -> phone.getInt("blinkCounter") > frames + 5);

        String version;
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            version = jar.getManifest().getMainAttributes().getValue("MIDlet-Version");
        }
        // The version string the screen formats in: the property of the running MIDlet.
        MIDlet instance = (MIDlet) phone.midlet.getClass().getField("instance").get(null);
        assertEquals(version, instance.getAppProperty("MIDlet-Version"));
        // The page-0 text of the screen's text group, formatted as the screen does.
        Method readString = phone.game.getDeclaredMethod("readString", int.class, int.class);
        Method formatText = phone.game.getDeclaredMethod("formatText", String.class, String[].class);
        readString.setAccessible(true);
        formatText.setAccessible(true);
        String page = (String) readString.invoke(null, phone.getInt("pageTextBank"), phone.getInt("pageIndex"));
        String shown = (String) formatText.invoke(null, page, new String[] {version});
        // The assertion needs the version substituted and no format marker left, and it prints the
        // formatted text when it fails.
        assertTrue(shown, shown.contains(version) && !shown.contains("%"));
    }
}
