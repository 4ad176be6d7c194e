/*
 * Covers saving and loading: the autosave setting, a manual save from the map menu, the layout of
 * the 200-byte record, loading it back and the map menu's other items. Before each test the record
 * store is deleted, so each one starts with no save. Small helpers reach the world map and go back
 * to the main menu by key presses. assertRecordMatchesGame reads the record field by field in save
 * order and compares each value with the game's fields.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** Save and load, what autosave does, and the map menu. */
public class SaveTest {
    private static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            FIRE = GameHarness.FIRE, MENU = GameHarness.SOFT_L, BACK = GameHarness.SOFT_R;

    @Before
    public void atMainMenuWithoutSave() throws Exception {
        GameHarness.toMainMenu();
        // Deletes the store only when a record exists.
        if (GameHarness.savedRecord() != null) {
            RecordStore.deleteRecordStore("sanguomj");
        }
    }

    private static int state() {
        return GameHarness.state();
    }

    /** Main menu -> campaign: continue (30) or choose the lord under the dot (29) -> world map. */
    private static void toMap() {
        GameHarness.press(FIRE);
        if (state() == 30 || state() == 29) {
            GameHarness.press(FIRE);
        }
        assertEquals(31, state());
    }

    /** Map menu item 1: back to the main menu. */
    private static void mapToMainMenu() {
        // Opens the map menu, moves to item 1 and selects it.
        GameHarness.press(MENU, DOWN, FIRE);
        assertEquals(2, state());
    }

    private static void toggleAutosave() {
        // Opens settings, moves to row 1, toggles autosave with LEFT, goes back to row 0, leaves
        // with FIRE (cursor on item 2) and moves up twice to item 0.
        GameHarness.press(DOWN, DOWN, FIRE, DOWN, LEFT, UP, FIRE, UP, UP);
        assertEquals(2, state());
        assertEquals(0, (int) GameHarness.<Integer>get("selectedRow"));
    }

    @Test
    public void autosaveSettingDecidesWhetherChoosingALordSaves() {
        toggleAutosave();
        assertFalse(GameHarness.<Boolean>get("autoSave"));
        toMap();
        assertNull("autosave off: no save", GameHarness.savedRecord());
        mapToMainMenu();
        toggleAutosave();
        assertTrue(GameHarness.<Boolean>get("autoSave"));
        toMap();
        byte[] record = GameHarness.savedRecord();
        assertNotNull("autosave on: saved after choosing the lord", record);
        // Byte 2 of the record holds the lord, after the sound and autosave flags.
        assertEquals("lord", GameHarness.<Byte>get("playerTeam").byteValue(), record[2]);
        mapToMainMenu();
    }

    @Test
    public void manualSaveWritesTheRecordAndLoadRestoresIt() throws IOException {
        toMap();
        // progress worth saving: year, city 5 troops and gold, general 3 acted, 计谋 stock 2
        short[] city = GameHarness.get("regionValues");
        GameHarness.set("year", 190);
        city[20] = 123;
        city[21] = 45;
        GameHarness.<boolean[]>get("generalActed")[3] = true;
        GameHarness.<byte[]>get("itemStock")[2] = 4;
        GameHarness.press(MENU);
        assertEquals(50, state());
        // Map menu item 2 saves and shows the saved message (57).
        GameHarness.press(DOWN, DOWN, FIRE);
        assertEquals("saved message", 57, state());
        byte[] rec = GameHarness.savedRecord();
        assertNotNull(rec);
        assertEquals(200, rec.length);
        // fixed offsets of the layout: year 3..6, city 5 at 8 + 5 * 6, acted at 164, stock at 190
        assertEquals(190, rec[6] & 255);
        assertEquals(123, rec[39]);
        assertEquals(45, rec[41]);
        assertEquals(1, rec[164 + 3]);
        assertEquals(4, rec[190 + 2]);
        assertRecordMatchesGame(rec);
        // FIRE closes the message and returns to the map.
        GameHarness.press(FIRE);
        assertEquals(31, state());

        // scramble what the save holds, then the game's own load brings it back
        GameHarness.set("soundEnabled", false);
        GameHarness.set("playerTeam", (byte) 0);
        GameHarness.set("year", 0);
        GameHarness.set("ownedCityCount", (byte) 9);
        java.util.Arrays.fill(city, (short) 0);
        java.util.Arrays.fill(GameHarness.<boolean[]>get("generalActed"), false);
        java.util.Arrays.fill(GameHarness.<byte[]>get("itemStock"), (byte) 0);
        GameHarness.set("saveLoaded", false);
        // Loading must restore every field scrambled above, including sound and the owned-city
        // count, which the record check covers.
        GameHarness.call("loadRecord");
        assertTrue("a save counts as loaded", GameHarness.<Boolean>get("saveLoaded"));
        assertTrue(GameHarness.<Boolean>get("soundEnabled"));
        assertEquals(190, (int) GameHarness.<Integer>get("year"));
        assertEquals(123, city[20]);
        assertRecordMatchesGame(rec);
        mapToMainMenu();
        // with a save loaded, the campaign item offers 继续游戏 (30)
        GameHarness.press(FIRE);
        assertEquals(30, state());
        GameHarness.press(BACK);
        assertEquals(2, state());
    }

    private static void assertRecordMatchesGame(byte[] rec) throws IOException {
        // Reads in save order: two flags, lord byte, year int, city count, 26 cities of 6 bytes,
        // 26 acted flags and 10 stock bytes, 200 bytes in all.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        assertEquals("sound", GameHarness.<Boolean>get("soundEnabled"), in.readBoolean());
        assertEquals("autosave", GameHarness.<Boolean>get("autoSave"), in.readBoolean());
        assertEquals("lord", (byte) GameHarness.<Byte>get("playerTeam"), in.readByte());
        assertEquals("year", (int) GameHarness.<Integer>get("year"), in.readInt());
        assertEquals("cities", (byte) GameHarness.<Byte>get("ownedCityCount"), in.readByte());
        short[] city = GameHarness.get("regionValues");
        for (int i = 0; i < 26; i++) {
            assertEquals("troops " + i, (int) city[i * 4], in.readShort());
            assertEquals("gold " + i, (int) city[i * 4 + 1], in.readShort());
            // General and owner are stored as one signed byte each, though held as shorts in the
            // game.
            assertEquals("general " + i, (int) city[i * 4 + 2], in.readByte());
            assertEquals("owner " + i, (int) city[i * 4 + 3], in.readByte());
        }
        boolean[] acted = GameHarness.get("generalActed");
        for (int i = 0; i < 26; i++) {
            assertEquals("acted " + i, acted[i], in.readBoolean());
        }
        byte[] stock = GameHarness.get("itemStock");
        for (int i = 0; i < 10; i++) {
            assertEquals("stock " + i, (int) stock[i], in.readByte());
        }
        // No bytes may remain, so the record is neither longer than nor out of step with the
        // layout.
        assertEquals(0, in.available());
    }

    @Test
    public void mapMenuOpensOverviewAndReturnsToMainMenuWithoutSaving() {
        toMap();
        GameHarness.press(MENU);
        assertEquals(50, state());
        assertEquals(0, (int) GameHarness.<Integer>get("selectedRow"));
        GameHarness.press(BACK);
        assertEquals("right soft key closes the menu", 31, state());
        int[] map = GameHarness.pixels();
        // The map menu has four items, so UP from item 0 wraps to 3.
        GameHarness.press(MENU, UP);
        assertEquals("wraps to the last item", 3, (int) GameHarness.<Integer>get("selectedRow"));
        GameHarness.press(FIRE);
        // Item 3 opens the overview (56), which redraws most of the screen.
        assertEquals(56, state());
        assertTrue("overview drawn", GameHarness.diff(map, GameHarness.pixels()) > 10000);
        GameHarness.press(FIRE);
        assertEquals(31, state());
        mapToMainMenu();
        assertEquals(0, (int) GameHarness.<Integer>get("selectedRow"));
        assertNull("returning saves nothing", GameHarness.savedRecord());
    }
}
