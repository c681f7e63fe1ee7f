/*
 * Derives protection flags from the stored preferences and the pro status. Toggle mode needs both
 * a pro subscription and auto protection switched on.
 */
package state;

import android.content.Context;

import com.garbeto.microblocker.SubscriptionActivity;

import prefs.PreferenceStore;
import prefs.ProtectionPrefs;

public class ProtectionState {
    /**
     * Whether the user has protection switched on.
     */
    public static boolean isEnabled(Context context) {
        // Stays false until the protection key has been stored.
        return new PreferenceStore(context).preferences.getBoolean("protection", false);
    }

    /**
     * A tap on the status notification lifts and restores protection (pro auto protection).
     */
    public static boolean isToggleMode(Context context) {
        return SubscriptionActivity.isPro(context) && ProtectionPrefs.isAutoProtectionOn(context);
    }
}
