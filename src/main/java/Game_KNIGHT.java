import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It hands its life cycle to AgData and runs the worker jobs that
 * AgData.startWorker starts on it: 0 loads everything, 4 replays the command buffer and 5 runs
 * one step of the level load.
 */
public class Game_KNIGHT extends MIDlet implements Runnable {
    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause, so the canvas is built and shown only the first
        // time. Every call resumes.
        if (canvas == null) {
            AgData.midlet = this;
            canvas = AgData.createCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
        AgData.resume();
    }

    protected void pauseApp() {
        AgData.pause(true);
    }

    protected void destroyApp(boolean unconditional) {
        AgData.pause(true);
    }

    /**
     * The JAD or manifest value of key, or def when it is absent.
     */
    public String getAttribute(String key, String def) {
        String value = getAppProperty(key);
        return value == null ? def : value;
    }

    public void run() {
        // The job is picked by AgData.threadIndex when the thread starts. Only 0, 4 and 5 do work;
        // any other index only clears its slot.
        int index = AgData.threadIndex;
        try {
            switch (index) {
                case 0:
                    AgData.loadAll();
                    break;
                case 4:
                    AgData.replayCommandStep();
                    break;
                case 5:
                    AgData.advanceLoadStep();
                    break;
                default:
                    break;
            }
        } finally {
            // The slot is cleared even when the job throws.
            AgData.threads[index] = null;
        }
    }
}
