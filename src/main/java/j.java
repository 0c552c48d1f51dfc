import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What the engine (GameMIDlet) calls on the game in its game states.
 */
public interface j {

    /** A game state was entered. */
    void i();

    /** Runs the action the game left pending; called each frame after the update. */
    void j();

    /** A frame's update: dt milliseconds since the last frame, now the running clock. */
    void a(int dt, int now);

    void a(Graphics g, boolean full);

    /** A key was pressed: its key code and game action. */
    void b(int keyCode, int gameAction);

    /** A key was released. */
    void c(int keyCode, int gameAction);

    /** A soft key command fired. */
    void a(Command command);

    /** The score tables' layout: row t = {entries the table keeps, longest name kept}. */
    int[][] a_4();

    /** A score value of a table row as it is shown. */
    String a(int table, int row, int value);
}
