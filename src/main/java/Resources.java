/*
 * Loads resources by number from the application jar: images, binary data streams, and the lines
 * of a UTF-8 text file that is read once and kept. A text id outside the lines read gives an empty
 * string, and an image that cannot be loaded gives null.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources by id: images /img/id.png, data /dat/id.bin, and the texts of /text.txt (line N is
 * text N; %0, %1... are the places of a text's parameters).
 */
public class Resources {

    /**
     * Filled by the first text call and kept after that.
     */
    private static String[] texts;

    public static Image image(int id) {
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream data(int id) {
        return new DataInputStream(Resources.class.getResourceAsStream("/dat/" + id + ".bin"));
    }

    public static String text(int id) {
        if (texts == null) {
            texts = readTexts();
        }
        // An id out of range gives an empty string and not an exception; so does every id when the
        // file could not be read.
        if (id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    /**
     * Each %i is replaced once, at its first place, in the text as changed so far. With text
     * "Round %0 of %1" and params {3, 5} the result is "Round 3 of 5"; a second %0 would stay as
     * it is.
     */
    public static String text(int id, String[] params) {
        StringBuffer text = new StringBuffer(text(id));
        for (int i = 0; i < params.length; i++) {
            String place = "%" + i;
            String current = text.toString();
            int at = current.indexOf(place);
            if (at >= 0) {
                text.delete(at, at + place.length());
                text.insert(at, params[i]);
            }
        }
        return text.toString();
    }

    private static String[] readTexts() {
        Vector lines = new Vector();
        try {
            InputStream in = Resources.class.getResourceAsStream("/text.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            // Splits on \n and drops \r, so LF and CRLF files give the same lines.
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // The text after the last newline is kept as a line, so a file that ends in a newline
            // gets an empty last line.
            lines.addElement(line.toString());
            reader.close();
        } catch (Exception e) {
        }
        // If reading fails, the lines read up to that point are still used.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
