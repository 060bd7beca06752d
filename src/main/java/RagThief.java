import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. ThiefCanvas reaches it through instance (to end the game with
 * notifyDestroyed) and display (to queue its game loop with callSerially).
 */
public final class RagThief extends MIDlet {

    static RagThief instance = null;
    static Display display = null;

    ThiefCanvas canvas = null;

    /**
     * The canvas is made once; run() re-queues itself, so one callSerially starts the loop for
     * good.
     */
    protected final void startApp() {
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new ThiefCanvas();
            display.setCurrent(canvas);
            display.callSerially(canvas);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
