package app.transform;

/**
 * Handed to CrashlyticsCallbacks.transform, which does not read it.
 */
public class TransformTarget {
}
