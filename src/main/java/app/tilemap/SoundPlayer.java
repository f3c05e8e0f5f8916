/*
 * Keeps sprite banks in parallel arrays indexed by slot: an image, a frame table and a Hashtable
 * of ids, stats, starts and actions parsed from the bank's text. setBankCount sizes the arrays,
 * then loadBank fills each slot from the open pack and may fold in the script that
 * Assets.loadScript left in Assets.script. Sprite calls findBank once per spawn to pick a slot by
 * entity id, then getAction, getFrame and getImage as it steps and draws. getSpriteStart and
 * getSpriteAttributes are a pair: the first looks up the bank and stores the stats that the second
 * returns.
 */
package app.tilemap;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Despite its name, this holds the sprite banks, not sounds. A bank is read from the open pack:
 * "name.png" and the plain text "name.txt", whose lines say which entity ids it draws (ids), their
 * stats (attr), its frames (frame) and actions (act), and optionally how an entity of a level's
 * object list starts (start). The README gives the format.
 */
public class SoundPlayer {
    /**
     * Slots stay null until loaded; findBank skips them.
     */
    private static Image[] images = new Image[0];
    private static short[][][] frames = new short[0][][];
    private static Hashtable[] entries = new Hashtable[0];
    /** Whether setBankCount keeps slot 0, the player's bank, which is loaded only once per game. */
    private static boolean keepPlayer;
    /**
     * Stats found by the last getSpriteStart, or null when no bank draws that id.
     */
    private static short[] foundAttributes;

    /**
     * Makes room for count banks before a level's banks load.
     */
    public static void setBankCount(int count) {
        Image[] oldImages = images;
        short[][][] oldFrames = frames;
        Hashtable[] oldEntries = entries;
        images = new Image[count];
        frames = new short[count][][];
        entries = new Hashtable[count];
        // Slot 0 carries over only while keeping is on and both the old and new arrays have room;
        // every other slot starts null.
        if (keepPlayer && oldImages.length > 0 && count > 0) {
            images[0] = oldImages[0];
            frames[0] = oldFrames[0];
            entries[0] = oldEntries[0];
        }
    }

    public static void keepPlayerBank(boolean keep) {
        keepPlayer = keep;
    }

    /**
     * Reads the bank "name" from the open pack into slot, together with a script that
     * Assets.loadScript read before it.
     */
    public static void loadBank(String name, int slot) {
        Hashtable table = new Hashtable();
        Vector frameList = new Vector();
        images[slot] = Assets.loadImage(name + ".png");
        // The bank text is read first, so a script line with the same key replaces the bank's
        // entry, and a script frame replaces the frame with its number.
        read(Assets.readText(name + ".txt"), table, frameList);
        if (Assets.script != null) {
            read(Assets.script, table, frameList);
            // Only one bank takes the script; later loadBank calls find null.
            Assets.script = null;
        }
        // Frame numbers that no line named stay null in the table.
        frames[slot] = new short[frameList.size()][];
        frameList.copyInto(frames[slot]);
        entries[slot] = table;
    }

    private static void read(String text, Hashtable table, Vector frameList) {
        Vector lines = Assets.lines(text);
        for (int n = 0; n < lines.size(); n++) {
            String[] w = Assets.words((String)lines.elementAt(n));
            if (w.length == 0)
                continue;
            if (w[0].equals("ids")) {
                // All entries share one Hashtable: "ids", "t" plus id for stats, "s" keys for
                // starts and "a" keys for actions.
                table.put("ids", numbers(w, 1, w.length));
            } else if (w[0].equals("attr")) {
                table.put("t" + w[1], numbers(w, 2, w.length));
            } else if (w[0].equals("frame")) {
                int f = Integer.parseInt(w[1]);
                // Frames may come in any order; the list grows to the highest number seen.
                if (frameList.size() <= f)
                    frameList.setSize(f + 1);
                // Twelve values: the image region, then the body box and the hit box, each as x,
                // y, width and height, as Sprite.box reads them.
                frameList.setElementAt(numbers(w, 2, 14), f);
            } else if (w[0].equals("start")) {
                // Words 3 to 6 are the four start values; storing them as bytes cuts each to
                // -128..127.
                short[] s = numbers(w, 3, 7);
                table.put("s" + w[1] + " " + zid(w[2]), new byte[] {(byte)s[0], (byte)s[1], (byte)s[2], (byte)s[3]});
            } else if (w[0].equals("act")) {
                // next, step to start it at, must play out, then frame, dx, dy for each step
                short[] a = new short[3 + (w.length - 7) * 3];
                // After the three header values, each word is one step "frame,dx,dy": "act 7 * 2
                // -1 0 -1 3,0,0 4,2,0" gives a = {-1, 0, -1, 3, 0, 0, 4, 2, 0}, two steps.
                a[0] = Short.parseShort(w[4]);
                a[1] = Short.parseShort(w[5]);
                a[2] = Short.parseShort(w[6]);
                for (int k = 7; k < w.length; k++) {
                    String[] v = Assets.split(w[k], ',');
                    for (int j = 0; j < v.length; j++)
                        a[3 + (k - 7) * 3 + j] = Short.parseShort(v[j]);
                }
                // Keyed by id, zid or "*", and action number, the same key getAction builds.
                table.put("a" + w[1] + " " + zid(w[2]) + " " + w[3], a);
            }
        }
    }

    private static short[] numbers(String[] w, int from, int to) {
        short[] s = new short[to - from];
        for (int k = from; k < to; k++)
            s[k - from] = Short.parseShort(w[k]);
        return s;
    }

    /**
     * "*" stands for any zid.
     */
    private static String zid(String w) {
        // Parsing through Byte turns "07" and "7" into the same key, matching the byte zid that
        // Sprite passes.
        return w.equals("*") ? "*" : String.valueOf(Byte.parseByte(w));
    }

    /**
     * The slot of the bank that draws id, or -1.
     */
    static int findBank(int id) {
        // Banks are searched in slot order, so if two banks list the same id, the lower slot wins.
        for (int s = 0; s < entries.length; s++) {
            if (entries[s] == null)
                continue;
            short[] ids = (short[])entries[s].get("ids");
            for (int k = 0; ids != null && k < ids.length; k++)
                if (ids[k] == id)
                    return s;
        }
        return -1;
    }

    /**
     * The action's record: the action for this zid, else for any zid; an action the bank does not
     * have plays action 0.
     */
    static short[] getAction(int slot, int id, int zid, int action) {
        // A slot of -1 from findBank means there is no bank, so there is no record.
        if (slot < 0)
            return null;
        Object a = entries[slot].get("a" + id + " " + zid + " " + action);
        if (a == null)
            a = entries[slot].get("a" + id + " * " + action);
        // Falls back once to action 0, using the same zid rules; if action 0 is missing too, null
        // is returned.
        if (a == null && action != 0)
            return getAction(slot, id, zid, 0);
        return (short[])a;
    }

    static short[] getFrame(int slot, int frame) {
        return frames[slot][frame];
    }

    static Image getImage(int slot) {
        return images[slot];
    }

    static short[] getAttributes(int slot, int id) {
        return slot < 0 ? null : (short[])entries[slot].get("t" + id);
    }

    /**
     * How an entity of a level's object list starts: action, facing left (0 or 1) and its drift x
     * and y; its stats follow from getSpriteAttributes.
     */
    public static byte[] getSpriteStart(short spriteId, short zid) {
        int slot = findBank(spriteId);
        foundAttributes = getAttributes(slot, spriteId);
        // The zid is cut to a byte to match the key that zid() built at load time.
        Object start = slot < 0 ? null : entries[slot].get("s" + spriteId + " " + (byte)zid);
        if (start == null && slot >= 0)
            start = entries[slot].get("s" + spriteId + " *");
        // Without a start record the entity gets four zeros: action 0, facing right, no drift.
        return start == null ? new byte[4] : (byte[])start;
    }

    public static short[] getSpriteAttributes() {
        return foundAttributes;
    }
}
