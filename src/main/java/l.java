import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The engine's states, the values the game and its menus share, and the record store helpers.
 */
public class l {

    /** The entry selected in the open list. */
    public static int a;

    /** A repaint is requested. */
    public static boolean a_3;

    static int currentState = -1;
    static int previousState = -1;

    // 3 sound (0 on, 1 off), 5, 8 play entered again, 10 story mode, 11 free play choice
    private static int[] values = new int[16];

    private static RecordStore openStore;
    private static ByteArrayOutputStream pendingRecord;

    public static int a() {
        return currentState;
    }

    public static int b() {
        return previousState;
    }

    /** Asks for state s; it is entered at the start of the next frame. */
    public static void b_3(int s) {
        GameMIDlet.a_10 = s;
    }

    public static int a(int id) {
        return values[id];
    }

    public static void a(int id, int value) {
        values[id] = value;
    }

    /** Opens record store name and reads its record; throws when there is none. */
    public static DataInputStream a(String name) throws Exception {
        a_5();
        openStore = RecordStore.openRecordStore(name, false);
        return new DataInputStream(new ByteArrayInputStream(openStore.getRecord(1)));
    }

    /** A stream whose bytes become record store name's record at a_5(). */
    public static DataOutputStream a_4(String name) throws Exception {
        a_5();
        openStore = RecordStore.openRecordStore(name, true);
        pendingRecord = new ByteArrayOutputStream();
        return new DataOutputStream(pendingRecord);
    }

    /** Writes what was written to the open store, then closes it. */
    public static void a_5() {
        try {
            if (pendingRecord != null) {
                byte[] data = pendingRecord.toByteArray();
                if (openStore.getNumRecords() == 0) {
                    openStore.addRecord(data, 0, data.length);
                } else {
                    openStore.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (openStore != null) {
                openStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        openStore = null;
        pendingRecord = null;
    }
}
