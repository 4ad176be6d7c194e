/*
 * Each test starts a new campaign as lord of city 13 and works the city menu and world map with
 * key presses, checking state numbers, canvas fields read by reflection and the regionValues array
 * of four shorts per city (troops, gold, general, owner). Some tests write region values between
 * two ticks as preconditions before pressing keys. Two tests fix every dice roll at 255 before
 * ending the turn.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** City orders: attack, 调遣, buy 计谋, end turn, and the end-of-turn regrowth cap; lord 新野 (13). */
public class CityOrdersTest extends CampaignSteps {

    @Test
    public void attackMarchesAlongTheRoadToTheAutoBattleQuestionAndTheTable() {
        newCampaign(13);
        GameHarness.press(FIRE);
        assertEquals(36, state());
        GameHarness.press(FIRE);
        assertEquals(37, state());
        byte[] found = GameHarness.get("reachableRegions");
        // Only the first reachableCount bytes of reachableRegions are valid, so the array is cut
        // there before comparing.
        assertEquals("highlighted targets: the enemy road neighbours", "[12, 5, 15]",
                Arrays.toString(Arrays.copyOf(found, i("reachableCount"))));
        GameHarness.press(FIRE); // the own city under the cursor is no target
        assertEquals(37, state());
        mapTo(12);
        GameHarness.press(FIRE);
        waitState(39);
        assertEquals("max commitment", 44, i("maxTroops"));
        int half = i("troopAmount");
        GameHarness.hold(RIGHT, 250);
        // Holding RIGHT for about 250 ms must raise the amount above the value the screen opened
        // with.
        assertTrue("held right adds troops", i("troopAmount") > half);
        GameHarness.press(SOFT_R);
        assertEquals(44, i("troopAmount"));
        GameHarness.press(FIRE);
        // The troops are taken off the city as soon as the order is confirmed, before the march
        // banner of state 61.
        assertEquals("the troops leave the city", 0, city(13, 0));
        waitState(61);
        assertTrue(banner());
        GameHarness.press(FIRE);
        waitState(41);
        waitState(46);
        assertEquals("marched to the road cell next to 12", 264, i("markerX"));
        assertEquals(328, i("markerY"));
        assertTrue("是否进入自动战斗?", banner());
        GameHarness.press(SOFT_R);
        // At the auto-battle question (46), SOFT_R goes straight to the mahjong table.
        assertTrue("mahjong table: " + state(), atTable());
        short[] troops = GameHarness.get("seatTroops");
        int[] generals = GameHarness.get("seatGenerals");
        assertEquals("[13, 4, 12, 24]", Arrays.toString(generals));
        assertEquals("[44, 20, 25, 45]", Arrays.toString(troops));
        // City 4 keeps 20 after sending the 20 now sitting at seat 1.
        assertEquals("supporters bring half their troops", 20, city(4, 0));
        assertEquals(45, city(24, 0));
    }

    @Test
    public void transferMovesTroopsAndSwapsGenerals() {
        newCampaign(13);
        setCity(15, 3, 13); // precondition: 15, a road neighbour, is ours too
        GameHarness.press(FIRE, DOWN);
        assertEquals("调遣", 1, i("selectedRow"));
        GameHarness.press(FIRE);
        assertEquals(37, state());
        mapTo(15);
        GameHarness.press(FIRE);
        waitState(40);
        // Worked: city 13 holds 44, so troops here - 1 is 43; city 15 holds 49 under a cap of 99,
        // leaving 50; the minimum is 43.
        assertEquals("min(cap - troops there, troops here - 1)", 43, i("maxTroops"));
        GameHarness.press(RIGHT); // swap the generals
        assertEquals(1, i("swapGenerals"));
        GameHarness.press(FIRE);
        GameHarness.hold(LEFT, 250);
        int n = i("troopAmount");
        // Holding LEFT lowers the amount, so n stays below 21 and city 13 keeps troops.
        assertTrue(n < 21);
        GameHarness.press(FIRE);
        assertEquals(61, state());
        assertTrue(banner());
        GameHarness.press(FIRE);
        waitState(31);
        // With n = 20, for example, city 15 ends with 69 and city 13 with 24.
        assertEquals(49 + n, city(15, 0));
        assertEquals(44 - n, city(13, 0));
        assertEquals("generals swapped", 13, city(15, 2));
        assertEquals(15, city(13, 2));
        assertEquals(13, city(15, 3));
        assertEquals(13, city(13, 3));
        // mapTo left the cursor at region(15)[5] + 8, and the order keeps it there.
        assertEquals("cursor on the target", 216, i("mapCursorX"));
        // the lord has acted this turn: its city menu starts at row 2
        GameHarness.press(FIRE);
        assertEquals(36, state());
        assertEquals(2, i("selectedRow"));
    }

    @Test
    public void buyingAStrategyNeedsTheGoldOfAllYourCities() {
        newCampaign(13);
        // The item on sale is picked by the first region entry of the lord's city, and its price
        // comes from itemCosts.
        int type = region(13)[0], cost = GameHarness.<byte[]>get("itemCosts")[type];
        GameHarness.press(FIRE, DOWN);
        assertEquals("调遣 is skipped without an own neighbour", 2, i("selectedRow"));
        GameHarness.press(FIRE);
        assertEquals(42, state());
        GameHarness.press(FIRE);
        // A failed purchase leaves itemStock unchanged, and FIRE then returns to the map.
        assertEquals("not enough gold", 44, state());
        assertTrue(banner());
        assertEquals(0, GameHarness.<byte[]>get("itemStock")[type]);
        GameHarness.press(FIRE);
        assertEquals(31, state());
        // precondition: gold in two of your cities, together just enough
        between(() -> {
            values()[15 * 4 + 3] = 13;
            values()[13 * 4 + 1] = (short) (cost - 3);
            values()[15 * 4 + 1] = 4;
        });
        GameHarness.press(FIRE);
        // The menu's starting row may vary, so DOWN is pressed until row 2 is selected.
        while (i("selectedRow") != 2) {
            GameHarness.press(DOWN);
        }
        GameHarness.press(FIRE, FIRE);
        assertEquals("获得", 43, state());
        assertEquals(1, GameHarness.<byte[]>get("itemStock")[type]);
        // Together the two cities hold cost + 1: city 13's cost - 3 is spent first, the last 3
        // come from city 15, and 1 gold is left there.
        assertEquals(0, city(13, 1));
        assertEquals(1, city(15, 1));
        GameHarness.press(FIRE);
        assertEquals(31, state());
    }

    @Test
    public void endTurnRunsTheAiTurnAndShowsTheOverviewOfTheNextYear() {
        newCampaign(13);
        dice(() -> 255); // a calm world: no AI city attacks
        // The snapshot holds every city's values before the turn, for the expected regrowth below.
        short[] before = values().clone();
        // UP from row 0 wraps to the last row, 3.
        GameHarness.press(FIRE, UP);
        assertEquals("结束", 3, i("selectedRow"));
        GameHarness.press(FIRE);
        assertTrue(state() == 49 || state() == 38);
        waitState(56);
        assertEquals("year", 185, i("year"));
        for (int c = 0; c < 26; c++) {
            int cap = region(c)[1];
            // Each city regains a quarter of its cap but never exceeds it; with cap 88 that is
            // +22.
            assertEquals("troops of " + c, Math.min(cap, before[c * 4] + (cap >> 2)), city(c, 0));
            assertEquals("gold of " + c, before[c * 4 + 1] + 5, city(c, 1));
        }
        assertEquals(264, i("mapCursorX"));
        assertEquals(280, i("mapCursorY"));
        GameHarness.nextTick();
        assertTrue("乱世逐鹿图 title", inked(80, 20, 160, 30) > 100);
        GameHarness.press(FIRE);
        assertEquals(31, state());
    }

    @Test
    public void regrowthIsCappedAndNoCityEndsTheTurnEmpty() {
        newCampaign(13);
        dice(() -> 255);
        // precondition: 15 is ours; troops near the caps (新野 88, 15: 99, 12: 50) and an empty city 21 (cap 1)
        between(() -> {
            values()[15 * 4 + 3] = 13;
            values()[13 * 4] = 80;
            values()[15 * 4] = 1;
            values()[12 * 4] = 40;
            values()[21 * 4] = 0;
        });
        GameHarness.press(SOFT_L, FIRE); // map menu, 回合结束
        waitState(56);
        // 80 + 22 = 102, held at the cap of 88.
        assertEquals(88, city(13, 0));
        // 1 + (99 >> 2) = 25, still under the cap.
        assertEquals(1 + 24, city(15, 0));
        // 40 + (50 >> 2) = 52, held at 50.
        assertEquals(50, city(12, 0));
        // Cap 1 adds 1 >> 2 = 0, yet the empty city ends the turn with 1 troop.
        assertEquals(1, city(21, 0));
    }
}
