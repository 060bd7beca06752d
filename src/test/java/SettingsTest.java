/*
 * Checks the title options menu and how its sound and speed settings behave in play. Setup starts
 * the game once and opens the title menu. The tests run in name order because each carries on from
 * the state the last one left: the first leaves sound off, the second turns it back on in town,
 * and the third measures frame rate there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Title options, sound and speed. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toTitleMenu();
    }

    static Player playing() {
        // The sound manager's current player, or null when nothing is playing.
        return SoundManager.getInstance().player;
    }

    /** Ticks counted over a second, one per pass of the game loop. */
    static int ticksPerSecond() throws Exception {
        int start = ThiefCanvas.tick;
        Phone.idle(1000);
        return ThiefCanvas.tick - start;
    }

    @Test
    public void a_titleOptionsToggleSoundAndSpeed() throws Exception {
        assertNotNull(playing());
        // Key code 52 is key 4, which opens the options menu (state 4). Key 1 (49) switches sound
        // off, and each press of key 2 (50) flips speed; the first press gives slow, so fast is
        // the starting setting.
        Phone.press(52);
        assertEquals(4, ThiefCanvas.menuState);
        Phone.press(49);
        assertFalse(ThiefCanvas.soundOn);
        assertEquals("1.SOUND-OFF", ThiefCanvas.menuTexts[1][0]);
        assertNull("SOUND-OFF stops the music", playing());
        Phone.press(50);
        assertFalse(ThiefCanvas.speedFast);
        assertEquals("2.SPEED-SLOW", ThiefCanvas.menuTexts[1][1]);
        Phone.press(50);
        assertTrue(ThiefCanvas.speedFast);
        assertEquals("2.SPEED-FAST", ThiefCanvas.menuTexts[1][1]);
        Phone.press(51);
        assertEquals(0, ThiefCanvas.menuState);
    }

    @Test
    public void b_nothingPlaysWithSoundOffAndTracksPlayWithItOn() throws Exception {
        // Key 1 twice starts a new game through its confirm prompt, and with sound off no track
        // begins.
        Phone.press(49, 49);
        Phone.talkThrough();
        assertNull(playing());

        // Kafra SOUND
        Phone.press(54, 53, 56, 56, 53, 48);
        assertTrue(ThiefCanvas.soundOn);
        // After leaving Kafra, 5 enters scene 3, whose track starts now that sound is on.
        Phone.press(53);
        assertEquals(3, ThiefCanvas.sceneId);
        assertNotNull(playing());
        assertEquals(Player.STARTED, playing().getState());
    }

    @Test
    public void c_slowSpeedWaitsAHundredMillisecondsAFrame() throws Exception {
        int fast = ticksPerSecond();
        // Slow speed waits 100 ms a frame, which is about 10 frames a second. The range 5 to 11
        // allows for timing jitter, while fast runs well above 20.
        assertTrue("ticks at SPEED-FAST: " + fast, fast > 20);
        Phone.run(() -> ThiefCanvas.speedFast = false);
        int slow = ticksPerSecond();
        assertTrue("ticks at SPEED-SLOW: " + slow, slow >= 5 && slow <= 11);
    }
}
