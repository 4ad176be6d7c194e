import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared steps for the mahjong battle tests (built on GameHarness). Tile kinds: 0-8, 9-17, 18-26
 * the three suits, 27-30 winds, 31-33 dragons. Hands: tileCounts rows 0/2/4/6 = seats 0..3,
 * rows 1/3/5/7 their melds.
 */
abstract class BattleScript extends GameHarness {
    /** Seat 1 keeps the first suit, seat 2 the second, seat 3 the third (strategy 2 below). */
    static final int[] S1 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3};
    static final int[] S2 = {9, 10, 11, 12, 13, 14, 15, 16, 17, 9, 10, 11, 12};
    static final int[] S3 = {18, 19, 20, 21, 22, 23, 24, 25, 26, 18, 19, 20, 21};

    static boolean b(String field) {
        return (Boolean) GameHarness.get(field);
    }

    /** The main menu (GameHarness.mainMenu) with the sound off. */
    static void toMenu() {
        mainMenu();
        // sound off (设置/声音): the headless JVM has no MIDI line, and every tune would log a failure
        GameHarness.set("soundEnabled", false);
    }

    /** Main menu item 1, four generals picked with fire / right: the player's first discard turn. */
    static void startFreeMatch() {
        toMenu();
        press(DOWN, FIRE);
        waitState(25);
        press(FIRE, RIGHT, FIRE, RIGHT, FIRE, RIGHT, FIRE);
        toDiscardTurn();
    }

    /** From the player's draw (8/12/13): on to state 13, taking 打 if an action was offered. */
    static void toDiscardTurn() {
        GameHarness.waitFor(() -> state() == 12 || state() == 13, 8000);
        if (state() == 12) {
            while (i("cursorX") != 5) {
                press(LEFT);
            }
            press(FIRE);
        }
        waitState(13);
    }

    /**
     * In state 13 (idle between ticks): deals the given hands and stacks the wall so that the
     * next draws are wallDraws in order. The AI seats use strategy 2, each keeping its own suit, so
     * an AI throws any drawn tile outside its suit at once and claims only tiles of its suit.
     */
    static void table(int[] p0, int drawn, int[] s1, int[] s2, int[] s3, int... wallDraws) {
        byte[][] t = GameHarness.get("tileCounts");
        for (int r = 0; r < 8; r++) {
            Arrays.fill(t[r], (byte) 0);
        }
        int[][] hands = {p0, s1, s2, s3};
        for (int s = 0; s < 4; s++) {
            for (int k : hands[s]) {
                t[s << 1][k]++;
            }
        }
        int[] claim = GameHarness.get("aiStrategies");
        int[] keep = GameHarness.get("aiSuitStarts");
        for (int s = 0; s < 3; s++) {
            claim[s] = 2;
            keep[s] = 9 * s;
        }
        Arrays.fill((int[]) GameHarness.get("playerMeldSizes"), 0);
        for (int[] row : (int[][]) GameHarness.get("playerMelds")) {
            Arrays.fill(row, -1);
        }
        for (int[] row : (int[][]) GameHarness.get("kongTypes")) {
            Arrays.fill(row, 0);
        }
        Arrays.fill((boolean[]) GameHarness.get("itemActive"), false);
        byte[] wall = GameHarness.get("wall");
        int n = 60;
        for (int k = 0; k < wallDraws.length; k++) {
            wall[n - 1 - k] = (byte) wallDraws[k];
        }
        GameHarness.set("wallCount", n);
        GameHarness.set("discardPileSize", 0);
        GameHarness.set("dealerSeat", 0);
        GameHarness.set("drawnTile", drawn);
        GameHarness.set("concealedCount", p0.length);
        GameHarness.set("discardSlot", 13);
    }

    /** Gives seat 0 a melded pong (kind 1) or chow (kind 2) that starts at tile. */
    static void meld(int kind, int tile) {
        byte[][] t = GameHarness.get("tileCounts");
        for (int k = 0; k < 3; k++) {
            t[1][kind == 1 ? tile : tile + k]++;
        }
        int[][] items = GameHarness.get("playerMelds");
        items[0][0] = kind;
        items[0][1] = tile;
        ((int[]) GameHarness.get("playerMeldSizes"))[0] = 2;
    }

    static byte[] row(int r) {
        return ((byte[][]) GameHarness.get("tileCounts"))[r];
    }

    /** After the scoring screen (21) has tested all fans: the fans it listed. */
    static List<Integer> fans() {
        GameHarness.waitFor(() -> state() == 21 && b("handScored"), 15000);
        int[] rec = GameHarness.get("scoredPatterns");
        List<Integer> out = new ArrayList<>();
        for (int k = 1; k <= rec[0]; k++) {
            out.add(rec[k]);
        }
        return out;
    }

    static int points(List<Integer> fans) {
        int[] scores = GameHarness.get("patternScores");
        int sum = 0;
        for (int f : fans) {
            sum += scores[f];
        }
        return sum;
    }

    static int pixel(int x, int y) {
        return GameHarness.pixels()[y * 240 + x] & 0xFFFFFF;
    }

    static void assertPixel(String what, int rgb, int x, int y) {
        GameHarness.nextTick();
        GameHarness.sync();
        assertEquals(what, Integer.toHexString(rgb), Integer.toHexString(pixel(x, y)));
    }

    /**
     * Height in pixels of a seat's red troop bar on the battle screen (35): drawBattle puts the
     * bars' bottom at y 252 and their centres 36 px apart from x 64.
     */
    static int barHeight(int seat) {
        GameHarness.nextTick();
        GameHarness.sync();
        int[] px = GameHarness.pixels();
        int h = 0;
        while ((px[(252 - h) * 240 + 64 + 36 * seat] & 0xFFFFFF) == 0xFF0000) {
            h++;
        }
        return h;
    }

    /** Damage per seat: what the troop bars have lost plus what is still to drain. */
    static int[] owed() {
        int[] left = GameHarness.get("seatDamage");
        short[] troops = GameHarness.get("seatTroops");
        int[] out = new int[4];
        for (int s = 0; s < 4; s++) {
            out[s] = left[s] + 100 - troops[s];
        }
        return out;
    }

    /**
     * In an idle player state (12, 13 or a finished 21): the player's 13 tiles (or fewer, beside a
     * meld given later) and the next wall tile, with the scoring reset as a new hand leaves it.
     */
    static void deal(int[] hand, int nextTile) {
        GameHarness.set("state", 13);
        GameHarness.nextTick();
        table(hand, 0, S1, S2, S3, nextTile);
        Arrays.fill((boolean[]) GameHarness.get("patternsAllowed"), true);
        GameHarness.set("handScore", 0);
        GameHarness.set("handScored", false);
        GameHarness.set("morale", 1);
    }

    /** The player draws (state 8); returns the state the draw leads to (12 offers, 13 throws). */
    static int draw() {
        GameHarness.set("tileDrawn", false);
        GameHarness.set("state", 8);
        GameHarness.waitFor(() -> state() == 12 || state() == 13, 3000);
        return state();
    }

    static boolean winOffered() {
        return state() == 12 && ((boolean[]) GameHarness.get("options"))[0];
    }
}
