/*
 * JUnit tests that start the game through the Phone helper and check what loading a level pack
 * puts into TileMap's arrays and the entity lists, how an action steps and hands on to the next,
 * and what a missing resource leaves in the loading status. Each test makes its own Phone, and the
 * @After method stops it.
 */
package app.tilemap;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** Packs, maps, object lists and banks as the game loads them. */
public class AssetTest {
    private Phone phone;

    /**
     * Runs after every test, including failing ones.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void aLevelPackFillsTheLayersCollisionAndEntitiesItsFilesHold() throws Exception {
        phone = Phone.level(1);
        byte[][][] layers = (byte[][][])phone.get("TileMap.layers");
        byte[][] collision = (byte[][])phone.get("TileMap.collision");
        assertEquals(30, layers[0].length);
        assertEquals(150, layers[0][0].length);
        // Collision cells are checked against the numbers the map's characters encode.
        assertEquals(1, collision[27][0]); // the floor
        assertEquals(0, collision[27][70]); // the pit
        assertEquals(3, collision[24][6]); // a platform
        assertEquals(1, layers[0][27][0]);
        // Tile 2's source x offset comes from a tile line in level 1's map.
        assertEquals(16, ((short[])phone.get("TileMap.srcOffsetX"))[2]);
        assertEquals(24, phone.callInt("GameCanvas.levelObjects", "size")); // npc.obl holds 24 records
        assertEquals(0, phone.callInt("GameCanvas.backTiles", "size"));
        assertEquals(604, phone.callInt("GameCanvas.effects", "getId", 0));
        assertEquals(101, phone.callInt("GameCanvas.objects", "getId", 0));
        assertEquals(2, phone.callInt("GameCanvas.objects", "getZid", 0));
        assertEquals(48, phone.callInt("GameCanvas.objects", "getX", 0));
        // The test expects the entity 5 slots after the first one with id 101 to be a door.
        int door = phone.find("GameCanvas.objects", 101) + 5;
        assertEquals(6, phone.callInt("GameCanvas.objects", "getZid", door));
        assertEquals(48, phone.callInt("GameCanvas.objects", "getBoundHeight", door)); // from its bank's frame
        phone.stop();
        for (int n = 1; n <= 5; n++) { // tile 0 is not drawn: the cell would keep an earlier view's tile
            // Calls the static loaders directly for levels 1 to 5 and checks that no cell of the
            // first layer is 0.
            phone.callStatic("Assets", "openPack", "level" + n + ".MID");
            phone.callStatic("TileMap", "loadLevelMap", "level" + n + ".map");
            for (byte[] row : ((byte[][][])phone.get("TileMap.layers"))[0])
                for (byte tile : row)
                    assertNotEquals("level " + n, 0, tile);
        }
    }

    @Test
    public void anActionStepsOnceATickAndHandsOnAtItsEnd() throws Exception {
        phone = Phone.level(1);
        phone.tap(Phone.UP);
        int step = phone.callInt("GameCanvas.player", "getSubType", 0);
        phone.frames(1);
        assertTrue(phone.callInt("GameCanvas.player", "getSubType", 0) > step);
        // Steps one frame at a time while the action is still 4, so the check after the loop sees
        // what the jump hands on to.
        while (phone.act() == 4)
            phone.frames(1);
        assertEquals(20, phone.act()); // the jump hands on to the fall
        phone.settle();
        assertEquals(0, phone.act()); // the landing hands on to standing
        // Standing, the body box has no vertical offset.
        assertEquals(0, phone.callInt("GameCanvas.player", "getBoundY", 0));
        phone.tap(Phone.DOWN);
        assertEquals(12, phone.callInt("GameCanvas.player", "getBoundY", 0)); // crouching, the body is lower
    }

    @Test
    public void aMissingResourceIsRecordedInTheLoadingStatus() throws Exception {
        // Renames a built resource so it is missing; the finally block always renames it back so
        // later tests find it.
        File image = new File("target/classes/menu.MID/top.png");
        File away = new File("target/classes/menu.MID/top.png.away");
        assertTrue(image.renameTo(away));
        try {
            phone = Phone.start(true);
            assertEquals("java.lang.IllegalArgumentException: missing /menu.MID/top.png", phone.get("GameCanvas.loadingStatus"));
            // After the failed load the game state is expected to be 2 rather than the test
            // failing with an exception.
            assertEquals(2, phone.getInt("GameCanvas.gameState"));
        } finally {
            assertTrue(away.renameTo(image));
        }
    }
}
