import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Starts the built MIDlet (target/game.jad) in MicroEmulator's Headless host, in this JVM, and
 * drives it as a user would: keys go to the canvas, state is read from the game's classes,
 * which MicroEmulator's MIDlet class loader loaded.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    /** The record store lives in files (and so survives a restart) instead of in memory. */
    public static boolean fileRecords;
    private static MIDlet midlet;
    private static ClassLoader loader;

    private Phone() {
    }

    /**
     * Starts the MIDlet with the given phone locale (null: the phone gives none) and waits until
     * its canvas runs. The host answers the MIDlet's microedition.locale from its own properties.
     */
    public static void start(String locale) throws Exception {
        stop();
        MIDletSystemProperties.setProperty("microedition.locale", locale);
        // Kept so that a MIDlet still reported from the last run is not taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // "--rms file" keeps the record store in files under the user's home, so it survives a
        // restart.
        String[] args = fileRecords ? new String[] {"--rms", "file", "target/game.jad"}
                : new String[] {"target/game.jad"};
        // The host runs on its own thread; this one polls until the game's MIDlet appears, for at
        // most 20 s.
        new Thread(() -> Headless.main(args)).start();
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before
                || !midlet.getClass().getName().equals("cMIDlet")) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        // The game's classes come from the MIDlet's class loader; looking them up through the
        // test's loader would not find the same classes.
        loader = midlet.getClass().getClassLoader();
        waitFor(() -> get("cMIDlet", "gameCanvas") != null, 20000);
        // The host shows the canvas a little later, and showing it clears the keys.
        frames(10);
    }

    /** Starts the MIDlet and goes through the start-up screens to the title menu. */
    public static void toTitle(String locale) throws Exception {
        start(locale);
        waitState(28);
        press(FIRE);
        waitState(27);
        press(FIRE);
        waitState(11);
        waitFor(() -> num("GameCanvasMain", "subState") == 10, 5000);
    }

    /** Moves the title menu's cursor to row i and opens it. */
    public static void openMainItem(int i) throws Exception {
        while (num("GameCanvasMain", "menuSelection") != i)
            press(DOWN);
        press(FIRE);
    }

    public static MIDlet midlet() {
        return midlet;
    }

    public static void deleteRecords() {
        // The host keeps file records in a folder named after the suite; a missing folder gives
        // null and nothing is deleted.
        File suite = new File(System.getProperty("user.home"), ".microemulator/suite-Shadow Agent");
        File[] files = suite.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            files[i].delete();
    }

    /**
     * Ends the running MIDlet as its exit does, and waits until the host has let it go: a start
     * while it goes fails. A game loop that a failure stopped never lets go.
     */
    public static void stop() throws Exception {
        // Nothing to do if no MIDlet was started or the host already runs another one.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet)
            return;
        long end = System.currentTimeMillis() + 15000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            set("GameCanvasMain", "screenState", -1);
            Thread.sleep(50);
        }
        // A further pause after the host has let go, before a start may follow.
        Thread.sleep(300);
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** A static field of one of the game's classes, or a path "field.field" below it. */
    public static Object get(String cls, String path) throws Exception {
        String[] names = path.split("\\.");
        // The first name is a static field; each further name is an instance field of the runtime
        // class of the value before it.
        Object value = field(type(cls), names[0]).get(null);
        for (int i = 1; i < names.length; i++)
            value = field(value.getClass(), names[i]).get(value);
        return value;
    }

    public static int num(String cls, String path) throws Exception {
        return ((Number) get(cls, path)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    public static int state() throws Exception {
        return num("GameCanvasMain", "screenState");
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target calls a static method. The first method with that name and argument count
        // wins, searching from the class up its superclasses.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
        throw new NoSuchMethodException(name);
    }

    public static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks the superclasses, so inherited private fields are found too.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The text entry i of the loaded group, as the player reads it. */
    public static String text(int i) throws Exception {
        // The texts are bytes, one per character, read as ISO-8859-1.
        return new String((byte[]) Array.get(get("GameCanvasMain", "texts"), i), "ISO-8859-1");
    }

    /** Holds a key for a few frames, so the game loop sees it pressed once. */
    public static void press(int keyCode) throws Exception {
        Object canvas = get("cMIDlet", "gameCanvas");
        call(canvas, "keyPressed", keyCode);
        // Three frames down and three up: 6 × 70 ms, so the loop sees one press and one release.
        frames(3);
        call(canvas, "keyReleased", keyCode);
        frames(3);
    }

    public static void hold(int keyCode, int frames) throws Exception {
        Object canvas = get("cMIDlet", "gameCanvas");
        call(canvas, "keyPressed", keyCode);
        frames(frames);
        call(canvas, "keyReleased", keyCode);
    }

    /** Waits about n frames of the game loop (66 ms each). */
    public static void frames(int n) throws InterruptedException {
        // 70 ms rounds a 66 ms frame up; 10 frames sleep 700 ms.
        Thread.sleep(70L * n);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // An exception from the check ends the wait at once; otherwise it polls every 30 ms.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(30);
        }
    }

    public static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (state() != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + ", expected " + state);
            Thread.sleep(30);
        }
    }
}
