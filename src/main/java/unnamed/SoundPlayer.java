package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time from the game's resources; a new track stops the old one.
 */
public final class SoundPlayer {

    private static SoundPlayer instance;
    private Player player;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * loops -1 repeats the track until stop; a positive count plays it that many times.
     */
    public final void play(String path, int loops) {
        // Stopping first keeps at most one Player open, even when the new track then fails to
        // load.
        stop();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // MMAPI refuses setLoopCount on a started player, so it must come before start.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            // After any failure player is null, so a later stop does nothing.
            player = null;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                // A failing stop is ignored so that close and the reset to null still run.
                player.stop();
            } catch (Exception ex) {
            }
            player.close();
            player = null;
        }
    }
}
