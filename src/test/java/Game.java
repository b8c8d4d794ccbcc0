import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts Game_KNIGHT once in headless MicroEmulator (the host loads and instruments the game's
 * classes itself) and reaches the running game's static AgData through that MIDlet's class
 * loader. Each test class runs in a JVM of its own (see the pom), so each starts a fresh MIDlet.
 */
final class Game {
    /**
     * One MIDlet per JVM, and start returns at once after it is set.
     */
    static MIDlet midlet;
    static Class agData;

    static synchronized void start(String jad) throws Exception {
        // Synchronized, so tests that each call toMainMenu boot the host only once.
        if (midlet != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--propertiesjad", jad, "Game_KNIGHT"});
        long end = System.currentTimeMillis() + 20000;
        // The host starts the MIDlet itself. This polls every 50 ms for up to 20 s until it is
        // current.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Looked up through the MIDlet's own loader, because the test classpath's AgData would be
        // a different class with its own statics.
        agData = midlet.getClass().getClassLoader().loadClass("AgData");
    }

    /**
     * Starts Game_KNIGHT again after it ended, as the host does (a new class loader, so a fresh
     * AgData); the host's record stores are kept.
     */
    static void restart() throws Exception {
        final MIDlet old = midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for a current Game_KNIGHT that is not the old instance.
        waitFor(new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != old && m != null && m.getClass().getName().equals("Game_KNIGHT");
            }
        }, 20000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A new class loader brings a new AgData class, so it is looked up again.
        agData = midlet.getClass().getClassLoader().loadClass("AgData");
    }

    /** Display.vibrate durations since recordVibrations (the host's own vibrate does nothing). */
    static final List<Integer> vibrations = new Vector<Integer>();

    static void recordVibrations() {
        final Device device = DeviceFactory.getDevice();
        // Wraps the current device in a proxy that forwards every call and logs vibrate's
        // argument. The list is a Vector because the game thread adds to it while tests read it.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("vibrate")) {
                            vibrations.add((Integer) args[0]);
                        }
                        // Forwarded, so the host's device still handles every call, vibrate
                        // included.
                        return method.invoke(device, args);
                    }
                }));
    }

    /** The URLs the MIDlet asked the host to open since recordUrls. */
    static final List<String> urls = new Vector<String>();

    /**
     * MicroEmulator answers platformRequest by reporting the URL as a host message (a dialog in
     * the window, a log line headless); this listens to those messages.
     */
    static void recordUrls() {
        final String prefix = "MIDlet requests that the device handle the following URL: ";
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Only texts starting with the platformRequest prefix are kept. The URL is the
                // rest of the text.
                if (text != null && text.startsWith(prefix)) {
                    urls.add(text.substring(prefix.length()));
                }
            }
        });
    }

    /** The current frame as paint draws it (menu, dialog or game; no soft-key icons). */
    static Image frame() throws Exception {
        // An offscreen image of the canvas's size, so the frame does not depend on what the host
        // last showed.
        Image image = Image.createImage(canvas().getWidth(), canvas().getHeight());
        call("paintCurrentState", image.getGraphics());
        return image;
    }

    static Object get(String name) throws Exception {
        Field f = agData.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = agData.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static AgData method by name and argument count, under the lock the loop takes. */
    static Object call(String name, Object... args) throws Exception {
        // Picks the first method with that name and argument count, so overloads with the same
        // count cannot be told apart.
        for (Method m : agData.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Taken on the MIDlet, the lock the loop takes, so the call never runs in the
                // middle of a frame.
                synchronized (midlet) {
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The first live entity of a type in the game's SpritePool. */
    static Object entity(int type) throws Exception {
        Class pool = agData.getClassLoader().loadClass("SpritePool");
        Object[] slots = (Object[]) pool.getField("pool").get(null);
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && ((Number) field(slots[i], "typeId")).intValue() == type) {
                return slots[i];
            }
        }
        return null;
    }

    static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    /** A component record field: slot k of the entity's record of that kind. */
    static int record(Object entity, int kind, int k) throws Exception {
        // getCachedIndex gives where the record of this kind starts in the shared lookup array,
        // for example base 40 and k 1 read lookup[41].
        int base = ((Number) entity.getClass().getMethod("getCachedIndex", int.class).invoke(entity, kind)).intValue();
        int[] lookup = (int[]) entity.getClass().getField("lookup").get(null);
        return lookup[base + k];
    }

    static Canvas canvas() {
        // Valid only while the game canvas is the current displayable.
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /** A key press and release through the canvas, as the host delivers them. */
    static void key(int keyCode) throws Exception {
        // 300 ms on each side, so the loop sees the key down and then up before the next key.
        press(keyCode);
        Thread.sleep(300);
        release(keyCode);
        Thread.sleep(300);
    }

    /** A quick press and release, for runs of keys: one a frame, but a frame may still merge two. */
    static void tap(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        Thread.sleep(150);
    }

    static void press(int keyCode) throws Exception {
        canvasKey("keyPressed", keyCode);
    }

    static void release(int keyCode) throws Exception {
        canvasKey("keyReleased", keyCode);
    }

    private static void canvasKey(String method, int keyCode) throws Exception {
        // The handlers are protected in Canvas and so are called by reflection. The call still
        // reaches MainCanvas's overrides.
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas(), keyCode);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return c.holds();
    }

    /**
     * Device-specific negative key codes for the arrows, fire and the two soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** Starts the game and answers the language list and sound prompt with their defaults. */
    static void toMainMenu(String jad) throws Exception {
        start(jad);
        long end = System.currentTimeMillis() + 60000;
        int state;
        // assignedUnit holds the state number, and 22 is the main menu. After 60 s this returns
        // without failing.
        while ((state = getInt("assignedUnit")) != 22 && System.currentTimeMillis() < end) {
            // FIRE takes the default on each prompt before the menu, states 4, 6 and 9 to 14.
            if (state == 4 || state == 6 || state >= 9 && state <= 14) {
                key(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
    }

    static String[] labels() throws Exception {
        return (String[]) get("labels");
    }

    static String selected() throws Exception {
        return labels()[getInt("menuCursor")];
    }

    /** Moves the menu cursor onto the entry with that text and selects it. */
    static void choose(String label) throws Exception {
        // At most one pass through the entries, so a missing label ends in the error rather than a
        // loop.
        for (int i = 0; i < labels().length && !selected().equals(label); i++) {
            key(DOWN);
        }
        if (!selected().equals(label)) {
            throw new AssertionError("no menu entry " + label);
        }
        key(FIRE);
    }

    /** Pause menu, Main menu, Yes. */
    static void quitToMainMenu() throws Exception {
        key(SOFT_RIGHT);
        // State 32 is the pause menu.
        if (!waitForState(32, 3000)) {
            throw new AssertionError("no pause menu");
        }
        choose("MAIN MENU");
        choose("YES");
        if (!waitForState(22, 5000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** Waits up to 3 s for the MIDlet to ask the host to open a URL. */
    static boolean waitForUrl() throws Exception {
        return waitFor(new Condition() {
            public boolean holds() {
                return !urls.isEmpty();
            }
        }, 3000);
    }

    static boolean waitForState(final int state, long millis) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("assignedUnit") == state;
            }
        }, millis);
    }
}
