import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The soft key commands: OK-type commands sit on the left soft key, BACK-type on the right one.
 */
public class SoftKeys {

    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;
    /**
     * The height of the bottom band, in pixels; images are centred 7 px above the bottom edge.
     */
    private static final int BAND = 14;

    /**
     * These vectors run in parallel: the image at index i belongs to the command at index i, so
     * both must always change together.
     */
    private static Vector commands = new Vector();
    private static Vector images = new Vector();

    /** Removes a command. */
    public static void remove(Command command) {
        int at = commands.indexOf(command);
        if (at >= 0) {
            commands.removeElementAt(at);
            images.removeElementAt(at);
        }
    }

    /** Adds a command, shown by its image, or by its label when it has none. */
    public static void add(Command command, Image image) {
        // Removing the command first means adding it again replaces its image instead of listing
        // it twice.
        remove(command);
        commands.addElement(command);
        images.addElement(image);
    }

    static void removeAll() {
        commands.removeAllElements();
        images.removeAllElements();
    }

    private static boolean onLeft(Command command) {
        int type = command.getCommandType();
        // Every other command type (BACK, CANCEL, EXIT, STOP, HELP) goes on the right soft key.
        return type == Command.OK || type == Command.ITEM || type == Command.SCREEN;
    }

    /** The command on soft key keyCode, null when it has none. */
    static Command commandOf(int keyCode) {
        // The first command added for a side wins. Any key code other than LEFT_SOFT_KEY is
        // matched against the right side.
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (onLeft(command) == (keyCode == LEFT_SOFT_KEY)) {
                return command;
            }
        }
        return null;
    }

    /** Paints each command in its bottom corner. */
    static void paint(Graphics g, int width, int height) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Resets the clip to the whole area so the keys are not cut off by a clip that earlier
        // painting left behind.
        g.setClip(0, 0, width, height);
        g.setFont(font);
        g.setColor(0x000000);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            Image image = (Image) images.elementAt(i);
            boolean left = onLeft(command);
            // Two commands on the same side are drawn over each other.
            int x = left ? 2 : width - 2;
            int anchor = left ? Graphics.LEFT : Graphics.RIGHT;
            if (image != null) {
                g.drawImage(image, x, height - (BAND >> 1), anchor | Graphics.VCENTER);
            } else {
                g.drawString(command.getLabel(), x, height - 1, anchor | Graphics.BOTTOM);
            }
        }
    }
}
