/*
 * Takes a stack trace and returns a filtered array of its elements.
 */
package stacktrace;

public interface StackTraceProcessor {
    StackTraceElement[] filter(StackTraceElement[] stackTrace);
}
