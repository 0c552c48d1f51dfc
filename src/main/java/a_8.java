import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;

/**
 * The purchase: state 6 shows the offer with Yes/No; Yes asks the billing service at the MIDlet's
 * Billing-URL property, and only its answer "paid" makes the purchase paid.
 */
public class a_8 {

    /** The offer text. */
    public static String a_8;

    /** The state to return to. */
    public static int a;

    private static boolean paid;
    private static Command yes;
    private static Command no;

    /** True when the last purchase was paid. */
    public static boolean a() {
        return paid;
    }

    static void openOffer() {
        // Reset on every offer so an earlier payment never counts for a new one.
        paid = false;
        // Created only once, so SoftKeys finds the same objects when they are added again.
        if (yes == null) {
            yes = new Command(Resources.text(13), Command.OK, 1);
            no = new Command(Resources.text(14), Command.BACK, 1);
        }
        TextBox.openPage(null, Resources.text(19), 1, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
        TextBox.setText(a_8);
        SoftKeys.add(yes, null);
        SoftKeys.add(no, null);
    }

    /** A soft key on the offer: Yes buys, anything else declines. */
    static void answer(Command command) {
        // Short-circuit: buy() only runs for Yes, and any other command declines without a network
        // call. Either way, state a is requested next.
        paid = command == yes && buy();
        GameState.request(a);
    }

    private static boolean buy() {
        HttpConnection connection = null;
        InputStream in = null;
        try {
            // Any exception here or below, including one from a missing or unusable Billing-URL,
            // counts as not paid.
            connection = (HttpConnection) Connector.open(GameMIDlet.instance.getAppProperty("Billing-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            // Any response other than 200 is unpaid, and the body is never read.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                return false;
            }
            in = connection.openInputStream();
            StringBuffer answer = new StringBuffer();
            int c;
            // Reads at most 16 bytes, each taken as one char, so only a short answer can match.
            while ((c = in.read()) != -1 && answer.length() < 16) {
                answer.append((char) c);
            }
            // Surrounding whitespace is ignored; the match is case-sensitive.
            return answer.toString().trim().equals("paid");
        } catch (Exception e) {
            return false;
        } finally {
            // Close errors are ignored because the result is already decided.
            try {
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
