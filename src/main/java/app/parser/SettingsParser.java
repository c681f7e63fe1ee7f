/*
 * Turns a settings JSON object into a SettingsModel, and lets JSON errors reach the caller as
 * JSONException.
 */
package app.parser;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.model.SettingsModel;
import app.store.SettingsCache;

public interface SettingsParser {
    SettingsModel parseSettings(SettingsCache settingsCache, JSONObject json) throws JSONException;
}
