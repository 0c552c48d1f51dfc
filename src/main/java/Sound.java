import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound: plays the MIDI resources /snd/id.mid through MMAPI.
 */
public class Sound {

    private static Player player;
    private static boolean soundOn = true;
    /** The sound resource playing, -1 when none. */
    static int playingId = -1;

    /** Plays sound resource id; loops -1 repeats it forever. */
    public static void play(int id, int loops) {
        // Stopping first keeps at most one player alive, and clears playingId even when sound is
        // off.
        stop();
        if (!soundOn) {
            return;
        }
        // Set before loading, so it names the requested sound even if creating or starting the
        // player fails.
        playingId = id;
        try {
            InputStream in = Sound.class.getResourceAsStream("/snd/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            // In MMAPI a loop count of 0 throws; the catch below swallows that, like any other
            // failure.
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
        }
    }

    public static void stop() {
        playingId = -1;
        if (player != null) {
            try {
                // Errors on close are ignored because the player is dropped either way.
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    /** Allows or silences sound. */
    public static void setEnabled(boolean on) {
        soundOn = on;
        if (!on) {
            stop();
        }
    }
}
