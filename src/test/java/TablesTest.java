/*
 * Checks the score tables, the high scores page, the ranking figures, the unlock sequence and the
 * purchase path against the stub billing server. Tests run in name order and build on each other:
 * b's free runs fill tables 0 and 3, which c lists and d's purchase adds to. f resets the game.
 * Reads and writes of the tables are done under the game's lock, as best and fireUntil do, so they
 * do not clash with the game loop.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Score tables and their page, the ranking, the unlock sequence, the purchase. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TablesTest extends GameTestSupport {

    @BeforeClass
    public static void start() throws Exception {
        startAtMainMenu();
    }

    static int best(int t, int r) {
        synchronized (game) {
            return ScoreTables.row(t, r)[0];
        }
    }

    static boolean dialog() throws Exception {
        return is("showingDialog");
    }

    static Field tableValues() throws Exception {
        Field tables = ScoreTables.class.getDeclaredField("tableValues");
        tables.setAccessible(true);
        return tables;
    }

    static void fireUntil(Condition c) throws Exception {
        // Up to 600 checks, 100 ms apart, so about 60 s; the check and the fire key both happen
        // under the lock, so a state met on one pass is not changed by that pass's fire.
        for (int i = 0; i < 600; i++, pause(100))
            synchronized (game) {
                if (c.holds())
                    return;
                hold('5');
            }
        fail();
    }

    static void await(int s) throws Exception {
        waitFor("screen " + s, () -> screen() == s, 60000);
    }

    static void state(int s) throws Exception {
        waitFor("state " + s, () -> GameState.current() == s);
    }

    /**
     * The high scores screen keeps one String[] of lines for each page, in the static pages list.
     */
    static String[] page(int p) throws Exception {
        return (String[]) ((java.util.List) field(TextBox.class, null, "pages")).get(p);
    }

    static void intro(int entry) throws Exception {
        state(Menu.MAIN_MENU);
        choose(0);
        state(Menu.PLAY_MENU);
        choose(entry);
        waitFor("intro", () -> screen() == 5 && dialog());
        fireUntil(() -> !dialog());
    }

    /** Holds right and plays till the run ends or, in story, its goal is met. */
    static void play(boolean story) throws Exception {
        waitFor("play", () -> screen() == 2 && getInt("introTime") == 0);
        hold('6');
        play(() -> story && is("goalMet"));
        release('6');
    }

    /** Lit figures: 1 below 2000, then 2 + 8 per 5000 more, up to 10. */
    static void checkRanking() throws Exception {
        // The pause lets the ranking screen draw before the pixels are read.
        pause(300);
        int t = best(3, 0), n = 0;
        int[] p = new int[1];
        for (int i = 0; i < 10; i++) {
            synchronized (game) {
                ((Image) field(GameMIDlet.class, game, "buffer")).getRGB(p, 0, 1, i < 5 ? 13 + 30 * i : 30 * i - 122,
                        i < 5 ? 106 : 150, 1, 1);
            }
            // A figure counts as lit when its pixel has the lit colour, leaving alpha out.
            n += (p[0] & 0xFFFFFF) == 0x404040 ? 1 : 0;
        }
        // Below 2000 one figure is lit; for example a total of 4500 gives 2 + 2500 * 8 / 5000 = 6
        // lit, and from 7000 on the count stays at 10.
        assertEquals(t < 2000 ? 1 : Math.min(10, 2 + (t - 2000) * 8 / 5000), n);
        assertFalse(dialog());
    }

    @Test
    public void a_rankingWithoutTotalSaysSo() throws Exception {
        choose(1);
        waitFor("ranking", () -> screen() == 17 && dialog());
        assertEquals(Resources.text(69), get("dialogText"));
        fireUntil(() -> GameState.current() == Menu.MAIN_MENU);
    }

    static void toRanking() throws Exception {
        // Screen 10 follows the summary; its right soft key opens the ranking, screen 9.
        fireUntil(() -> screen() == 10);
        press(RIGHT_SOFT);
        await(9);
        checkRanking();
        fireUntil(() -> GameState.current() == Menu.MAIN_MENU);
    }

    @Test
    public void b_freeRunsFillTheTypeTableAndARecordReplacesTheBest() throws Exception {
        intro(1);
        await(8);
        // The first free run is not steered and its total goes into tables 0 and 3 as their best.
        int t1 = Arrays.stream((int[]) get("scores")).sum();
        assertArrayEquals(new int[] { t1, t1 }, new int[] { best(0, 0), best(3, 0) });
        toRanking();
        intro(1);
        await(2);
        // maxTotal, the record this run has to beat, is the first run's total.
        assertEquals(t1, getInt("maxTotal"));
        play(false);
        await(8);
        int t2 = Arrays.stream((int[]) get("scores")).sum();
        assertTrue((Boolean) get("maxReached") && t2 > t1);
        // Clearing the static cache makes row() read the tables again from the store, so the test
        // sees what was saved.
        tableValues().set(null, null); // as at a new start
        // The new record comes first in both tables and the first total moves down to row 1.
        assertArrayEquals(new int[] { t2, t1, t2, t1 }, new int[] { best(0, 0), best(0, 1), best(3, 0), best(3, 1) });
        toRanking();
    }

    @Test
    public void c_highScoresPageListsTheTablesAndReturns() throws Exception {
        state(Menu.MAIN_MENU);
        choose(2);
        state(2);
        // Page t starts with heading 49 + t, then numbered rows for as long as they hold a score
        // above 0 and the table has rows left; the page has no lines beyond those.
        for (int t = 0, r; t < 4; t++) {
            String[] ln = page(t);
            assertEquals(Resources.text(49 + t), ln[0]);
            for (r = 0; r < game.tableLayout()[t][0] && best(t, r) > 0; r++)
                assertEquals(r + 1 + ". " + game.scoreText(t, r, best(t, r)), ln[r + 1].trim());
            assertEquals(r + 1, ln.length);
        }
        press(RIGHT_SOFT);
        state(Menu.MAIN_MENU);
        choose(2);
        state(2);
        // Three fire presses stay on the high scores state, and the fourth returns to the main
        // menu.
        for (int i = 0; i < 3; i++)
            press('5');
        assertEquals(2, GameState.current());
        press('5');
        state(Menu.MAIN_MENU);
    }

    static void buy(int key, int back) throws Exception {
        press('5');
        waitFor("intro", () -> screen() == 12 && dialog());
        assertEquals(Resources.text(81), get("dialogText"));
        fireUntil(() -> GameState.current() == 6);
        assertEquals(Resources.text(84, new String[] { "" + best(3, 0) }), String.join(" ", page(0)));
        // The left soft key is labelled with text 13 and the right one with text 14.
        assertEquals(Resources.text(13) + Resources.text(14),
                SoftKeys.commandOf(LEFT_SOFT).getLabel() + SoftKeys.commandOf(RIGHT_SOFT).getLabel());
        press(key);
        waitFor("back", () -> GameState.current() == 13 && screen() == back);
    }

    static int[] bought(int dp, int dc) throws Exception {
        // Gives the change in purchases and coins and the best total of table 3 less the coins
        // added, so a paid coin that also raises that best leaves the third figure unchanged.
        return new int[] { BillingStub.purchases() - dp, getInt("coins") - dc, best(3, 0) - dc };
    }

    @Test
    public void d_purchaseAsksBillingAndAddsACoinOnlyWhenPaid() throws Exception {
        intro(0);
        play(true);
        press('0');
        await(6);
        fireUntil(() -> screen() == 4);
        // Entry 3 of the level list leads to the purchase.
        while (getInt("selected") != 3)
            press('8');
        int[] was = bought(0, 0);
        buy(LEFT_SOFT, 4);
        // The left key asks billing once; the answer is unpaid, so coins and the best stay as they
        // were.
        assertArrayEquals(was, bought(1, 0));
        buy(RIGHT_SOFT, 4);
        // The right key does not ask billing, so the count of purchases is still one.
        assertArrayEquals(was, bought(1, 0));
        BillingStub.payNext();
        buy(LEFT_SOFT, 13);
        assertEquals(Resources.text(83), get("dialogText"));
        // After payNext the second request is paid: text 83 shows and one coin is added, which
        // also raises table 3's best by 1.
        assertArrayEquals(was, bought(2, 1));
        fireUntil(() -> screen() == 9);
        checkRanking();
    }

    @Test
    public void e_tablesKeepBestFirstCutNamesAndDropLowRows() throws Exception {
        synchronized (game) {
            assertArrayEquals(new int[] { 0 }, ScoreTables.row(2, 4));
            // Seven values, in no order, go into table 2, which was empty.
            for (int v : new int[] { 30, 10, 50, 20, 40, 60, 5 })
                ScoreTables.insert(2, new int[] { v }, "Runner" + v);
            String[] names = ((String[][]) field(ScoreTables.class, null, "tableNames"))[2];
            for (int r = 0; r < game.tableLayout()[2][0]; r++) {
                assertEquals(60 - 10 * r, ScoreTables.row(2, r)[0]);
                // Names come back cut to seven characters, so "Runner60" reads "Runner6"; rows run
                // from 60 downward and the lowest values are dropped.
                assertEquals("Runner" + (6 - r), names[r]);
            }
        }
    }

    @Test
    public void f_unlockSequenceOpensAllAndStopsSaving() throws Exception {
        synchronized (game) {
            GameState.request(Menu.MAIN_MENU);
        }
        state(Menu.MAIN_MENU);
        choose(1);
        await(17);
        checkRanking();
        for (char c : "29072005".toCharArray())
            press(c);
        waitFor("unlocked", () -> dialog() && Resources.text(70).equals(get("dialogText")));
        assertFalse(Arrays.toString((boolean[]) get("unlocked")).contains("false"));
        // After unlocking, each chain's progress equals the length of its path and the stats equal
        // the starting stats.
        assertArrayEquals(Arrays.stream((int[][]) get("paths")).mapToInt(a -> a.length).toArray(), (int[]) get("progress"));
        assertArrayEquals((int[][]) get("startStats"), (int[][]) get("stats"));
        fireUntil(() -> GameState.current() == Menu.MAIN_MENU);
        byte[] was = RecordStore.openRecordStore("gamedata", false).getRecord(1);
        choose(4);
        waitFor("reset", () -> ((int[]) get("progress"))[0] == 0);
        // The stored record is the same after the reset as before it, so the reset saved nothing.
        assertArrayEquals(was, RecordStore.openRecordStore("gamedata", false).getRecord(1));
        game.loadProgress(); // loads as a new start does
        assertEquals(0, ((int[]) get("progress"))[0]);
    }
}
