import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** Free match: a player's way into and through a mahjong battle. */
public class FreeMatchTest extends BattleScript {
    /** Main menu item 1, four generals chosen, all at 100 troops, each its own team. */
    @Test
    public void freeMatchOfFourChosenGeneralsDealsTheFirstHand() {
        toMenu();
        press(DOWN, FIRE);
        waitState(25);
        Set<Integer> generals = new HashSet<>();
        for (int seat = 0; seat < 4; seat++) {
            if (seat > 0) {
                press(RIGHT);
            }
            int shown = ((byte[]) GameHarness.get("pickerGenerals"))[4];
            press(FIRE);
            if (seat < 3) {
                assertEquals(25, state());
                assertTrue(((boolean[]) GameHarness.get("seatHasGeneral"))[seat]);
            }
            assertEquals("seat " + seat + " takes the general shown", shown, ((int[]) GameHarness.get("seatGenerals"))[seat]);
            generals.add(shown);
        }
        assertEquals("four different generals", 4, generals.size());
        GameHarness.waitFor(() -> state() == 12 || state() == 13, 5000);
        assertArrayEquals(new short[] {100, 100, 100, 100}, (short[]) GameHarness.get("seatTroops"));
        assertArrayEquals(new int[] {0, 1, 2, 3}, (int[]) GameHarness.get("seatTeams"));
        assertEquals("战气", 1, i("morale"));
        for (int seat = 0; seat < 4; seat++) {
            int n = 0;
            for (byte c : row(seat << 1)) {
                n += c;
            }
            assertEquals("seat " + seat + " holds 13", 13, n);
        }
        assertEquals("52 dealt and the player drew one", 136 - 53, i("wallCount"));
        assertPixel("the table", 0x008300, 120, 150);
    }

    /**
     * One hand played out. The player throws from the hand (cursor), seat 2 pongs it
     * (14/16/18 -> 22), the player pongs seat 2's throw on the action bar (12 -> 22), the AI seats
     * draw and throw, the player draws the winning tile (8 -> 12 -> 22 -> 21), the fans are scored
     * times 战气, and every other seat's troop bar drains (35).
     */
    @Test
    public void battleHandFromDiscardToTroopLoss() {
        startFreeMatch();
        int[] p0 = {0, 1, 2, 5, 5, 9, 10, 11, 13, 18, 19, 32, 32};
        int[] s2 = {9, 10, 10, 11, 12, 13, 13, 14, 15, 16, 17, 17, 32};
        table(p0, 33, S1, s2, S3, 27, 28, 30, 20);
        GameHarness.set("morale", 2);
        assertPixel("no discard yet", 0x008300, 46, 40);
        press(LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(8, i("discardSlot"));
        press(FIRE);
        assertEquals("the throw is shown", 34, state());
        // seat 2 pongs the 13: its claim icon (22), then its meld, then it throws the 32
        GameHarness.waitFor(() -> state() == 22 && i("claimSeat") == 2, 3000);
        assertEquals("the thrown tile left the hand", 0, row(0)[13]);
        assertEquals("the drawn tile took its place", 1, row(0)[33]);
        assertEquals("pong", 2, i("claimKind"));
        waitState(12);
        assertEquals(3, row(5)[13]);
        assertEquals(1, ((int[][]) GameHarness.get("playerMelds"))[2][0]);
        assertEquals("seat 1 was skipped", 60, i("wallCount"));
        assertEquals(32, ((byte[]) GameHarness.get("discardPile"))[0]);
        assertPixel("seat 2's discard on the table", 0xFFFFFF, 46, 40);
        boolean[] offer = GameHarness.get("options");
        assertTrue("碰 offered", offer[2]);
        assertFalse("no 胡", offer[0]);
        assertEquals("cursor on 碰", 2, i("cursorX"));
        press(FIRE);
        waitState(13);
        assertEquals(3, row(1)[32]);
        assertEquals("the claimed tile left the discards", 0, i("discardPileSize"));
        // the player throws the 33; seats 1-3 draw 27, 28, 30 and throw them; the player draws 20
        press(FIRE);
        waitState(12);
        assertTrue("胡 offered on the draw", ((boolean[]) GameHarness.get("options"))[0]);
        assertEquals(0, i("cursorX"));
        byte[] discards = GameHarness.get("discardPile");
        assertArrayEquals(new byte[] {33, 27, 28, 30}, Arrays.copyOf(discards, i("discardPileSize")));
        assertEquals(56, i("wallCount"));
        press(FIRE);
        List<Integer> fans = fans();
        assertEquals("all 80 fans tested", 80, i("patternsChecked"));
        assertTrue("三色三同顺 " + fans, fans.contains(40));
        assertTrue("自摸 " + fans, fans.contains(79));
        assertEquals("points x 战气 2", 2 * points(fans), i("handScore"));
        int damage = i("handScore");
        press(FIRE);
        assertEquals(35, state());
        assertArrayEquals("self-draw: the three others pay", new int[] {0, damage, damage, damage}, owed());
        GameHarness.waitFor(() -> ((short[]) GameHarness.get("seatTroops"))[1] < 100 - 3, 3000);
        press(FIRE);
        short[] troops = GameHarness.get("seatTroops");
        assertArrayEquals(new short[] {100, (short) (100 - damage), (short) (100 - damage), (short) (100 - damage)}, troops);
        for (int seat = 0; seat < 4; seat++) {
            assertEquals("troop bar " + seat, Math.max(1, troops[seat] * 60 / 340), barHeight(seat));
        }
        press(FIRE);
        GameHarness.waitFor(() -> state() != 35, 3000);
        assertFalse("next hand dealt", b("handScored"));
        assertEquals("troops kept", 100 - damage, ((short[]) GameHarness.get("seatTroops"))[2]);
    }

    /**
     * AI strategy 2: seat 2 keeps 9-17, holds two 27s and no tile below its suit; on drawing
     * a 13 it throws a 27, not a tile of its own suit.
     */
    @Test
    public void aiKeepingASuitThrowsAHeldTileOutsideIt() {
        startFreeMatch();
        int[] s2 = {9, 10, 11, 12, 13, 14, 15, 16, 17, 9, 10, 27, 27};
        table(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 19, 20, 21}, 33, S1, s2, S3, 28, 13, 29, 30);
        press(FIRE);
        GameHarness.waitFor(() -> i("discardPileSize") >= 3, 5000);
        assertEquals("seat 2's throw", 27, ((byte[]) GameHarness.get("discardPile"))[2]);
        assertEquals(1, row(4)[27]);
    }

    /**
     * -7 opens the status panel and the 计谋 list (33 -> 24); fire uses the selected one.
     * Item 3 adds 10 to the player's score; item 1 shows the opponents' hands until the next draw.
     */
    @Test
    public void strategiesAreUsedFromTheStatusPanel() {
        startFreeMatch();
        table(new int[] {0, 1, 2, 3, 4, 6, 6, 9, 10, 11, 18, 19, 20}, 33, S1, S2, S3, 27, 28, 30, 5);
        byte[] carried = GameHarness.get("carriedItems");
        carried[0] = 2;
        carried[1] = 3;
        carried[2] = 1;
        int[] table = GameHarness.pixels();
        press(SOFT_R);
        assertEquals(33, state());
        waitState(24);
        assertTrue("the panels slid in", GameHarness.diff(table, GameHarness.pixels()) > 2000);
        press(FIRE);
        GameHarness.waitFor(() -> state() == 24 && carried[0] == 1, 3000);
        assertTrue("锦上添花 active", ((boolean[]) GameHarness.get("itemActive"))[3]);
        assertEquals("the list closed up", 1, carried[1]);
        press(FIRE);
        GameHarness.waitFor(() -> state() == 24 && carried[0] == 0, 3000);
        assertTrue("刺探军情 active", ((boolean[]) GameHarness.get("itemActive"))[1]);
        press(SOFT_R);
        waitState(13);
        press(FIRE);
        waitState(12);
        assertFalse("hands hidden again after the draw", ((boolean[]) GameHarness.get("itemActive"))[1]);
        press(FIRE);
        int score = points(fans());
        press(FIRE);
        assertEquals(35, state());
        assertEquals("score + 10", score + 10, i("handScore"));
        assertArrayEquals(new int[] {0, score + 10, score + 10, score + 10}, owed());
    }

    /**
     * Free match: -6 opens the battle menu (4); 回到游戏 resumes; 撤兵 is skipped by the
     * cursor; 退出 returns to the main menu.
     */
    @Test
    public void battleMenuResumesAndExitsToTheMainMenu() {
        startFreeMatch();
        int[] table = GameHarness.pixels();
        press(SOFT_L);
        assertEquals(4, state());
        assertEquals(0, i("selectedRow"));
        assertTrue("menu shown", GameHarness.diff(table, GameHarness.pixels()) > 2000);
        press(FIRE);
        assertEquals("back to the game", 13, state());
        press(SOFT_L, DOWN);
        assertEquals("撤兵 is hidden in a free match", 2, i("selectedRow"));
        press(UP);
        assertEquals(0, i("selectedRow"));
        press(UP);
        assertEquals(5, i("selectedRow"));
        press(FIRE);
        assertEquals("main menu", 2, state());
        assertEquals("state stack empty", 0, i("stateStackDepth"));
        assertArrayEquals("no troops settled", new short[] {100, 100, 100, 100}, (short[]) GameHarness.get("seatTroops"));
        press(DOWN, FIRE);
        assertEquals("the menu answers", 25, state());
    }
}
