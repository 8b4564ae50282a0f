import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet jar in MicroEmulator as the phone does, presses the phone's keys and
 * reads the game's state. One phone a test JVM: the emulator keeps its state in statics.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    final MIDlet midlet;
    final Class<?> game;

    Phone() throws Exception {
        String jar = System.getProperty("game.jar");
        new Thread(() -> Headless.main(new String[] {"--resizableDevice", "128", "128", jar})).start();
        MIDlet started = null;
        for (int i = 0; i < 200 && ((started = MIDletBridge.getCurrentMIDlet()) == null
                || !started.getClass().getName().equals("GloftOC")); i++) {
            Thread.sleep(50);
        }
        midlet = started;
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        waitFor("the canvas", 10000, () -> display() != null && display().getCurrent() != null);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Object get(String field) {
        try {
            return game.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int getInt(String field) {
        return ((Number) get(field)).intValue();
    }

    /** The id of the screen on top of the stack. */
    int screen() {
        return ((int[]) get("screenStack"))[getInt("currentItem")];
    }

    /** A short tap, as a player presses a key: down for two frames, then up. */
    void tap(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(250);
        display().keyReleased(keyCode);
        Thread.sleep(250);
    }

    void waitFor(String what, long millis, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
