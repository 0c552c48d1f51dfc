import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the engine (GameMIDlet) calls on the game in its game states.
 */
public interface Game {

    /** A game state was entered. */
    void enterState();

    /** Runs the action the game left pending; called each frame after the update. */
    void runPendingAction();

    /** A frame's update: dt milliseconds since the last frame, now the running clock. */
    void update(int dt, int now);

    /**
     * Paints a frame into g. The engine always passes full as true.
     */
    void paint(Graphics g, boolean full);

    /** A key was pressed: its key code and game action. */
    void keyPressed(int keyCode, int gameAction);

    /** A key was released. */
    void keyReleased(int keyCode, int gameAction);

    /** A soft key command fired. */
    void commandAction(Command command);

    /** The score tables' layout: row t = {entries the table keeps, longest name kept}. */
    int[][] tableLayout();

    /** A score value of a table row as it is shown. */
    String scoreText(int table, int row, int value);
}
