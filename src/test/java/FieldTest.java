import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Field walking on the map baba2.map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.newGame();
        // monsters may hit the thief on the way; he must not die of it here
        Phone.run(() -> ThiefCanvas.currentHp = 30000);
    }

    static boolean anyMonster() {
        for (int i = 0; i < 3; ++i) {
            if (ThiefCanvas.monsterStates[i] != -1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void walksAcrossAScreenEdgeAndBackToTown() throws Exception {
        Phone.enterField();
        assertEquals(3, ThiefCanvas.sceneId);
        assertEquals(1, ThiefCanvas.mapX);
        assertTrue(anyMonster());

        Phone.run(() -> ThiefCanvas.monsterStates[0] = ThiefCanvas.monsterStates[1]
                = ThiefCanvas.monsterStates[2] = -1);
        Phone.walk(54, () -> ThiefCanvas.mapX == 2);
        assertEquals(0, ThiefCanvas.mapY);
        assertTrue(ThiefCanvas.playerX < 16);
        assertTrue("a new screen spawns monsters", anyMonster());

        Phone.walk(52, () -> ThiefCanvas.mapX == 1);
        Phone.walk(50, () -> ThiefCanvas.sceneId != 3);
        assertEquals(2, ThiefCanvas.sceneId);
    }

    /**
     * Sets the thief on a screen with no monsters about, starts one walk and lets it run well past
     * where the edge of the world is.
     */
    static void pushAgainstEdge(int mapX, int mapY, int x, int y, int key) throws Exception {
        Phone.run(() -> {
            ThiefCanvas.mapX = mapX;
            ThiefCanvas.mapY = mapY;
            ThiefCanvas.playerX = x;
            ThiefCanvas.playerY = y;
            ThiefCanvas.monsterStates[0] = ThiefCanvas.monsterStates[1]
                    = ThiefCanvas.monsterStates[2] = -1;
        });
        Phone.press(key);
        Phone.idle(1500);
    }

    @Test
    public void worldEdgesStopTheThiefAndScreensChangeEveryWay() throws Exception {
        Phone.talkThrough();
        Phone.enterField();
        Phone.walk(56, () -> ThiefCanvas.mapY == 1);
        Phone.walk(50, () -> ThiefCanvas.mapY == 0);
        Phone.walk(52, () -> ThiefCanvas.mapX == 0);

        // west: one walk that only the edge of the world may stop
        pushAgainstEdge(0, 0, 128, 64, 52);
        assertEquals(0, ThiefCanvas.mapX);
        assertEquals(0, ThiefCanvas.playerX);

        // east: the closed column 47 is the last column of screen 5
        pushAgainstEdge(5, 0, 64, 72, 54);
        assertEquals(5, ThiefCanvas.mapX);
        assertEquals(108, ThiefCanvas.playerX);

        // south: the closed row 47
        pushAgainstEdge(5, 5, 72, 64, 56);
        assertEquals(5, ThiefCanvas.mapY);
        assertEquals(108, ThiefCanvas.playerY);
    }
}
