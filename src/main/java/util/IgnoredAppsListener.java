package util;

/**
 * Held by IgnoredAppsAdapter. IgnoredAppsPage implements it.
 */
public interface IgnoredAppsListener {
}
