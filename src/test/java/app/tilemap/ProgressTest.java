/*
 * Each test builds its own phone, starting from the title menu or a continued level, drives keys
 * and checks game state through reflection and the record stores. The shared @After stops
 * whichever phone the test made. gameState and GameMenu.scene are compared as the game stores
 * them: 4 during play, 5 in the pause menu, and 2 with scene 3 on the title menu.
 */
package app.tilemap;

import static app.tilemap.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4, 9, 10 and 12: new game, continue, the pause menu, losing, music. */
public class ProgressTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void aNewGameTellsTheStoryThenStartsLevelOne() throws Exception {
        phone = Phone.menu();
        // FIRE on New game opens the story, scene 16, and SOFT_RIGHT goes back. New game stays
        // marked, so KEY5 opens the story again and a second KEY5 starts level 1.
        phone.tap(FIRE);
        assertEquals(16, phone.getInt("GameMenu.scene"));
        phone.tap(SOFT_RIGHT);
        assertEquals(3, phone.getInt("GameMenu.scene"));
        phone.tap(KEY5);
        assertEquals(16, phone.getInt("GameMenu.scene"));
        phone.tap(KEY5);
        phone.waitFor("GameCanvas.loading", 0, 20000);
        assertEquals(4, phone.getInt("GameCanvas.gameState"));
        // Level 1 plays track 1 and loads a map 150 columns wide.
        assertEquals(1, phone.getInt("Game.musicTrack"));
        assertEquals(65, phone.x(), 4); // then it falls onto the floor, drifting forward
        assertEquals(3, phone.getInt("GameCanvas.player.lives"));
        assertEquals(150, phone.getInt("TileMap.mapCols"));
    }

    @Test
    public void continueStartsTheSavedLevelWithItsStats() throws Exception {
        // The record reads as level 3, lives 2, stamina 070, max power 4, power 25 and score
        // 001234. Each value is checked below, along with level 3's track.
        phone = Phone.play("32070425001234");
        assertEquals(3, phone.getInt("Game.musicTrack"));
        assertEquals(2, phone.getInt("GameCanvas.player.lives"));
        assertEquals(70, phone.getInt("GameCanvas.player.stamina"));
        assertEquals(4, phone.getInt("GameCanvas.player.maxPower"));
        assertEquals(25, phone.getInt("GameCanvas.player.power"), 2);
        assertEquals(1234, phone.getInt("Game.score"));
        assertEquals(43, phone.x());
    }

    @Test
    public void continueOnAFirstRunStartsLevelOneFromTheDefaultRecord() throws Exception {
        phone = Phone.menu();
        // No save is written here, so Continue writes and uses the default record, which equals
        // the one Phone.level(1) builds.
        phone.tap(DOWN);
        phone.tap(FIRE);
        phone.waitFor("GameCanvas.loading", 0, 20000);
        assertEquals("13100330000000", readRecord("save", 1));
        assertEquals(1, phone.getInt("Game.musicTrack"));
        assertEquals(3, phone.getInt("GameCanvas.player.lives"));
    }

    @Test
    public void thePauseMenuShowsTheMissionAndHelpAndTurnsTheSoundOff() throws Exception {
        phone = Phone.level(1);
        assertEquals(1, phone.getInt("Game.musicPlaying"));
        // SOFT_LEFT opens the pause menu (state 5) and stops the music.
        phone.tap(SOFT_LEFT);
        assertEquals(5, phone.getInt("GameCanvas.gameState"));
        assertEquals(0, phone.getInt("Game.musicPlaying"));
        // Each pair is a menu cursor and the state its page opens. Each page's panel settles at
        // animY 20 * cursor + 20, so at 20 for cursor 0 and at 80 for cursor 3.
        int[][] pages = {{0, 17}, {3, 11}};
        for (int[] page : pages) {
            while (phone.getInt("GameCanvas.menuCursor") != page[0])
                phone.tap(DOWN);
            phone.tap(KEY5);
            assertEquals(page[1], phone.getInt("GameCanvas.gameState"));
            phone.until("the page is open", () -> phone.getInt("MIDAct.instance.screen.animY") == 20 * page[0] + 20, 5000);
            // RIGHT turns to the second page, and SOFT_RIGHT returns to the pause menu.
            phone.tap(RIGHT);
            assertEquals(1, phone.getInt("GameCanvas.pageIndex"));
            phone.tap(SOFT_RIGHT);
            phone.waitFor("GameCanvas.gameState", 5, 2000);
        }
        // Cursor 2 toggles the sound. The choice is kept as "N" in record 1 of MusicType, and
        // resuming leaves the music off.
        while (phone.getInt("GameCanvas.menuCursor") != 2)
            phone.tap(UP);
        phone.tap(FIRE);
        assertEquals(0, phone.getInt("Game.musicEnabled"));
        phone.tap(SOFT_RIGHT);
        assertEquals(4, phone.getInt("GameCanvas.gameState"));
        assertEquals(0, phone.getInt("Game.musicPlaying"));
        assertEquals("N", readRecord("MusicType", 1));
    }

    /** Waits until the yes/no panel has slid open. */
    private void askOpen() throws Exception {
        // animY must have left 0 and reached targetY, so keys are sent only once the panel has
        // stopped.
        phone.until("the question is open", () -> phone.getInt("MIDAct.instance.screen.animY") != 0
                && phone.getInt("MIDAct.instance.screen.animY") == phone.getInt("MIDAct.instance.screen.targetY"), 5000);
    }

    @Test
    public void restartingTheLevelAndQuittingAskFirst() throws Exception {
        phone = Phone.level(1);
        // Walking away first lets the later x < 70 show the restart. Setting lives to 1 shows that
        // the restart gives back 3.
        phone.walkTo(200);
        phone.set("GameCanvas.player.lives", 1);
        phone.tap(SOFT_LEFT);
        // DOWN then KEY5 picks restart from the pause menu; state 8 is its question.
        phone.tap(DOWN);
        phone.tap(KEY5);
        assertEquals(8, phone.getInt("GameCanvas.gameState"));
        askOpen();
        // DOWN moves to "no". Back in the pause menu the cursor is still on restart, so KEY5 asks
        // again, and KEY5 with no move answers yes.
        phone.tap(DOWN);
        phone.tap(KEY5); // no
        phone.waitFor("GameCanvas.gameState", 5, 2000);
        phone.tap(KEY5);
        askOpen();
        phone.tap(KEY5); // yes
        assertEquals(4, phone.getInt("GameCanvas.gameState"));
        phone.waitFor("GameCanvas.player.revived", 0, 5000);
        assertEquals(1, phone.getInt("Game.musicPlaying")); // the pause menu had stopped it
        assertTrue(phone.x() < 70);
        assertEquals(3, phone.getInt("GameCanvas.player.lives"));

        // UP and FIRE reach quit. Yes leads to the title menu, and the player object is gone.
        phone.tap(SOFT_LEFT);
        phone.tap(UP);
        phone.tap(FIRE);
        askOpen();
        phone.tap(FIRE);
        phone.waitFor("GameCanvas.loading", 0, 5000);
        assertEquals(2, phone.getInt("GameCanvas.gameState"));
        assertEquals(3, phone.getInt("GameMenu.scene"));
        assertNull(phone.get("GameCanvas.player"));
    }

    @Test
    public void hidingTheCanvasPausesThePlay() throws Exception {
        phone = Phone.level(1);
        Object canvas = phone.get("MIDAct.instance.screen");
        // Putting a Form in the canvas's place pauses the game and stops the music. With the
        // canvas set back, SOFT_RIGHT resumes both.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new javax.microedition.lcdui.Form("call"));
        phone.frames(5);
        assertEquals(5, phone.getInt("GameCanvas.gameState"));
        assertEquals(0, phone.getInt("Game.musicPlaying"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((javax.microedition.lcdui.Displayable)canvas);
        phone.frames(5);
        phone.tap(SOFT_RIGHT);
        assertEquals(4, phone.getInt("GameCanvas.gameState"));
        assertEquals(1, phone.getInt("Game.musicPlaying"));
    }

    @Test
    public void aFallCostsALifeAndTheLevelStartsAgainBehindAFade() throws Exception {
        phone = Phone.level(1);
        // Dropped over the pit: lives go from 3 to 2, revived reads 1 during the fade and 0 after,
        // and the player is back near the start.
        phone.moveTo(1128, 399); // over the pit
        phone.waitFor("GameCanvas.player.lives", 2, 3000);
        assertEquals(1, phone.getInt("GameCanvas.player.revived"));
        phone.waitFor("GameCanvas.player.revived", 0, 5000);
        assertTrue(phone.x() < 70);
        assertEquals(2, phone.getInt("GameCanvas.player.lives"));
        assertEquals(4, phone.getInt("GameCanvas.gameState"));
    }

    @Test
    public void noStaminaAndTheHazardTimerCostLives() throws Exception {
        phone = Phone.level(2);
        // With stamina at 3, the soldier takes the rest and a life, 3 to 2.
        phone.set("GameCanvas.player.stamina", 3);
        phone.moveTo(280, 223); // the soldier there hurts at once or soon
        phone.waitFor("GameCanvas.player.lives", 2, 20000);
        phone.waitFor("GameCanvas.player.revived", 0, 5000);
        phone.moveTo(360, 223); // in the gas
        assertEquals(1, phone.getInt("GameCanvas.player.hazardHit"));
        assertTrue(phone.getInt("GameCanvas.player.timer") < 2700);
        // A timer of 5 runs out in the gas and costs the second life.
        phone.set("GameCanvas.player.timer", 5);
        phone.waitFor("GameCanvas.player.lives", 1, 3000);
        phone.moveTo(100, 223);
        phone.waitFor("GameCanvas.player.timer", 2700, 3000); // out of the gas it is full again
    }

    @Test
    public void gameOverShowsTheEndAndABeatingScoreGoesIntoTheRanking() throws Exception {
        phone = Phone.level(1);
        // With no lives left the fall ends the game. Scene 6 is the end screen, and 55000
        // qualifies for the ranking.
        phone.set("GameCanvas.player.lives", 0);
        phone.set("Game.score", 55000);
        phone.moveTo(1128, 399);
        phone.waitFor("GameCanvas.gameState", 2, 5000);
        phone.waitFor("GameCanvas.loading", 0, 5000);
        assertEquals(6, phone.getInt("GameMenu.scene"));
        assertEquals(0, phone.getInt("Game.saveState"));
        assertEquals(1, phone.getInt("Game.qualifiesForRanking")); // the score beats the table
        // Name entry starts on A. DOWN makes it B, RIGHT moves to the next letter, and UP wraps A
        // to ':'. SOFT_RIGHT stores "B:A" and opens scene 7.
        phone.tap(DOWN); // A to B
        phone.tap(RIGHT);
        phone.tap(UP); // A to the last glyph, ':'
        phone.tap(SOFT_RIGHT);
        assertEquals(7, phone.getInt("GameMenu.scene"));
        // The new entry lands in record 6, between 60000 and 50000, and the former record 6 moves
        // down to record 7.
        assertEquals("5TH060000", readRecord("feichai", 5));
        assertEquals("B:A055000", readRecord("feichai", 6));
        assertEquals("6TH050000", readRecord("feichai", 7));
        // The score is cleared after saving. 25000 then qualifies through checkCompetition, which
        // the test calls directly.
        assertEquals(0, phone.getInt("Game.score"));
        phone.set("Game.score", 25000); // beats the last entry, 20000, alone
        phone.callStatic("GameMenu", "checkCompetition");
        assertEquals(1, phone.getInt("Game.qualifiesForRanking"));
    }
}
