import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: its thread runs the game loop, and its paint, key, visibility, size and
 * command callbacks go to AgData.
 */
public class MainCanvas extends Canvas implements Runnable, CommandListener {

    public MainCanvas() {
        // Full screen, and the canvas is its own command listener. Each callback below only
        // forwards to AgData.
        setFullScreenMode(true);
        setCommandListener(this);
    }

    /**
     * The game loop runs on whichever thread is started with this canvas as its Runnable.
     */
    public void run() {
        AgData.runLoop();
    }

    protected void paint(Graphics g) {
        AgData.paint(g);
    }

    protected void keyPressed(int keyCode) {
        AgData.setKeyState(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        AgData.setKeyState(keyCode, false);
    }

    protected void showNotify() {
        AgData.resume();
    }

    protected void hideNotify() {
        // Hiding passes false, while the MIDlet's pauseApp and destroyApp pass true.
        AgData.pause(false);
    }

    protected void sizeChanged(int w, int h) {
        AgData.setSize(w, h);
    }

    public void commandAction(Command c, Displayable d) {
        AgData.onCommand(c);
    }

    /**
     * Asks the device to open url; a refusal or failure is ignored.
     */
    public static void openUrl(Game_KNIGHT midlet, String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            // The failure is only printed, so the caller is never told whether the request went
            // through.
            e.printStackTrace();
        }
    }
}
