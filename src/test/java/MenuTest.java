/*
 * Drives the MIDlet by keys through its main menu, play menu, stage intro dialog and pause menu.
 * It checks what it reaches by reading the game's and TextBox's private fields. One game, started
 * at the main menu, is shared by the whole class. The tests run in name order because each starts
 * where the one before stopped: e_ leaves the play menu open, h_ leaves the intro dialog open for
 * i_, and i_ starts the run that j_ pauses.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import org.junit.*;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/** Main and play menus, the stage intro dialog, the pause menu and the HUD ticker. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTestSupport {

    /**
     * Bounds each test to 150 seconds, since most steps wait on the running game.
     */
    @Rule
    public Timeout limit = Timeout.seconds(150);

    @BeforeClass
    public static void start() throws Exception {
        startAtMainMenu();
    }

    static int state() {
        return GameState.current();
    }

    /**
     * Reads the game's private showingDialog flag.
     */
    static boolean dialog() throws Exception {
        return (Boolean) get("showingDialog");
    }

    static Object box(String name) throws Exception {
        return field(TextBox.class, null, name);
    }

    /**
     * Number of entries in the open list, used to check the pause menu's size.
     */
    static int entries() throws Exception {
        return ((String[]) box("entries")).length;
    }

    static void turn(int key, int page) throws Exception {
        press(key);
        waitFor("page " + page, () -> (Integer) box("page") == page);
    }

    /**
     * '5' on the pause menu's current entry should bring back the stage intro dialog, still split
     * into its three pages.
     */
    static void dialogBack() throws Exception {
        press('5');
        waitFor("the dialog again", () -> screen() == 5 && dialog() && ((java.util.Vector) box("pages")).size() == 3);
    }

    static void openPause() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the pause menu", () -> screen() == 15);
    }

    /**
     * '2' wraps the choice from the first entry up to the last before '5' fires it; quitting must
     * land on the play menu.
     */
    static void quit() throws Exception {
        press('2');
        press('5');
        waitFor("the play menu", () -> state() == Menu.PLAY_MENU);
    }

    static void toStageIntro(int entry) throws Exception {
        choose(entry);
        waitFor("the stage intro", () -> screen() == 5 && dialog(), 30000);
    }

    /**
     * The main menu opens with entry 0 chosen: up wraps to entry 5, the last, and down from 5
     * wraps back to 0.
     */
    @Test
    public void a_upAndDownMoveTheChoiceAndWrap() throws Exception {
        press('2');
        assertEquals(5, GameState.selection);
        press('8');
        assertEquals(0, GameState.selection);
        press('8');
        assertEquals(1, GameState.selection);
    }

    /**
     * Entry 2 opens the tables view, state 2, which must remember the main menu as the state to
     * return to.
     */
    @Test
    public void b_highScoresShowTablesAndBackReturns() throws Exception {
        choose(2);
        waitFor("the tables", () -> state() == 2);
        assertEquals(Menu.MAIN_MENU, ScoreTables.returnState);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> state() == Menu.MAIN_MENU);
    }

    /**
     * Entry 1 leads to state 15 with screen 17; each dialog shown there is dismissed with '5'
     * before one more '5' goes back.
     */
    @Test
    public void c_rankingEntersItsScreen() throws Exception {
        choose(1);
        waitFor("the ranking", () -> state() == 15 && screen() == 17, 30000);
        while (dialog()) {
            press('5');
        }
        press('5');
        waitFor("the main menu", () -> state() == Menu.MAIN_MENU);
    }

    /**
     * Entry 4 must pass through state 10 before arriving back at the main menu.
     */
    @Test
    public void d_newGameResetsAndReturnsToTheMainMenu() throws Exception {
        choose(4);
        waitFor("the main menu after the reset", () -> state() == Menu.MAIN_MENU && GameState.previous() == 10);
    }

    @Test
    public void e_playOpensThePlayMenuAndBackReturns() throws Exception {
        choose(0);
        waitFor("the play menu", () -> state() == Menu.PLAY_MENU);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> state() == Menu.MAIN_MENU);
        choose(0);
        waitFor("the play menu", () -> state() == Menu.PLAY_MENU);
    }

    /**
     * Play menu entries 1 to 3 each open the stage intro with values 10 and 8 at 0 and value 11 at
     * 2 + i, for example 5 for entry 3; their pause menu has 2 entries.
     */
    @Test
    public void f_typeEntriesStartFreePlayAndQuitFromIntroReturns() throws Exception {
        for (int i = 1; i <= 3; i++) {
            toStageIntro(i);
            assertEquals(0, GameState.value(10));
            assertEquals(2 + i, GameState.value(11));
            assertEquals(0, GameState.value(8));
            openPause();
            assertEquals(2, entries());
            quit();
        }
    }

    @Test
    public void g_freePlayTickerFitsBesideTheAvatar() throws Exception {
        toStageIntro(1);
        while (dialog()) {
            press('5');
        }
        waitFor("the go ticker", () -> get("lines") != null, 30000);
        // Each ticker line must fit the screen less the avatar's height h and a quarter of h more;
        // a 176 pixel screen with h = 32 allows 176 - 32 - 8 = 136 pixels.
        String[] lines = (String[]) get("lines");
        int h = ((Image[]) get("images"))[2].getHeight();
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (String s : lines) {
            assertTrue(s, s == null || font.stringWidth(s) <= GameMIDlet.screenWidth - h - h / 4);
        }
        openPause();
        quit();
    }

    @Test
    public void h_pauseDuringStageIntroContinuesTheDialog() throws Exception {
        toStageIntro(0);
        assertEquals(1, GameState.value(10));
        assertEquals(0, GameState.value(8));
        openPause();
        assertEquals(2, entries());
        dialogBack();
        // Calling pauseApp() directly, as the platform would, must also bring up pause screen 15.
        Method pause = GameMIDlet.class.getDeclaredMethod("pauseApp");
        pause.setAccessible(true);
        pause.invoke(GameMIDlet.instance);
        assertEquals(15, screen());
        dialogBack();
    }

    /**
     * '8' and '5' turn forward and '2' turns back; '5' on the last page closes the dialog and
     * starts the run, screen 2.
     */
    @Test
    public void i_dialogPagesTurnAndTheLastStartsTheRun() throws Exception {
        assertEquals(0, box("page"));
        turn('8', 1);
        turn('2', 0);
        turn('5', 1);
        turn('8', 2);
        assertTrue(TextBox.isLastPage());
        press('5');
        waitFor("the dialog closed", () -> !dialog());
        waitFor("the run", () -> screen() == 2, 30000);
    }

    @Test
    public void j_pauseMenuContinuesRestartsAndQuits() throws Exception {
        // Waits out the intro so that the pause menu shows its full 3 entries.
        waitFor("the run to start", () -> getInt("introTime") <= 0);
        openPause();
        assertEquals(3, entries());
        assertEquals(0, GameState.selection);
        press('5');
        waitFor("the run again", () -> screen() == 2);
        // Holding '6' runs until some score is earned, so the restart below has something to
        // clear.
        hold('6');
        waitFor("some points", () -> {
            int[] s = (int[]) get("scores");
            return s[0] + s[1] + s[2] + s[3] > 0;
        }, 60000);
        release('6');
        openPause();
        press('8');
        assertEquals(1, GameState.selection);
        hold('5');
        // Checked while the key is still held: restart screen 3 comes on the press.
        assertEquals(3, screen());
        release('5');
        waitFor("the run again", () -> screen() == 2, 30000);
        assertArrayEquals(new int[4], (int[]) get("scores"));
        openPause();
        quit();
        // Quitting back to the menus must start sound 22 again, the same one startAtMainMenu()
        // waits for.
        assertEquals(22, Sound.playingId);
    }

    /**
     * An event posted just before quitting must not stop the next stage intro from opening.
     */
    @Test
    public void k_quitWithAnEventPendingKeepsTheGameRunning() throws Exception {
        toStageIntro(1);
        while (dialog()) {
            press('5');
        }
        waitFor("the run", () -> screen() == 2 && getInt("introTime") <= 0, 30000);
        openPause();
        Chase2D.postEvent(6, 0); // what the run posted in its last step before the pause
        quit();
        toStageIntro(1);
    }
}
