/*
 * Exercises the town after a new game: the place cursor, buying in the store, selling in the trade
 * shop, and Kafra save, load, options and exit. The tests run in name order and share one game, so
 * each returns to the town map. Leaving a place puts the place cursor back on FIELD, and every key
 * sequence assumes that start. Some tests set fields through Phone.run to reach a known state
 * before pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Town map, store, trade shop and Kafra service, each from the town menu and back.
 * Keys: 4 LEFT, 6 RIGHT, 2 UP, 8 DOWN, 5 FIRE, 0 leave.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.newGame();
    }

    /**
     * Returns record 1, the first record of the named store. Opening with false makes a missing
     * store throw instead of creating one.
     */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] bytes = rs.getRecord(1);
        rs.closeRecordStore();
        return bytes;
    }

    @Test
    public void a_townMapCursorVisitsTheFourPlaces() throws Exception {
        assertEquals(1, ThiefCanvas.subState);
        assertEquals(0, ThiefCanvas.townMode);
        assertEquals("FIELD", ThiefCanvas.locationNames[ThiefCanvas.locationCursor]);
        // The four places form a ring: one step left from FIELD is TRADE SHOP, and three more
        // return to FIELD.
        Phone.press(Phone.LEFT);
        assertEquals("TRADE SHOP", ThiefCanvas.locationNames[ThiefCanvas.locationCursor]);
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("FIELD", ThiefCanvas.locationNames[ThiefCanvas.locationCursor]);
        Phone.press(Phone.RIGHT);
        assertEquals("KAFRA SERVICE", ThiefCanvas.locationNames[ThiefCanvas.locationCursor]);
        // Two steps right from FIELD reach the store, town mode 2.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(2, ThiefCanvas.townMode);
        Phone.press(Phone.LEAVE);
        assertEquals(0, ThiefCanvas.townMode);
    }

    @Test
    public void b_storeBuysWhatZenyAndWeightAllow() throws Exception {
        // Two steps left also reach the store, which sits opposite FIELD in the ring.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(2, ThiefCanvas.townMode);
        // Fourteen presses stop at row 13, so the list holds 14 items and the cursor does not
        // wrap.
        for (int i = 0; i < 14; ++i) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(13, ThiefCanvas.shopPage + ThiefCanvas.shopRow);

        // THIEF CLOTH costs 80000: refused
        Phone.press(Phone.FIRE);
        assertEquals(500, ThiefCanvas.zeny);
        assertEquals(0, ThiefCanvas.itemCounts[18]);

        for (int i = 0; i < 14; ++i) {
            Phone.press(Phone.UP);
        }
        // Row 0 is the red potion, and 500 - 460 gives its price of 40.
        Phone.press(Phone.FIRE);
        assertEquals(460, ThiefCanvas.zeny);
        assertEquals(4, ThiefCanvas.itemCounts[0]);
        assertEquals(130, ThiefCanvas.currentWeight);

        // weight 130 of 435: 15 more red potions (20 each) fit, the 16th does not
        Phone.run(() -> ThiefCanvas.zeny = 100000);
        // Zeny is raised so that only weight can stop the purchases, and 15 purchases cost 15 × 40
        // = 600.
        for (int i = 0; i < 16; ++i) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(19, ThiefCanvas.itemCounts[0]);
        assertEquals(430, ThiefCanvas.currentWeight);
        assertEquals(100000 - 15 * 40, ThiefCanvas.zeny);

        Phone.press(Phone.LEAVE);
        assertEquals(0, ThiefCanvas.townMode);
        assertEquals(0, ThiefCanvas.shopPage + ThiefCanvas.shopRow);
    }

    @Test
    public void c_tradeShopSellsForHalfPricePlusSteal() throws Exception {
        Phone.run(() -> {
            ThiefCanvas.zeny = 0;
            ThiefCanvas.itemCounts[0] = 3;
        });
        Phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(1, ThiefCanvas.townMode);
        // Selling one red potion pays half its price of 40, which is 20.
        Phone.press(Phone.FIRE);
        assertEquals(20, ThiefCanvas.zeny);
        assertEquals(2, ThiefCanvas.itemCounts[0]);

        // Steal level 1 adds 13% of the half price
        Phone.run(() -> ThiefCanvas.skillLevels[3] = 1);
        // 13% of 20 is 2.6, and the expected 22 shows the bonus is cut to a whole 2.
        Phone.press(Phone.FIRE);
        assertEquals(20 + 22, ThiefCanvas.zeny);
        Phone.run(() -> ThiefCanvas.skillLevels[3] = -1);

        // Twenty presses stop at row 18, so the trade list has 19 rows.
        for (int i = 0; i < 20; ++i) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(18, ThiefCanvas.shopPage + ThiefCanvas.shopRow);
        Phone.press(Phone.LEAVE);
        assertEquals(0, ThiefCanvas.townMode);
    }

    @Test
    public void d_equippedItemsStayUntilTheLastIsSold() throws Exception {
        Phone.run(() -> {
            // Equipped slots hold the item index plus one, so 11 is item 10 and 19 is item 18, and
            // 0 marks an empty slot.
            ThiefCanvas.itemCounts[10] = 2;
            ThiefCanvas.itemCounts[18] = 1;
            ThiefCanvas.equippedItems[0] = 11;
            ThiefCanvas.equippedItems[1] = 19;
        });
        Phone.press(Phone.LEFT, Phone.FIRE, Phone.UP);
        assertEquals(11, ThiefCanvas.equippedItems[0]);
        assertEquals(19, ThiefCanvas.equippedItems[1]);

        for (int i = 0; i < 10; ++i) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(10, ThiefCanvas.shopPage + ThiefCanvas.shopRow);
        // The first sale leaves one copy, so item 10 stays equipped. Selling the last copy clears
        // only its own slot.
        Phone.press(Phone.FIRE);
        assertEquals(1, ThiefCanvas.itemCounts[10]);
        assertEquals(11, ThiefCanvas.equippedItems[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, ThiefCanvas.itemCounts[10]);
        assertEquals(0, ThiefCanvas.equippedItems[0]);
        assertEquals(19, ThiefCanvas.equippedItems[1]);
        Phone.press(Phone.LEAVE);
    }

    @Test
    public void e_kafraLoadReadsTheSavedGameBack() throws Exception {
        Phone.run(() -> {
            ThiefCanvas.zeny = 500;
            ThiefCanvas.itemCounts[0] = 3;
        });
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(3, ThiefCanvas.townMode);
        // FIRE on the first Kafra entry saves the game.
        Phone.press(Phone.FIRE);
        assertEquals("Game saved", new String(ThiefCanvas.textBuffer));
        Phone.talkThrough();
        Phone.press(Phone.LEAVE);

        // Buying one potion after the save gives a state that differs from it, 460 zeny and 4
        // potions, so the load below can be seen restoring 500 and 3.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.LEAVE);
        assertEquals(460, ThiefCanvas.zeny);
        assertEquals(4, ThiefCanvas.itemCounts[0]);

        // The second Kafra entry is load; choosing it sets optionIndex to 5, and key 1 then
        // confirms.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(5, ThiefCanvas.optionIndex);
        Phone.press(49);
        Phone.talkThrough();
        assertEquals(500, ThiefCanvas.zeny);
        assertEquals(3, ThiefCanvas.itemCounts[0]);
        assertEquals(0, ThiefCanvas.townMode);
    }

    @Test
    public void f_kafraSavesSoundAndSpeedThenExits() throws Exception {
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(3, ThiefCanvas.townMode);
        assertEquals(0, ThiefCanvas.optionIndex);
        // The third entry toggles sound and the fourth toggles speed. Each change is written
        // straight to the RagTOption record as two booleans, both false here.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertFalse(ThiefCanvas.soundOn);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(ThiefCanvas.speedFast);
        DataInputStream options = new DataInputStream(new ByteArrayInputStream(record("RagTOption")));
        assertFalse(options.readBoolean());
        assertFalse(options.readBoolean());

        Phone.press(Phone.LEAVE);
        assertEquals(0, ThiefCanvas.townMode);
        // Four steps down from the first entry reach GAME EXIT, and leaving this way must leave a
        // non-empty RagThief record behind.
        Phone.press(Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("GAME EXIT", ThiefCanvas.optionLabels[ThiefCanvas.optionIndex]);
        Phone.exit(Phone.FIRE);
        assertTrue(record("RagThief").length > 0);
    }
}
