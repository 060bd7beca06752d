import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J13 field walking on the map baba2.map. */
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

    @Test
    public void worldEdgesStopTheThiefAndScreensChangeEveryWay() throws Exception {
        Phone.talkThrough();
        Phone.enterField();
        Phone.walk(56, () -> ThiefCanvas.mapY == 1);
        Phone.walk(50, () -> ThiefCanvas.mapY == 0);
        Phone.walk(52, () -> ThiefCanvas.mapX == 0);
        Phone.walk(52, () -> ThiefCanvas.playerX == 0);
        Phone.idle(300);
        assertEquals(0, ThiefCanvas.mapX);
        assertEquals(0, ThiefCanvas.playerX);

        // east: the closed column 47 is the last column of screen 5
        Phone.run(() -> {
            ThiefCanvas.mapX = 5;
            ThiefCanvas.playerX = 64;
            ThiefCanvas.playerY = 72;
        });
        Phone.walk(54, () -> ThiefCanvas.playerX >= 108);
        Phone.idle(300);
        assertEquals(5, ThiefCanvas.mapX);
        assertTrue(ThiefCanvas.playerX < 112);

        // south: the closed row 47
        Phone.run(() -> {
            ThiefCanvas.mapY = 5;
            ThiefCanvas.playerX = 72;
            ThiefCanvas.playerY = 64;
        });
        Phone.walk(56, () -> ThiefCanvas.playerY >= 108);
        Phone.idle(300);
        assertEquals(5, ThiefCanvas.mapY);
        assertTrue(ThiefCanvas.playerY < 112);
    }
}
