import static org.junit.Assert.*;

import java.util.Random;
import java.util.function.IntSupplier;

/** Player steps and preconditions shared by the campaign tests. */
class CampaignSteps extends GameHarness {
    private static Random realDice;

    protected CampaignSteps() {
    }

    static short[] values() {
        return GameHarness.get("regionValues");
    }

    /** troops, gold, general or owner (k = 0..3) of a city */
    static int city(int c, int k) {
        return values()[c * 4 + k];
    }

    static short[] region(int c) {
        return GameHarness.<short[][]>get("regions")[c];
    }

    /** Runs r between two ticks of the game thread. */
    static void between(Runnable r) {
        GameHarness.betweenTicks();
        r.run();
    }

    static void setCity(int c, int k, int v) {
        between(() -> values()[c * 4 + k] = (short) v);
    }

    static boolean atTable() {
        int s = state();
        return s == 3 || s >= 8 && s <= 22 || s == 34;
    }

    /** Replaces the game's dice: randomByte() then returns roll.getAsInt() & 255. */
    static void dice(IntSupplier roll) {
        if (realDice == null) {
            realDice = GameHarness.get("random");
        }
        GameHarness.set("random", new Random() {
            public int nextInt() {
                return roll.getAsInt();
            }
        });
    }

    static void realDice() {
        if (realDice != null) {
            GameHarness.set("random", realDice);
        }
    }

    /** From the main menu, a new campaign as lord of city c (through 30 and 23 if a save was loaded). */
    static void newCampaign(int c) {
        realDice();
        mainMenu();
        GameHarness.press(FIRE);
        if (state() == 30) {
            GameHarness.press(DOWN, FIRE);
            assertEquals("restart warning", 23, state());
            GameHarness.press(FIRE);
        }
        assertEquals("choose a lord", 29, state());
        minimapTo(c);
        GameHarness.press(FIRE);
        waitState(31);
        assertEquals(c, i("playerTeam"));
    }

    /** Holds arrows in state 29 until the minimap cursor is in the 7x7 box of city c. */
    static void minimapTo(int c) {
        int x = region(c)[3] - 2, y = region(c)[4] - 2;
        if (i("mapCursorX") < x || i("mapCursorX") >= x + 7) {
            GameHarness.holdUntil(i("mapCursorX") < x ? RIGHT : LEFT, () -> i("mapCursorX") >= x && i("mapCursorX") < x + 7, 5000);
        }
        if (i("mapCursorY") < y || i("mapCursorY") >= y + 7) {
            GameHarness.holdUntil(i("mapCursorY") < y ? DOWN : UP, () -> i("mapCursorY") >= y && i("mapCursorY") < y + 7, 5000);
        }
        GameHarness.waitFor(() -> i("selectedRegion") == c, 10000);
    }

    /** Holds arrows on the world map (31 or 37) until the cursor is on city c. */
    static void mapTo(int c) {
        int x = region(c)[5] + 8, y = region(c)[6] + 8;
        if (i("mapCursorX") != x) {
            GameHarness.holdUntil(i("mapCursorX") < x ? RIGHT : LEFT, () -> i("mapCursorX") == x, 5000);
        }
        if (i("mapCursorY") != y) {
            GameHarness.holdUntil(i("mapCursorY") < y ? DOWN : UP, () -> i("mapCursorY") == y, 5000);
        }
        GameHarness.waitFor(() -> i("selectedRegion") == c, 10000);
    }

    /**
     * An attack up to the march's end: on the lord's city (state 31) open the city menu, 出击, pick
     * target, commit all troops (soft key), confirm; ends at the auto-battle question (46) or the
     * mahjong table. Returns the troops committed.
     */
    static int attackWithAll(int target) {
        GameHarness.press(FIRE);
        assertEquals("city menu", 36, state());
        assertEquals("出击 row", 0, i("selectedRow"));
        GameHarness.press(FIRE);
        assertEquals("pick a target", 37, state());
        mapTo(target);
        GameHarness.press(FIRE);
        waitState(39);
        GameHarness.press(SOFT_R);
        int troops = i("troopAmount");
        assertEquals("max commitment", Math.min(88, city(i("sourceRegion"), 0)), troops);
        GameHarness.press(FIRE);
        waitState(61);
        GameHarness.press(FIRE);
        waitUntil(() -> state() == 46 || atTable(), 15000);
        return troops;
    }

    /** Pixels of the last painted screen inside [x0,x1) x [y0,y1) that are not white. */
    static int inked(int x0, int y0, int x1, int y1) {
        int[] px = GameHarness.pixels();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((px[y * 240 + x] & 0xFFFFFF) != 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }

    /** A banner is drawn over the centre of the screen (y 151). */
    static boolean banner() {
        GameHarness.nextTick();
        return inked(20, 145, 140, 158) > 100;
    }
}
