import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The engine's states, the values the game and its menus share, and the record store helpers.
 */
public class GameState {

    /** The entry selected in the open list. */
    public static int selection;

    /** A repaint is requested. */
    public static boolean needsRepaint;

    /**
     * -1 until the first state is entered.
     */
    static int currentState = -1;
    static int previousState = -1;

    // 3 sound (0 on, 1 off), 5, 8 play entered again, 10 story mode, 11 free play choice
    private static int[] values = new int[16];

    private static RecordStore openStore;
    private static ByteArrayOutputStream pendingRecord;

    public static int current() {
        return currentState;
    }

    public static int previous() {
        return previousState;
    }

    /** Asks for state s; it is entered at the start of the next frame. */
    public static void request(int s) {
        // A second request before the next frame replaces the first, so only the last one is
        // entered.
        GameMIDlet.pendingState = s;
    }

    public static int value(int id) {
        return values[id];
    }

    public static void setValue(int id, int value) {
        values[id] = value;
    }

    /** Opens record store name and reads its record; throws when there is none. */
    public static DataInputStream readStore(String name) throws Exception {
        closeStore();
        // Throws when the store doesn't exist. The whole record is read into memory, and the store
        // stays open until the next closeStore().
        openStore = RecordStore.openRecordStore(name, false);
        return new DataInputStream(new ByteArrayInputStream(openStore.getRecord(1)));
    }

    /** A stream whose bytes become record store name's record at closeStore(). */
    public static DataOutputStream writeStore(String name) throws Exception {
        // Closing first commits any earlier write that is still pending.
        closeStore();
        openStore = RecordStore.openRecordStore(name, true);
        pendingRecord = new ByteArrayOutputStream();
        return new DataOutputStream(pendingRecord);
    }

    /** Writes what was written to the open store, then closes it. */
    public static void closeStore() {
        try {
            if (pendingRecord != null) {
                byte[] data = pendingRecord.toByteArray();
                // The first write adds the record; later writes replace record 1.
                if (openStore.getNumRecords() == 0) {
                    openStore.addRecord(data, 0, data.length);
                } else {
                    openStore.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
            // A failed write is only printed. The store is still closed and the bytes are dropped.
            e.printStackTrace();
        }
        try {
            if (openStore != null) {
                openStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Cleared so that a second close does nothing.
        openStore = null;
        pendingRecord = null;
    }
}
