import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Splash, loading bar and title lead to the main menu; 退出 ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void t1_splashLoadingAndTitleReachTheMainMenu() {
        GameHarness.boot();
        // splash 1: /l0.png on white, then splash 2: /l1.png on black
        GameHarness.waitFor(() -> GameHarness.state() == 0 && GameHarness.get("backgroundImage") != null, 5000);
        GameHarness.nextTick();
        // Pixel (5, 5) of the 240-wide frame is index 5 * 240 + 5; white on the first splash,
        // black on the second.
        assertEquals(0xFFFFFFFF, GameHarness.pixels()[5 * 240 + 5]);
        GameHarness.waitFor(() -> (Byte) GameHarness.get("splashIndex") == 1, 5000);
        GameHarness.nextTick();
        assertEquals(0xFF000000, GameHarness.pixels()[5 * 240 + 5]);
        // the loading bar steps through 1..100 percent
        int max = 0;
        long end = System.currentTimeMillis() + 10000;
        // Polls loadPercent in a busy loop while loading runs, keeping the highest value seen, for
        // at most 10 seconds.
        while (GameHarness.state() == 0 && System.currentTimeMillis() < end) {
            max = Math.max(max, (Integer) GameHarness.get("loadPercent"));
        }
        assertEquals(1, GameHarness.state());
        assertTrue("bar moved: " + max, max > 50);
        assertEquals("bar reached 100 and was reset", 0, (int) GameHarness.<Integer>get("loadPercent"));
        Image[][] images = GameHarness.get("images");
        byte[] counts = GameHarness.get("imageCounts");
        // All 19 image groups must hold exactly imageCounts[g] images, none of them null.
        for (int g = 0; g < 19; g++) {
            assertEquals(counts[g], images[g].length);
            for (int i = 0; i < counts[g]; i++) {
                assertNotNull("image " + g + "/" + i, images[g][i]);
            }
        }
        assertNotNull("map loaded", GameHarness.get("mapTiles"));
        // the title ignores keys until its "press key" prompt shows
        int[] title = GameHarness.pixels();
        // FIRE right after the title appears is ignored, so the state stays 1.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, GameHarness.state());
        GameHarness.toMainMenu();
        assertEquals(0, (int) GameHarness.<Integer>get("selectedRow"));
        assertTrue("menu drawn", GameHarness.diff(title, GameHarness.pixels()) > 10000);
    }

    @Test
    public void t2_exitEndsTheMidletAndSaves() throws InterruptedException {
        GameHarness.toMainMenu();
        CMidlet midlet = GameHarness.midlet();
        Thread game = GameHarness.gameThread();
        assertNotNull("game thread", game);
        assertTrue("autosave is on", GameHarness.<Boolean>get("autoSave"));
        assertNull(GameHarness.savedRecord());
        // UP from item 0 wraps to item 6.
        GameHarness.press(GameHarness.UP);
        assertEquals("退出 is the last item", 6, (int) GameHarness.<Integer>get("selectedRow"));
        GameHarness.send(GameHarness.FIRE);
        // Waits at most 5 seconds for the game thread to finish.
        game.join(5000);
        assertFalse("game thread ended", game.isAlive());
        assertNull(CMidlet.instance);
        // After destroy the emulator's current MIDlet is no longer this one.
        assertNotSame("MIDlet destroyed, the emulator moved on", midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        byte[] saved = GameHarness.savedRecord();
        assertNotNull("autosave on exit", saved);
        assertEquals(200, saved.length);
    }
}
