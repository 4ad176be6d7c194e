/*
 * MIDlet entry point: the first start creates a MahjongCanvas, shows it and runs it on its own
 * thread, and shutDown ends the app through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {
    public static CMidlet instance;
    public MahjongCanvas canvas;

    public void startApp() {
        // Skips setup when startApp is called again, such as after a pause, so only one canvas and
        // thread are made.
        if (instance == null) {
            instance = this;
            this.canvas = new MahjongCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            (new Thread(this.canvas)).start();
        }

    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void shutDown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
