/*
 * Exercises combat in one game shared by the class: startGame runs once, and clearField before
 * every test empties the three monster slots and sets the thief at 64,64 with full HP. Random
 * outcomes are checked by repeating an action until each expected result has shown up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Combat, monsters, active skills and regeneration, in the field with no quest open. Monsters
 * are set where a test needs them.
 */
public class CombatTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.newGame();
        Phone.run(() -> ThiefCanvas.dialoguePhase = 3);
        Phone.enterField();
    }

    @Before
    public void clearField() throws Exception {
        // A banner left by the previous test keeps the field in subState 2 and would take the next
        // key, so it is closed first.
        Phone.dismissBanner();
        Phone.run(() -> {
            for (int i = 0; i < 3; ++i) {
                ThiefCanvas.monsterStates[i] = -1;
            }
            ThiefCanvas.playerX = 64;
            ThiefCanvas.playerY = 64;
            ThiefCanvas.currentHp = (short) Phone.canvas.maxHp();
        });
    }

    @Test
    public void swingsHitMissCriticalAndDoubleAttack() throws Exception {
        Phone.run(() -> ThiefCanvas.skillLevels[0] = 10);
        // State 3 is the stunned state that kill also uses, and 100000 HP outlasts the run: even
        // 400 double attacks of 14 take only 5600.
        Phone.place(0, 2, 3, 100000, 0);
        Set<String> seen = new HashSet<>();
        // Stops once all four outcomes are seen; 400 swings is only a cap.
        for (int i = 0; i < 400 && seen.size() < 4; ++i) {
            int hp = ThiefCanvas.monsterHp[0];
            Phone.attack();
            int dmg = hp - ThiefCanvas.monsterHp[0];
            // ATK 1, no weapon: 6..7 a hit, 8 a critical, 12..14 a double attack
            seen.add(dmg == 0 ? "miss" : dmg < 8 ? "hit" : dmg == 8 ? "critical" : "double");
            // Damage of 9 to 11, or above 14, belongs to no outcome and fails at once.
            assertTrue("damage " + dmg, dmg <= 7 || dmg == 8 || dmg >= 12 && dmg <= 14);
        }
        assertEquals(4, seen.size());
    }

    @Test
    public void killsPayZenyAndExpDropItemsAndLevelUp() throws Exception {
        Phone.run(() -> {
            ThiefCanvas.zeny = 0;
            ThiefCanvas.exp = 0;
        });
        Phone.kill(2);
        assertEquals(9, ThiefCanvas.zeny);
        assertEquals(3, ThiefCanvas.exp);
        assertEquals(1, ThiefCanvas.level);

        int weight = ThiefCanvas.currentWeight;
        // Drops are random, so kills repeat until the weight changes. EXP is reset before each
        // kill because three kills give 9 and a fourth would reach 12 and level up.
        for (int i = 0; i < 100 && ThiefCanvas.currentWeight == weight; ++i) {
            Phone.dismissBanner();
            Phone.run(() -> ThiefCanvas.exp = 0);
            Phone.kill(2);
        }
        assertNotEquals("a kill drops an item now and then", weight, ThiefCanvas.currentWeight);
        assertTrue(new String(ThiefCanvas.textBuffer).startsWith("Got "));
        Phone.dismissBanner();

        // level 1 needs more than 9 EXP
        Phone.run(() -> {
            // 9 EXP plus the kill's 3 makes 12, past the threshold; the level-up is expected to
            // clear EXP to 0 rather than carry any surplus, and to refill HP from 1 to the new
            // maxHp.
            ThiefCanvas.exp = 9;
            ThiefCanvas.currentHp = 1;
        });
        Phone.kill(2);
        assertEquals(2, ThiefCanvas.level);
        assertEquals(0, ThiefCanvas.exp);
        assertEquals(25, ThiefCanvas.statPoints);
        assertEquals(1, ThiefCanvas.skillPoints);
        assertEquals(Phone.canvas.maxHp(), ThiefCanvas.currentHp);
    }

    /** Brings the pic back within reach whenever it has wandered off and stopped. */
    static void keepNear() {
        // Only a monster at rest (state 0) is moved, never one mid-step; 20 pixels or more counts
        // as out of reach, and it returns 10 pixels to the thief's right.
        if (ThiefCanvas.monsterStates[0] == 0 && Math.abs(ThiefCanvas.monsterX[0] - ThiefCanvas.playerX) >= 20) {
            ThiefCanvas.monsterX[0] = ThiefCanvas.playerX + 10;
            ThiefCanvas.monsterY[0] = ThiefCanvas.playerY;
        }
    }

    @Test
    public void monstersWanderHitAndMissAndKillTheThief() throws Exception {
        Phone.place(0, 2, 0, 50, 50);
        int x = ThiefCanvas.monsterX[0];
        Phone.until(() -> ThiefCanvas.monsterX[0] != x || ThiefCanvas.monsterY[0] != ThiefCanvas.playerY);

        boolean[] seen = new boolean[2];
        Phone.until(() -> {
            // Any HP loss counts as a hit; HP is refilled at once so the thief lives until a miss
            // is also seen.
            if (ThiefCanvas.currentHp < Phone.canvas.maxHp()) {
                seen[0] = true;
                ThiefCanvas.currentHp = (short) Phone.canvas.maxHp();
            }
            for (int i = 0; i < 20; ++i) {
                // A miss shows as an effect of type 4 at the thief's x, searched over all 20
                // effect slots.
                seen[1] |= ThiefCanvas.effectTypes[i] == 4 && ThiefCanvas.effectXs[i] == ThiefCanvas.playerX;
            }
            keepNear();
            return seen[0] && seen[1];
        });

        Phone.run(() -> {
            ThiefCanvas.currentHp = 1;
            ThiefCanvas.currentSp = 10;
            ThiefCanvas.exp = 50;
        });
        Phone.until(() -> {
            keepNear();
            return ThiefCanvas.sceneId == 2;
        });
        // Death returns to town (scene 2) with half HP and half SP, and EXP drops from 50 to 45.
        assertEquals(Phone.canvas.maxHp() / 2, ThiefCanvas.currentHp);
        assertEquals(Phone.canvas.maxSp() / 2, ThiefCanvas.currentSp);
        assertEquals(45, ThiefCanvas.exp);
        Phone.talkThrough();
        Phone.enterField();
    }

    @Test
    public void stoneFlingStunsAndStealTakesAnItemForSp() throws Exception {
        Phone.run(() -> {
            ThiefCanvas.skillLevels[1] = 10;
            ThiefCanvas.skillLevels[3] = 10;
            ThiefCanvas.intStat = 50;
            ThiefCanvas.currentSp = 25;
            ThiefCanvas.shortcutSkill[0] = 2;
        });
        Phone.place(0, 1, 0, 15, -30);
        Phone.place(1, 1, 0, 15, 30);

        // '*' uses the shortcut skill; state 10 is aiming, which picks slot 1 first, and LEFT and
        // RIGHT switch between the targets on either side.
        Phone.press(42);
        assertEquals(10, ThiefCanvas.playerState);
        assertEquals(1, Phone.canvas.targetIndex);
        Phone.press(52);
        assertEquals(0, Phone.canvas.targetIndex);
        Phone.press(54);
        assertEquals(1, Phone.canvas.targetIndex);
        // Fling only stuns now and then, so it repeats, refilling SP each time, until slot 1 is in
        // state 3.
        while (ThiefCanvas.monsterStates[1] != 3) {
            Phone.run(() -> ThiefCanvas.currentSp = 25);
            Phone.press(53);
            Phone.until(() -> ThiefCanvas.playerState == 0 || ThiefCanvas.subState == 2);
            // 25 less 18: a fling costs 7 SP.
            assertEquals(18, ThiefCanvas.currentSp);
            Phone.press(42);
        }
        assertEquals("Fling stone success!", new String(ThiefCanvas.textBuffer));
        Phone.dismissBanner();

        Phone.run(() -> ThiefCanvas.shortcutSkill[0] = 4);
        int weight = ThiefCanvas.currentWeight;
        while (ThiefCanvas.currentWeight == weight) {
            Phone.run(() -> ThiefCanvas.currentSp = 25);
            Phone.press(42, 53);
            Phone.until(() -> ThiefCanvas.playerState == 0 || ThiefCanvas.subState == 2);
            // 25 less 5: a steal costs 20 SP.
            assertEquals(5, ThiefCanvas.currentSp);
        }
        assertTrue(new String(ThiefCanvas.textBuffer).startsWith("Steal "));
        Phone.dismissBanner();

        // 19 SP is one short of a steal, so '*' only opens a banner.
        Phone.run(() -> ThiefCanvas.currentSp = 19);
        Phone.press(42);
        assertEquals(2, ThiefCanvas.subState);
        assertEquals("Not enough SP!", new String(ThiefCanvas.textBuffer));
    }

    @Test
    public void standingIdleRefillsHpAndSp() throws Exception {
        Phone.run(() -> {
            ThiefCanvas.currentHp = 1;
            ThiefCanvas.currentSp = 0;
        });
        // Standing still, the thief regains HP and SP over time while in state 9.
        Phone.until(() -> ThiefCanvas.currentHp >= 3 && ThiefCanvas.currentSp >= 2);
        assertEquals(9, ThiefCanvas.playerState);
    }
}
