/*
 * Runs the game jar in a headless emulator and gives tests three kinds of access: key presses
 * through the display, reads of the game's static fields by reflection, and reads of its record
 * stores. Every field read goes through get, which looks the field up on GameCanvas as loaded by
 * the MIDlet's own class loader. On top of these sit polling waits that fail with the current
 * screen stack. Navigation helpers chain taps and waits in the order the game's screens need.
 */
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet jar in MicroEmulator as the phone does, presses the phone's keys and
 * reads the game's state. One phone a test JVM: the emulator keeps its state in statics.
 */
final class Phone {
    /**
     * Soft keys and the joystick use negative key codes; STAR and POUND are the character codes of
     * '*' and '#', just as digits are sent as '0' to '9'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;
    final MIDlet midlet;
    /**
     * GameCanvas as loaded from the jar; its public static fields hold the state the tests read.
     */
    final Class<?> game;

    Phone() throws Exception {
        this(null, null);
    }

    /**
     * Starts the phone with record 1 of the given record store already written, as a save left
     * by an earlier run: the record goes in as soon as the emulator has its record stores, before
     * the MIDlet is loaded.
     */
    Phone(String store, byte[] record) throws Exception {
        String jar = System.getProperty("game.jar");
        // The emulator starts on its own thread with a 128 by 128 screen, so the constructor can
        // go on to poll its progress.
        new Thread(() -> Headless.main(new String[] {"--resizableDevice", "128", "128", jar})).start();
        if (store != null) {
            // Polls every millisecond, for about ten seconds at most, until both the emulator and
            // its record store manager exist; the RecordStore calls below need them.
            for (int i = 0; i < 10000 && (MIDletBridge.getMicroEmulator() == null
                    || MIDletBridge.getRecordStoreManager() == null); i++) {
                Thread.sleep(1);
            }
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // In a freshly created store the first record gets id 1, the record that record()
            // reads back.
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }
        MIDlet started = null;
        // Up to 200 polls of 50 ms, until the current MIDlet is the game's class GloftOC.
        for (int i = 0; i < 200 && ((started = MIDletBridge.getCurrentMIDlet()) == null
                || !started.getClass().getName().equals("GloftOC")); i++) {
            Thread.sleep(50);
        }
        midlet = started;
        // Loaded through the MIDlet's class loader, so get reads the statics the running game uses
        // and not those of a second copy of the class.
        game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // The constructor returns only once a displayable is current, so the first keys have a
        // target.
        waitFor("the canvas", 10000, () -> display() != null && display().getCurrent() != null);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Object get(String field) {
        try {
            // Static fields only, so get(null) needs no instance; getField finds public fields
            // only, and any lookup failure surfaces as IllegalStateException.
            return game.getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int getInt(String field) {
        // Number covers byte, short and int fields alike.
        return ((Number) get(field)).intValue();
    }

    boolean is(String field) {
        // Unboxes the value, so a field that is not boolean fails here with a ClassCastException.
        return (Boolean) get(field);
    }

    /** Record 1 of a record store, or null when the store or the record does not exist. */
    byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // Only record 1 is read; a store with no records gives null.
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a store that does not exist, counts as no record.
            return null;
        }
    }

    /** The id of the screen on top of the stack. */
    int screen() {
        // stackTop indexes the topmost used entry of screenStack.
        return ((int[]) get("screenStack"))[getInt("stackTop")];
    }

    /** The screen ids from the root up, e.g. "0 6 9 27". */
    String stack() {
        int[] stack = (int[]) get("screenStack");
        StringBuilder ids = new StringBuilder();
        // Takes entries up to and including stackTop, so with stackTop 3 and screenStack starting
        // 0, 6, 9, 27 the result is "0 6 9 27"; entries above it are ignored.
        for (int i = 0; i <= getInt("stackTop"); i++) {
            ids.append(i == 0 ? "" : " ").append(stack[i]);
        }
        return ids.toString();
    }

    /** Short taps, as a player presses keys: each down for two frames, then up. */
    void tap(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            // One display for both: a key that ends the MIDlet still gets its release.
            DisplayAccess display = display();
            display.keyPressed(keyCode);
            Thread.sleep(250);
            display.keyReleased(keyCode);
            Thread.sleep(250);
        }
    }

    /** Holds a key down for a while. */
    void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        // The pause after the release lets the game act on it before the next input.
        Thread.sleep(250);
    }

    void waitFor(String what, long millis, BooleanSupplier done) throws Exception {
        // Polls every 50 ms; the timeout message carries the stack so a failure shows where the
        // game was.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; stack " + stack());
            }
            Thread.sleep(50);
        }
    }

    void waitForScreen(int id) throws Exception {
        // Compares only the top screen, not what lies under it.
        waitFor("screen " + id, 20000, () -> screen() == id);
    }

    /** From the start: the boot loader, sound on, the title, then the main menu. */
    void toMainMenu() throws Exception {
        // Screen 42 asks about sound and FIRE keeps it on; screen 74 follows and is passed the
        // same way.
        waitForScreen(42);
        tap(FIRE);
        waitForScreen(74);
        tap(FIRE);
        // Both the stack and menuLoaded must hold before tests press keys on the menu.
        waitFor("the main menu", 20000, () -> stack().equals("0 1") && is("menuLoaded"));
    }

    /** The action types the game offers at the player's spot, e.g. "0 14" (actionTable rows). */
    String actions() {
        byte[][] table = (byte[][]) get("actionTable");
        StringBuilder types = new StringBuilder();
        // Only the first actionListSize rows are live, and each row's first byte is its action
        // type.
        for (int i = 0; i < getInt("actionListSize"); i++) {
            types.append(i == 0 ? "" : " ").append(table[i][0]);
        }
        return types.toString();
    }

    /** From the start to the story: the main menu, then a new game up to the game screen. */
    void toStory() throws Exception {
        toMainMenu();
        newGame();
    }

    /** Holds a key down until the condition holds (checked every few milliseconds), then lets go. */
    void holdUntil(String what, int keyCode, long millis, BooleanSupplier done) throws Exception {
        display().keyPressed(keyCode);
        // The finally releases the key even on a timeout, so a held key cannot carry over into
        // later input on the shared phone.
        try {
            long end = System.currentTimeMillis() + millis;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out holding a key for " + what + "; stack " + stack());
                }
                // Polls every 5 ms so the key is let go soon after the condition turns true.
                Thread.sleep(5);
            }
        } finally {
            display().keyReleased(keyCode);
        }
        Thread.sleep(250);
    }

    /** Whether the game screen's action list offers an action of this type (the action table's numbers). */
    boolean offers(int actionType) {
        byte[][] actions = (byte[][]) get("actionTable");
        for (int i = 0; i < getInt("actionListSize"); i++) {
            // Same rows as actions(): the first byte of each live row.
            if (actions[i][0] == actionType) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the main menu without a save: New game, the first character, then confirm through the
     * opening dialog (each line once it is ready) to the game screen.
     */
    void newGame() throws Exception {
        tap(FIRE);
        waitForScreen(39);
        tap(FIRE);
        waitFor("the opening dialog", 30000, () -> screen() == 51 && is("dialogReady"));
        // At most 100 passes: FIRE whenever a dialog is on top, otherwise a 100 ms wait for the
        // next scene or transition.
        for (int i = 0; i < 100 && !stack().equals("0 6 9"); i++) {
            if (screen() == 51) {
                tap(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        // sceneReady keeps tests from acting on a game screen whose scene is still loading.
        waitFor("the game screen", 20000, () -> stack().equals("0 6 9") && is("sceneReady"));
    }

    /** On the main menu: the cheat code * 2 4 6 8 #. */
    void unlockCheats() throws Exception {
        tap(STAR, '2', '4', '6', '8', POUND);
        waitFor("cheats", 2000, () -> is("cheatsUnlocked"));
    }

    /**
     * On a menu listed in menuItems (main menu page 0, pause menu): moves the cursor down to the
     * entry with this id, then confirms it.
     */
    void selectItem(int id) throws Exception {
        // Taps DOWN, at most ten times, while menuItems[menuCursor[stackTop]] differs from id,
        // then FIRE follows either way; in the pause menu {0, ..., 7}, id 6 takes six taps from
        // row 0.
        for (int i = 0; i < 10 && ((byte[]) get("menuItems"))[((int[]) get("menuCursor"))[getInt("stackTop")]] != id; i++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /**
     * In the game screen: walks the player (unit 0) towards the point (x, y) in short joystick
     * taps, the longer axis first, until done holds after the game has rescanned the player's
     * surroundings (every third update).
     */
    void walkTowards(int x, int y, String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out walking to " + what + "; stack " + stack());
            }
            // Unit 0's position is read fresh on each pass, since the last tap moved it.
            int dx = x - ((int[]) get("unitX"))[0];
            int dy = y - ((int[]) get("unitY"))[0];
            // Within 2 pixels on both axes no key is sent and the loop only waits for done; from
            // (40, 90) to (56, 88), dx is 16 and dy is -2, so RIGHT, and ties go to the horizontal
            // axis.
            if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
                int key = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
                display().keyPressed(key);
                Thread.sleep(150);
                display().keyReleased(key);
            }
            // The 400 ms between taps leaves time for the game's rescan, which comes every third
            // update, before done is checked again.
            Thread.sleep(400);
        }
    }

    /** In the game screen: the pause menu, Main menu, then yes, back to the main menu. */
    void pauseToMainMenu() throws Exception {
        tap(RIGHT_SOFT);
        waitForScreen(27);
        // Row 6 is Main menu; it opens the box (58), which starts on No, so UP then FIRE answers
        // yes.
        selectItem(6);
        waitForScreen(58);
        tap(UP, FIRE);
        waitFor("the main menu", 20000, () -> stack().equals("0 1") && is("menuLoaded"));
    }
}
