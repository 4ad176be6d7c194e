/*
 * Drives the campaign start and world map through GameHarness key presses and field reads,
 * checking the lord choice, the continue path through a saved record, and how the cursor and
 * camera move. The last test rebuilds the road graph on its own: expected reads the tile grid from
 * the /wmap resource once into the static map and walks it breadth-first. searched asks the game's
 * findReachable for the same answer. The two are compared for every city and mode inside a between
 * block, with every mismatch collected before one assertion.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;

/** New campaign, continue, the world map cursor and camera, and the road search on /wmap. */
public class CampaignMapTest extends CampaignSteps {

    @Test
    public void newCampaignOpensTheMapOnTheChosenLordsCity() {
        mainMenu();
        GameHarness.press(FIRE);
        // A saved campaign first shows the continue/restart prompt (state 30). Down moves to its
        // second entry, and the fires lead on to the lord choice (29).
        if (state() == 30) {
            GameHarness.press(DOWN, FIRE, FIRE);
        }
        assertEquals(29, state());
        assertEquals("the cursor starts on city 13", 13, i("selectedRegion"));
        // off every city the cursor is a red dot on the minimap
        GameHarness.holdUntil(LEFT, () -> i("mapCursorX") <= 30, 3000);
        GameHarness.nextTick();
        assertEquals(-1, i("selectedRegion"));
        // Top edge of the minimap area: below the title line (fontHeight + 8), plus half of the
        // height left over out of 320 once the listed block is taken away. The >> 1 halves that
        // leftover.
        int top = i("fontHeight") + 8
                + (320 - i("fontHeight") - 8 - 17 - 2 - 101 - i("tightLineHeight") * 3 - 4 >> 1);
        // The frame is row-major and 240 pixels wide; the mask drops the alpha byte before
        // comparing with pure red.
        assertEquals(0xFF0000, GameHarness.pixels()[(top + i("mapCursorY")) * 240 + 17 + i("mapCursorX")] & 0xFFFFFF);
        minimapTo(10);
        GameHarness.press(FIRE);
        waitState(31);
        assertEquals(10, i("playerTeam"));
        assertEquals("the city is yours", 10, city(10, 3));
        assertEquals("half its cap", 50, city(10, 0));
        assertEquals(1, i("ownedCityCount"));
        assertEquals("year", 184, i("year"));
        for (int c = 0; c < 26; c++) {
            assertEquals("each other city keeps its own lord", c, city(c, 3));
        }
        // The cursor sits 8 px inside the city's stored position, as the continue test checks with
        // region(5)[5] + 8. cameraX 128 puts it at 248 - 128 = 120, the middle of the
        // 240-pixel-wide view.
        assertEquals("cursor on the city", 248, i("mapCursorX"));
        assertEquals(216, i("mapCursorY"));
        assertEquals("camera centred on it", 128, i("cameraX"));
        assertEquals(65, i("cameraY"));
        // resting on the city slides its side panel in
        GameHarness.waitFor(() -> i("panelSlideX") == 147, 5000);
        GameHarness.nextTick();
        assertTrue(inked(160, 100, 230, 200) > 5000);
    }

    @Test
    public void continueReturnsToTheSavedLordsCity() {
        // Autosave is switched on before the lord is chosen, so that choice writes the record.
        between(() -> GameHarness.set("autoSave", true));
        newCampaign(5); // autosave on: choosing the lord saves
        // a restart: the in-memory campaign is gone, and the start-up load reads the record
        between(() -> {
            GameHarness.set("playerTeam", (byte) 0);
            GameHarness.set("year", 190);
            values()[5 * 4] = 7;
            GameHarness.set("saveLoaded", false);
            GameHarness.call("loadRecord");
        });
        GameHarness.press(SOFT_L, DOWN, FIRE);
        assertEquals(2, state());
        GameHarness.press(FIRE);
        assertEquals("继续游戏/重新开始", 30, state());
        GameHarness.press(FIRE);
        waitState(31);
        assertEquals(5, i("playerTeam"));
        assertEquals(80, city(5, 0));
        assertEquals(5, city(5, 3));
        assertEquals(184, i("year"));
        assertEquals(region(5)[5] + 8, i("mapCursorX"));
        assertEquals(region(5)[6] + 8, i("mapCursorY"));
    }

    @Test
    public void heldArrowsMoveTheCursorAndTheCameraFollowsWithinTheMap() {
        newCampaign(13);
        int w = i("mapPixelWidth");
        // Slots: last cursor x, last camera x, frame of the last sample, and frame of the last
        // cursor move.
        long[] last = {i("mapCursorX"), i("cameraX"), GameHarness.frame(), GameHarness.frame()};
        // hold right well past the map's edge, checking every sample
        GameHarness.holdUntil(RIGHT, () -> {
            // ticks counts the frames since the last sample inclusive, so a sample spanning
            // several ticks may show up to 16 px of movement per tick.
            long m = i("mapCursorX"), cam = i("cameraX"), f = GameHarness.frame(), ticks = f - last[2] + 1;
            assertTrue("16 px per tick", m >= last[0] && m - last[0] <= 16 * ticks && (m - last[0]) % 16 == 0);
            assertTrue("camera eases", Math.abs(cam - last[1]) <= 16 * ticks);
            assertTrue("cursor on screen", m - cam >= 0 && m - cam < 240);
            // last[3] advances only when the cursor moved. The hold ends once more than 4 ticks
            // pass with no move, which means the cursor has hit the map edge.
            last[3] = m == last[0] ? last[3] : f;
            last[0] = m;
            last[1] = cam;
            last[2] = f;
            return f - last[3] > 4; // no move for 4 ticks
        }, 8000);
        assertTrue("stops inside the map", i("mapCursorX") <= w - 16 && i("mapCursorX") > w - 48);
        assertEquals("camera reached its target", i("cameraTargetX"), i("cameraX"));
        assertTrue(i("cameraX") + 240 <= w && i("cameraX") > w - 240 - 16);
        GameHarness.hold(UP, 2500);
        assertTrue(i("mapCursorY") >= 16 && i("mapCursorY") < 48);
        assertTrue("camera at the top", i("cameraY") >= 0 && i("cameraY") < 16);
        // nothing under the cursor: the side panel slides out
        GameHarness.waitFor(() -> !GameHarness.<Boolean>get("animating"), 5000);
        GameHarness.nextTick();
        assertEquals(0, inked(0, 0, 240, 300));
        // fire off your own city: camera and cursor go back to the lord's city
        GameHarness.press(FIRE);
        waitState(31);
        assertEquals(264, i("mapCursorX"));
        assertEquals(280, i("mapCursorY"));
        assertEquals(144, i("cameraX"));
        assertEquals(129, i("cameraY"));
    }

    // ---- road search (findReachable) against the roads read from /wmap ----

    private static final int[][] DIRS = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}}; // down right up left
    private static int[][] map;

    /**
     * Cells outside the grid read as 0, and 0 is skipped by the search, so it never leaves the
     * map.
     */
    private static int tile(int r, int c) {
        return r < 0 || c < 0 || r >= map.length || c >= map[0].length ? 0 : map[r][c];
    }

    /** Exits a road tile closes; null if the tile is no road. */
    private static int[] walls(int t) {
        switch (t) {
            case 97: return new int[] {0};
            case 98: return new int[] {2};
            case 105: case 118: return new int[] {1, 3};
            case 116: case 117: return new int[] {0, 2};
            case 108: return new int[] {3, 2};
            case 109: return new int[] {2, 1};
            case 119: return new int[] {3, 0};
            case 120: return new int[] {0, 1};
            default: return null;
        }
    }

    /**
     * A city cell holds 131 and is matched to the city whose stored x and y (indices 5 and 6)
     * equal the column and row times 16. Otherwise the result is -1.
     */
    private static int cityAt(int r, int c) {
        for (int k = 0; k < 26; k++) {
            if (tile(r, c) == 131 && region(k)[5] == c * 16 && region(k)[6] == r * 16) {
                return k;
            }
        }
        return -1;
    }

    /** Cities reached from city 'from' along road cells: mode 0 enemies (stop at any city), 1 own (through own), 2 any but 'skip'. */
    private static TreeSet<Integer> expected(int from, int mode, int skip) throws Exception {
        // Layout read: a width byte, one skipped byte, a height byte, one skipped byte, then one
        // byte per cell, row by row. The grid is cached in map for later calls.
        if (map == null) {
            DataInputStream in = new DataInputStream(CampaignMapTest.class.getResourceAsStream("/wmap"));
            int w = in.read();
            in.read();
            int h = in.read();
            in.read();
            map = new int[h][w];
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    map[r][c] = in.read();
                }
            }
        }
        int owner = city(from, 3);
        TreeSet<Integer> found = new TreeSet<>();
        boolean[][] seen = new boolean[map.length][map[0].length];
        ArrayDeque<int[]> todo = new ArrayDeque<>();
        todo.add(new int[] {region(from)[6] / 16, region(from)[5] / 16});
        while (!todo.isEmpty()) {
            int[] p = todo.poll();
            // Cells are marked seen when polled, not when queued, so a cell may be queued twice.
            // found is a set, so a repeat adds nothing.
            seen[p[0]][p[1]] = true;
            int[] closed = walls(tile(p[0], p[1]));
            for (int d = 0; d < 4; d++) {
                // closed holds at most two exits, so both entries are checked.
                if (closed != null && (closed[0] == d || closed.length > 1 && closed[1] == d)) {
                    continue;
                }
                int r = p[0] + DIRS[d][0], c = p[1] + DIRS[d][1], k = cityAt(r, c);
                if (tile(r, c) == 0 || seen[r][c]) {
                    continue;
                }
                // Road cells continue the walk. A non-road cell counts only if it is a city other
                // than from and skip; any other cell ends that path.
                if (walls(tile(r, c)) != null) {
                    todo.add(new int[] {r, c});
                } else if (k >= 0 && k != from && k != skip) {
                    boolean own = city(k, 3) == owner;
                    // Mode 0 lists only enemy cities, mode 1 only the owner's, mode 2 every city.
                    // Only mode 1 walks on through a listed city. For example, from 13 mode 0
                    // stops at 12 and 5, while mode 1 lists 15 and reaches 23, 19, 21 and 22
                    // through it.
                    if (mode == 2 || mode == 0 && !own || mode == 1 && own) {
                        found.add(k);
                    }
                    if (mode == 1 && own) {
                        todo.add(new int[] {r, c});
                    }
                }
            }
        }
        return found;
    }

    private static TreeSet<Integer> searched(int from, int mode, int attacker) {
        // The attacker is set first because mode 2 must leave it out, matching the skip argument
        // of expected.
        GameHarness.set("sourceRegion", (byte) attacker);
        GameHarness.call("findReachable", from, mode);
        byte[] found = GameHarness.get("reachableRegions");
        TreeSet<Integer> s = new TreeSet<>();
        for (int k = 0; k < i("reachableCount"); k++) {
            assertTrue("listed once", s.add((int) found[k]));
        }
        return s;
    }

    @Test
    public void roadSearchFindsTheCitiesAlongTheMapsRoads() throws Exception {
        newCampaign(13);
        List<String> wrong = new ArrayList<>();
        // the lord (13) also holds a chain of cities to the south-west, so that mode 1 has own cities to pass
        int[] own = {15, 23, 19, 21, 22};
        between(() -> {
            for (int c : own) {
                values()[c * 4 + 3] = 13;
            }
        });
        GameHarness.sleep(50);
        between(() -> {
            try {
                for (int c = 0; c < 26; c++) {
                    // Modes 0 and 1 use skip = c, which excludes nothing beyond the start city.
                    for (int mode = 0; mode < 2; mode++) {
                        if (!searched(c, mode, c).equals(expected(c, mode, c))) {
                            wrong.add("city " + c + " mode " + mode + ": " + searched(c, mode, c) + " vs " + expected(c, mode, c));
                        }
                    }
                    // mode 2: a defender's battle neighbours, without its attacker
                    for (int a : expected(c, 2, -1)) {
                        if (!searched(c, 2, a).equals(expected(c, 2, a))) {
                            wrong.add("city " + c + " attacked by " + a + ": " + searched(c, 2, a) + " vs " + expected(c, 2, a));
                        }
                    }
                    if (expected(c, 2, -1).size() < 2) {
                        wrong.add("city " + c + " has fewer than 2 road neighbours");
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("[]", wrong.toString());
        // spot checks on the shipped map: 新野 (13) meets 12, 5 and its own 15; through 15 it reaches 23, 19, 21, 22
        assertEquals("[5, 12]", expected(13, 0, 13).toString());
        assertEquals("[15, 19, 21, 22, 23]", expected(13, 1, 13).toString());
    }
}
