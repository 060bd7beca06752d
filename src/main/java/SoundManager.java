import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one track at a time. Track n is the MIDI resource /sound{n}.mid: 0 title and town, 1
 * field, 2 hit and EXP, 3 stone fling, 4 steal, 6 level up, 7 miss.
 */
public final class SoundManager {

    static SoundManager instance = null;

    Player player = null;

    static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }

    /**
     * Whatever plays is stopped first. With SOUND-OFF nothing new is started.
     */
    final void play(int trackIndex) {
        stop();

        if (!ThiefCanvas.soundOn) {
            return;
        }

        try {
            InputStream in = getClass().getResourceAsStream("/sound" + trackIndex + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.start();
        } catch (Exception ignored) {
        }
    }

    final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }

            player.close();
            player = null;
        }
    }
}
