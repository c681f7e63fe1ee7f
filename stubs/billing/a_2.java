/*
 * Logs through android.util.Log and reads the code and message from an answer Bundle.
 */
package billing;

import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Play Billing's logging and response Bundle helper.
 */
public class a_2 {
    public static void a(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.w(tag, msg);
    }

    // the response code of a store answer; an answer without one means OK, no answer means ERROR (6)
    public static int d(Bundle bundle, String tag) {
        return bundle == null ? 6 : bundle.getInt("RESPONSE_CODE", 0);
    }

    public static String e(Bundle bundle, String tag) {
        return bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "");
    }
}
