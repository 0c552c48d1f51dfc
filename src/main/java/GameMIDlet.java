/*
 * Runs the MIDlet's life cycle and one loop thread that, about every 40 ms, enters a requested
 * state, advances the current one and paints it into an off-screen image that a full-screen canvas
 * shows. GameState.request only sets pendingState, and the switch happens at the start of the next
 * frame, so a state never changes partway through a frame. Frames, key events and the life cycle
 * calls all synchronize on the MIDlet, so key handling never runs while a frame updates or paints.
 * The subclass supplies the hooks and must also implement Game, since the frame and key code cast
 * it to Game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: the MIDlet's life cycle, its full-screen canvas and the one loop thread that enters
 * states, updates and paints them. States 10, 13 and 15 are the game's (driven through Game); the
 * splash, the menus, the score tables (2) and the purchase (6) are engine pages.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {

    /** Screen width and height. */
    public static int screenWidth, screenHeight;

    /** The state asked for and not yet entered; -1 when none. */
    public static int pendingState = -1;

    /**
     * Set by the constructor so static menu code can reach the engine, for example to report a
     * sound change or to exit.
     */
    static GameMIDlet instance;

    private static final int SPLASH = 1;
    private static final int TABLES = 2;
    private static final int PURCHASE = 6;
    /**
     * Target frame length; run sleeps for whatever part of it the frame did not use.
     */
    private static final int FRAME_MILLIS = 40;

    private final Screen screen;
    /**
     * Each frame draws into this image; Screen.paint only copies it to the display.
     */
    private final Image buffer;
    private Command back;
    private Thread loop;
    private boolean running;
    private long startMillis;
    private long frameMillis;

    /**
     * The screen size is read after the canvas has asked for full-screen mode, and the buffer is
     * created once at that size.
     */
    protected GameMIDlet() {
        instance = this;
        screen = new Screen();
        screenWidth = screen.getWidth();
        screenHeight = screen.getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
    }

    protected abstract void init();

    protected abstract void loadProgress();

    protected abstract void saveProgress();

    protected abstract void loadSplash();

    protected abstract void freeSplash();

    /**
     * Returns false when the splash is over; the frame then frees it and asks for the main menu.
     */
    protected abstract boolean splashFrame(int dt, int now);

    protected abstract void paintSplash(Graphics g);

    protected abstract void resume();

    protected abstract void pause();

    protected abstract void soundChanged();

    protected abstract void menuFrame(int dt, int now);

    /**
     * Called only while GameState.needsRepaint is set, before the open list is painted over it.
     */
    protected abstract void paintBackground(Graphics g);

    /** Restarts the frame clock, so that the next frame's dt is about 0. */
    public final void restartClock() {
        frameMillis = System.currentTimeMillis();
    }

    protected synchronized void startApp() {
        // Only the first start sets everything up; a later startApp, after a pause, only resumes,
        // because the loop thread already exists.
        if (loop == null) {
            Display.getDisplay(this).setCurrent(screen);
            init();
            loadProgress();
            loadSplash();
            // The first frame enters the splash the same way it enters any other requested state.
            pendingState = SPLASH;
            startMillis = System.currentTimeMillis();
            // Without this, the first frame's dt would be measured from 0 and not from the start.
            restartClock();
            running = true;
            loop = new Thread(this);
            loop.start();
        } else {
            resume();
        }
    }

    protected synchronized void pauseApp() {
        pause();
    }

    protected synchronized void destroyApp(boolean unconditional) {
        // The loop ends at its next check of running; destroyApp waits for the same lock, so a
        // frame already under way finishes first.
        running = false;
        Sound.stop();
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // The frame holds the MIDlet's lock, so key events and life cycle calls wait until it
            // ends; running is checked again inside, in case destroyApp ran while the thread
            // slept.
            synchronized (this) {
                if (running) {
                    frame();
                }
            }
            // Sleeps for the rest of 40 ms, but at least 5 ms even when the frame overran: a 12 ms
            // frame sleeps 28 ms, and a 38 ms frame sleeps 5 ms.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    private static boolean isGameState(int state) {
        return state == 10 || state == 13 || state == 15;
    }

    private void frame() {
        long time = System.currentTimeMillis();
        // dt is the time since the previous frame and now is the time since startApp; both are cut
        // to int, so now wraps after about 24 days.
        int dt = (int) (time - frameMillis);
        int now = (int) (time - startMillis);
        frameMillis = time;
        // A requested state is entered before this frame's update, so the new state has the whole
        // frame.
        if (pendingState != -1) {
            enter();
        }
        int state = GameState.current();
        Game game = (Game) this;
        if (state == SPLASH) {
            if (!splashFrame(dt, now)) {
                freeSplash();
                GameState.request(Menu.MAIN_MENU);
            }
        } else if (isGameState(state)) {
            game.update(dt, now);
            // runPendingAction comes after the update, so an action that the update leaves pending
            // runs in the same frame.
            game.runPendingAction();
        } else {
            // Menu states keep the open list's page current before the subclass's menu frame runs.
            TextBox.turnPage(0);
            menuFrame(dt, now);
        }
        // a state that is being left paints nothing more
        if (pendingState != -1) {
            return;
        }
        Graphics g = buffer.getGraphics();
        if (state == SPLASH) {
            paintSplash(g);
        } else if (isGameState(state)) {
            game.paint(g, true);
        } else if (GameState.needsRepaint) {
            paintBackground(g);
            TextBox.paint(g);
            GameState.needsRepaint = false;
        }
        // Soft key labels are drawn on top of whatever the state painted, every frame.
        SoftKeys.paint(g, screenWidth, screenHeight);
        screen.repaint();
    }

    private void enter() {
        int state = pendingState;
        // Cleared first, so a request made while entering is kept for the next frame and not lost.
        pendingState = -1;
        GameState.previousState = GameState.currentState;
        GameState.currentState = state;
        // Each state starts with no soft keys and no text box; the cases below add their own.
        SoftKeys.removeAll();
        TextBox.close();
        switch (state) {
            case Menu.MAIN_MENU:
                Menu.openMainMenu(0);
                break;
            case Menu.PLAY_MENU:
                Menu.openPlayMenu();
                SoftKeys.add(backCommand(), null);
                break;
            case TABLES:
                ScoreTables.openTables();
                SoftKeys.add(backCommand(), null);
                break;
            case PURCHASE:
                a_8.openOffer();
                break;
            default:
                // The splash and any other number get only the reset above.
                if (isGameState(state)) {
                    ((Game) this).enterState();
                }
                break;
        }
        // Makes sure a menu page gets its first paint.
        GameState.needsRepaint = true;
    }

    private Command backCommand() {
        // Created once, on first use, and shared by the play menu and the score tables.
        if (back == null) {
            back = new Command(Resources.text(15), Command.BACK, 1);
        }
        return back;
    }

    private synchronized void key(int keyCode, boolean pressed) {
        int action = 0;
        try {
            // getGameAction may throw for a key code that has no action; such a key counts as
            // action 0.
            action = screen.getGameAction(keyCode);
        } catch (Exception e) {
        }
        int state = GameState.current();
        Game game = (Game) this;
        boolean softKey = keyCode == SoftKeys.LEFT_SOFT_KEY || keyCode == SoftKeys.RIGHT_SOFT_KEY;
        // On the splash every key goes straight to the game, releases included; in game states
        // every key except the two soft keys does.
        if (state == SPLASH || (isGameState(state) && !softKey)) {
            if (pressed) {
                game.keyPressed(keyCode, action);
            } else {
                game.keyReleased(keyCode, action);
            }
            return;
        }
        // Everywhere else only presses count.
        if (!pressed) {
            return;
        }
        // Only a soft key looks up a command; other keys carry none.
        Command command = softKey ? SoftKeys.commandOf(keyCode) : null;
        if (isGameState(state)) {
            if (command != null) {
                game.commandAction(command);
            }
        } else if (state == PURCHASE) {
            if (command != null) {
                a_8.answer(command);
            }
        } else if (state == TABLES) {
            // In the tables the right soft key always leaves; fire leaves only on the last page
            // and otherwise turns the page, so fire on page 1 of 3 moves to page 2.
            if (keyCode == SoftKeys.RIGHT_SOFT_KEY || (TextBox.isLastPage() && isFire(keyCode, action))) {
                GameState.request(ScoreTables.returnState);
            } else if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
                TextBox.turnPage(-1);
            } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN || isFire(keyCode, action)) {
                TextBox.turnPage(1);
            }
        } else if (isFire(keyCode, action)) {
            Menu.choose();
        } else if (keyCode == SoftKeys.RIGHT_SOFT_KEY && state == Menu.PLAY_MENU) {
            GameState.request(Menu.MAIN_MENU);
        } else {
            Menu.move(keyCode, action);
        }
    }

    private static boolean isFire(int keyCode, int action) {
        return keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE;
    }

    /** The full-screen canvas; the game paints into an off-screen buffer that it shows. */
    private final class Screen extends Canvas {

        Screen() {
            setFullScreenMode(true);
        }

        /**
         * Only copies the buffer; all drawing happens in the loop thread's frame.
         */
        protected void paint(Graphics g) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Key callbacks go through the synchronized key method, so they wait for any frame in
         * progress.
         */
        protected void keyPressed(int keyCode) {
            key(keyCode, true);
        }

        protected void keyReleased(int keyCode) {
            key(keyCode, false);
        }
    }
}
