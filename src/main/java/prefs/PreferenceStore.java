/*
 * Thin wrapper over one SharedPreferences file, opened again for each instance. Every write uses
 * apply, so readers see it at once while the disk write happens later. Lists are flattened into a
 * single string and rebuilt by splitting it. Objects go through a fresh Gson instance on each
 * call.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's "<package>_preferences" file. Lists are stored as one string joined with the
 * separator that EventStore, RunningService and IgnoredAppReceiver split on; objects as Gson JSON.
 */
public class PreferenceStore {
    private static final String SEPARATOR = "‚‗‚";

    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public ArrayList<String> getList(String key) {
        // Each stored part becomes one element, so an item that itself contains the separator
        // reads back as several items. The result is a new ArrayList that the caller may change.
        return new ArrayList<>(Arrays.asList(TextUtils.split(preferences.getString(key, ""), SEPARATOR)));
    }

    /**
     * Each part is parsed with Gson as the given type.
     */
    public ArrayList<Object> getList(String key, Class<?> type) {
        Gson gson = new Gson();
        ArrayList<Object> list = new ArrayList<>();
        for (String part : getList(key)) {
            // A Gson parse failure on any part throws out of the whole call, and no partial list
            // is returned.
            list.add(gson.fromJson(part, type));
        }
        return list;
    }

    /**
     * Strings are stored as they are, other objects as Gson JSON.
     */
    public void putList(String key, List<?> list) {
        Gson gson = new Gson();
        ArrayList<String> parts = new ArrayList<>();
        for (Object item : list) {
            // Strings skip Gson so the plain getList can read them back unchanged. Run through
            // toJson, the string a would be stored as "a", with the quotes.
            parts.add(item instanceof String ? (String) item : gson.toJson(item));
        }
        preferences.edit().putString(key, TextUtils.join(SEPARATOR, parts)).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public Object getObject(String key, Class<?> type) {
        return new Gson().fromJson(preferences.getString(key, ""), type);
    }

    public void putObject(String key, Object value) {
        preferences.edit().putString(key, new Gson().toJson(value)).apply();
    }
}
