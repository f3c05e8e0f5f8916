/*
 * Scrolls a multi-layer tile map through one off-screen image a little larger than the view, used
 * as a wrap-around buffer in which map tile (row, col) sits in cell (col mod tilesVisibleX, row
 * mod tilesVisibleY). scrollTo and scrollToTile fill the whole buffer. paint then redraws only the
 * row or column that enters and stitches up to four buffer copies together. Every field is static,
 * so constructing a TileMap sets the shared sizes, and it must happen before loading or painting.
 * Level loading also spawns sprite records into three Sprite groups.
 */
package app.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * Arguments are view width, view height and tile size. Each axis gets one tile more than the
     * view spans, or two when the view is not a whole number of tiles: a 176-pixel width with
     * 16-pixel tiles gives 11 + 1 = 12 columns, and a 180-pixel width gives 11 + 2 = 13.
     */
    public TileMap(int i, int j, int k)
    {
        scrollDY = 0;
        scrollDX = 0;
        offsetY = 0;
        offsetX = 0;
        viewWidth = (short)i;
        viewHeight = (short)j;
        tileSize = k;
        tilesVisibleY = j % k != 0 ? (byte)((j / k) + 2) : (byte)((j / k) + 1);
        tilesVisibleX = i % k != 0 ? (byte)((i / k) + 2) : (byte)((i / k) + 1);
        bufWidth = (short)(tilesVisibleX * k);
        bufHeight = (short)(tilesVisibleY * k);
        bufferImage = Image.createImage(bufWidth, bufHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Sets the pixel offset and redraws every buffer cell from the tile that contains it, which
     * also resets the tile position paint compares against.
     */
    public static final void scrollTo(int i, int j)
    {
        offsetX = i;
        offsetY = j;
        lastTileRow = offsetY / tileSize;
        lastTileCol = offsetX / tileSize;
        drawTileRegion(lastTileRow, lastTileCol, 0, tilesVisibleY, 0, tilesVisibleX);
    }

    /**
     * Same full redraw, starting from a tile position; the offset becomes that tile's top-left
     * pixel.
     */
    public static final void scrollToTile(short row, short col)
    {
        lastTileRow = row;
        lastTileCol = col;
        offsetX = tileColToPixel(col);
        offsetY = tileRowToPixel(row);
        drawTileRegion(lastTileRow, lastTileCol, 0, tilesVisibleY, 0, tilesVisibleX);
    }

    /**
     * The sizes come from layers[0], so the Assets calls must leave at least one layer in place.
     * With startRow and startCol at 0, a 50 by 80 map and a 12 by 12 buffer give column 2 - 2 = 0
     * and row 10 - 10 = 0, so the view opens at tile (0, 0). The size checks change this only when
     * tilesVisibleX - 2 exceeds the column count or tilesVisibleY - 2 exceeds the row count.
     */
    public static final void loadLevel(String s)
    {
        startRow = 0;
        startCol = 0;
        Assets.openLevel(s);
        Assets.readLayers();
        tileSheet = Assets.getTileSheet();
        System.gc();
        layerCount = layers.length;
        mapRows = layers[0].length;
        mapCols = layers[0][0].length;
        int i = startRow - 2 >= 0 ? startRow : 2;
        i = startRow + tilesVisibleX - 2 > layers[0][0].length ? (layers[0][0].length - tilesVisibleX) + 3 : i;
        int j = startCol - tilesVisibleY + 2 >= 0 ? startCol : tilesVisibleY - 2;
        j = startCol + tilesVisibleY - 2 > layers[0].length ? layers[0].length - 1 : j;
        j -= tilesVisibleY - 2;
        scrollToTile((short)j, (short)(i - 2));
    }

    /**
     * Same start position as loadLevel, but it keeps the current tileSheet, so loadTileImage
     * supplies the image.
     */
    public static final void loadLevelMap(String s)
    {
        startRow = 0;
        startCol = 0;
        Assets.openLevel(s);
        Assets.readLayers();
        layerCount = layers.length;
        mapRows = layers[0].length;
        mapCols = layers[0][0].length;
        int i = startRow - 2 >= 0 ? startRow : 2;
        i = startRow + tilesVisibleX - 2 > layers[0][0].length ? (layers[0][0].length - tilesVisibleX) + 3 : i;
        int j = startCol - tilesVisibleY + 2 >= 0 ? startCol : tilesVisibleY - 2;
        j = startCol + tilesVisibleY - 2 > layers[0].length ? layers[0].length - 1 : j;
        j -= tilesVisibleY - 2;
        scrollToTile((short)j, (short)(i - 2));
    }

    public static final void loadTileImage(String s)
    {
        tileSheet = Assets.loadImage(s);
        System.gc();
    }

    /**
     * The header holds three little-endian 16-bit counts that size the groups before any record is
     * read; exactly their sum of records is then consumed. For example, header bytes 3, 0, 2, 0,
     * 0, 0 give counts 3, 2 and 0, so five records are read. A record whose group byte is not 0, 1
     * or 2 is read and dropped.
     */
    public static final void loadSprites(String s, Sprite firstGroup, Sprite secondGroup, Sprite thirdGroup)
    {
        byte start[] = null;
        byte recordBuffer[] = null;
        Assets.loadSpriteData(s);
        byte header[] = Assets.getSpriteHeader();
        short firstCount = (short)((header[1] << 8) | (header[0] & 0xff));
        short secondCount = (short)((header[3] << 8) | (header[2] & 0xff));
        short thirdCount = (short)((header[5] << 8) | (header[4] & 0xff));
        firstGroup.setCapacity(firstCount);
        secondGroup.setCapacity(secondCount);
        thirdGroup.setCapacity(thirdCount);
        int i = firstCount + secondCount + thirdCount;
		int i1;
		for (i1 = 0; i1 < i;) {
			byte record[] = Assets.nextSpriteRecord();
			// little-endian 16-bit values at fixed record offsets
			short x = (short) ((record[1] << 8) | (record[0] & 0xff));
			short y = (short) ((record[3] << 8) | (record[2] & 0xff));
			byte group = record[4];
			// The spawn calls pass (byte) zid, which keeps only the low 8 bits.
			short zid = (short) ((record[6] << 8) | (record[5] & 0xff));
			short valueAt7 = (short) ((record[8] << 8) | (record[7] & 0xff));
			short valueAt9 = (short) ((record[10] << 8) | (record[9] & 0xff));
			short valueAt11 = (short) ((record[12] << 8) | (record[11] & 0xff));
			short spriteId = (short) ((record[34] << 8) | (record[33] & 0xff));
			byte byteAt42 = record[42];
			byte byteAt43 = record[43];
			// The four start values go to spawn in the order 2, 0, 1, 3.
			start = SoundPlayer.getSpriteStart(spriteId, zid);
			short[] sprite = SoundPlayer.getSpriteAttributes();
			switch (group) {
			case 0:
				firstGroup.spawn(start[2], x, y, spriteId, (byte) zid,
						valueAt7, valueAt9, valueAt11, start[0], start[1], start[3],
						sprite, byteAt42, byteAt43);
				break;

			case 1:
				secondGroup.spawn(start[2], x, y, spriteId, (byte) zid,
						valueAt7, valueAt9, valueAt11, start[0], start[1], start[3],
						sprite, byteAt42, byteAt43);
				break;

			case 2:
				thirdGroup.spawn(start[2], x, y, spriteId, (byte) zid,
						valueAt7, valueAt9, valueAt11, start[0], start[1], start[3],
						sprite, byteAt42, byteAt43);
				break;
			}
			i1++;
		}
    }

    /**
     * Maps each byte in [start, end) to one char, then trims surrounding whitespace.
     */
    private static String bytesToString(byte bytes[], int start, int end)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int k = start; k < end; k++)
            stringbuffer.append((char)bytes[k]);

        return stringbuffer.toString().trim();
    }

    /**
     * Applies each non-zero delta, then clamps the offset between 0 and the map size less the
     * view. For example, offset 5 with delta -8 gives 0, and 20 columns of 16 pixels with a
     * 176-pixel view cap x at 320 - 176 = 144.
     */
    public static final void clampScroll()
    {
        if(scrollDX != 0)
        {
            offsetX = offsetX + scrollDX <= 0 ? 0 : offsetX + scrollDX;
            offsetX = (offsetX + viewWidth) > mapCols * tileSize ? (mapCols * tileSize) - viewWidth : offsetX;
        }
        if(scrollDY != 0)
        {
            offsetY = offsetY + scrollDY <= 0 ? 0 : offsetY + scrollDY;
            offsetY = (offsetY + viewHeight) > (mapRows * tileSize) ? (mapRows * tileSize) - viewHeight : offsetY;
        }
    }

    /**
     * Masking with tileSize - 1 gives the pixel remainder only for power-of-two tile sizes: offset
     * 37 with 16-pixel tiles gives tile 2 and remainder 5.
     */
    public static final void paint(Graphics g)
    {
        try
        {
            tileCol = pixelToCol(offsetX);
            tileRow = pixelToRow(offsetY);
            tileRow = tileRow >= 0 ? tileRow : 0;
            tileCol = tileCol >= 0 ? tileCol : 0;
            pixelOffsetX = offsetX & tileSize - 1;
            pixelOffsetY = offsetY & tileSize - 1;
            // Buffer cells are refreshed only when the view crosses into a new tile.
            if(tileRow != lastTileRow || tileCol != lastTileCol)
                redrawEdges(tileRow, tileCol, pixelOffsetX, pixelOffsetY);
            // Shifts the buffer so the cell holding tileCol lands at the left edge. When that cell
            // is not column 0, a copy one buffer-width to the right fills the wrapped part, and
            // the same is done downward and diagonally. Example: 12 columns of 16 pixels and
            // tileCol 13 give cell 1, so the copies start at -pixelOffsetX - 16 and -pixelOffsetX
            // + 176.
            g.drawImage(bufferImage, (-pixelOffsetX - (tileCol % tilesVisibleX * tileSize)), (-pixelOffsetY - (tileRow % tilesVisibleY * tileSize)), 20);
            if(tileCol % tilesVisibleX != 0)
                g.drawImage(bufferImage, (-pixelOffsetX + (bufWidth - (tileCol % tilesVisibleX * tileSize))), (-pixelOffsetY - (tileRow % tilesVisibleY * tileSize)), 20);
            if(tileRow % tilesVisibleY != 0)
                g.drawImage(bufferImage, (-pixelOffsetX - (tileCol % tilesVisibleX * tileSize)), (-pixelOffsetY + (bufHeight - (tileRow % tilesVisibleY * tileSize))), 20);
            if(tileRow % tilesVisibleY != 0 && tileCol % tilesVisibleX != 0)
                g.drawImage(bufferImage, (-pixelOffsetX + (bufWidth - (tileCol % tilesVisibleX * tileSize))), (-pixelOffsetY + (bufHeight - (tileRow % tilesVisibleY * tileSize))), 20);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("PaintMap Error: ").append(exception.toString()).toString());
        }
    }

    /**
     * Redraws only for a one-tile step on an axis: a step down or right refreshes the new last row
     * or column, and a step up or left refreshes the first. A larger jump only updates the
     * tracking fields.
     */
    private static final void redrawEdges(int i, int j, int k, int l)
    {
        switch(lastTileRow - i)
        {
        case -1:
            drawTileRegion(i, j, tilesVisibleY - 1, tilesVisibleY, 0, tilesVisibleX);
            break;

        case 1:
            drawTileRegion(i, j, 0, 1, 0, tilesVisibleX);
            break;
        }
        lastTileRow = i;
        switch(lastTileCol - j)
        {
        case -1:
            drawTileRegion(i, j, 0, tilesVisibleY, tilesVisibleX - 1, tilesVisibleX);
            break;

        case 1:
            drawTileRegion(i, j, 0, tilesVisibleY, 0, 1);
            break;
        }
        lastTileCol = j;
    }

    /**
     * For each layer in order, draws rows i + k to i + l - 1 and columns j + i1 to j + j1 - 1 into
     * their wrap-around cells, so later layers paint over earlier ones. Tiles past the map edge
     * are skipped, and so is index 0, which leaves the cell's earlier pixels in place.
     */
    private static final void drawTileRegion(int i, int j, int k, int l, int i1, int j1)
    {
        try
        {
            for(int k1 = 0; k1 < layerCount; k1++)
            {
                for(int l1 = k; l1 < l; l1++)
                {
                    for(int i2 = i1; i2 < j1; i2++)
                    {
                        if(i + l1 >= mapRows || j + i2 >= mapCols)
                            continue;
                        tileIndex = layers[k1][i + l1][j + i2];
                        if(tileIndex == 0)
                            continue;
                        // tile indices are stored as unsigned bytes
                        tileIndex = (short)(tileIndex >= 0 ? tileIndex : tileIndex + 129 + 127);
                        // The clip limits drawing to one cell. The whole sheet is drawn shifted
                        // back by the tile's source offset, so only that tile shows; a stored byte
                        // of -3, for example, becomes index 253 first.
                        bufferGraphics.setClip((j + i2) % tilesVisibleX * tileSize, (i + l1) % tilesVisibleY * tileSize, tileSize, tileSize);
                        bufferGraphics.drawImage(tileSheet, ((j + i2) % tilesVisibleX * tileSize) + srcOffsetX[tileIndex] * -1, ((i + l1) % tilesVisibleY * tileSize) + srcOffsetY[tileIndex] * -1, 20);
                    }

                }

            }

        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("BufferMap Error: ").append(exception.toString()).toString());
        }
    }

    public static final void setScrollDX(int i)
    {
        scrollDX = i;
    }

    public static final void setScrollDY(int i)
    {
        scrollDY = i;
    }

    public static final int getViewWidth()
    {
        return viewWidth;
    }

    public static final int getViewHeight()
    {
        return viewHeight;
    }

    public static final int getOffsetX()
    {
        return offsetX;
    }

    public static final int getOffsetY()
    {
        return offsetY;
    }

    public static final int tileColToPixel(short tile)
    {
        return tile * tileSize;
    }

    public static final int tileRowToPixel(short tile)
    {
        return tile * tileSize;
    }

    public static final int pixelToRow(long l)
    {
        return (int)(l / (long)tileSize);
    }

    public static final int pixelToCol(long l)
    {
        return (int)(l / (long)tileSize);
    }

    public static final short relativeX(long l)
    {
        return (short)(int)(l - (long)offsetX);
    }

    public static final short relativeY(long l)
    {
        return (short)(int)(l - (long)offsetY);
    }

    /**
     * Takes pixel x, then y, and indexes by row, then column: (40, 70) with 16-pixel tiles reads
     * collision[4][2].
     */
    public static final byte getCollision(int i, int j)
    {
        return collision[j / tileSize][i / tileSize];
    }

    public static final byte getLayerTile(int i, int j, int k)
    {
        return layers[i][k / tileSize][j / tileSize];
    }

    public static final int getPixelWidth()
    {
        return mapCols * tileSize;
    }

    public static final int getPixelHeight()
    {
        return mapRows * tileSize;
    }

    /**
     * Drops the image, buffer and map references so they can be collected, then runs gc and pauses
     * half a second; an interrupted sleep is ignored.
     */
    public static final void release()
    {
        tileSheet = null;
        bufferImage = null;
        bufferGraphics = null;
        layers = (byte[][][])null;
        collision = (byte[][])null;
        srcOffsetX = null;
        srcOffsetY = null;
        collision = (byte[][])null;
        srcOffsetX = null;
        srcOffsetY = null;
        try
        {
            System.gc();
            Thread.yield();
            Thread.sleep(500L);
        }
        catch(Exception ignored) { }
    }
    private static int offsetY;
    private static int offsetX;
    private static int scrollDY;
    private static int scrollDX;
    private static int tileSize;
    /**
     * The tile the buffer was last filled from; paint compares the current tile against it to
     * detect a crossing.
     */
    private static int lastTileCol;
    private static int lastTileRow;
    private static int mapRows;
    private static int mapCols;
    private static int tileCol;
    private static int tileRow;
    private static int pixelOffsetX;
    private static int pixelOffsetY;
    private static int layerCount;
    private static short tileIndex;
    private static Image tileSheet;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Indexed as [layer][row][column], one byte per tile.
     */
    protected static byte layers[][][];
    protected static byte collision[][];
    protected static short srcOffsetX[];
    protected static short srcOffsetY[];
    protected static int startRow;
    protected static int startCol;
    private static short viewWidth;
    private static short viewHeight;
    private static short bufWidth;
    private static short bufHeight;
    private static byte tilesVisibleY;
    private static byte tilesVisibleX;
}
