/*
 * Checks that Load Game with no save starts a fresh game, then that a game saved through Kafra,
 * with its sound and speed options, comes back after the MIDlet is ended and started again in the
 * same emulator, whose in-memory record stores survive. saved() takes a snapshot of the saved
 * fields in the record's order, compared before saving and after loading.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** Load game and settings kept: what Kafra saved comes back when the game starts again. */
public class RestartTest {

    /** Every value that the save record holds, in its order. */
    static int[] saved() {
        // Holds 21 single values, 4 skill levels and one count per item.
        int[] v = new int[21 + 4 + ThiefCanvas.itemCounts.length];
        int[] head = {ThiefCanvas.currentWeight, ThiefCanvas.zeny, ThiefCanvas.level, ThiefCanvas.exp,
            ThiefCanvas.currentHp, ThiefCanvas.currentSp, ThiefCanvas.statPoints, ThiefCanvas.skillPoints,
            ThiefCanvas.atkStat, ThiefCanvas.defStat, ThiefCanvas.intStat, ThiefCanvas.vitStat,
            ThiefCanvas.fleeStat, ThiefCanvas.critStat, ThiefCanvas.shortcutSkill[0],
            ThiefCanvas.equippedItems[0], ThiefCanvas.equippedItems[1], ThiefCanvas.questIndex,
            ThiefCanvas.dialoguePhase, ThiefCanvas.killCount, ThiefCanvas.pharaohCount};
        System.arraycopy(head, 0, v, 0, 21);
        for (int i = 0; i < 4; ++i) {
            v[21 + i] = ThiefCanvas.skillLevels[i];
        }
        for (int i = 0; i < ThiefCanvas.itemCounts.length; ++i) {
            v[25 + i] = ThiefCanvas.itemCounts[i];
        }
        return v;
    }

    @Test
    public void loadGameWithoutSaveStartsNewThenSavedGameAndSettingsComeBack() throws Exception {
        Phone.start();
        Phone.toTitleMenu();
        // 50 chooses LOAD GAME on the title menu; with no save it gives a new game at level 1 with
        // 500 zeny.
        Phone.press(50);
        assertEquals(2, ThiefCanvas.sceneId);
        assertEquals(1, ThiefCanvas.level);
        assertEquals(500, ThiefCanvas.zeny);
        Phone.talkThrough();

        // a game well on its way, each value its own
        Phone.run(() -> {
            // Distinct values make any two fields swapped between save and load show up in the
            // comparison.
            ThiefCanvas.zeny = 12345;
            ThiefCanvas.level = 23;
            ThiefCanvas.exp = 45;
            ThiefCanvas.currentHp = 67;
            ThiefCanvas.currentSp = 26;
            ThiefCanvas.statPoints = 3;
            ThiefCanvas.skillPoints = 4;
            ThiefCanvas.atkStat = 5;
            ThiefCanvas.defStat = 6;
            ThiefCanvas.intStat = 8;
            ThiefCanvas.vitStat = 9;
            ThiefCanvas.fleeStat = 10;
            ThiefCanvas.critStat = 11;
            for (int i = 0; i < 4; ++i) {
                ThiefCanvas.skillLevels[i] = (byte) (i + 1);
            }
            for (int i = 0; i < ThiefCanvas.itemCounts.length; ++i) {
                ThiefCanvas.itemCounts[i] = (byte) (i % 3);
            }
            ThiefCanvas.shortcutSkill[0] = 4;
            ThiefCanvas.equippedItems[0] = 12;
            ThiefCanvas.equippedItems[1] = 18;
            ThiefCanvas.questIndex = 2;
            ThiefCanvas.killCount = 13;
            ThiefCanvas.pharaohCount = 14;
            // currentWeight is recomputed from the counts just written, so it is saved consistent
            // with them.
            Phone.canvas.recalcWeight();
        });
        int[] before = saved();

        // Kafra: SAVE, SOUND-OFF, SPEED-SLOW, GAME EXIT
        Phone.press(54, 53, 53);
        Phone.talkThrough();
        Phone.press(56, 56, 53, 56, 53, 56);
        Phone.exit(53);

        // a new start has the settings at their first values and nothing of this game
        ThiefCanvas old = Phone.canvas;
        // Statics outlive the MIDlet in this JVM, so unless they are reset, the comparison below
        // would pass without any load.
        old.initNewGame();
        // Scene, sub-state and menu go back to their start values so the new MIDlet begins at the
        // first splash, where toTitleMenu expects it.
        ThiefCanvas.sceneId = 0;
        ThiefCanvas.subState = 0;
        ThiefCanvas.menuState = 0;
        // Options are set to true, so reading false afterwards shows they came from the saved
        // options.
        ThiefCanvas.soundOn = true;
        ThiefCanvas.speedFast = true;
        Phone.restart();
        assertNotSame(old, Phone.canvas);
        assertFalse(ThiefCanvas.soundOn);
        assertFalse(ThiefCanvas.speedFast);
        // The system menu texts follow the loaded options.
        assertEquals("1.SOUND-OFF", ThiefCanvas.menuTexts[1][0]);
        assertEquals("2.SPEED-SLOW", ThiefCanvas.menuTexts[1][1]);

        Phone.toTitleMenu();
        Phone.press(50);
        assertEquals(2, ThiefCanvas.sceneId);
        assertArrayEquals(before, saved());
    }
}
