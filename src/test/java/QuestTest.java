/*
 * Plays one new game from the title through all five quests to the ending, in name order. Each
 * quest is brought to the edge of its goal by writing counters such as level, killCount,
 * itemCounts or pharaohCount, and the last kill or town visit is left to the game. startGame stops
 * before the opening talk so that the first test can record its speakers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Quest talk in town and the five quests through to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toTitleMenu();
        Phone.press(49, 49);
    }

    static String text() {
        return new String(ThiefCanvas.textBuffer);
    }

    /** Enters the field under the open quest's title banner, then fills its goal with a kill. */
    static void finishInField(int quest, int type) throws Exception {
        // FIELD on the town menu enters the field, where the open quest's title shows as the
        // banner.
        Phone.press(53);
        assertEquals(questTitle(quest), text());
        Phone.dismissBanner();
        // A large HP keeps the thief alive through the kill and the walk back north to town.
        Phone.run(() -> ThiefCanvas.currentHp = 30000);
        Phone.kill(type);
        assertEquals("Mission complete!", text());
        Phone.dismissBanner();
        Phone.walk(50, () -> ThiefCanvas.sceneId == 2);
    }

    static String questTitle(int quest) {
        return ThiefCanvas.questTitles[quest];
    }

    @Test
    public void a_townTalkFollowsTheQuest() throws Exception {
        assertSame(ThiefCanvas.questDialogues[0], ThiefCanvas.currentDialogue);
        int[] speakers = new int[6];
        while (ThiefCanvas.subState == 0) {
            Phone.until(() -> ThiefCanvas.boxDelay == 0);
            // Records who speaks each of the six lines, by line index.
            speakers[ThiefCanvas.lineIndex] = ThiefCanvas.speaker;
            Phone.press(53);
        }
        // quest 0 is opened by speaker 2, the thief
        assertArrayEquals(new int[] {2, 0, 2, 0, 2, 0}, speakers);

        // A visit with the goal unmet answers with the quest's failure line.
        Phone.visitTown();
        assertEquals(ThiefCanvas.failureLines[0], text());
        Phone.talkThrough();

        Phone.run(() -> ThiefCanvas.killCount = 30);
        Phone.visitTown();
        assertSame(ThiefCanvas.completionLines[0], ThiefCanvas.currentDialogue);
        Phone.talkThrough();
        assertEquals(0, ThiefCanvas.skillLevels[0]);

        // At level 10 no new quest opens and the town only shows its name; level 11 below opens
        // quest 1.
        Phone.run(() -> ThiefCanvas.level = 10);
        Phone.visitTown();
        assertEquals("MOROCO TOWN", text());
        Phone.talkThrough();
    }

    @Test
    public void b_fiveQuestsLeadToTheEnding() throws Exception {
        Phone.run(() -> ThiefCanvas.level = 11);
        Phone.visitTown();
        assertSame(ThiefCanvas.questDialogues[1], ThiefCanvas.currentDialogue);
        Phone.talkThrough();
        Phone.run(() -> {
            ThiefCanvas.itemCounts[6] = 20;
            // recalcWeight makes currentWeight match the 20 quest items written directly.
            Phone.canvas.recalcWeight();
            ThiefCanvas.killCount = 29;
        });
        finishInField(1, 5);
        Phone.talkThrough();
        assertEquals(0, ThiefCanvas.skillLevels[1]);
        assertEquals(0, ThiefCanvas.itemCounts[6]);
        int weight = 0;
        // itemStats holds four values per item, with the weight at offset 1, so item i weighs
        // itemStats[4i+1]; once the quest items are taken, the carried weight must equal this sum.
        for (int i = 0; i < ThiefCanvas.itemCounts.length; ++i) {
            weight += ThiefCanvas.itemStats[i * 4 + 1] * ThiefCanvas.itemCounts[i];
        }
        assertEquals(weight, ThiefCanvas.currentWeight);

        Phone.run(() -> ThiefCanvas.level = 21);
        Phone.visitTown();
        Phone.talkThrough();
        Phone.run(() -> ThiefCanvas.killCount = 19);
        finishInField(2, 6);
        Phone.talkThrough();
        assertEquals(0, ThiefCanvas.skillLevels[2]);

        Phone.run(() -> ThiefCanvas.level = 28);
        Phone.visitTown();
        Phone.talkThrough();
        Phone.run(() -> ThiefCanvas.itemCounts[8] = 30);
        finishInField(3, 1);
        Phone.talkThrough();
        assertEquals(0, ThiefCanvas.skillLevels[3]);

        Phone.run(() -> ThiefCanvas.level = 35);
        Phone.visitTown();
        assertSame(ThiefCanvas.questDialogues[4], ThiefCanvas.currentDialogue);
        Phone.talkThrough();
        Phone.press(53);
        Phone.dismissBanner();
        Phone.run(() -> ThiefCanvas.currentHp = 30000);
        // Kills of type 9 repeat until one yields a pharaoh.
        while (ThiefCanvas.pharaohCount == 0) {
            Phone.kill(9);
            Phone.dismissBanner();
        }
        assertEquals("Got pharaoh!", text());
        Phone.run(() -> ThiefCanvas.pharaohCount = 29);
        // pharaohCount at 29 leaves one more needed, and type 10 kills repeat until it moves.
        while (ThiefCanvas.pharaohCount == 29) {
            Phone.kill(10);
            Phone.dismissBanner();
        }
        assertEquals("Mission complete!", text());
        Phone.walk(50, () -> ThiefCanvas.sceneId == 2);
        Phone.talkThrough();

        // The ending is scene 4; its text scrolls up and then hands over to scene 1.
        assertEquals(4, ThiefCanvas.sceneId);
        int scroll = ThiefCanvas.scrollY;
        Phone.until(() -> ThiefCanvas.scrollY < scroll);
        Phone.until(() -> ThiefCanvas.sceneId != 4);
        assertEquals(1, ThiefCanvas.sceneId);
    }
}
