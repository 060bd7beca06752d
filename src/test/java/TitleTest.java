/*
 * Drives the three title-menu entries that lead elsewhere: the paged help text, the about box and
 * a new game. Setup starts the game once at the title menu. The tests run in name order, since
 * each must end back at that menu for the next to begin there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, about and new game, from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toTitleMenu();
    }

    @Test
    public void a_helpHasTwentyPages() throws Exception {
        // Key 3 opens help at page 0, and * (42) on the first page stays there.
        Phone.press(51);
        assertSame(ThiefCanvas.menuTexts[4], ThiefCanvas.currentLines);
        Phone.press(42);
        assertSame(ThiefCanvas.menuTexts[4], ThiefCanvas.currentLines);
        // Pressing # 25 times, more than the page count, shows that the index stops at 19. That
        // gives 20 pages, menuTexts[4] through menuTexts[23].
        for (int i = 0; i < 25; ++i) {
            Phone.press(35);
        }
        assertEquals(19, ThiefCanvas.menuIndex);
        assertSame(ThiefCanvas.menuTexts[23], ThiefCanvas.currentLines);
        Phone.press(42);
        assertSame(ThiefCanvas.menuTexts[22], ThiefCanvas.currentLines);
        Phone.press(48);
        assertEquals(0, ThiefCanvas.menuState);
        assertSame(ThiefCanvas.menuTexts[0], ThiefCanvas.currentLines);
    }

    @Test
    public void b_aboutBoxClosesOnAnyKey() throws Exception {
        Phone.press(53);
        assertEquals(5, ThiefCanvas.menuState);
        assertSame(ThiefCanvas.menuTexts[2], ThiefCanvas.currentLines);
        // Key 9 is an arbitrary choice, since any key closes the box.
        Phone.press(57);
        assertEquals(0, ThiefCanvas.menuState);
        assertSame(ThiefCanvas.menuTexts[0], ThiefCanvas.currentLines);
    }

    @Test
    public void c_newGameAsksFirstAndCancelReturns() throws Exception {
        Phone.press(49);
        assertEquals(1, ThiefCanvas.menuState);
        Phone.press(50);
        assertEquals(0, ThiefCanvas.menuState);
        assertEquals(1, ThiefCanvas.sceneId);

        // Setting zeny to 7 first shows that the new game resets it to 500 rather than keeping it.
        Phone.run(() -> ThiefCanvas.zeny = 7);
        Phone.press(49, 49);
        assertEquals(2, ThiefCanvas.sceneId);
        assertEquals(0, ThiefCanvas.menuState);
        assertEquals(1, ThiefCanvas.level);
        assertEquals(500, ThiefCanvas.zeny);
        assertEquals(3, ThiefCanvas.itemCounts[0]);
        assertEquals(1, ThiefCanvas.itemCounts[1]);
        assertEquals(24, ThiefCanvas.statPoints);
        assertEquals(40, ThiefCanvas.currentHp);
        assertEquals(-1, ThiefCanvas.skillLevels[0]);
    }
}
