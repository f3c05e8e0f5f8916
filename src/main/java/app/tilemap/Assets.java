/*
 * Reads named resource files from the current pack folder and parses the game's plain-text
 * formats. openPack sets the folder that every loader puts in front of its path, so it must come
 * before loadImage, loadScript, readText, openLevel or loadSpriteData; closePack clears it.
 * openLevel only keeps the map text, readLayers later parses it into TileMap's static arrays, and
 * getTileSheet then loads the image the map's sheet line named. Sprite data stays as bytes with a
 * cursor that nextSpriteRecord moves forward. lines, words and split are the tokenizer that
 * SoundPlayer's bank parser shares.
 */
package app.tilemap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Packs and loaders. A pack (menu.MID, level1.MID, ...) is a folder of named files among the
 * resources; openPack opens one, the loaders after it read from it and closePack closes it. A
 * missing file throws, with its path in the message.
 */
public class Assets {
    /**
     * Folder of the current pack, set by openPack and cleared by closePack; read builds every path
     * from it.
     */
    private static String pack;
    /** The player's action script from loadScript, until SoundPlayer.loadBank takes it. */
    static String script;
    /**
     * Text of the map kept by openLevel until readLayers parses it.
     */
    private static String level;
    /**
     * Image name from the last parsed map's sheet line, loaded by getTileSheet.
     */
    private static String sheet;
    /**
     * Bytes of the sprite file: a 6-byte header, then 44-byte records.
     */
    private static byte[] spriteData;
    /**
     * Start of the next record; loadSpriteData puts it at 6, just past the header.
     */
    private static int spriteOffset;

    public static void openPack(String name) {
        pack = name;
    }

    public static void closePack() {
        pack = null;
    }

    /**
     * A missing file throws from read before the image is decoded.
     */
    public static Image loadImage(String name) {
        byte[] data = read(name);
        return Image.createImage(data, 0, data.length);
    }

    public static void loadScript(String name) {
        script = readText(name);
    }

    static String readText(String name) {
        // Decoded with the platform's default character encoding.
        return new String(read(name));
    }

    private static byte[] read(String name) {
        // For pack "menu.MID" and name "top.png" the path is "/menu.MID/top.png"; the leading
        // slash resolves it from the class path root.
        String path = "/" + pack + "/" + name;
        InputStream in = Assets.class.getResourceAsStream(path);
        if (in == null)
            throw new IllegalArgumentException("missing " + path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies the stream in 1024-byte chunks until read reports no more bytes.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // An I/O failure is rethrown as the same unchecked type as a missing file, with the
            // path in the message.
            throw new IllegalArgumentException(path + ": " + e);
        }
    }

    public static void openLevel(String name) {
        level = readText(name);
    }

    /**
     * Fills TileMap's layers, collision and tile source offsets from the opened map.
     */
    public static void readLayers() {
        // Comments after '#' are already cut off. Directives are handled in file order, so size
        // must come before any layer or collision block, because those blocks use its columns,
        // rows and layers array.
        Vector lines = lines(level);
        // Offsets are indexed by tile number 0 to 255, and tiles with no tile line keep 0, 0. The
        // arrays are new on every call, so no offsets carry over from an earlier map.
        TileMap.srcOffsetX = new short[256];
        TileMap.srcOffsetY = new short[256];
        int columns = 0, rows = 0, layer = 0;
        for (int n = 0; n < lines.size(); n++) {
            String[] w = words((String)lines.elementAt(n));
            if (w.length == 0)
                continue;
            if (w[0].equals("sheet")) {
                sheet = w[1];
            } else if (w[0].equals("tile")) {
                int t = Integer.parseInt(w[1]);
                TileMap.srcOffsetX[t] = Short.parseShort(w[2]);
                TileMap.srcOffsetY[t] = Short.parseShort(w[3]);
            } else if (w[0].equals("size")) {
                columns = Integer.parseInt(w[1]);
                rows = Integer.parseInt(w[2]);
                // The third number is how many layer blocks follow; the blocks fill the array in
                // file order.
                TileMap.layers = new byte[Integer.parseInt(w[3])][][];
            } else if (w[0].equals("layer") || w[0].equals("collision")) {
                byte[][] grid = new byte[rows][columns];
                for (int r = 0; r < rows; r++) {
                    // A block's rows are the lines right after its directive; ++n consumes them,
                    // so the outer loop resumes after the block.
                    String row = (String)lines.elementAt(++n);
                    // '.' is 0 and any other character is read as a base-36 digit, so '3' is 3 and
                    // 'a' is 10.
                    for (int c = 0; c < columns; c++)
                        grid[r][c] = (byte)(row.charAt(c) == '.' ? 0 : Character.digit(row.charAt(c), 36));
                }
                if (w[0].equals("layer"))
                    TileMap.layers[layer++] = grid;
                else
                    TileMap.collision = grid;
            }
        }
    }

    public static Image getTileSheet() {
        return loadImage(sheet);
    }

    public static void loadSpriteData(String name) {
        spriteData = read(name);
        // Moves the cursor past the header, so the first nextSpriteRecord returns bytes 6 to 49.
        spriteOffset = 6;
    }

    /**
     * Three little-endian counts, one per group.
     */
    public static byte[] getSpriteHeader() {
        return copy(0, 6);
    }

    /**
     * The next 44-byte record.
     */
    public static byte[] nextSpriteRecord() {
        // Advances first and copies from the old offset: at 6 it returns bytes 6 to 49 and leaves
        // the cursor at 50.
        spriteOffset += 44;
        return copy(spriteOffset - 44, 44);
    }

    private static byte[] copy(int from, int length) {
        byte[] b = new byte[length];
        // Returns a copy, so changes a caller makes to it never reach spriteData.
        System.arraycopy(spriteData, from, b, 0, length);
        return b;
    }

    /**
     * Keeps empty and comment-only lines, so positions in the vector match the text's lines;
     * readLayers reads block rows by position.
     */
    static Vector lines(String text) {
        Vector v = new Vector();
        String[] all = split(text, '\n');
        for (int n = 0; n < all.length; n++) {
            String line = all[n];
            int hash = line.indexOf('#');
            v.addElement(hash < 0 ? line : line.substring(0, hash));
        }
        return v;
    }

    static String[] words(String line) {
        Vector v = new Vector();
        // Tabs and carriage returns become spaces, so tab-separated or CRLF text splits the same
        // way. Empty pieces from repeated spaces are dropped: "a  b\r" gives ["a", "b"].
        String[] all = split(line.replace('\t', ' ').replace('\r', ' '), ' ');
        for (int n = 0; n < all.length; n++)
            if (all[n].length() > 0)
                v.addElement(all[n]);
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }

    /**
     * Keeps empty pieces, including a trailing one: "1,,2," gives ["1", "", "2", ""], and text
     * without c gives one piece.
     */
    static String[] split(String text, char c) {
        Vector v = new Vector();
        int start = 0;
        for (int k = text.indexOf(c); k >= 0; k = text.indexOf(c, start)) {
            v.addElement(text.substring(start, k));
            start = k + 1;
        }
        v.addElement(text.substring(start));
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }
}
