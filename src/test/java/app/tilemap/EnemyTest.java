/*
 * JUnit tests for level 1's enemies, pickups and hit rules. They drive the game through Phone and
 * read or set its fields by name. They check that contact hurts the player once per blink, that a
 * charged blast kills a soldier, adds its score and queues its return, that pickups change
 * stamina, power, max power and carried count, and that the gloves, the generator and a key card
 * cell move the level on. Each test builds its own level, and @After stops it.
 */
package app.tilemap;

import static app.tilemap.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 8: enemies, pickups and the rules of hits in level 1 and 2. */
public class EnemyTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void aSoldierThatSpotsThePlayerHurtsItOncePerBlink() throws Exception {
        phone = Phone.level(1);
        int soldier = phone.find("GameCanvas.npcs", 1);
        // Puts the player 10 pixels left of the soldier, on the floor row these tests use.
        phone.moveTo(phone.callInt("GameCanvas.npcs", "getX", soldier) - 10, 399);
        // Gives the soldier up to 300 frames to land a hit; stamina starts at 100.
        for (int n = 0; n < 300 && phone.getInt("GameCanvas.player.stamina") == 100; n++)
            phone.frames(1);
        // The soldier is expected to be in act 6 once it has hit.
        assertEquals(1, phone.callInt("GameCanvas.npcs", "getAct", soldier) == 6 ? 1 : 0);
        // One hit costs 3 stamina.
        assertEquals(97, phone.getInt("GameCanvas.player.stamina"));
        assertTrue(phone.getInt("GameCanvas.player.blinkTimer") > 0);
        phone.frames(10); // still in contact, but blinking
        assertEquals(97, phone.getInt("GameCanvas.player.stamina"));
    }

    @Test
    public void aChargedAttackKillsAnEnemyAndAddsItsScore() throws Exception {
        phone = Phone.level(1);
        int soldier = phone.find("GameCanvas.npcs", 1);
        assertEquals(10, phone.health("GameCanvas.npcs", soldier)); // from its bank
        phone.moveTo(220, 399);
        phone.chargeCrouched();
        assertEquals(25, phone.act()); // charging, crouched
        // The player is moved next to the soldier only after charging, so the blast goes off 8
        // pixels left of it.
        phone.call("GameCanvas.player", "setPosition", 0, phone.callInt("GameCanvas.npcs", "getX", soldier) - 8, 399);
        phone.release(KEY5);
        phone.until("the soldier is dead", () -> phone.callInt("GameCanvas.npcs", "isDead", soldier) == 1, 2000);
        assertEquals(300, phone.getInt("Game.score"));
        // The test relies on get returning the game's own arrays, so its edits below reach the
        // live queue.
        int[][] queue = (int[][])phone.get("Game.respawnQueue");
        int[] respawn = queue[0]; // queued to come back from its home
        // The first entry's index 0 starts at 300 and its index 2 holds the soldier's id.
        assertEquals(300, respawn[0]);
        assertEquals(1, respawn[2]);
        queue[1] = respawn.clone(); // a second death, queued behind the first
        respawn[0] = 1400; // the first one's home is out of view: it comes back at once
        phone.frames(3);
        assertEquals(0, respawn[0]);
        phone.moveTo(1000, 399); // then the second one's
        assertEquals(0, queue[1][0]);
    }

    @Test
    public void pickupsCount() throws Exception {
        phone = Phone.level(1);
        // Starting at 40 leaves room for the pickup's 50, giving 90.
        phone.set("GameCanvas.player.stamina", 40);
        phone.moveTo(396, 399); // stamina
        phone.frames(3);
        assertEquals(90, phone.getInt("GameCanvas.player.stamina"));
        phone.set("GameCanvas.player.power", 10);
        phone.moveTo(776, 399); // power, variant 5
        phone.frames(3);
        // Checked within 2 of 15, starting from 10.
        assertEquals(15, phone.getInt("GameCanvas.player.power"), 2);
        phone.moveTo(1496, 399); // max power
        phone.frames(3);
        assertEquals(4, phone.getInt("GameCanvas.player.maxPower"));
        phone.moveTo(900, 160); // the key card on its ledge
        phone.frames(5);
        assertEquals(1, phone.getInt("GameCanvas.player.carriedCount"));
    }

    @Test
    public void theGeneratorNeedsTheGlovesAndOpensStageOne() throws Exception {
        phone = Phone.level(1);
        phone.moveTo(160, 399); // the view just past the gloves, object 1 still right of it
        phone.moveTo(40, 207);
        phone.frames(3);
        assertEquals(1, phone.getInt("GameCanvas.player.spareCount"));
        // Clears the gloves count so the first tap at the generator only shows the camera.
        phone.set("GameCanvas.player.spareCount", 0);
        phone.moveTo(630, 319);
        phone.tap(KEY5);
        assertEquals(1, phone.getInt("GameCanvas.player.ending")); // the camera shows where the gloves are
        assertEquals(0, phone.getInt("GameCanvas.player.stage"));
        // Waits up to 15 seconds for the camera view to end before trying again with the gloves.
        phone.waitFor("GameCanvas.player.ending", 0, 15000);
        phone.set("GameCanvas.player.spareCount", 1);
        phone.tap(KEY5);
        assertEquals(1, phone.getInt("GameCanvas.player.stage"));
        assertEquals(0, phone.getInt("GameCanvas.player.spareCount"));
        assertEquals(1, ((short[])phone.call("GameCanvas.effects", "getStats", 0))[20]); // its sign sinks away
    }

    @Test
    public void aCellWithAKeyCardRaisesItsDoor() throws Exception {
        phone = Phone.level(1);
        phone.set("GameCanvas.player.stage", 1);
        phone.set("GameCanvas.player.carriedCount", 1);
        phone.moveTo(928, 399);
        phone.tap(KEY5);
        assertEquals(0, phone.getInt("GameCanvas.player.carriedCount"));
        int cell = phone.find("GameCanvas.effects", 601);
        // Walks from the first entity with id 601 to the first live one with variant 0.
        while (phone.callInt("GameCanvas.effects", "getVariant", cell) != 0 || phone.callInt("GameCanvas.effects", "isDead", cell) == 1)
            cell++;
        assertEquals(91, phone.callInt("GameCanvas.effects", "getZid", cell));
        phone.walkTo(1000);
        assertTrue(phone.x() >= 1000); // under the risen door
    }
}
