import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts RagThief in MicroEmulator's headless host (record stores in memory) and drives it as the
 * phone does: key codes go through the emulator's event queue, on the thread that also paints.
 * Surefire gives every test class its own JVM, so each class starts one fresh game.
 */
final class Phone {

    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;
    static final int LEAVE = 48;

    static DisplayAccess display;
    static ThiefCanvas canvas;

    static void start() throws Exception {
        // The emulator paints as fast as it can unless told otherwise; 50 frames a second lets
        // the tests look between frames.
        EventDispatcher.maxFps = 50;
        Headless.main(new String[] {"--appclassloader", "system", "RagThief"});
        started();
    }

    /** Starts RagThief again in the same emulator, which keeps its record stores. */
    static void restart() throws Exception {
        RagThief.display = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    static void started() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (RagThief.display == null || !(RagThief.display.getCurrent() instanceof ThiefCanvas)) {
            assertTrue("the MIDlet did not start", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        canvas = (ThiefCanvas) RagThief.display.getCurrent();
        display = MIDletBridge.getMIDletAccess(RagThief.instance).getDisplayAccess();
    }

    /** Presses each key and waits until the event thread has handled it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display.keyPressed(key);
            run(() -> { });
        }
    }

    /**
     * Presses a key that ends the MIDlet: the emulator destroys it and its event queue (without
     * --quit it does not end the JVM) and hands the display to its launcher.
     */
    static void exit(int key) throws Exception {
        display.keyPressed(key);
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == RagThief.instance) {
            assertTrue("the MIDlet did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs r on the event thread, between two frames, and waits for it. */
    static void run(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        RagThief.display.callSerially(() -> {
            r.run();
            done.countDown();
        });
        assertTrue("the event thread is stuck", done.await(20, TimeUnit.SECONDS));
    }

    /** Lets frames run for a while. */
    static void idle(long millis) throws Exception {
        Thread.sleep(millis);
        run(() -> { });
    }

    /** Lets frames run until the condition, checked between frames, holds. */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        boolean[] met = new boolean[1];
        while (true) {
            run(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** From the first splash to the title menu. */
    static void toTitleMenu() throws Exception {
        press(35, 35, 35);
    }

    /** Answers a text box page by page, once each has opened, until the town menu shows. */
    static void talkThrough() throws Exception {
        while (ThiefCanvas.sceneId == 2 && ThiefCanvas.subState == 0) {
            until(() -> ThiefCanvas.boxDelay == 0);
            press(53);
        }
    }

    /** Closes a field banner once it takes input, 500 ms after it has opened. */
    static void dismissBanner() throws Exception {
        while (ThiefCanvas.sceneId == 3 && ThiefCanvas.subState == 2) {
            until(() -> ThiefCanvas.boxDelay == 0
                    && System.currentTimeMillis() - ThiefCanvas.pauseStart >= 500);
            press(53);
        }
    }

    /** From the town menu, with the cursor on FIELD, into the field with no banner left. */
    static void enterField() throws Exception {
        press(53);
        dismissBanner();
    }

    /**
     * Walks with a direction key until arrived holds, pressing it again whenever the thief has
     * stopped (a hit or regeneration ends a walk), and then once more to stop.
     */
    static void walk(int key, BooleanSupplier arrived) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int[] state = new int[2];
        while (true) {
            run(() -> {
                state[0] = arrived.getAsBoolean() ? 1 : 0;
                state[1] = ThiefCanvas.playerState;
            });
            if (state[0] == 1) {
                if (state[1] == 1 && ThiefCanvas.sceneId == 3) {
                    press(key);
                }
                return;
            }
            if (state[1] == 0 || state[1] == 9) {
                press(key);
            }
            assertTrue("never arrived", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Sets a monster in a field slot, dx pixels beside the thief. */
    static void place(int slot, int type, int state, int hp, int dx) throws Exception {
        run(() -> {
            canvas.loadMonsterImage(type);
            ThiefCanvas.monsterTypes[slot] = type;
            ThiefCanvas.monsterImages[slot] = ThiefCanvas.images[28 + type];
            ThiefCanvas.monsterStates[slot] = state;
            ThiefCanvas.monsterHp[slot] = hp;
            ThiefCanvas.monsterX[slot] = ThiefCanvas.playerX + dx;
            ThiefCanvas.monsterY[slot] = ThiefCanvas.playerY;
            ThiefCanvas.monsterFrame[slot] = 0;
            ThiefCanvas.monsterActive[slot] = true;
        });
    }

    /** One swing, resolved after its two frames. */
    static void attack() throws Exception {
        press(53);
        until(() -> ThiefCanvas.playerState != 4);
    }

    /** Swings at a stunned monster with no HP left, alone on the screen, until it dies. */
    static void kill(int type) throws Exception {
        run(() -> ThiefCanvas.monsterStates[1] = ThiefCanvas.monsterStates[2] = -1);
        place(0, type, 3, 0, 0);
        while (ThiefCanvas.monsterStates[0] != -1) {
            attack();
        }
    }

    /** From the town menu into the field and straight back up into town. */
    static void visitTown() throws Exception {
        enterField();
        walk(50, () -> ThiefCanvas.sceneId == 2);
    }

    /** Starts a fresh game and stands in the town menu. */
    static void newGame() throws Exception {
        start();
        toTitleMenu();
        press(49, 49);
        talkThrough();
    }
}
