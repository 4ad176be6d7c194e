import static org.junit.Assert.*;

import org.junit.Test;

/** Allocation after a capture, auto battle, bandits, victory and defeat, and evaluateAttack. */
public class BattleOutcomeTest extends CampaignSteps {

    @Test
    public void autoBattleThatFailsReportsAndReturnsToTheMap() {
        newCampaign(13);
        dice(() -> 255); // every roll fails: a repulse
        assertEquals(44, attackWithAll(12));
        assertEquals(46, state());
        GameHarness.press(FIRE);
        waitState(48);
        assertTrue("report", banner());
        assertEquals("defender keeps 4*25/(6+4)", 10, city(12, 0));
        assertEquals("no city is left empty", 1, city(13, 0));
        assertEquals(12, city(12, 3));
        assertEquals(1, i("ownedCityCount"));
        GameHarness.press(FIRE);
        assertEquals("no allocation after a repulse", 31, state());
        GameHarness.press(FIRE); // the cursor was on 12: back to 新野
        waitState(31);
        GameHarness.press(FIRE);
        assertEquals(36, state());
        assertEquals("the general has acted: menu from row 2", 2, i("selectedRow"));
    }

    @Test
    public void afterACaptureYouChooseWhoStaysAndHowManyTroops() {
        newCampaign(13);
        dice(() -> 0); // every roll succeeds
        setCity(13, 0, 88);
        assertEquals(88, attackWithAll(12));
        GameHarness.press(FIRE);
        waitState(48);
        assertEquals("captured", 13, city(12, 3));
        assertEquals(2, i("ownedCityCount"));
        GameHarness.press(FIRE);
        assertEquals("调配武将及兵力", 54, state());
        // survivors (6*8+88)*88/((6*8+88)+(9*8+25)) = 51, one less stays available: 50 (the cap of 12)
        assertEquals(50, i("maxTroops"));
        assertEquals(25, i("troopAmount"));
        GameHarness.press(RIGHT); // swap the generals
        GameHarness.press(FIRE);
        GameHarness.hold(LEFT, 250);
        int n = i("troopAmount");
        assertTrue(n > 0 && n < 25);
        GameHarness.hold(FIRE, 150); // this step reads fire from the held key: a tap shorter than a tick is lost
        assertEquals(55, state());
        assertTrue(banner());
        GameHarness.press(FIRE);
        assertEquals(31, state());
        assertEquals(n, city(12, 0));
        assertEquals("the rest return", 1 + 50 - n, city(13, 0));
        assertEquals("the lord stays in the new city", 13, city(12, 2));
        assertEquals(12, city(13, 2));
    }

    @Test
    public void banditsReplaceABeatenSupporterAndABeatenBanditPaysTheWinner() {
        newCampaign(13);
        attackWithAll(5); // 44 troops against 80: straight to the table
        assertTrue("mahjong table: " + state(), atTable());
        int[] who = GameHarness.get("seatGenerals");
        short[] troops = GameHarness.get("seatTroops");
        int[] damage = GameHarness.get("seatDamage");
        assertEquals("5 has one neighbour besides the attacker", 4, who[1]);
        assertEquals("the other slot is a bandit", 26, who[3]);
        assertEquals(340, troops[3]);
        // a hand has been scored: the supporter in slot 1 loses its last 2 troops
        between(() -> {
            java.util.Arrays.fill(damage, 0);
            troops[0] = 30;
            troops[1] = 2;
            damage[1] = 2;
            GameHarness.set("stateStackDepth", 0);
            GameHarness.set("state", 35);
        });
        waitState(62);
        assertTrue("战败，山贼加入乱战！", banner());
        GameHarness.press(FIRE);
        assertEquals(35, state());
        assertEquals("a bandit takes the slot", 26, who[1]);
        assertEquals(340, troops[1]);
        // the bandit in slot 3 is beaten by the player's hand
        between(() -> {
            troops[3] = 2;
            damage[3] = 2;
            GameHarness.set("winnerSeat", (byte) 0);
        });
        waitState(52);
        assertEquals("御林军100人", 130, troops[0]);
        GameHarness.press(FIRE);
        assertEquals("the player keeps the seat", 13, who[0]);
        assertEquals("a new bandit band fills the slot", 340, troops[3]);
        assertEquals(26, who[3]);
        assertEquals("paid once", 130, troops[0]);
        assertEquals(35, state());
        GameHarness.press(FIRE);
        assertTrue("mahjong table: " + state(), atTable());
    }

    @Test
    public void takingTheLastCityWinsTheCampaign() {
        newCampaign(13);
        dice(() -> 0);
        between(() -> {
            for (int c = 0; c < 26; c++) {
                values()[c * 4 + 3] = (short) (c == 12 ? 12 : 13);
            }
            values()[13 * 4] = 88;
            GameHarness.set("ownedCityCount", (byte) 25);
        });
        attackWithAll(12);
        GameHarness.press(FIRE);
        waitState(48);
        assertEquals(26, i("ownedCityCount"));
        GameHarness.press(FIRE);
        assertEquals("一统天下", 58, state());
        GameHarness.press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void losingTheLastCityLosesTheCampaign() {
        newCampaign(13);
        // only city 12 (next to 新野) acts, and its rolls all succeed; 新野 is down to 1 troop
        dice(() -> i("aiCityIndex") == 12 ? 1 : 255);
        setCity(13, 0, 1);
        GameHarness.press(FIRE, UP, FIRE);
        waitState(53);
        assertEquals("新野 is attacked by 12", 13, i("selectedRegion"));
        assertEquals(12, i("sourceRegion"));
        GameHarness.press(FIRE); // auto battle
        waitState(48);
        assertEquals(12, city(13, 3));
        assertEquals(0, i("ownedCityCount"));
        GameHarness.press(FIRE);
        assertEquals("败寇之命", 59, state());
        GameHarness.press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void autoBattleOddsAndTheExchangeAndAiCaptureBranches() {
        newCampaign(13);
        // chance = 50 + half the troop gap (capped at +-30) + the generals' stat differences (8 against 9: +3 -2)
        between(() -> {
            GameHarness.set("selectedRegion", (byte) 9);
            values()[9 * 4] = 10;
            assertEquals(81, (int) GameHarness.<Integer>call("evaluateAttack", 8, 200, 9));
            values()[9 * 4] = 200;
            assertEquals(21, (int) GameHarness.<Integer>call("evaluateAttack", 8, 10, 9));
        });
        dice(() -> 0);
        // an even fight (chance 51): both sides lose, the attacker gets back what the defender could not take
        battle47(8, 9, 40, 40);
        assertEquals(40 / 2, city(9, 0));
        assertEquals(5 + 40 - 30, city(8, 0));
        assertEquals(9, city(9, 3));
        // a clear win (chance 61) between two AI cities: half the survivors garrison, the rest go home
        battle47(8, 9, 60, 40);
        int survivors = (5 * 8 + 60) * 60 / ((5 * 8 + 60) + (2 * 8 + 40));
        assertEquals(8, city(9, 3));
        assertEquals(survivors / 2, city(9, 0));
        assertEquals(5 + survivors - survivors / 2, city(8, 0));
    }

    /** Precondition: city a (5 troops at home) has sent 'sent' troops against city d holding 'held'; state 47 decides. */
    private static void battle47(int a, int d, int sent, int held) {
        between(() -> {
            values()[a * 4] = 5;
            values()[d * 4] = (short) held;
            values()[d * 4 + 3] = (short) d;
            GameHarness.set("sourceRegion", (byte) a);
            GameHarness.set("selectedRegion", (byte) d);
            GameHarness.set("troopAmount", (short) sent);
            GameHarness.<int[]>get("stateStack")[0] = 31;
            GameHarness.set("stateStackDepth", 1);
            GameHarness.set("state", 47);
        });
        waitState(48);
        between(() -> {
            GameHarness.set("stateStackDepth", 0);
            GameHarness.set("state", 31);
        });
    }
}
