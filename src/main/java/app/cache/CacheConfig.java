/*
 * Immutable holder of two int limits, one for custom exception events and one for complete
 * sessions, both fixed at construction.
 */
package app.cache;

public class CacheConfig {
    public final int maxCustomExceptionEvents;
    public final int maxCompleteSessionsCount;

    public CacheConfig(int maxCustomExceptionEvents, int maxCompleteSessionsCount) {
        this.maxCustomExceptionEvents = maxCustomExceptionEvents;
        this.maxCompleteSessionsCount = maxCompleteSessionsCount;
    }
}
