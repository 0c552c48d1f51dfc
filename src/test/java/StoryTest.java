/*
 * Plays story mode through the menus and checks the stage intros, the result path and the saved
 * progress. The tests depend on running in name order: b plays on from the intro that a opens and
 * ends at chain 1's intro, which d plays and fails. c builds a second game, second, that loads the
 * save. e clears the save and makes second load it again, and f unlocks every chain.
 * assertSameSave compares the SAVED fields of the running game with those of second.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Story mode: level data, stage texts, result path, progress kept across starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameTestSupport {

    /**
     * These fields are compared between the two games, so they have to name fields of Chase2D.
     */
    static final String[] SAVED = { "progress", "stats", "unlocked", "coins" };
    static Chase2D second;

    @BeforeClass
    public static void start() throws Exception {
        startAtMainMenu();
    }

    @Test
    public void a_firstStoryStartOpensStage0Intro() throws Exception {
        openStory();
        assertStageIntro(0, 87, "1500");
        assertEquals(0, getInt("selected"));
    }

    @Test
    public void b_metGoalUnlocksStageAndOpensChain1() throws Exception {
        leave(5);
        // Stage 0's intro (screen 5) is closed first, then the goal is met and the run is ended.
        playToGoal();
        leave(6);
        assertEquals(Resources.text(56), get("dialogText"));
        leave(8);
        leave(9);
        waitFor("level list", () -> screen() == 4, 30000);
        assertTrue(((boolean[]) get("unlocked"))[0]);
        int[][] stats = (int[][]) get("stats");
        // Meeting the goal moves chain 0's progress to 1 and opens stage 0.
        assertEquals("[1, 0, 0]", Arrays.toString((int[]) get("progress")));
        assertArrayEquals(new int[] { 1, 1, 0, 1 }, stats[0]);
        assertEquals(0, getInt("selected"));
        press('8');
        waitFor("chain 1", () -> getInt("selected") == 1);
        press('8');
        // Chain 2 is skipped, so '8' steps through 0, 1, 3 and back to 0.
        waitFor("collective entry, chain 2 skipped", () -> getInt("selected") == 3);
        press('8');
        waitFor("wrapped to chain 0", () -> getInt("selected") == 0);
        press('8');
        waitFor("chain 1", () -> getInt("selected") == 1);
        press('5');
        assertStageIntro(1, 86, "1800");
    }

    @Test
    public void c_progressIsLoadedAtTheNextStart() throws Exception {
        second = nextStart();
        assertSameSave(second);
    }

    @Test
    public void d_missedGoalUnlocksNothing() throws Exception {
        leave(5);
        waitFor("play", () -> screen() == 2 && getInt("introTime") <= 0, 30000);
        // Holding '4' keeps the run slow, so it ends on the clock with the goal missed.
        hold('4');
        waitFor("result", () -> screen() == 6 && is("showingDialog"), 120000);
        release('4');
        assertEquals(Resources.text(53), get("dialogText"));
        assertFalse(((boolean[]) get("unlocked"))[1]);
        assertEquals("[1, 0, 0]", Arrays.toString((int[]) get("progress")));
        leave(6);
        leave(8);
        leave(9);
        waitFor("level list", () -> screen() == 4, 30000);
    }

    @Test
    public void e_newGameClearsTheSave() throws Exception {
        synchronized (GameMIDlet.instance) {
            GameState.request(Menu.MAIN_MENU);
        }
        waitFor("main menu", () -> GameState.current() == Menu.MAIN_MENU);
        choose(4);
        // GameState.previous() of 10 tells the main menu reached after the reset apart from the
        // one it started from.
        waitFor("main menu after reset", () -> GameState.current() == Menu.MAIN_MENU && GameState.previous() == 10);
        assertEquals("[0, 0, 0]", Arrays.toString((int[]) get("progress")));
        assertFalse(((boolean[]) get("unlocked"))[0]);
        assertEquals(0, ((int[][]) get("stats"))[0][0]);
        synchronized (GameMIDlet.instance) {
            // second reads the store again, which must now match the cleared fields of the running
            // game.
            second.loadProgress();
        }
        assertSameSave(second);
    }

    @Test
    public void f_allChainsFinishedFireLeavesTheLevelList() throws Exception {
        waitFor("main menu", () -> GameState.current() == Menu.MAIN_MENU);
        choose(1);
        waitFor("ranking", () -> GameState.current() == 15 && screen() == 17, 30000);
        // This digit sequence on the ranking screen unlocks every chain, so after that fire on the
        // level list goes to the play menu.
        for (char c : "29072005".toCharArray()) {
            press(c);
        }
        leave(17);
        waitFor("main menu", () -> GameState.current() == Menu.MAIN_MENU, 30000);
        openStory();
        waitFor("level list", () -> screen() == 4, 30000);
        assertTrue(((boolean[]) get("unlocked"))[0]);
        press('5');
        waitFor("play menu", () -> GameState.current() == Menu.PLAY_MENU, 30000);
    }

    /** The intro of a chain's first stage: its description, the chain's intro, the goal with its number. */
    static void assertStageIntro(int level, int goalText, String goal) throws Exception {
        waitFor("stage " + level + " intro", () -> screen() == 5 && is("showingDialog"), 30000);
        assertEquals(level, getInt("level"));
        String text = (String) get("dialogText");
        // The dialog text starts with the stage description (text 93 + level) and contains the
        // chain intro (90 + level) and the goal text with the number in it; for level 1 these are
        // 94 and 91 and goal text 86 with "1800".
        assertTrue(text.startsWith(Resources.text(93 + level)));
        assertTrue(text.contains(Resources.text(90 + level)));
        assertTrue(text.contains(Resources.text(goalText, new String[] { goal })));
    }

    static void openStory() throws Exception {
        choose(0);
        waitFor("play menu", () -> GameState.current() == Menu.PLAY_MENU);
        choose(0);
    }

    /** Waits for screen s, then presses fire until it (or play) is left, closing dialog pages first. */
    static void leave(int s) throws Exception {
        waitFor("screen " + s, () -> screen() == s, 60000);
        // Pressing stops as soon as the screen changes, a state change is pending or the main menu
        // shows; the counter stops the test after 300 presses.
        for (int i = 0; screen() == s && GameMIDlet.pendingState == -1 && GameState.current() != Menu.MAIN_MENU; i++) {
            assertTrue("stuck on screen " + s, i < 300);
            press('5');
        }
    }

    /** Holds right and plays until stage 0's goal is met, then ends the run with 0. */
    static void playToGoal() throws Exception {
        waitFor("play", () -> screen() == 2 && getInt("introTime") <= 0, 30000);
        hold('6');
        play(() -> is("goalMet"));
        assertTrue("goal met", is("goalMet"));
        release('6');
        press('0');
    }

    /** A second start in this JVM (built on a thread of its own, so the running MIDlet's context stays). */
    static Chase2D nextStart() throws Exception {
        Chase2D[] c = new Chase2D[1];
        synchronized (GameMIDlet.instance) {
            // The constructor runs on its own thread; the test then waits for it with join before
            // it uses c[0].
            Thread t = new Thread(() -> c[0] = new Chase2D());
            t.start();
            t.join();
            // The running game is put back as GameMIDlet.instance before init and loadProgress,
            // whatever the constructor left there.
            GameMIDlet.instance = game;
            c[0].init();
            c[0].loadProgress();
        }
        return c[0];
    }

    static void assertSameSave(Chase2D other) throws Exception {
        for (String n : SAVED) {
            // Wrapping each value in an Object[] lets deepToString print arrays of any depth by
            // their contents.
            assertEquals(n, Arrays.deepToString(new Object[] { get(n) }),
                    Arrays.deepToString(new Object[] { field(Chase2D.class, other, n) }));
        }
    }
}
