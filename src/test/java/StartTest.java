/*
 * Follows one run from launch, through the splash screens, to the title menu, checking scene,
 * sub-state, loaded images and music at each step, and then leaves the game from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;
/** Start and exit from the title menu. */
public class StartTest {

    @Test
    public void splashesLeadToTitleWithBlinkingPromptAndMusic() throws Exception {
        Phone.start();
        assertEquals(0, ThiefCanvas.sceneId);
        assertEquals(0, ThiefCanvas.subState);
        // Waits until the splash slide has reached the horizontal centre.
        Phone.until(() -> ThiefCanvas.slideOffset == ThiefCanvas.centerX);

        Phone.press(49);
        assertEquals(0, ThiefCanvas.sceneId);
        assertEquals(1, ThiefCanvas.subState);
        assertNotNull(ThiefCanvas.images[4]);

        Phone.press(49);
        assertEquals(1, ThiefCanvas.sceneId);
        assertEquals(0, ThiefCanvas.subState);
        assertNotNull(ThiefCanvas.images[7]);
        Player music = SoundManager.getInstance().player;
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());

        boolean shown = ThiefCanvas.blinkVisible;
        // Waiting for one change and then the change back shows the prompt blinking through a full
        // cycle.
        Phone.until(() -> ThiefCanvas.blinkVisible != shown);
        Phone.until(() -> ThiefCanvas.blinkVisible == shown);

        // Key 7 opens the title menu, whose lines are menuTexts[0].
        Phone.press(55);
        assertEquals(1, ThiefCanvas.subState);
        assertSame(ThiefCanvas.menuTexts[0], ThiefCanvas.currentLines);

        Phone.exit(54);
    }
}
