/*
 * Links the phone's MIDlet lifecycle to one game canvas; the static instance lets other code reach
 * the running MIDlet, and the canvas and its static state outlive pauses.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. The first start creates the game's canvas, puts the boot
 * loader on its screen stack and shows it; showing it starts the game thread. The game thread
 * calls destroyApp when its loop ends; when it ended on a confirmed extras link, that link is
 * handed to the phone first.
 */
public class GloftOC extends MIDlet {
    public static GloftOC instance;
    private GameCanvas canvas;

    public GloftOC() {
        instance = this;
    }

    protected void startApp() {
        // The null check stops a second startApp, after a pause, from building a new canvas and
        // resetting the game state.
        if (canvas == null) {
            canvas = new GameCanvas();
            GameCanvas.resetState();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (GameCanvas.confirmed) {
            try {
                // linkCursor picks the property to request, and any failure is swallowed so
                // notifyDestroyed still runs.
                platformRequest(GameCanvas.appProps[GameCanvas.linkCursor]);
            } catch (Exception e) {
            }
        }
        notifyDestroyed();
    }
}
