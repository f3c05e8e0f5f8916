package app.tilemap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game in MicroEmulator, as a phone runs it: the MIDlet's classes come through the emulator's
 * MIDlet class loader, keys go in through its display and the game's state is read through that
 * loader. Each phone has its own classes, so its statics and in-memory record stores are fresh.
 */
final class Phone {
    final ClassLoader game;

    private Phone(ClassLoader game) {
        this.game = game;
    }

    /** Starts the MIDlet; with skipLogo the logo sequence is cut short. */
    static Phone start(boolean skipLogo) throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclasspath", "target/classes", "app.tilemap.MIDAct"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == old || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        if (skipLogo)
            phone.set("MIDAct.instance.screen.logoFrame", 80);
        return phone;
    }

    /** A dotted path from a class of the game: "GameCanvas.player.lives". */
    Object get(String path) throws Exception {
        Object target = null;
        String[] names = path.split("\\.");
        Class<?> type = game.loadClass("app.tilemap." + names[0]);
        for (int n = 1; n < names.length; n++) {
            Field f = field(type, names[n]);
            target = f.get(target);
            if (target == null)
                return null;
            type = target.getClass();
        }
        return target;
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
        Class<?> type = owner != null ? owner.getClass() : game.loadClass("app.tilemap." + path.substring(0, dot));
        Field f = field(type, path.substring(dot + 1));
        Class<?> t = f.getType();
        Number n = value instanceof Number ? (Number)value : null;
        f.set(owner, t == byte.class ? (Object)n.byteValue() : t == short.class ? (Object)n.shortValue() : value);
    }

    /** Calls a method of the object at path: call("GameCanvas.npcs", "getX", 0). */
    Object call(String path, String name, Object... args) throws Exception {
        Object target = get(path);
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(name);
    }

    /** Calls a static method of a game class: callStatic("TileMap", "scrollTo", 0, 0). */
    Object callStatic(String type, String name, Object... args) throws Exception {
        for (Method m : game.loadClass("app.tilemap." + type).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    int getInt(String path) throws Exception {
        Object v = get(path);
        return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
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

    void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    void tap(int keyCode) throws Exception {
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }

    /** Lets the game run about n frames of 55 ms. */
    void frames(int n) throws InterruptedException {
        Thread.sleep(55L * n);
    }

    /** Waits until the value at path equals expected, at most ms milliseconds. */
    void waitFor(String path, int expected, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int value = getInt(path);
        while (value != expected) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(path + " is " + value + ", not " + expected);
            Thread.sleep(20);
            value = getInt(path);
        }
    }

    /** Ends the game's thread so that the next phone runs alone. */
    void stop() throws Exception {
        set("GameCanvas.running", false);
        Thread.sleep(200);
    }
}
