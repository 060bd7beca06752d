import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** J3 load game and J20 settings kept: what Kafra saved comes back when the game starts again. */
public class RestartTest {

    @Test
    public void loadGameWithoutSaveStartsNewThenSavedGameAndSettingsComeBack() throws Exception {
        Phone.start();
        Phone.toTitleMenu();
        Phone.press(50);
        assertEquals(2, ThiefCanvas.sceneId);
        assertEquals(1, ThiefCanvas.level);
        assertEquals(500, ThiefCanvas.zeny);
        Phone.talkThrough();

        // buy a red potion, then at Kafra: SAVE, SOUND-OFF, SPEED-SLOW, GAME EXIT
        Phone.press(52, 52, 53, 53, 48);
        Phone.press(54, 53, 53);
        Phone.talkThrough();
        Phone.press(56, 56, 53, 56, 53, 56);
        Phone.exit(53);

        // a new start has every field at its first value again
        ThiefCanvas old = Phone.canvas;
        ThiefCanvas.sceneId = 0;
        ThiefCanvas.subState = 0;
        ThiefCanvas.menuState = 0;
        ThiefCanvas.soundOn = true;
        ThiefCanvas.speedFast = true;
        ThiefCanvas.level = 0;
        ThiefCanvas.zeny = 0;
        ThiefCanvas.itemCounts[0] = 0;
        Phone.restart();
        assertNotSame(old, Phone.canvas);
        assertFalse(ThiefCanvas.soundOn);
        assertFalse(ThiefCanvas.speedFast);
        assertEquals("1.SOUND-OFF", ThiefCanvas.menuTexts[1][0]);
        assertEquals("2.SPEED-SLOW", ThiefCanvas.menuTexts[1][1]);

        Phone.toTitleMenu();
        Phone.press(50);
        assertEquals(2, ThiefCanvas.sceneId);
        assertEquals(1, ThiefCanvas.level);
        assertEquals(460, ThiefCanvas.zeny);
        assertEquals(4, ThiefCanvas.itemCounts[0]);
        assertEquals(130, ThiefCanvas.currentWeight);
        assertEquals(1, ThiefCanvas.dialoguePhase);
    }
}
