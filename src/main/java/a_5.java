import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound: plays the MIDI resources /snd/id.mid through MMAPI.
 */
public class a_5 {

    private static Player player;
    private static boolean soundOn = true;
    /** The sound resource playing, -1 when none. */
    static int playingId = -1;

    /** Plays sound resource id; loops -1 repeats it forever. */
    public static void a(int id, int loops) {
        c();
        if (!soundOn) {
            return;
        }
        playingId = id;
        try {
            InputStream in = a_5.class.getResourceAsStream("/snd/" + id + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable t) {
        }
    }

    public static void c() {
        playingId = -1;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    /** Allows or silences sound. */
    public static void a(boolean on) {
        soundOn = on;
        if (!on) {
            c();
        }
    }
}
