/*
 * Drives one run at a time through the real key handlers and reads game fields to check story
 * goals, free play, the speed and jump keys, and the end of a run on its clock. The tests run in
 * name order and share one game: a and b each end a story run early with '0'. c starts free play,
 * d keeps steering that same run, and e waits for its clock to run out, using runStart, which
 * startRun records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The run (class Run) played by keys: story goals, free play, the clock, the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunTest extends GameTestSupport {

    static long runStart;

    @BeforeClass
    public static void start() throws Exception {
        startAtMainMenu();
    }

    /**
     * Each index holds one score kind; the tests below read index 2 for the catch goal, 1 for
     * hurdles and 3 for spins.
     */
    static int[] scores() throws Exception {
        return (int[]) get("scores");
    }

    static void openPlayMenu() throws Exception {
        // The request is made while holding the MIDlet's lock, so the game loop does not change
        // state halfway through it.
        synchronized (GameMIDlet.instance) {
            GameState.request(Menu.PLAY_MENU);
        }
        waitFor("the play menu", () -> GameState.current() == Menu.PLAY_MENU);
    }

    /** Pages through the stage intro, then holds '6' once the run starts. */
    static void startRun() throws Exception {
        waitFor("the intro", () -> screen() == 5 && is("showingDialog"));
        // Each fire press turns one dialog page, until the last page closes the dialog.
        while (is("showingDialog")) {
            press('5');
        }
        // The run counts only once the intro timer reaches 0; runStart is taken here so e can
        // measure the clock from this moment.
        waitFor("the run", () -> screen() == 2 && getInt("introTime") == 0, 30000);
        runStart = System.currentTimeMillis();
        hold('6');
    }

    static void endEarlyOnZero() throws Exception {
        release('6');
        press('0');
        waitFor("the outro", () -> getInt("outroTime") > 0);
        // An early end gives an outro of at most 500 ms, while the clock ending in e gives more
        // than 1000 ms.
        assertTrue(getInt("outroTime") <= 500);
        waitFor("the result", () -> screen() == 6);
    }

    @Test
    public void a_storyStageZeroMeetsCatchGoalThenZeroEndsIt() throws Exception {
        choose(0);
        waitFor("the play menu", () -> GameState.current() == Menu.PLAY_MENU);
        choose(0);
        startRun();
        assertEquals(0, getInt("level"));
        assertEquals(0, getInt("goalKind"));
        play(() -> is("goalMet"));
        assertTrue(is("goalMet"));
        assertTrue(getInt("flashTime") > 0);
        endEarlyOnZero();
        assertTrue(scores()[2] >= 1500);
    }

    @Test
    public void b_levelListOpensChainOneForTheHurdleGoal() throws Exception {
        openPlayMenu();
        choose(0);
        waitFor("the level list", () -> screen() == 4);
        press('8');
        waitFor("chain 1", () -> getInt("selected") == 1);
        press('5');
        startRun();
        assertEquals(1, getInt("level"));
        assertEquals(1, getInt("goalKind"));
        play(() -> is("goalMet"));
        assertTrue(is("goalMet"));
        endEarlyOnZero();
        assertTrue(scores()[1] >= 1800);
    }

    @Test
    public void c_freePlayShowsAllObjectsGainTickerAndNewRecord() throws Exception {
        assertEquals(0, ScoreTables.row(2, 0)[0]);
        openPlayMenu();
        choose(3);
        startRun();
        boolean[] seen = new boolean[5];
        // hurdles[0] is the hurdle score last seen (-1 until the record is passed), hurdles[1]
        // counts the rises seen after that.
        int[] hurdles = { -1, 0 };
        play(() -> {
            for (int kind : (int[]) runField("objectKind")) {
                seen[kind] = true;
            }
            String[] lines = (String[]) get("lines");
            String line = lines == null ? null : lines[getInt("lineIndex")];
            // On the first poll where the record total is passed, the ticker must show text 76
            // with its countdown running.
            if (hurdles[0] < 0 && is("maxReached")) {
                assertEquals(Resources.text(76), line);
                assertTrue(getInt("countdown") > 0);
                hurdles[0] = scores()[1];
            } else if (hurdles[0] >= 0 && scores()[1] > hurdles[0]) {
                assertTrue(line,
                        Arrays.asList(Resources.text(71), Resources.text(72), Resources.text(73)).contains(line));
                hurdles[0] = scores()[1];
                hurdles[1]++;
            }
            return hurdles[1] > 0 && seen[1] && seen[2] && seen[3] && seen[4];
        });
        assertTrue(hurdles[1] > 0 && seen[1] && seen[2] && seen[3] && seen[4]);
    }

    static void waitSpeed(int speed) throws Exception {
        waitFor("speed " + speed, () -> ((Run) get("session")).getSpeed() == speed);
    }

    @Test
    public void d_keysSlowSpeedUpJumpAndSpin() throws Exception {
        release('6');
        // With '6' released, holding '4' brakes to 3000; no key gives 9000 and holding '6' gives
        // 18000.
        hold('4');
        waitSpeed(3000);
        release('4');
        waitSpeed(9000);
        hold('6');
        waitSpeed(18000);
        release('6');
        waitSpeed(9000);
        // A jump is tried only on the ground and out of a spin, or the '2' press would not start
        // one.
        waitFor("the ground", () -> runInt("height") == 0 && !is("spinning"));
        press('2');
        waitFor("a jump", () -> runInt("height") > 0);
        waitFor("the ground", () -> runInt("height") == 0);
        hold('5');
        waitFor("a spin", () -> is("spinning"));
        pause(500);
        release('5');
        waitFor("spin points", () -> !is("spinning") && scores()[3] > 0);
    }

    @Test
    public void e_clockEndsTheRunThenSummaryCountsUp() throws Exception {
        waitFor("the clock", () -> getInt("outroTime") > 0, 40000);
        // The run must have lasted at least 29 s from runStart, so the run ended on its clock and
        // not on a key.
        assertTrue(System.currentTimeMillis() - runStart >= 29000);
        assertTrue(getInt("outroTime") > 1000);
        waitFor("the summary", () -> screen() == 8);
        int[] s = scores();
        // The four scores together give the total that becomes the best row of table 2.
        assertEquals(s[0] + s[1] + s[2] + s[3], ScoreTables.row(2, 0)[0]);
        press('5');
        // After the fire press, spinTime has to reach 3000 within 1.2 s.
        waitFor("the count-up finished", () -> getInt("spinTime") >= 3000, 1200);
    }
}
