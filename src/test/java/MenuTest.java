/*
 * Steps through the five field-menu tabs in name order, one test per tab, each starting from the
 * tab and cursor row the previous test left, so the tests cannot run alone or reordered. Effects
 * are read back through the canvas's derived values (maxWeight, fleeRate, maxAttack, defense,
 * maxHp, maxSp), and saves through the record stores themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field menu, tab by tab: '#' opens it, 4/6 switch tabs, 2/8 move, 5 chooses, '*' sets
 * the shortcut, '0' closes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.newGame();
        Phone.enterField();
        Phone.press(35);
    }

    @Test
    public void a_statusSpendsStatPoints() throws Exception {
        assertEquals(1, ThiefCanvas.subState);
        assertEquals(0, ThiefCanvas.menuTab);
        int weight = Phone.canvas.maxWeight();
        // FIRE on row 0 raises ATK from 1 to 2, which adds 30 to maxWeight.
        Phone.press(Phone.FIRE);
        assertEquals(2, ThiefCanvas.atkStat);
        assertEquals(weight + 30, Phone.canvas.maxWeight());
        // Row 6 is FLEE; two points spent leave 22.
        for (int i = 0; i < 6; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, ThiefCanvas.fleeStat);
        assertEquals(22, ThiefCanvas.statPoints);

        // With no points left, FIRE changes nothing.
        Phone.run(() -> ThiefCanvas.statPoints = 0);
        Phone.press(Phone.FIRE);
        assertEquals(2, ThiefCanvas.fleeStat);
    }

    @Test
    public void b_skillPointsAndShortcut() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(1, ThiefCanvas.menuTab);
        Phone.run(() -> {
            ThiefCanvas.skillLevels[0] = 0;
            // -1 marks a skill not yet learned; the three points pay for the two raises below with
            // one left over.
            ThiefCanvas.skillLevels[1] = -1;
            ThiefCanvas.skillLevels[2] = 0;
            ThiefCanvas.skillLevels[3] = 0;
            ThiefCanvas.skillPoints = 3;
        });
        // '*' on row 0, a passive skill, refuses the shortcut with a banner.
        Phone.press(42);
        assertEquals(2, ThiefCanvas.subState);
        assertEquals("Passive skill!!", new String(ThiefCanvas.textBuffer));
        Phone.dismissBanner();
        assertEquals(1, ThiefCanvas.subState);

        // a skill not learned takes no points and no shortcut
        Phone.press(Phone.DOWN, Phone.FIRE, 42);
        assertEquals(-1, ThiefCanvas.skillLevels[1]);
        assertEquals(0, ThiefCanvas.shortcutSkill[0]);

        // Raises skills 2 and 3 and sets the shortcut on row 3; shortcutSkill holds the skill
        // index plus one, with 0 meaning none.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, 42);
        assertEquals(1, ThiefCanvas.skillLevels[2]);
        assertEquals(1, ThiefCanvas.skillLevels[3]);
        assertEquals(1, ThiefCanvas.skillPoints);
        assertEquals(4, ThiefCanvas.shortcutSkill[0]);
    }

    @Test
    public void c_improveDodgeRaisesFleeAndStealDoesNot() throws Exception {
        int flee = Phone.canvas.fleeRate();
        // Steal's level plays no part in fleeRate.
        Phone.run(() -> ThiefCanvas.skillLevels[3] = 10);
        assertEquals(flee, Phone.canvas.fleeRate());
        // Row 2 is reached from row 3; each level of Improve Dodge is worth 2 flee, so level 10,
        // nine levels above the measured 1, gives 18.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(2, ThiefCanvas.skillLevels[2]);
        assertEquals(flee + 2, Phone.canvas.fleeRate());
        Phone.run(() -> ThiefCanvas.skillLevels[2] = 10);
        assertEquals(flee + 18, Phone.canvas.fleeRate());
    }

    @Test
    public void d_equipPutsWeaponAndArmourOnAndOff() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(2, ThiefCanvas.menuTab);
        Phone.run(() -> {
            // Equip rows list items from index 10 on: row 0 is item 10 and row 6 is item 16;
            // equippedItems holds the item index plus one.
            ThiefCanvas.itemCounts[10] = 1;
            ThiefCanvas.itemCounts[16] = 1;
        });
        int attack = Phone.canvas.maxAttack();
        int defense = Phone.canvas.defense();
        Phone.press(Phone.FIRE);
        assertEquals(11, ThiefCanvas.equippedItems[0]);
        assertEquals(attack + 5, Phone.canvas.maxAttack());
        // FIRE on the equipped item takes it off again.
        Phone.press(Phone.FIRE);
        assertEquals(0, ThiefCanvas.equippedItems[0]);
        assertEquals(attack, Phone.canvas.maxAttack());

        // no MAIN GAUCHE held: nothing to equip
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, ThiefCanvas.equippedItems[0]);
        for (int i = 0; i < 5; ++i) {
            Phone.press(Phone.DOWN);
        }
        // Row 6 goes into slot 1 and adds 10 defense.
        Phone.press(Phone.FIRE);
        assertEquals(17, ThiefCanvas.equippedItems[1]);
        assertEquals(defense + 10, Phone.canvas.defense());
    }

    @Test
    public void e_itemsDrinkPotionsAndRefuseQuestItems() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(3, ThiefCanvas.menuTab);
        Phone.run(() -> {
            ThiefCanvas.currentHp = 10;
            ThiefCanvas.currentSp = 0;
            ThiefCanvas.itemCounts[6] = 1;
            // Counts written straight into itemCounts leave currentWeight stale until
            // recalcWeight.
            Phone.canvas.recalcWeight();
        });
        int weight = ThiefCanvas.currentWeight;
        // Drinking item 0 uses one of three, fills HP and sheds 20 weight; item 1 then sheds 50
        // more and fills SP.
        Phone.press(Phone.FIRE);
        assertEquals(2, ThiefCanvas.itemCounts[0]);
        assertEquals(Phone.canvas.maxHp(), ThiefCanvas.currentHp);
        assertEquals(weight - 20, ThiefCanvas.currentWeight);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, ThiefCanvas.itemCounts[1]);
        assertEquals(Phone.canvas.maxSp(), ThiefCanvas.currentSp);
        assertEquals(weight - 70, ThiefCanvas.currentWeight);
        for (int i = 0; i < 5; ++i) {
            Phone.press(Phone.DOWN);
        }
        // Item 6 is a quest item: FIRE leaves its count at 1.
        Phone.press(Phone.FIRE);
        assertEquals(1, ThiefCanvas.itemCounts[6]);
    }

    @Test
    public void f_systemSavesSetsOptionsClosesAndExits() throws Exception {
        Phone.press(Phone.RIGHT);
        assertEquals(4, ThiefCanvas.menuTab);
        // SAVE writes one record to the store RagThief; the options go to RagTOption.
        Phone.press(Phone.FIRE);
        assertEquals("Game saved", new String(ThiefCanvas.textBuffer));
        Phone.dismissBanner();
        RecordStore rs = RecordStore.openRecordStore("RagThief", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();

        // Rows 1 and 2 switch sound and speed off.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertFalse(ThiefCanvas.soundOn);
        assertFalse(ThiefCanvas.speedFast);
        rs = RecordStore.openRecordStore("RagTOption", false);
        assertTrue(rs.getNumRecords() == 1);
        rs.closeRecordStore();

        Phone.press(48);
        // Closing returns subState to 0; reopening and pressing LEFT are expected to land on tab
        // 4.
        assertEquals(0, ThiefCanvas.subState);
        Phone.press(35, Phone.LEFT);
        assertEquals(4, ThiefCanvas.menuTab);
        Phone.press(Phone.DOWN);
        // The row below, chosen with FIRE, ends the MIDlet; Phone.exit waits until the emulator
        // has dropped it.
        Phone.exit(Phone.FIRE);
    }
}
