import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The score tables, best first, each kept in a record store of its own ("scores0".."scores3"),
 * laid out by the game's tableLayout(): row t = {entries the table keeps, longest name kept}.
 */
public class ScoreTables {

    /** The state to return to when the tables view (state 2) is left. */
    public static int returnState;

    /**
     * Row t holds up to layout[t][0] rows of scores, best first; a null row is empty, and empty
     * rows only ever follow the filled ones.
     */
    private static int[][][] tableValues;
    private static String[][] tableNames;

    private static Game game() {
        return (Game) GameMIDlet.instance;
    }

    private static void load() {
        // The stores are read only once; after that, insert keeps these arrays and the store in
        // step.
        if (tableValues != null) {
            return;
        }
        int[][] layout = game().tableLayout();
        tableValues = new int[layout.length][][];
        tableNames = new String[layout.length][];
        for (int t = 0; t < layout.length; t++) {
            // The row count comes from the layout, not the store, so a store holding more rows
            // than the table keeps has the extra rows left unread.
            tableValues[t] = new int[layout[t][0]][];
            tableNames[t] = new String[layout[t][0]];
            // Any exception while reading leaves the remaining rows null, which count as empty;
            // rows already read stay.
            try {
                DataInputStream in = GameState.readStore("scores" + t);
                int rows = in.readByte();
                for (int row = 0; row < rows && row < tableValues[t].length; row++) {
                    tableValues[t][row] = new int[in.readByte()];
                    for (int v = 0; v < tableValues[t][row].length; v++) {
                        tableValues[t][row][v] = in.readInt();
                    }
                    tableNames[t][row] = in.readUTF();
                }
            } catch (Exception e) {
            }
            // Runs after every table, whether or not reading it succeeded.
            GameState.closeStore();
        }
    }

    /** Inserts a record into table t (best values[0] first) and keeps the table. */
    public static void insert(int t, int[] values, String name) {
        load();
        int[][] rows = tableValues[t];
        int at = 0;
        // Equal scores go after the ones already kept, so older entries keep their rank; the first
        // empty row ends the search.
        while (at < rows.length && rows[at] != null && rows[at][0] >= values[0]) {
            at++;
        }
        // In a full table, a score no better than every kept one is dropped and nothing is
        // written.
        if (at == rows.length) {
            return;
        }
        // Copies from the bottom up so no row is overwritten before it moves; the last row falls
        // off.
        for (int row = rows.length - 1; row > at; row--) {
            rows[row] = rows[row - 1];
            tableNames[t][row] = tableNames[t][row - 1];
        }
        int longest = game().tableLayout()[t][1];
        // A null name is stored as empty; with layout[t][1] = 8, a 10-character name keeps its
        // first 8.
        if (name == null) {
            name = "";
        } else if (name.length() > longest) {
            name = name.substring(0, longest);
        }
        // The caller's array is kept by reference, so the caller must not change it afterwards.
        rows[at] = values;
        tableNames[t][at] = name;
        try {
            DataOutputStream out = GameState.writeStore("scores" + t);
            // Only the filled rows from the top are written, in the format load reads: count byte,
            // then per row a value-count byte, the ints and a UTF name.
            int count = 0;
            while (count < rows.length && rows[count] != null) {
                count++;
            }
            // Counts are written as single bytes and read back signed, so the format holds at most
            // 127 rows and 127 values per row.
            out.writeByte(count);
            for (int row = 0; row < count; row++) {
                out.writeByte(rows[row].length);
                for (int v = 0; v < rows[row].length; v++) {
                    out.writeInt(rows[row][v]);
                }
                out.writeUTF(tableNames[t][row]);
            }
        } catch (Exception e) {
            // If writing fails, the table in memory still holds the new entry.
            e.printStackTrace();
        }
        GameState.closeStore();
    }

    /** Row row of table t; {0} for an empty row. */
    public static int[] row(int t, int row) {
        load();
        int[] values = tableValues[t][row];
        // An empty row comes back as a fresh {0}, so callers always get at least one value.
        return values != null ? values : new int[] { 0 };
    }

    /** The tables view: a page for each table, each value as the game shows it. */
    static void openTables() {
        load();
        StringBuffer text = new StringBuffer();
        for (int t = 0; t < tableValues.length; t++) {
            if (t > 0) {
                // In Java source "\\p" is the two characters \p, the page break that
                // TextBox.setText splits on.
                text.append("\\p");
            }
            // Each table's heading is text 49 + t.
            text.append(Resources.text(49 + t));
            for (int row = 0; row < tableValues[t].length && tableValues[t][row] != null; row++) {
                text.append('\n').append(row + 1).append(". ");
                for (int v = 0; v < tableValues[t][row].length; v++) {
                    text.append(game().scoreText(t, row, tableValues[t][row][v])).append(' ');
                }
                text.append(tableNames[t][row]);
            }
        }
        // Mode 1 is not the list mode, so the page shows wrapped text.
        TextBox.openPage(null, Resources.text(4), 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
        TextBox.setText(text.toString());
    }
}
