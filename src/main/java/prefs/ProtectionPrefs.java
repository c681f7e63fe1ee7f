/*
 * Static readers for protection-related booleans. Each call opens a new PreferenceStore on the
 * same preferences file, so every read sees the latest write.
 */
package prefs;

import android.content.Context;

/**
 * Settings read by name through PreferenceStore.
 */
public class ProtectionPrefs {
    /**
     * Auto-protection unlock times in minutes, picked by the buttons min5 to min60. The default is
     * index 1.
     */
    public static final Integer[] AUTO_TIMES = {5, 10, 15, 30, 60};

    /**
     * Gives false when the key has never been written.
     */
    public static boolean isAutoProtectionOn(Context context) {
        return new PreferenceStore(context).preferences.getBoolean("auto_protection", false);
    }

    public static boolean isRealTimeOn(Context context) {
        return new PreferenceStore(context).preferences.getBoolean("real_time", false);
    }

    /**
     * On by default, like the boot receiver component.
     */
    public static boolean isBootEnabled(Context context) {
        // Unlike the other two readers, this one gives true until the user stores false.
        return new PreferenceStore(context).preferences.getBoolean("device_boot", true);
    }
}
