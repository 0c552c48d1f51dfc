import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode (one per test class, in a JVM of its own),
 * with the billing stand-in on this machine, and drives it by keys as a player would.
 */
public abstract class GameTestSupport {

    static final int LEFT_SOFT = SoftKeys.LEFT_SOFT_KEY;
    static final int RIGHT_SOFT = SoftKeys.RIGHT_SOFT_KEY;

    static Chase2D game;

    /** Starts the game and waits on its splash. */
    static void startGame() throws Exception {
        // Port 0 lets the system pick a free port; the JAD written below points the game at it.
        int port = BillingStub.start(0).getAddress().getPort();
        File jad = File.createTempFile("chase2d", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // JAD "name: value" form, which the game reads through getAppProperty.
            out.write("Billing-URL: http://localhost:" + port + "/purchase\n");
        }
        // The system class loader lets the tests' static and reflective access reach the very
        // classes the game runs.
        Headless.main(new String[] { "--usesystemclassloader", "Chase2D", "--propertiesjad", jad.getPath() });
        waitFor("the splash", () -> GameState.current() == 1);
        game = (Chase2D) GameMIDlet.instance;
    }

    /** Starts the game and skips the splash to the main menu. */
    static void startAtMainMenu() throws Exception {
        startGame();
        press('5');
        // Waiting for sound 22 between the presses keeps both presses from landing on the splash.
        waitFor("the menu music", () -> Sound.playingId == 22);
        press('5');
        waitFor("the main menu", () -> GameState.current() == Menu.MAIN_MENU);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The condition is checked while holding the MIDlet's monitor; before the MIDlet
            // exists, the class object is locked instead.
            synchronized (GameMIDlet.instance != null ? (Object) GameMIDlet.instance : GameTestSupport.class) {
                if (condition.holds()) {
                    return;
                }
            }
            // The deadline is checked after the condition, so a condition that holds at the last
            // poll still passes; polling is every 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    private static void key(String method, int code) throws Exception {
        Canvas canvas = (Canvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
        // The handlers are protected on Canvas; the reflective call still dispatches to the game's
        // override and skips the emulator's key input.
        Method handler = Canvas.class.getDeclaredMethod(method, int.class);
        handler.setAccessible(true);
        handler.invoke(canvas, code);
    }

    static void hold(int code) throws Exception {
        key("keyPressed", code);
    }

    static void release(int code) throws Exception {
        key("keyReleased", code);
    }

    /** Presses and releases a key, then lets two frames pass. */
    static void press(int code) throws Exception {
        hold(code);
        release(code);
        pause(100);
    }

    /** A field of the game, as the game holds it. */
    static Object get(String name) throws Exception {
        Field field = Chase2D.class.getDeclaredField(name);
        field.setAccessible(true);
        synchronized (GameMIDlet.instance) {
            return field.get(game);
        }
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** A private field of owner (null for a static one). */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Takes no lock of its own; in play it runs inside the MIDlet's monitor.
        return field.get(owner);
    }

    /** A field of the run being played. */
    static Object runField(String name) throws Exception {
        return field(Run.class, get("session"), name);
    }

    static int runInt(String name) throws Exception {
        return ((Integer) runField(name)).intValue();
    }

    /**
     * Plays the run as a player would, jumping ('2') hurdles and high objects about 0.3 s ahead,
     * until done holds or the run is over.
     */
    static void play(Condition done) throws Exception {
        // Running out of time ends play quietly; the caller's next checks decide whether that
        // fails.
        long end = System.currentTimeMillis() + 45000;
        while (System.currentTimeMillis() < end) {
            boolean jump = false;
            synchronized (GameMIDlet.instance) {
                if (screen() != 2 || done.holds()) {
                    return;
                }
                int[] kind = (int[]) runField("objectKind");
                int[] x = (int[]) runField("objectX");
                int[] height = (int[]) runField("objectHeight");
                boolean[] used = (boolean[]) runField("objectUsed");
                // The position is kept in thousandths of objectX units.
                int position = runInt("position") / 1000;
                for (int i = 0; i < kind.length; i++) {
                    int ahead = x[i] - position;
                    // Jumps only from the ground, for objects not yet used, of kind 3 or taller
                    // than 20. Example: ahead 40 at speed 25600 gives 40 * 128000 / 25600 = 200,
                    // under 300.
                    jump |= runInt("height") == 0 && !used[i] && (kind[i] == 3 || height[i] > 20) && ahead > 0
                            && ahead * 128000L / runInt("speed") < 300;
                }
            }
            if (jump) {
                // The key is sent after the monitor is released.
                hold('2');
                release('2');
            }
            Thread.sleep(10);
        }
    }

    static int screen() throws Exception {
        return getInt("screen");
    }

    /** Chooses entry index in the open menu by keys (down from the top), then fires. */
    static void choose(int index) throws Exception {
        // Presses down until the entry is selected, failing after 9 presses; down wraps from the
        // last entry to the first.
        for (int presses = 0; GameState.selection != index; presses++) {
            if (presses > 8) {
                throw new AssertionError("no menu entry " + index);
            }
            press('8');
        }
        press('5');
    }
}
