package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless launcher, in this JVM, and reaches the running
 * game through the MIDlet's own class loader. Keys go in through the canvas as on a phone.
 */
public final class Phone {

    /**
     * Negative key codes for arrows, fire and soft keys; number keys are passed as their
     * characters, such as '8'.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Later calls to start return this instance, so the MIDlet is launched at most once per JVM.
     */
    private static Phone running;

    public final MIDlet midlet;
    private final ClassLoader loader;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        // Game classes must be looked up through this loader; a copy from the test's own loader
        // would have separate, unset static fields.
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet once per test JVM (each test class gets a fresh JVM). */
    public static synchronized Phone start() {
        if (running != null) {
            return running;
        }
        // The launcher runs on its own thread so this one can poll for the MIDlet.
        new Thread(new Runnable() {
            public void run() {
                // The game.classes system property overrides the default classes directory.
                Headless.main(new String[] {"--appclasspath", System.getProperty("game.classes", "target/classes"), "main.Main"});
            }
        }).start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Only the game's own MIDlet class counts as started.
            if (m != null && m.getClass().getName().equals("main.Main")) {
                running = new Phone(m);
                running.passSplash();
                return running;
            }
            sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * The launcher may hide and show the canvas while the MIDlet starts; the game then shows its
     * pause splash until a key is pressed, as on a phone.
     */
    private void passSplash() {
        // After 30 s this returns without failing; the caller's awaitScene then reports the
        // timeout.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                if (at("MusicOptionScreen")) {
                    return;
                }
                // Throws while the engine is not built; the catch below retries on the next poll.
                if (getBool(engine(), "showSplash")) {
                    System.out.println("Phone: the pause splash shows at start; pressing a key");
                    press(35);
                }
            } catch (RuntimeException e) {
                // the engine is still being built
            }
            sleep(100);
        }
    }

    public Class type(String name) {
        try {
            // Initialising the class runs its static initialisers in the game's loader.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static singleton of the game, e.g. single("unnamed.GameState"). */
    public Object single(String className) {
        // The game's own instance field, read and never built here: a getInstance call from this
        // thread, outside the MIDlet, could build a second engine before the MIDlet builds its own.
        Object o = get(type(className), "instance");
        if (o == null) {
            throw new IllegalStateException(className + " is not built yet");
        }
        return o;
    }

    public Object engine() {
        return single("unnamed.GameEngine");
    }

    public Object state() {
        return single("unnamed.GameState");
    }

    public Object scene() {
        // May be null between scenes; at() handles that.
        return call(get(engine(), "state"), "getCurrentScene");
    }

    /** True when the current scene is of the named class (simple name). */
    public boolean at(String simpleName) {
        Object s = scene();
        // Matches the exact class only, so a subclass of the named scene does not count.
        return s != null && s.getClass().getName().equals("unnamed." + simpleName);
    }

    /** Presses a key and holds it until the game loop has run two frames with it down. */
    public void press(int keyCode) {
        hold(keyCode, 0);
    }

    public void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key down for at least ms milliseconds and two frames of the game loop. */
    public void hold(int keyCode, int ms) {
        Object canvas = Display.getDisplay(midlet).getCurrent();
        // Counted before the press, so the two frames awaited below both run with the key down,
        // even when ms is 0.
        int frame = frames();
        // Keys go to whatever Displayable is current; keyPressed is protected on Canvas, and
        // call() makes it accessible.
        call(canvas, canvas.getClass(), "keyPressed", keyCode);
        sleep(ms);
        awaitFrames(frame + 2);
        call(canvas, canvas.getClass(), "keyReleased", keyCode);
        // One more frame after release, so a following press is seen as a new press.
        awaitFrames(frames() + 1);
    }

    public int frames() {
        return getInt(engine(), "frameCount");
    }

    public void awaitFrames(int frame) {
        long end = System.currentTimeMillis() + 5000;
        // Gives up silently after 5 s, and the caller's next assertion reports the problem.
        while (frames() < frame && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    public interface Check {
        boolean holds();
    }

    public void await(String what, Check check, int ms) {
        long end = System.currentTimeMillis() + ms;
        // A RuntimeException from the check means "not yet". An AssertionError, such as a missing
        // field, is not a RuntimeException, so it ends the wait at once.
        while (System.currentTimeMillis() < end) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // the scene is being switched; look again
            }
            sleep(50);
        }
        // describe() adds the scene and engine flags to the timeout message.
        throw new AssertionError("timed out waiting for " + what + " " + describe());
    }

    String describe() {
        try {
            Object e = engine();
            Object sc = scene();
            String d = " [scene " + (sc == null ? null : sc.getClass().getName()) + ", active " + get(e, "active")
                + ", splash " + get(e, "showSplash") + ", paused " + get(e, "paused") + ", frame " + get(e, "frameCount");
            if (sc != null && sc.getClass().getName().endsWith("LogoScene")) {
                d += ", images " + get(sc, "imageCount") + ", anis " + get(sc, "aniCount") + ", fading " + get(sc, "fading");
            }
            return d + "]";
        } catch (RuntimeException ex) {
            return "[" + ex + "]";
        }
    }

    /**
     * From the music prompt: music off, New game (the first title entry), ok through the story,
     * until the village map takes keys: no fade, event chain, script or text box.
     */
    public void newGame() {
        press(RIGHT_SOFT);
        press(FIRE);
        await("the map to take keys", new Check() {
            public boolean holds() {
                // Fire is pressed from inside the check, so each poll skips one more story page.
                if (at("StoryScreen")) {
                    press(FIRE);
                }
                Object map = scene();
                return at("GameScreen") && !getBool(map, "fading") && !getBool(map, "eventRunning")
                        && !getBool(map, "script.running") && get(map, "textLines") == null
                        && !getBool(state(), "playerLocked");
            }
        }, 60000);
    }

    public void awaitScene(final String simpleName, int ms) {
        await("scene " + simpleName, new Check() {
            public boolean holds() {
                // An inactive engine skips its scene update, so an inactive scene is not yet
                // reached.
                return at(simpleName) && ((Boolean) get(engine(), "active")).booleanValue();
            }
        }, ms);
    }

    // ---- reflection on the game's objects ----

    public static Object get(Object target, String path) {
        Object o = target;
        // A dotted path walks fields in turn. A Class at any step is read as static, and a null in
        // the middle throws NullPointerException.
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            o = field(o instanceof Class ? (Class) o : o.getClass(), names[i], o instanceof Class ? null : o);
        }
        return o;
    }

    public int getInt(Object target, String path) {
        // Through Number, so byte, short and int fields all read.
        return ((Number) get(target, path)).intValue();
    }

    public boolean getBool(Object target, String path) {
        return ((Boolean) get(target, path)).booleanValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field f = find(target instanceof Class ? (Class) target : target.getClass(), name);
            // Reflection unboxes only by widening: an Integer fits an int or long field, but not a
            // short or byte field.
            f.set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Class c, String name, Object target) {
        try {
            return find(c, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field find(Class c, String name) {
        // Searches superclasses, not interfaces; the first declaration found wins, so a subclass
        // field shadows an inherited one.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + c.getName());
    }

    /** Calls a method while the game loop skips its scene update, so no script or actor starts beside it. */
    public Object callBetweenFrames(Object target, String name, Object... args) {
        set(engine(), "active", Boolean.FALSE);
        // Two frames let a frame already under way finish before the call.
        awaitFrames(frames() + 2);
        try {
            return call(target, name, args);
        } finally {
            set(engine(), "active", Boolean.TRUE);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        return call(target, target.getClass(), name, args);
    }

    public static Object call(Object target, Class c, String name, Object... args) {
        // Picks the first method with this name and argument count; getDeclaredMethods has no
        // fixed order, and argument types are not compared.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Method[] ms = k.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                    try {
                        ms[i].setAccessible(true);
                        return ms[i].invoke(target, args);
                    } catch (Exception e) {
                        // Exceptions thrown by the invoked method arrive wrapped, and are
                        // rewrapped in AssertionError.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + c.getName());
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
