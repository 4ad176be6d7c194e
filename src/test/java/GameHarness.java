import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots the real CMidlet once per JVM in MicroEmulator without a window and drives it like a
 * player: keys go in through the MIDlet's DisplayAccess, state is read by reflection and from the
 * emulator's screen image. The test-helper base classes extend it to call its steps unqualified.
 */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static CMidlet midlet;
    private static MahjongCanvas canvas;
    private static Thread gameThread;

    protected GameHarness() {
    }

    /** Starts the emulator and the MIDlet (once per JVM) and returns the game canvas. */
    public static synchronized MahjongCanvas boot() {
        if (canvas != null) {
            return canvas;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<>();
        for (String p : new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                "CMidlet"}) {
            params.add(p);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor(() -> CMidlet.instance != null && CMidlet.instance.canvas != null, 10000);
        midlet = CMidlet.instance;
        canvas = midlet.canvas;
        return canvas;
    }

    public static CMidlet midlet() {
        boot();
        return midlet;
    }

    /** Boots and waits through splash, loading and intro, then presses fire: state 2. */
    public static MahjongCanvas toMainMenu() {
        boot();
        if (state() != 2) {
            waitFor(() -> state() == 1, 20000);
            // the intro accepts a key only after its "press key" prompt (about 3 s)
            long end = System.currentTimeMillis() + 20000;
            while (state() != 2 && System.currentTimeMillis() < end) {
                press(FIRE);
            }
        }
        waitFor(() -> state() == 2, 1000);
        return canvas;
    }

    /** The main menu: booted, or a forced return (state stack cleared) when a test left the game elsewhere. */
    public static void mainMenu() {
        boot();
        if (state() <= 1) {
            toMainMenu();
        }
        betweenTicks();
        set("stateStackDepth", 0);
        set("state", 2);
        set("selectedRow", 0);
    }

    public static int state() {
        return (Integer) get("state");
    }

    /** A number or boolean (1/0) field of the canvas as an int. */
    public static int i(String field) {
        Object v = get(field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public static long frame() {
        return canvas.frameCounter;
    }

    /** Waits until the next tick begins, so that what is done next lands between two ticks. */
    public static void nextTick() {
        long f = frame();
        waitFor(() -> frame() != f, 3000);
    }

    /**
     * Presses and releases a key between two ticks and returns once the tick that reads it has run
     * and painted. The first tick of a state entered by this key has not run yet: nextTick() for it.
     */
    public static void press(int key) {
        long f = send(key);
        waitFor(() -> frame() >= f + 2, 3000);
    }

    /** Presses and releases a key between two ticks without waiting for the game; returns the tick. */
    public static long send(int key) {
        long f = betweenTicks();
        DisplayAccess da = displayAccess();
        da.keyPressed(key);
        da.keyReleased(key);
        sync();
        return f;
    }

    /**
     * Waits until the game thread rests at the end of a tick (in run(), past updateState and the
     * paint) with at least ~40 ms left, so a key sent now is read by the next tick and not cleared
     * unread by this one. Returns the frame counter of that tick.
     */
    public static long betweenTicks() {
        for (int tries = 0;; tries++) {
            nextTick();
            long f = frame();
            long t0 = System.currentTimeMillis();
            while (!resting() && frame() == f && System.currentTimeMillis() - t0 < 300) {
                sleep(1);
            }
            if (frame() == f && System.currentTimeMillis() - t0 < 60 || tries >= 10) {
                return f;
            }
        }
    }

    /** The thread running MahjongCanvas.run. */
    public static Thread gameThread() {
        if (gameThread == null) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals("MahjongCanvas") && e.getMethodName().equals("run")) {
                        gameThread = t;
                    }
                }
            }
        }
        return gameThread;
    }

    private static boolean resting() {
        if (gameThread() == null) {
            return false;
        }
        for (StackTraceElement e : gameThread.getStackTrace()) {
            if (e.getClassName().equals("MahjongCanvas")) {
                return e.getMethodName().equals("run");
            }
            if (!e.getClassName().startsWith("java.lang.")) {
                return false;
            }
        }
        return false;
    }

    public static void press(int... keys) {
        for (int k : keys) {
            press(k);
        }
    }

    /** Holds a key for about ms milliseconds (the press itself also counts as a key press). */
    public static void hold(int key, long ms) {
        betweenTicks();
        DisplayAccess da = displayAccess();
        da.keyPressed(key);
        sleep(ms);
        da.keyReleased(key);
        sync();
        nextTick();
        nextTick();
    }

    /**
     * Holds a key until the condition holds (checked every 5 ms), then releases it; returns once a
     * whole tick has run without it.
     */
    public static void holdUntil(int key, BooleanSupplier condition, long timeoutMs) {
        betweenTicks();
        DisplayAccess da = displayAccess();
        da.keyPressed(key);
        try {
            waitFor(condition, timeoutMs);
        } finally {
            da.keyReleased(key);
            sync();
        }
        nextTick();
        nextTick();
    }

    /** Runs on the event thread after all queued key and paint events. */
    public static void sync() {
        CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(latch::countDown);
        try {
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("event thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms"
                        + (canvas != null ? " in state " + state() : ""));
            }
            sleep(5);
        }
    }

    /** Waits until cond holds between two ticks (not just halfway through one). */
    public static void waitUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            waitFor(cond, Math.max(1, end - System.currentTimeMillis()));
            betweenTicks();
        } while (!cond.getAsBoolean());
    }

    /** Waits until the game is in state s between two ticks. */
    public static void waitState(int s) {
        waitUntil(() -> state() == s, 8000);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen as last painted, 240x320 ARGB, read on the event thread. */
    public static int[] pixels() {
        int[] out = new int[240 * 320];
        CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
            ((BufferedImage) img.getImage()).getRGB(0, 0, 240, 320, out, 0, 240);
            latch.countDown();
        });
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** Record 1 of the game's RecordStore "sanguomj", or null if the store does not exist. */
    public static byte[] savedRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("sanguomj", false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            throw new AssertionError(e);
        }
    }

    /** Number of pixels that differ between two screens. */
    public static int diff(int[] a, int[] b) {
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                n++;
            }
        }
        return n;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            Object a = args[i];
            boolean ok = !t.isPrimitive() ? a == null || t.isInstance(a)
                    : t == int.class && a instanceof Integer || t == boolean.class && a instanceof Boolean
                    || t == byte.class && a instanceof Byte || t == short.class && a instanceof Short
                    || t == long.class && a instanceof Long;
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Field field(String name) {
        try {
            Field f = MahjongCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String name) {
        try {
            return (T) field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private method of the canvas by name and argument types (pass Integer for int, Byte for byte...). */
    @SuppressWarnings("unchecked")
    public static <T> T call(String name, Object... args) {
        for (Method m : MahjongCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                try {
                    m.setAccessible(true);
                    return (T) m.invoke(canvas, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length);
    }
}
