package app.blocker;

/**
 * A notification's priority (before Android 8) and its channel's importance (from Android 8).
 * In every constant the second value is the first plus three, e.g. MAX pairs 2 with 5.
 */
public enum Priority {
    MAX(2,5),
    HIGH(1,4),
    DEFAULT(0,3),
    LOW(-1,2),
    MIN(-2,1);

    private final int priority;
    private final int importance;

    Priority(int priority, int importance) {
        this.priority = priority;
        this.importance = importance;
    }

    public int getImportance() {
        return importance;
    }

    public int getPriority() {
        return priority;
    }
}
