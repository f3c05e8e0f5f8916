/*
 * Each test continues level 1 on a fresh phone from Phone.level(1) and stops it afterwards. The
 * tests drive keys and read the player's position, act, power and flags through reflection. The
 * act numbers asserted are the values the game stores, read after a tap or a settle.
 */
package app.tilemap;

import static app.tilemap.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 7: the player's moves in level 1, and the rules of motion and animation under them. */
public class PlayTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.level(1);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void aHeldDirectionMovesThePlayerAndTheMapScrollsWithIt() throws Exception {
        // offsetX is taken before the walk; after more than 60 px of walking the map must have
        // scrolled by more than 50.
        int x = phone.x(), offset = phone.getInt("TileMap.offsetX");
        int start = x;
        phone.press(RIGHT);
        phone.until("walked 60 px", () -> phone.x() > start + 60, 5000);
        phone.release(RIGHT);
        phone.settle();
        assertEquals(0, phone.act());
        assertTrue(phone.getInt("TileMap.offsetX") > offset + 50);
        x = phone.x();
        // 52 is the MIDP code of the 4 key, which walks left like LEFT and turns the player.
        phone.press(52);
        phone.frames(10);
        phone.release(52);
        assertTrue(phone.x() < x);
        assertEquals(1, phone.callInt("GameCanvas.player", "isFacingLeft", 0));
    }

    @Test
    public void theKeysCrouchBoardAttackAndCharge() throws Exception {
        phone.tap(DOWN);
        assertEquals(17, phone.act());
        assertEquals(1, phone.getInt("GameCanvas.player.subState"));
        phone.tap(UP);
        assertEquals(0, phone.act());
        assertEquals(0, phone.getInt("GameCanvas.player.subState"));

        // KEY7 switches the board on (act 19, subState 2), and a second tap switches it off.
        phone.tap(KEY7);
        phone.settle();
        assertEquals(19, phone.act());
        assertEquals(2, phone.getInt("GameCanvas.player.subState"));
        phone.tap(KEY7);
        phone.settle();
        assertEquals(0, phone.act());

        // One tap of 5 gives act 5 and costs 3 power, from the level record's 30 down to 27.
        phone.tap(KEY5);
        assertEquals(5, phone.act());
        assertEquals(27, phone.getInt("GameCanvas.player.power"));
        phone.settle();
        // Holding 5 passes act 13 and reaches 18 when full. Releasing it shows act 6 or 7 and
        // takes 10 power, within 2.
        phone.press(KEY5);
        phone.frames(4);
        assertEquals(13, phone.act());
        phone.until("fully charged", () -> phone.act() == 18, 3000);
        int power = phone.getInt("GameCanvas.player.power");
        phone.release(KEY5);
        phone.frames(2);
        assertTrue(phone.act() == 6 || phone.act() == 7);
        assertEquals(power - 10, phone.getInt("GameCanvas.player.power"), 2);
    }

    @Test
    public void aJumpPlaysOutAndLandsOnTheTileBelow() throws Exception {
        int y = phone.y();
        // y is the player's top edge and y + 32 its bottom.
        assertEquals(431, y + 32); // standing one pixel above row 27
        phone.tap(UP);
        assertEquals(4, phone.act());
        assertEquals(1, phone.callInt("GameCanvas.player", "isGrounded", 0));
        int x = phone.x();
        phone.tap(LEFT); // turns in the air, does not walk
        assertEquals(1, phone.callInt("GameCanvas.player", "isFacingLeft", 0));
        assertTrue(phone.y() < y - 20);
        phone.settle();
        assertEquals(y, phone.y());
        // The landing x must differ from the x at takeoff.
        assertTrue(phone.x() != x);
    }

    @Test
    public void aPlatformIsPassedFromBelowAndStoodOn() throws Exception {
        // Placed under the platform: the jump rises through it and must land on top.
        phone.moveTo(100, 399);
        phone.jump();
        assertEquals(383, phone.y() + 32); // on the platform of row 24
        assertEquals(0, phone.act());
    }

    @Test
    public void aWallStopsTheWalkAtItsTileEdge() throws Exception {
        phone.moveTo(530, 399);
        phone.press(RIGHT);
        // the plateau's wall starts at x 576; the snap leaves room for the walk's next step of 3
        phone.until("at the wall", () -> phone.x() + 16 >= 572, 3000);
        // Ten more frames of holding RIGHT at the wall must not move the player.
        phone.frames(10);
        phone.release(RIGHT);
        assertEquals(572, phone.x() + 16);
    }

    @Test
    public void aOneShotEffectDiesAtItsStep() throws Exception {
        // Each spawn returns the new entry's index. The puff and the spark differ only in their
        // byte arguments, and the test expects them to live for different numbers of steps.
        int puff = phone.callInt("GameCanvas.bullets", "spawn", 600, 300, (short)602, (byte)3, (byte)0, false, (byte)0, (byte)0, (byte)0, (byte)0);
        int spark = phone.callInt("GameCanvas.bullets", "spawn", 600, 300, (short)602, (byte)4, (byte)3, false, (byte)1, (byte)1, (byte)1, (byte)1);
        phone.until("the puff is gone", () -> phone.callInt("GameCanvas.bullets", "isDead", puff) == 1, 3000);
        // Read as the spark's step once the puff has died.
        int step = phone.callInt("GameCanvas.bullets", "getSubType", spark);
        assertEquals(0, phone.callInt("GameCanvas.bullets", "isDead", spark));
        assertTrue(step >= 6 && step < 13); // the puff went at its step 6, the spark goes at 13
        assertTrue(phone.callInt("GameCanvas.bullets", "getX", spark) > 600); // it drifts
        phone.until("the spark is gone", () -> phone.callInt("GameCanvas.bullets", "isDead", spark) == 1, 3000);
    }
}
