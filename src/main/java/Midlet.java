import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The platform may call startApp again after pauseApp; the screen built by the first call is
 * kept and shown again, redrawn.
 */
public class Midlet extends MIDlet {

    /**
     * Null until startApp runs; pauseApp dereferences it, relying on startApp having run first.
     */
    private MosquitoRepellent screen;

    // Override the startApp() method
    public void startApp() {
        // Create the MosquitoRepellent screen on the first start only
        if (screen == null) {
            screen = new MosquitoRepellent(this);
        }
       
        // Set the screen as the current display
        Display.getDisplay(this).setCurrent(screen);
    }

    // Override the pauseApp() method
    public void pauseApp() {
        // When the MIDlet is paused, set the needsRedraw variable to true
        screen.needsRedraw = true;
    }

    // Override the destroyApp method
    public void destroyApp(boolean unconditional) {
    }
}
