/*
 * Checks the splash and the menu music, the sound toggle and exit from the main menu, in name
 * order on one game started once. Sound.playingId is -1 while nothing plays and 22 for the menu
 * music. Test c must run last, since it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, sound on/off and exit, from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void a_splashThenMenuMusicThenMainMenu() throws Exception {
        assertEquals(0, getInt("transitionState"));
        assertEquals(-1, Sound.playingId);
        press('1');
        // The first '1' moves the splash on to its outro page and starts the menu music.
        waitFor("the outro page", () -> getInt("transitionState") == 1);
        assertEquals(22, Sound.playingId);
        press('1');
        waitFor("the main menu", () -> GameState.current() == Menu.MAIN_MENU);
        assertEquals(0, GameState.selection);
        assertEquals(22, Sound.playingId);
    }

    @Test
    public void b_soundOffAndOnAgain() throws Exception {
        choose(3);
        // Entry 3 switches sound; a value of 1 means off, which also stops the music, and fire
        // switches it back on.
        waitFor("sound off", () -> GameState.value(3) == 1);
        assertFalse(((Boolean) get("soundOn")).booleanValue());
        assertEquals(-1, Sound.playingId);
        press('5');
        waitFor("sound on", () -> GameState.value(3) == 0);
        assertTrue(((Boolean) get("soundOn")).booleanValue());
        assertEquals(22, Sound.playingId);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        // The loop thread is read before the exit, so that join can wait on it afterwards.
        Thread loop = findLoop();
        // Each '8' moves the selection down one step until it rests on entry 5.
        while (GameState.selection != 5) {
            press('8');
        }
        hold('5');
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(-1, Sound.playingId);
    }

    private static Thread findLoop() throws Exception {
        java.lang.reflect.Field field = GameMIDlet.class.getDeclaredField("loop");
        field.setAccessible(true);
        return (Thread) field.get(GameMIDlet.instance);
    }
}
