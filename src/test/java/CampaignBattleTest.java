import static org.junit.Assert.*;

import org.junit.Test;

/** The battle menu in a campaign, and the empty wall: in a mahjong battle started by attacking from the map. */
public class CampaignBattleTest extends BattleScript {
    /** -6, 撤兵 ends the battle; every city gets its troops back; the repulse banner (48). */
    @Test
    public void retreatReturnsTheTroopsAndEndsTheBattle() {
        short[] before = enterCampaignBattle();
        press(SOFT_L);
        assertEquals(4, state());
        press(DOWN);
        assertEquals("撤兵 offered in a campaign", 1, i("selectedRow"));
        press(FIRE);
        assertEquals("report banner over the map", 48, state());
        assertEquals("未能攻下", 2, i("attackOutcome"));
        short[] after = GameHarness.get("regionValues");
        for (int c = 0; c < 26; c++) {
            assertEquals("troops of city " + c, before[c << 2], after[c << 2]);
        }
        assertPixel("banner", 0xF8F8A0, 120, 134);
        press(FIRE);
        assertEquals("back on the map", 31, state());
    }

    /** An empty wall: 流局 banner (20); fire raises 战气 by one and deals again. */
    @Test
    public void emptyWallIsADrawThatRaisesBattleSpirit() {
        enterCampaignBattle();
        assertEquals(1, i("morale"));
        table(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, 33, S1, S2, S3);
        GameHarness.set("wallCount", 0);
        press(FIRE);
        waitState(20);
        assertEquals("seat 1 found the wall empty", 1, i("discardPileSize"));
        GameHarness.nextTick();
        assertPixel("流局 banner", 0xF8F8A0, 120, 134);
        press(FIRE);
        assertEquals("战气 + 1", 2, i("morale"));
        assertTrue("a new wall", i("wallCount") > 136 - 60);
        assertTrue("a new hand is played", state() != 20);
    }

    /**
     * 征战天下 with the first lord, 出击 on the first target the city menu finds, all troops,
     * march, then the mahjong table. Returns the troops of all cities before the attack.
     */
    private static short[] enterCampaignBattle() {
        toMenu();
        press(FIRE);
        waitState(29);
        press(FIRE);
        waitState(31);
        short[] before = ((short[]) GameHarness.get("regionValues")).clone();
        press(FIRE);
        waitState(36);
        press(FIRE);
        waitState(37);
        int target = ((byte[]) GameHarness.get("reachableRegions"))[0];
        short[][] cities = GameHarness.get("regions");
        int x = cities[target][5] + 8, y = cities[target][6] + 8;
        if (i("mapCursorX") != x) {
            holdUntil(i("mapCursorX") < x ? RIGHT : LEFT, () -> i("mapCursorX") == x, 8000);
        }
        if (i("mapCursorY") != y) {
            holdUntil(i("mapCursorY") < y ? DOWN : UP, () -> i("mapCursorY") == y, 8000);
        }
        assertEquals(target, i("selectedRegion"));
        press(FIRE);
        waitState(39);
        press(SOFT_R, FIRE);
        waitState(61);
        press(FIRE);
        GameHarness.waitFor(() -> state() == 46 || state() >= 8 && state() <= 13, 20000);
        if (state() == 46) {
            press(SOFT_R);
        }
        toDiscardTurn();
        assertFalse("campaign battle", b("freeMatch"));
        return before;
    }
}
