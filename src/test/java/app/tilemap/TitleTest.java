/*
 * Tests of the title screens. Each test builds a phone, steps through the logo and menu with keys,
 * and reads GameCanvas.menu, GameMenu.scene and the feichai store; the @After stops the phone.
 */
package app.tilemap;

import static app.tilemap.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 5 and 6: the logo, the title menu and its screens, exit. */
public class TitleTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Moves the marker down only, so items must be chosen in rising order. The given key then
     * selects.
     */
    private void select(int item, int key) throws Exception {
        while (phone.getInt("GameCanvas.menu.selectedIndex") < item)
            phone.tap(DOWN);
        phone.tap(key);
    }

    @Test
    public void startShowsTheLogoThenPressAnyKeyThenTheMenu() throws Exception {
        phone = Phone.start(false);
        // start(false) keeps the logo, which must end within 8 s. That leaves scene 12, "press any
        // key", where DOWN also opens the menu.
        assertEquals(true, phone.get("MIDAct.instance.screen.showingLogo"));
        phone.waitFor("MIDAct.instance.screen.showingLogo", 0, 8000);
        phone.waitFor("GameCanvas.loading", 0, 5000);
        assertEquals(2, phone.getInt("GameCanvas.gameState"));
        assertEquals(12, phone.getInt("GameMenu.scene"));
        assertEquals("", phone.get("GameCanvas.loadingStatus"));
        phone.tap(DOWN);
        assertEquals(3, phone.getInt("GameMenu.scene"));
    }

    @Test
    public void upAndDownMoveTheMarkerWithinSixItems() throws Exception {
        phone = Phone.menu();
        phone.tap(UP);
        assertEquals(0, phone.getInt("GameCanvas.menu.selectedIndex"));
        // 56 and 50 are the MIDP codes of 8 and 2. Seven downs stop at 5, so the marker is clamped
        // rather than wrapped, as UP at the top stays at 0.
        for (int n = 0; n < 7; n++)
            phone.tap(56);
        assertEquals(5, phone.getInt("GameCanvas.menu.selectedIndex"));
        phone.tap(50);
        assertEquals(4, phone.getInt("GameCanvas.menu.selectedIndex"));
    }

    @Test
    public void helpRankingAndAboutOpenAndTheRightSoftKeyGoesBack() throws Exception {
        phone = Phone.menu();
        phone.tap(SOFT_LEFT); // selects on the story screen and in the pause menu, not here
        assertEquals(3, phone.getInt("GameMenu.scene"));
        // Each row is an item index, the scene it opens and the key used; KEY5 and FIRE both
        // select.
        int[][] items = {{2, 9, KEY5}, {3, 7, FIRE}, {4, 10, FIRE}};
        for (int[] item : items) {
            select(item[0], item[2]);
            assertEquals(item[1], phone.getInt("GameMenu.scene"));
            phone.frames(5);
            phone.tap(SOFT_RIGHT);
            assertEquals(3, phone.getInt("GameMenu.scene"));
        }
        // Ranking texts are a rank label plus a six-digit score, and the feichai store holds 10
        // records.
        String[] scores = (String[])phone.get("GameCanvas.menu.scores");
        assertEquals("1ST100000", scores[0]);
        assertEquals("9TH020000", scores[8]);
        RecordStore rs = RecordStore.openRecordStore("feichai", false);
        assertEquals(10, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone = Phone.menu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        select(5, FIRE);
        // Exit clears MIDAct.instance, stops the game loop and changes the emulator's current
        // MIDlet.
        assertNull(phone.get("MIDAct.instance"));
        assertEquals(0, phone.getInt("GameCanvas.running"));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
