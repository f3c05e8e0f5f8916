/*
 * JUnit tests that play how each level ends, on the real level data, through Phone: level 1's
 * second door and the saved record, level 2's tank fight, level 3's flaming S and exit, level 4's
 * trapdoor, and the queen fight that leads to the ending. Fields are set directly to skip the
 * earlier parts of a level, and waitForLevel checks that the next level has started. Each test
 * makes its own Phone, which @After stops.
 */
package app.tilemap;

import static app.tilemap.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 11 and how each level ends, on the level data. */
public class LevelTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private void waitForLevel(int n) throws Exception {
        // A level counts as started once the music track equals its number, loading is 0 and the
        // game state is 4, each wait lasting up to 20 seconds.
        phone.waitFor("Game.musicTrack", n, 20000);
        phone.waitFor("GameCanvas.loading", 0, 20000);
        assertEquals(4, phone.getInt("GameCanvas.gameState"));
    }

    /** Charges a crouched blast, steps on the floor next to the entity and lets it go. */
    private void blastNextTo(int npc, int floorY) throws Exception {
        // Charges first, then moves the player 8 pixels left of the entity, so the blast goes off
        // right next to it.
        phone.chargeCrouched();
        int x = phone.callInt("GameCanvas.npcs", "getX", npc) - 8;
        phone.call("GameCanvas.player", "setPosition", 0, x, floorY);
        // Scrolls so the view's left edge is 60 pixels left of the player, keeping the vertical
        // offset.
        phone.callStatic("TileMap", "scrollTo", x - 60, phone.getInt("TileMap.offsetY"));
        phone.release(KEY5);
        // 30 frames let the blast play out before the next check.
        phone.frames(30);
    }

    @Test
    public void theSecondDoorOfLevelOneEndsItAndTheNextLevelIsSaved() throws Exception {
        phone = Phone.level(1);
        // Starting at stage 2 with a card skips the earlier steps of the level.
        phone.set("GameCanvas.player.stage", 2);
        phone.set("GameCanvas.player.carriedCount", 1);
        phone.set("Game.score", 1234);
        phone.moveTo(2028, 319);
        phone.tap(KEY5);
        phone.moveTo(2350, 319); // by the door, which rises
        phone.waitFor("GameCanvas.player.finished", 1, 5000);
        waitForLevel(2);
        String save = readRecord("save", 1);
        // The record is checked as text: its first six characters, and from position 8 the score
        // 1234 written as six digits.
        assertEquals("23100" + "3", save.substring(0, 6));
        assertEquals("001234", save.substring(8));
        // In level 2 the player is expected near x 24, within 4.
        assertEquals(24, phone.x(), 4);
    }

    @Test
    public void theTankOfLevelTwoFightsAfterItsSceneAndItsDefeatEndsTheLevel() throws Exception {
        phone = Phone.level(2);
        int tank = phone.find("GameCanvas.npcs", 4);
        assertEquals(30, phone.health("GameCanvas.npcs", tank)); // from its bank
        phone.set("GameCanvas.player.stage", 1);
        phone.moveTo(2150, 415);
        phone.walkTo(2200);
        phone.waitFor("GameCanvas.player.stage", 3, 15000);
        phone.waitFor("GameCanvas.player.ending", 0, 15000);
        // At most 8 blasts, with power refilled to 30 before each, until the tank's health is 0.
        for (int n = 0; n < 8 && phone.health("GameCanvas.npcs", tank) > 0; n++) {
            phone.set("GameCanvas.player.power", 30);
            blastNextTo(tank, 415);
        }
        assertEquals(4, phone.getInt("GameCanvas.player.stage"));
        assertEquals(4000, phone.getInt("Game.score"));
        waitForLevel(3);
    }

    @Test
    public void theFlamingSStartsThePlatformAndTheExitEndsLevelThree() throws Exception {
        phone = Phone.level(3);
        phone.set("GameCanvas.player.carriedCount", 1);
        phone.moveTo(1597, 351);
        phone.tap(KEY5); // the card opens door 1 and holds the platform's power
        phone.moveTo(1762, 351);
        int s = phone.find("GameCanvas.objects", 301, 4); // the flaming S
        for (int n = 0; n < 4; n++) {
            phone.settle(); // a tap while the last attack still plays is dropped
            // Before each tap, waits up to 3 seconds for the S's stats slot 21 to be 0.
            phone.until("the S takes a hit", () -> ((short[])phone.call("GameCanvas.objects", "getStats", s))[21] == 0, 3000);
            phone.tap(KEY5);
        }
        phone.frames(3);
        assertEquals(1, phone.getInt("GameCanvas.player.stage"));
        int platform = phone.find("GameCanvas.npcs", 601);
        int y = phone.callInt("GameCanvas.npcs", "getY", platform);
        phone.frames(20);
        assertTrue(phone.callInt("GameCanvas.npcs", "getY", platform) > y); // it comes down
        phone.moveTo(2262, 143);
        phone.waitFor("GameCanvas.player.ending", 1, 2000);
        assertEquals(3, phone.getInt("GameCanvas.player.endReason"));
        waitForLevel(4);
        // Level 4's map is expected to be 200 columns wide.
        assertEquals(200, phone.getInt("TileMap.mapCols"));
        phone.walkTo(310); // the key card near the start of the new list
        assertEquals(1, phone.getInt("GameCanvas.player.carriedCount"));
    }

    @Test
    public void theTrapdoorLiftsTheWoodenLegAndPassingItEndsLevelFour() throws Exception {
        phone = Phone.level(4);
        phone.moveTo(3049, 201);
        assertTrue(phone.getInt("GameCanvas.player.timer") <= 1800); // level 4's shorter countdown
        phone.tap(KEY7);
        phone.settle();
        int trapdoor = phone.find("GameCanvas.objects", 401, 4);
        int leg = trapdoor + 1;
        // Keeps going until the leg rises to y 151 (192 - 41) or 200 rounds have passed, 3 frames
        // each.
        for (int n = 0; n < 200 && phone.callInt("GameCanvas.objects", "getY", leg) > 192 - 41; n++) {
            if (((short[])phone.call("GameCanvas.objects", "getStats", trapdoor))[21] == 0)
                phone.tap(KEY5); // the trapdoor is ready again
            phone.frames(3);
        }
        assertEquals(3049, phone.x()); // the trapdoor holds the board still
        phone.settle(); // the last attack on the board plays out
        phone.tap(KEY7);
        phone.settle();
        phone.walkTo(3150);
        assertEquals(1, phone.getInt("GameCanvas.player.finished"));
        waitForLevel(5);
    }

    @Test
    public void theQueenFightsAfterHerSceneAndHerDefeatTellsTheEnding() throws Exception {
        phone = Phone.level(5);
        int queen = phone.find("GameCanvas.npcs", 5);
        phone.moveTo(2830, 207); // she comes into range
        int x = phone.callInt("GameCanvas.npcs", "getX", queen);
        phone.frames(5);
        assertTrue(phone.callInt("GameCanvas.npcs", "getX", queen) < x); // and walks toward the player
        phone.moveTo(2880, 207);
        phone.waitFor("GameCanvas.player.stage", 1, 15000);
        phone.waitFor("GameCanvas.player.ending", 0, 15000);
        assertEquals(100, phone.health("GameCanvas.npcs", queen));
        assertTrue(phone.find("GameCanvas.effects", 401) >= 0); // the way back is shut
        phone.set("GameCanvas.player.power", 30);
        phone.tap(KEY5);
        phone.frames(30);
        // Her health is still the 100 she started the fight with.
        assertEquals(100, phone.health("GameCanvas.npcs", queen)); // a tapped attack does not hurt her
        int y = phone.callInt("GameCanvas.npcs", "getY", queen);
        x = phone.callInt("GameCanvas.npcs", "getX", queen);
        // Puts her inside the barrier and starts action 3 to check that the wall ends it; her
        // place is restored before the fight.
        phone.call("GameCanvas.npcs", "setPosition", queen, 2860, y); // in the barrier on her left
        phone.call("GameCanvas.npcs", "setFacingLeft", queen, false); // her charge's way left
        phone.call("GameCanvas.npcs", "setAction", queen, 3, 0);
        phone.frames(5);
        assertNotEquals(3, phone.callInt("GameCanvas.npcs", "getAct", queen)); // the wall ends her charge
        phone.call("GameCanvas.npcs", "setPosition", queen, x, y);
        // At most 20 blasts, with power refilled to 30 before each, until her health is 0.
        for (int n = 0; n < 20 && phone.health("GameCanvas.npcs", queen) > 0; n++) {
            phone.set("GameCanvas.player.power", 30);
            blastNextTo(queen, 207);
        }
        // Her defeat is expected to lead to game state 2 and menu scene 6.
        phone.waitFor("GameCanvas.gameState", 2, 15000);
        phone.waitFor("GameCanvas.loading", 0, 5000);
        assertEquals(6, phone.getInt("GameMenu.scene"));
        assertEquals(1, phone.getInt("Game.saveState")); // the ending story
        assertEquals(1, phone.getInt("Game.musicTrack"));
    }
}
