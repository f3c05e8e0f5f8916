/*
 * Drives one emulated run of the game from JUnit. start launches MicroEmulator headless, waits for
 * a new MIDlet and keeps its class loader, and every later path lookup resolves game classes
 * through that loader. get, set, call and callStatic reach private fields and methods by dotted
 * paths, and the key helpers push events through the emulator's display and then count frames by
 * polling GameCanvas.frameCount. The entry points build on each other: level calls play, play
 * calls menu and menu calls start. Each phone should end with stop before the next one is started.
 */
package app.tilemap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game in MicroEmulator, as a phone runs it: the MIDlet's classes come through the emulator's
 * MIDlet class loader, keys go in through its display and the game's state is read through that
 * loader. Each phone has its own classes, so its statics and in-memory record stores are fresh. Its
 * frames are shortened to FRAME ms so that the tests run quicker; the game counts ticks, not time.
 */
final class Phone {
    /**
     * Written into GameCanvas.frameDelay at start. It also scales the timeout in frames, which
     * allows each frame four times this long.
     */
    static final int FRAME = 30;
    /**
     * Passed unchanged to the emulator's keyPressed and keyReleased; the game maps them itself.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The MIDP codes of the 5 and 7 number keys, the characters '5' and '7'. The tests use 50, 52
     * and 56 directly for 2, 4 and 8.
     */
    static final int KEY5 = 53, KEY7 = 55;
    /**
     * Class names are looked up through this loader with the app.tilemap prefix added, so the
     * first part of a path is a simple class name.
     */
    final ClassLoader game;

    private Phone(ClassLoader game) {
        this.game = game;
    }

    /** Starts the MIDlet; with skipLogo the logo sequence is cut short. */
    static Phone start(boolean skipLogo) throws Exception {
        // Remembered so the wait below can tell the newly launched MIDlet from one a previous
        // phone left current.
        Object old = MIDletBridge.getCurrentMIDlet();
        // Runs the emulator without a window, with the built game classes as the application class
        // path and MIDAct as the MIDlet.
        Headless.main(new String[] {"--appclasspath", "target/classes", "app.tilemap.MIDAct"});
        // The launch gets ten seconds; after that the start fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == old || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        // The MIDlet's own loader is kept, not the test's, so get and set reach the game's live
        // statics.
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        // Set before anything else, so even the logo runs at the short frame.
        phone.set("GameCanvas.frameDelay", (long)FRAME);
        if (skipLogo) {
            // Moves the logo's frame counter forward, then waits for GameCanvas.loading to read 0;
            // getInt maps a false boolean to 0 too.
            phone.set("MIDAct.instance.screen.logoFrame", 80);
            phone.waitFor("GameCanvas.loading", 0, 10000);
        }
        return phone;
    }

    /** Starts the MIDlet and goes past "press any key" to the title menu, once its box has opened. */
    static Phone menu() throws Exception {
        Phone phone = start(true);
        // Any key leaves "press any key", and FIRE is used here. Scene 3 is the title menu, and
        // animY 110 is the value this helper waits for as the opened box.
        phone.tap(FIRE);
        phone.waitFor("GameMenu.scene", 3, 1000);
        phone.waitFor("GameCanvas.menu.animY", 110, 5000);
        return phone;
    }

    /** From the title menu: a new game (the story, then level 1), or continue from this save record. */
    static Phone play(String save) throws Exception {
        Phone phone = menu();
        // Written before the menu item is chosen, so that Continue finds it.
        if (save != null)
            writeRecord("save", save);
        if (save != null)
            phone.tap(DOWN);
        phone.tap(FIRE);
        if (save == null)
            phone.tap(SOFT_LEFT);
        // gameState 4 is the state the tests check during play. The loading wait then covers the
        // level's load, and ten frames let the player drop in.
        phone.waitFor("GameCanvas.gameState", 4, 3000);
        phone.waitFor("GameCanvas.loading", 0, 20000);
        phone.frames(10);
        return phone;
    }

    /** Continues at level n with lives 3, stamina 100, max power 3, power 30 and no score. */
    static Phone level(int n) throws Exception {
        // For level 1 this builds "13100330000000": level 1, lives 3, stamina 100, max power 3,
        // power 30, then six score digits. ProgressTest reads "32070425001234" the same way.
        return play(n + "3100330000000");
    }

    /**
     * Keeps one text as record 1 of the named store, creating the store if needed. An empty store
     * gets the record added, otherwise record 1 is overwritten. Bytes use the platform's default
     * charset, as readRecord does.
     */
    static void writeRecord(String store, String text) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] b = text.getBytes();
        if (rs.getNumRecords() == 0)
            rs.addRecord(b, 0, b.length);
        else
            rs.setRecord(1, b, 0, b.length);
        rs.closeRecordStore();
    }

    static String readRecord(String store, int id) throws Exception {
        // Opened without creating, so a missing store makes RecordStore throw instead of giving an
        // empty text.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        String text = new String(rs.getRecord(id));
        rs.closeRecordStore();
        return text;
    }

    /** A dotted path from a class of the game: "GameCanvas.player.lives". */
    Object get(String path) throws Exception {
        // The first part names a class, so the first field is read as a static with a null target.
        Object target = null;
        String[] names = path.split("\\.");
        Class<?> type = game.loadClass("app.tilemap." + names[0]);
        for (int n = 1; n < names.length; n++) {
            // Each later part is read as a field of the current value. field searches up the
            // superclasses and opens private fields.
            target = field(type, names[n]).get(target);
            // A null anywhere along the path ends the walk with null rather than a
            // NullPointerException. This is what lets tests assertNull on GameCanvas.player.
            if (target == null)
                return null;
            // The next field is looked up on the value's runtime class, not on the field's
            // declared type.
            type = target.getClass();
        }
        return target;
    }

    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        // With a single dot the field is a static of the named class; otherwise everything before
        // the last dot is resolved with get and becomes the owner. Example:
        // "GameCanvas.frameDelay" has one dot, while "MIDAct.instance.screen.logoFrame" sets
        // logoFrame on the object found at "MIDAct.instance.screen".
        Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
        Class<?> type = owner != null ? owner.getClass() : game.loadClass("app.tilemap." + path.substring(0, dot));
        Field f = field(type, path.substring(dot + 1));
        Class<?> t = f.getType();
        Number n = value instanceof Number ? (Number)value : null;
        // Field.set only widens, so an Integer cannot go into a byte or short field. Such fields
        // get the number narrowed first; any other type is passed as given.
        f.set(owner, t == byte.class ? (Object)n.byteValue() : t == short.class ? (Object)n.shortValue() : value);
    }

    int getInt(String path) throws Exception {
        Object v = get(path);
        // Booleans read as 1 or 0, so waitFor and the asserts can treat flags as numbers. Any
        // other non-Number value fails the cast.
        return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
    }

    /** Calls a method of the object at path: call("GameCanvas.npcs", "getX", 0). */
    Object call(String path, String name, Object... args) throws Exception {
        // Methods are matched by name and argument count only, starting at the runtime class and
        // moving up through superclasses. The first match is invoked, and Method.invoke unboxes
        // the boxed arguments.
        Object target = get(path);
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
        throw new NoSuchMethodException(name);
    }

    int callInt(String path, String name, Object... args) throws Exception {
        Object v = call(path, name, args);
        // Applies getInt's boolean-to-int rule to a method's return value.
        return v instanceof Boolean ? ((Boolean)v ? 1 : 0) : ((Number)v).intValue();
    }

    /** Calls a static method of a game class: callStatic("TileMap", "scrollTo", 0, 0). */
    Object callStatic(String type, String name, Object... args) throws Exception {
        // Only the named class's own declared methods are searched, not its superclasses. The
        // target is null because the method is static.
        for (Method m : game.loadClass("app.tilemap." + type).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns the nearest declared field of that name in type or its superclasses, with access
     * switched on.
     */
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

    /** The player's x, y and action. */
    int x() throws Exception {
        return callInt("GameCanvas.player", "getX", 0);
    }

    int y() throws Exception {
        return callInt("GameCanvas.player", "getY", 0);
    }

    int act() throws Exception {
        return callInt("GameCanvas.player", "getAct", 0);
    }

    /** Health of entity i of a list: slot 0 of its stats. */
    short health(String list, int i) throws Exception {
        // getStats gives a short array for entry i, and its first slot is read as health.
        return ((short[])call(list, "getStats", i))[0];
    }

    /** Index of the first live entity of id in a list, or -1. */
    int find(String list, int id) throws Exception {
        return find(list, id, -1);
    }

    /** Index of the first live entity of id and zid (-1: any) in a list, or -1. */
    int find(String list, int id, int zid) throws Exception {
        // A linear scan over size. An entry counts only if its id matches, its zid matches unless
        // zid is negative, and isDead reads 0. find(list, id) passes -1, so any zid is accepted.
        int size = callInt(list, "size");
        for (int i = 0; i < size; i++)
            if (callInt(list, "getId", i) == id && (zid < 0 || callInt(list, "getZid", i) == zid)
                    && callInt(list, "isDead", i) == 0)
                return i;
        return -1;
    }

    /** Puts the player at x, y with the view around it. */
    void moveTo(int x, int y) throws Exception {
        // Scrolls so the player sits 60 px in from the left and 120 px down, clamped. Example:
        // moveTo(100, 399) scrolls to 40 and 260, since 399 - 120 = 279 is capped at 260.
        call("GameCanvas.player", "setPosition", 0, x, y);
        callStatic("TileMap", "scrollTo", Math.max(0, x - 60), Math.max(0, Math.min(260, y - 120)));
        frames(8); // the drawn range of objects follows the view a few at a time
    }

    void press(int keyCode) {
        // Goes to whichever MIDlet the emulator has current.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    void tap(int keyCode) throws Exception {
        // Two frames between press and release, and two after, let the game's loop see both events
        // before the caller checks the result.
        press(keyCode);
        frames(2);
        release(keyCode);
        frames(2);
    }

    /** Crouches, presses 5 and holds it until the charge is full (more than 15 ticks). */
    void chargeCrouched() throws Exception {
        // The key is still pressed when this returns, so the caller must release KEY5. waitTicks
        // 16 is the first value above 15.
        tap(DOWN);
        press(KEY5);
        waitFor("GameCanvas.player.waitTicks", 16, 3000);
    }

    /** Waits until the player stands, crouches or rides the board again. */
    void settle() throws Exception {
        // Steps one frame at a time while act is none of 0, 17 or 19; the tests see 0 standing, 17
        // crouched and 19 on the board. Hitting 100 frames does not fail, so callers assert the
        // act themselves.
        for (int n = 0; n < 100 && act() != 0 && act() != 17 && act() != 19; n++)
            frames(1);
        frames(1);
    }

    void jump() throws Exception {
        // Unlike tap(UP) alone, this waits two more frames and then settles for the landing.
        tap(UP);
        frames(2);
        settle();
    }

    /** Walks to x, jumping over what stops it. */
    void walkTo(int x) throws Exception {
        // The direction is fixed from the starting x. The loop stops once x reaches or passes the
        // target on that side.
        boolean left = x < x();
        int key = left ? LEFT : RIGHT, last = x(), still = 0;
        press(key);
        // Limited to 1500 frames; reaching the limit ends the walk without failing.
        for (int n = 0; n < 1500 && (left ? x() > x : x() < x); n++) {
            frames(1);
            // More than four frames without moving, while act is not 20, counts as blocked. The
            // player then jumps, the direction is pressed again and the count starts afresh.
            if (x() != last)
                still = 0;
            else if (act() != 20 && ++still > 4) {
                jump();
                press(key);
                still = 0;
            }
            last = x();
        }
        release(key);
        settle();
    }

    /** Lets the game run n frames, counted by its loop; where the loop has stopped, n frames' time. */
    void frames(int n) throws Exception {
        // The wall-clock limit is four frame lengths per frame plus 200 ms, so n = 10 gives 4 * 30
        // * 10 + 200 = 1400 ms. When it passes, the method returns quietly with frames still
        // uncounted.
        long end = System.currentTimeMillis() + 4L * FRAME * n + 200;
        int last = getInt("GameCanvas.frameCount");
        while (n > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            // Polled every 5 ms. Each change of frameCount counts as one frame however far it
            // moved.
            int count = getInt("GameCanvas.frameCount");
            if (count != last)
                n--;
            last = count;
        }
    }

    /**
     * The condition for until. If it throws, the wait ends with that exception.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds, at most ms milliseconds; the game's ticks slow down under load. */
    void until(String what, Check check, long ms) throws Exception {
        // Polls every 10 ms against wall-clock time, not frames. On expiry the message is "not "
        // followed by what.
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not " + what);
            Thread.sleep(10);
        }
    }

    /** Waits until the value at path equals expected, at most ms milliseconds. */
    void waitFor(String path, int expected, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The first read comes before any sleep, so a value that already matches returns at once.
        // The failure message shows the last value read.
        int value = getInt(path);
        while (value != expected) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(path + " is " + value + ", not " + expected);
            Thread.sleep(10);
            value = getInt(path);
        }
    }

    /** Ends the game's thread so that the next phone runs alone. */
    void stop() throws Exception {
        set("GameCanvas.running", false);
        // Gives the game loop time to see running as false and leave before another phone is
        // launched.
        Thread.sleep(200);
    }
}
