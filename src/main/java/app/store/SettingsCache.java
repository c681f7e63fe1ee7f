package app.store;

/**
 * Handed to parseSettings, which only requires it to be non-null when no expires_at is given.
 */
public class SettingsCache {
}
