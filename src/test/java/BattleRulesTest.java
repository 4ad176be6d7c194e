import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** What the battle rests on: win detection on the draw, fan scoring, and who pays the damage. */
public class BattleRulesTest extends BattleScript {
    /** The draw (state 8) offers 胡 for complete hands and the special forms, and for nothing else. */
    @Test
    public void winIsOfferedOnlyForWinningDraws() {
        startFreeMatch();
        deal(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 27, 27, 9}, 9);
        assertEquals("four sets and a pair", 12, draw());
        assertTrue(winOffered());
        deal(new int[] {0, 1, 2, 12, 13, 14, 22, 23, 24, 9}, 9);
        meld(1, 31);
        assertEquals("three sets and a pair beside a pong", 12, draw());
        assertTrue(winOffered());
        deal(new int[] {0, 0, 2, 2, 4, 4, 9, 9, 13, 13, 27, 27, 31}, 31);
        assertEquals("seven pairs", 12, draw());
        assertTrue(winOffered());
        deal(new int[] {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 33}, 33);
        assertEquals("thirteen orphans", 12, draw());
        assertTrue(winOffered());
        deal(new int[] {0, 3, 6, 10, 13, 16, 20, 23, 27, 28, 29, 30, 31}, 32);
        assertEquals("全不靠 (knitted 147/258/369 and honours)", 12, draw());
        assertTrue(winOffered());
        deal(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 27, 27, 28, 29}, 30);
        assertEquals("one tile short: throw", 13, draw());
        deal(new int[] {0, 0, 2, 2, 4, 4, 9, 9, 13, 13, 27, 27, 31}, 32);
        assertEquals("six pairs and two singles: throw", 13, draw());
        deal(new int[] {0, 8, 9, 17, 18, 26, 27, 28, 29, 30, 31, 32, 32}, 32);
        assertEquals("orphans with one missing: throw", 13, draw());
    }

    /**
     * Self-drawn wins scored on the fan screen (21): per hand the fans the game's rules give and some they
     * exclude; the score is the sum of the listed fans (战气 1). All differences are listed at once.
     */
    @Test
    public void fansOfKnownSelfDrawnHands() {
        startFreeMatch();
        StringBuilder wrong = new StringBuilder();
        check(wrong, "大四喜", selfDraw(new int[] {27, 27, 27, 28, 28, 28, 29, 29, 29, 30, 30, 30, 0}, 0),
                new int[] {0, 11}, new int[] {37, 47, 59, 60});
        check(wrong, "清一色", selfDraw(new int[] {0, 1, 2, 2, 3, 4, 4, 5, 6, 7, 7, 7, 8}, 8),
                new int[] {21}, new int[] {75});
        check(wrong, "七对", selfDraw(new int[] {0, 0, 2, 2, 4, 4, 9, 9, 13, 13, 27, 27, 31}, 31),
                new int[] {18}, new int[] {61, 78});
        // the same 平和 tiles, concealed, won on a two-sided wait (6p7p draws 5p) and on a closed
        // wait (6m8m draws 7m): 平和 + 不求人 + 自摸, and 坎张 on the closed wait
        check(wrong, "平和 two-sided", selfDraw(new int[] {1, 2, 3, 5, 6, 7, 9, 9, 11, 12, 13, 23, 24}, 22),
                new int[] {55, 62, 79}, new int[] {77});
        check(wrong, "平和 closed", selfDraw(new int[] {1, 2, 3, 5, 7, 9, 9, 11, 12, 13, 22, 23, 24}, 6),
                new int[] {55, 62, 77, 79}, new int[] {76});
        assertEquals("", wrong.toString());
    }

    /** A discard win with a chow melded and no fan scores 无番和 (8); only the discarder pays. */
    @Test
    public void discardWinWithNoFanCostsOnlyTheDiscarder() {
        startFreeMatch();
        table(new int[] {1, 1, 4, 5, 24, 25, 26, 29, 29, 29}, 33, S1, S2, S3, 27, 28, 3);
        meld(2, 13);
        press(FIRE);
        waitState(12);
        assertTrue("胡 on seat 3's 4m", winOffered());
        assertEquals(3, i("lastDiscarder"));
        press(FIRE);
        assertEquals(Arrays.asList(42), fans());
        assertEquals(8, i("handScore"));
        press(FIRE);
        assertArrayEquals(new int[] {0, 0, 0, 8}, owed());
    }

    /** Who pays a win of 10: self-draw, discard win, 计谋 6 (借刀杀人) and teams. */
    @Test
    public void damageSplitBetweenSeats() {
        startFreeMatch();
        assertArrayEquals("seat 1 self-draws: all others", new int[] {10, 0, 10, 10}, settle(1, true, 0, -1));
        assertArrayEquals("seat 2 wins off seat 3", new int[] {0, 0, 0, 10}, settle(2, false, 3, -1));
        assertArrayEquals("seat 1 self-draws, 计谋 6 on seat 3", new int[] {0, 0, 10, 20}, settle(1, true, 0, 3));
        assertArrayEquals("seat 2 wins off the player, 计谋 6 on seat 1", new int[] {0, 10, 0, 0}, settle(2, false, 0, 1));
        int[] teams = GameHarness.get("seatTeams");
        teams[1] = teams[0];
        assertArrayEquals("the player self-draws: seat 1 is on its team", new int[] {0, 0, 10, 10}, settle(0, true, 0, -1));
        assertArrayEquals("team mate's discard costs nothing", new int[] {0, 0, 0, 0}, settle(0, false, 1, -1));
    }

    private static List<Integer> selfDraw(int[] hand, int tile) {
        deal(hand, tile);
        assertEquals(12, draw());
        assertTrue(winOffered());
        press(FIRE);
        List<Integer> fans = fans();
        assertEquals("score = sum of the fans " + fans, points(fans), i("handScore"));
        return fans;
    }

    private static void check(StringBuilder wrong, String hand, List<Integer> fans, int[] must, int[] never) {
        List<Integer> missing = new ArrayList<>();
        List<Integer> extra = new ArrayList<>();
        for (int f : must) {
            if (!fans.contains(f)) {
                missing.add(f);
            }
        }
        for (int f : never) {
            if (fans.contains(f)) {
                extra.add(f);
            }
        }
        if (missing.size() + extra.size() > 0) {
            wrong.append(hand).append(' ').append(fans).append(": missing ").append(missing).append(", not due ")
                    .append(extra).append("; ");
        }
    }

    /** The fan screen (21) with a score of 10 already counted; fire settles it (35). */
    private static int[] settle(int winner, boolean selfDraw, int discarder, int target) {
        GameHarness.set("handScore", 10);
        GameHarness.set("handScored", true);
        GameHarness.set("state", 21);
        GameHarness.nextTick();
        waitState(21);
        Arrays.fill((short[]) GameHarness.get("seatTroops"), (short) 100);
        Arrays.fill((int[]) GameHarness.get("seatDamage"), 0);
        GameHarness.set("winnerSeat", (byte) winner);
        GameHarness.set("discardPending", selfDraw);
        GameHarness.set("lastDiscarder", discarder);
        ((boolean[]) GameHarness.get("itemActive"))[6] = target >= 0;
        GameHarness.set("targetSeat", (byte) Math.max(0, target));
        press(FIRE);
        assertEquals(35, state());
        return owed();
    }
}
