/*
 * Checks which MIDI file plays on each screen and that one Player at a time plays, by reading the
 * game's player, soundFiles and currentSound fields. It also reaches by reflection into the Player
 * implementation for its Java Sound Sequencer and loop count. A second test turns sound off in
 * settings and checks that moving the cursor starts no new player. Every test starts at the main
 * menu and returns there.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;
import org.junit.Before;
import org.junit.Test;

/**
 * Music and the sound setting: one Player at a time, built by Manager from the right
 * .mid file. Needs a working Java Sound line (ALSA_CONFIG_PATH=src/test/resources/alsa-null.conf).
 */
public class MusicTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE;

    @Before
    public void atMainMenu() {
        GameHarness.toMainMenu();
    }

    private static Player player() {
        return GameHarness.get("player");
    }

    /**
     * The name of the current tune, looked up by its index in the game's file table.
     */
    private static String playing() {
        return GameHarness.<String[]>get("soundFiles")[GameHarness.<Integer>get("currentSound")];
    }

    /**
     * Reads a private field of the Player's own implementation class; a missing field fails the
     * test as an AssertionError instead of an exception.
     */
    private static Object midi(Player p, String field) {
        try {
            Field f = p.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(p);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Asserts the player is started and its sequencer plays a tune of the given length. */
    private static void assertPlays(Player p, long micros) {
        assertEquals(Player.STARTED, p.getState());
        Sequencer seq = (Sequencer) midi(p, "sequencer");
        assertNotNull("MIDI sequencer opened (audio line available)", seq);
        assertTrue("sequencer runs", seq.isRunning());
        // The tune length is compared with a 20000 microsecond (20 ms) tolerance.
        assertEquals(micros, seq.getSequence().getMicrosecondLength(), 20000);
    }

    @Test
    public void effectsAndMapMusicReplaceOneAnother() {
        // Every listed file must load as a class-path resource before any is played.
        for (String name : GameHarness.<String[]>get("soundFiles")) {
            assertNotNull(name, MahjongCanvas.class.getResourceAsStream(name));
        }
        GameHarness.press(FIRE);
        assertEquals(29, GameHarness.state());
        // One tick lets the lord-choice screen play its first effect.
        GameHarness.nextTick();
        assertEquals("the dot lands on a city", "remind.mid", playing());
        Player remind = player();
        // The right soft key backs out of lord choice, and DOWN then moves the main-menu cursor,
        // which plays a click on a new player.
        GameHarness.press(GameHarness.SOFT_R, DOWN);
        Player click = player();
        assertEquals("cursor click", "throwbrick.mid", playing());
        assertNotSame(remind, click);
        assertEquals("the replaced player is closed", Player.CLOSED, remind.getState());
        assertPlays(click, 500000);
        // UP puts the cursor back on the campaign item.
        GameHarness.press(UP);

        // From the main menu, FIRE opens lord choice and the second FIRE picks the lord and enters
        // the map (31).
        GameHarness.press(FIRE, FIRE);
        assertEquals(31, GameHarness.state());
        Player bgm = player();
        assertEquals("one city: map music 1.mid", "1.mid", playing());
        assertPlays(bgm, 8000000);
        // A loop count of -1 means the Player repeats the tune without end.
        assertEquals("loops", -1, midi(bgm, "iLoopCount"));

        GameHarness.press(GameHarness.SOFT_L);
        assertEquals("map menu sound", "key.mid", playing());
        assertEquals(Player.CLOSED, bgm.getState());
        // Closing the map menu builds a fresh player for the map tune, since the old one was
        // closed.
        GameHarness.press(GameHarness.SOFT_R);
        assertEquals(31, GameHarness.state());
        assertEquals("map music resumes", "1.mid", playing());
        assertPlays(player(), 8000000);

        // Map menu item 1 returns to the main menu.
        GameHarness.press(GameHarness.SOFT_L, DOWN, FIRE);
        assertEquals(2, GameHarness.state());
    }

    @Test
    public void soundOffPlaysNoEffects() {
        // Opens settings, turns sound off with RIGHT and leaves with FIRE, so the cursor is back
        // on item 2.
        GameHarness.press(DOWN, DOWN, FIRE, GameHarness.RIGHT, FIRE);
        assertFalse(GameHarness.<Boolean>get("soundEnabled"));
        Player before = player();
        int sound = GameHarness.get("currentSound");
        GameHarness.press(DOWN);
        assertEquals(3, (int) GameHarness.<Integer>get("selectedRow"));
        assertSame(before, player());
        assertEquals(sound, (int) GameHarness.<Integer>get("currentSound"));
        // Undoes the setting the same way and walks the cursor from item 2 back to 0.
        GameHarness.press(UP, FIRE, GameHarness.RIGHT, FIRE, UP, UP);
        assertTrue(GameHarness.<Boolean>get("soundEnabled"));
        assertEquals(0, (int) GameHarness.<Integer>get("selectedRow"));
    }
}
