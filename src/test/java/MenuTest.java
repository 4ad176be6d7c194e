/*
 * Drives the running game through GameHarness key presses and checks the main menu, settings
 * screen, fan list and detail, help, about and the state stack. It reads game fields by name and
 * compares frames from the 240-pixel-wide buffer. Each test starts at the main menu through
 * atMainMenu. Each test that moves the main-menu cursor walks back there and leaves the cursor on
 * row 0. States are checked as raw numbers, with 2 as the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Main menu, settings screen and its texts, fan list and detail, help and about. */
public class MenuTest {
    /**
     * Aliases of the harness key codes; BACK is the right soft key, which closes most screens
     * here.
     */
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_R;

    @Before
    public void atMainMenu() {
        GameHarness.toMainMenu();
    }

    private static int state() {
        return GameHarness.state();
    }

    /**
     * selectedRow is one shared cursor: the main-menu item, the settings row, the fan-list entry
     * and, on the fan detail, the fan being shown.
     */
    private static int counter() {
        return GameHarness.<Integer>get("selectedRow");
    }

    /** The main-menu row drawn on the bright highlight bar, or -1. */
    private static int highlightedRow() {
        int[] px = GameHarness.pixels();
        int fh = GameHarness.<Byte>get("fontHeight");
        int lh = GameHarness.<Integer>get("dialogLineHeight");
        // The shift binds after the subtraction, so this halves 303 minus the menu height and adds
        // 8; with lh 20 that is (303 - 156) / 2 = 73, plus 8 gives 81.
        int top = (303 - (lh * 7 + 16) >> 1) + 8;
        int found = -1;
        for (int row = 0; row < 7; row++) {
            // Only the fh font lines of each row are searched, starting lh below the previous row.
            for (int y = top + lh * row; y < top + lh * row + fh; y++) {
                for (int x = 0; x < 240; x++) {
                    int p = px[y * 240 + x];
                    // A pixel counts as highlighted when its red, green and blue sum above 600, so
                    // above 200 on average per channel.
                    if ((p >> 16 & 255) + (p >> 8 & 255) + (p & 255) > 600) {
                        assertTrue("one highlighted row", found == -1 || found == row);
                        found = row;
                    }
                }
            }
        }
        return found;
    }

    @Test
    public void mainMenuCursorWrapsAndEachItemOpensItsScreen() {
        assertEquals(0, counter());
        assertEquals(0, highlightedRow());
        GameHarness.press(UP);
        assertEquals("wraps up", 6, counter());
        assertEquals(6, highlightedRow());
        GameHarness.press(DOWN);
        assertEquals("wraps down", 0, counter());
        // 56 and 50 are the MIDP key codes of the number keys 8 and 2; they move the cursor like
        // DOWN and UP.
        GameHarness.press(56);
        assertEquals(1, counter());
        assertEquals(1, highlightedRow());
        GameHarness.press(50);
        assertEquals(0, counter());

        // [0] campaign without a save: choose a lord (29); the right soft key goes back
        GameHarness.press(FIRE);
        assertEquals(29, state());
        GameHarness.press(BACK);
        assertEquals(2, state());
        // item -> {state it opens, key that closes it}; selecting works by -5, 53 and -6
        int[][] items = {{1, 25, BACK}, {2, 26, FIRE}, {3, 5, BACK}, {4, 7, BACK}, {5, 6, BACK}};
        int[] select = {FIRE, 53, GameHarness.SOFT_L};
        // Walks down to each item, so the loop relies on the cursor staying put after each screen
        // closes, which the last assert checks.
        for (int[] item : items) {
            while (counter() != item[0]) {
                GameHarness.press(DOWN);
            }
            // item % 3 rotates the selecting key: item 1 uses 53 (key 5), item 2 the left soft
            // key, item 3 FIRE, item 4 53 again and item 5 the left soft key.
            GameHarness.press(select[item[0] % 3]);
            assertEquals("item " + item[0], item[1], state());
            GameHarness.press(item[2]);
            assertEquals(2, state());
            assertEquals("cursor stays on item " + item[0], item[0], counter());
        }
        // The loop leaves the cursor on item 5; one DOWN gives 6 and the next wraps to 0.
        GameHarness.press(DOWN, DOWN);
        assertEquals(0, counter());
    }

    @Test
    public void settingsRowsToggleSoundAndAutosaveTexts() {
        // Item 2 opens settings (26) with its own cursor starting on row 0, the sound row.
        GameHarness.press(DOWN, DOWN, FIRE);
        assertEquals(26, state());
        assertEquals(0, counter());
        boolean sound = GameHarness.get("soundEnabled"), autosave = GameHarness.get("autoSave");
        assertTrue(sound && autosave);
        // fh sizes the pixel bands that the row comparisons below cut out.
        int fh = GameHarness.<Byte>get("fontHeight");
        int[] on = GameHarness.pixels();
        GameHarness.press(RIGHT);
        assertFalse(GameHarness.<Boolean>get("soundEnabled"));
        assertTrue(GameHarness.<Boolean>get("autoSave"));
        int[] soundOff = GameHarness.pixels();
        // the 开 -> 关 change shows in the sound row (text bottom at y 144), not the autosave row (top at y 158)
        assertTrue(GameHarness.diff(rows(on, 144 - fh, 144), rows(soundOff, 144 - fh, 144)) > 0);
        assertEquals(0, GameHarness.diff(rows(on, 158, 158 + fh), rows(soundOff, 158, 158 + fh)));
        // 52 is the key-4 code; it toggles sound back like LEFT, and the whole frame must then
        // equal the first one.
        GameHarness.press(52);
        assertTrue(GameHarness.<Boolean>get("soundEnabled"));
        assertEquals(0, GameHarness.diff(on, GameHarness.pixels()));
        GameHarness.press(DOWN);
        assertEquals(1, counter());
        GameHarness.press(LEFT);
        assertFalse(GameHarness.<Boolean>get("autoSave"));
        assertTrue(GameHarness.<Boolean>get("soundEnabled"));
        int[] autoOff = GameHarness.pixels();
        assertTrue(GameHarness.diff(rows(on, 158, 158 + fh), rows(autoOff, 158, 158 + fh)) > 0);
        // 54, the key-6 code, toggles autosave back on like RIGHT.
        GameHarness.press(54);
        assertTrue(GameHarness.<Boolean>get("autoSave"));
        GameHarness.press(UP);
        assertEquals(0, counter());
        // FIRE on the sound row leaves settings, and the main-menu cursor comes back on item 2.
        GameHarness.press(FIRE);
        assertEquals(2, state());
        assertEquals(2, counter());
        GameHarness.press(UP, UP);
    }

    /**
     * Copies scanlines from up to but not including to, 240 ints each; rows(px, 130, 144) gives 14
     * * 240 = 3360 ints starting at index 31200.
     */
    private static int[] rows(int[] px, int from, int to) {
        int[] out = new int[(to - from) * 240];
        System.arraycopy(px, from * 240, out, 0, out.length);
        return out;
    }

    @Test
    public void fanListScrollsWithWrapAndDetailStepsThroughFans() {
        // Item 3 opens the fan list (5); there are 80 fans, indexes 0 to 79.
        GameHarness.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, state());
        assertEquals(0, counter());
        int rows = GameHarness.<Integer>get("visibleRows");
        // Holding UP from fan 0 wraps at once, so the wait ends on the first move.
        GameHarness.holdUntil(UP, () -> counter() != 0, 2000);
        assertEquals("wraps to the last fan", 79, counter());
        // The last page shows the final visibleRows fans; with 8 rows the offset is 72 and fans 72
        // to 79 are shown.
        assertEquals(80 - rows, (int) GameHarness.<Integer>get("scrollOffset"));
        GameHarness.holdUntil(DOWN, () -> counter() == 0, 2000);
        assertEquals(0, (int) GameHarness.<Integer>get("scrollOffset"));
        // Holding DOWN until the cursor reaches index rows puts it one past the first page, so the
        // list must scroll by exactly one.
        GameHarness.holdUntil(DOWN, () -> counter() == rows, 5000);
        assertEquals("the list scrolls to keep the cursor visible", 1, (int) GameHarness.<Integer>get("scrollOffset"));
        int[] list = GameHarness.pixels();

        GameHarness.press(FIRE);
        assertEquals(60, state());
        assertEquals(rows, counter());
        int[] detail = GameHarness.pixels();
        // Opening the detail (60) redraws most of the screen, so over 10000 pixels differ from the
        // list.
        assertTrue(GameHarness.diff(list, detail) > 10000);
        GameHarness.press(RIGHT);
        assertEquals(rows + 1, counter());
        assertTrue("next fan drawn", GameHarness.diff(detail, GameHarness.pixels()) > 0);
        GameHarness.press(LEFT);
        assertEquals(rows, counter());
        // Stepping back to the same fan redraws it pixel for pixel.
        assertEquals(0, GameHarness.diff(detail, GameHarness.pixels()));
        GameHarness.press(BACK);
        assertEquals(5, state());
        GameHarness.holdUntil(UP, () -> counter() == 0, 5000);
        GameHarness.press(FIRE);
        assertEquals(60, state());
        // fan 0 (大四喜): its example hand is given as melds, not as 14 tiles
        assertFalse(GameHarness.<Boolean>get("specialHand"));
        GameHarness.press(LEFT);
        assertEquals("previous of the first fan is the last", 79, counter());
        // 54 (key 6) steps to the next fan like RIGHT, wrapping from 79 to 0.
        GameHarness.press(54);
        assertEquals("next of the last fan is the first", 0, counter());
        // The first BACK returns to the list and the second to the main menu, where the cursor is
        // still on item 3.
        GameHarness.press(BACK, BACK);
        assertEquals(2, state());
        assertEquals(3, counter());
        GameHarness.press(UP, UP, UP);
    }

    @Test
    public void helpAndAboutOpenScrollAndGoBack() {
        GameHarness.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, state());
        int[] top = GameHarness.pixels();
        // lineCount is the text length in lines and visibleLineCount how many fit; topLine is the
        // first one shown.
        int lines = GameHarness.<Integer>get("lineCount"), shown = GameHarness.<Integer>get("visibleLineCount");
        assertTrue("help is longer than the screen: " + lines + " > " + shown, lines > shown);
        // UP on the first line keeps topLine at 0 instead of going negative.
        GameHarness.press(UP);
        assertEquals(0, (int) GameHarness.<Integer>get("topLine"));
        GameHarness.press(DOWN);
        assertEquals(1, (int) GameHarness.<Integer>get("topLine"));
        assertTrue("text scrolled", GameHarness.diff(top, GameHarness.pixels()) > 0);
        // Jumps straight to the last page rather than holding DOWN through the whole text.
        GameHarness.set("topLine", lines - shown);
        // 56 (key 8) scrolls down like DOWN but stops at lines - shown; 50 (key 2) then scrolls up
        // one.
        GameHarness.press(56);
        assertEquals("stops at the last page", lines - shown, (int) GameHarness.<Integer>get("topLine"));
        GameHarness.press(50);
        assertEquals(lines - shown - 1, (int) GameHarness.<Integer>get("topLine"));
        GameHarness.press(BACK);
        assertEquals(2, state());
        assertEquals(4, counter());

        GameHarness.press(DOWN, FIRE);
        assertEquals(6, state());
        // Help and about share topLine, so about opening at 0 shows it is reset when the screen
        // opens.
        assertEquals("opens at the top", 0, (int) GameHarness.<Integer>get("topLine"));
        int[] about = GameHarness.pixels();
        assertTrue("about differs from help", GameHarness.diff(top, about) > 0);
        GameHarness.press(BACK);
        assertEquals(2, state());
        assertEquals(5, counter());
        GameHarness.press(DOWN, DOWN);
    }

    /** Rule: the 10-deep state stack under the overlay screens (help 7 and about 6 wait for keys). */
    @Test
    public void stateStackPushPopAndPopUntil() {
        // peekState gives -1 on an empty stack.
        assertEquals(0, (int) GameHarness.<Integer>get("stateStackDepth"));
        assertEquals(-1, (int) GameHarness.<Integer>call("peekState"));
        // The assertions fit pushState saving the current state and switching to the argument:
        // from menu 2, pushes of 7, 6, 7 leave the stack 2, 7, 6 with state 7, so depth is 3 and
        // the peeked top is 6.
        GameHarness.call("pushState", 7);
        GameHarness.call("pushState", 6);
        GameHarness.call("pushState", 7);
        assertEquals(3, (int) GameHarness.<Integer>get("stateStackDepth"));
        assertEquals(6, (int) GameHarness.<Integer>call("peekState"));
        GameHarness.call("popState");
        assertEquals(6, state());
        GameHarness.call("pushState", 7);
        // The stack is 2, 7, 6 again: 6 is popped, 7 matches and becomes the state, and only 2
        // remains.
        GameHarness.call("popStateUntil", 7);
        assertEquals("pops to the entry that matches and takes it off", 7, state());
        assertEquals(1, (int) GameHarness.<Integer>get("stateStackDepth"));
        GameHarness.call("pushState", 6);
        // With 2, 7 on the stack nothing matches 31, so both entries are popped and the state ends
        // on the bottom one, 2.
        GameHarness.call("popStateUntil", 31);
        assertEquals("no match: the bottom entry", 2, state());
        assertEquals(0, (int) GameHarness.<Integer>get("stateStackDepth"));
    }
}
