/*
 * Immutable result of parsing settings that bundles app settings, cache limits and feature flags
 * with the version and the cache duration. expiresAtMillis is either the given expires_at or now
 * plus cacheDuration seconds. As the tests trace, a cache_duration of 60 gives an expiry 60000 ms
 * ahead.
 */
package app.settings.model;

import app.cache.CacheConfig;

/**
 * Parsed settings. expiresAtMillis is a wall-clock time in milliseconds.
 */
public class SettingsModel {
    public final long expiresAtMillis;
    public final AppSettings appSettings;
    public final CacheConfig cacheConfig;
    public final FeatureSettings featureSettings;
    public final int settingsVersion;
    public final int cacheDuration;

    public SettingsModel(long expiresAtMillis, AppSettings appSettings, CacheConfig cacheConfig, FeatureSettings featureSettings,
                         int settingsVersion, int cacheDuration) {
        this.expiresAtMillis = expiresAtMillis;
        this.appSettings = appSettings;
        this.cacheConfig = cacheConfig;
        this.featureSettings = featureSettings;
        this.settingsVersion = settingsVersion;
        this.cacheDuration = cacheDuration;
    }
}
