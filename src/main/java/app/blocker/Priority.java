package app.blocker;

/**
 * In every constant the second value is the first plus three, e.g. MAX pairs 2 with 5.
 */
public enum Priority {
    MAX(2,5),
    HIGH(1,4),
    DEFAULT(0,3),
    LOW(-1,2),
    MIN(-2,1);

    private final int lower24;
    private final int higher24;

    Priority(int lower24, int higher24) {
        this.lower24 = lower24;
        this.higher24 = higher24;
    }

    public int getAboveAnd24() {
        return higher24;
    }

    public int getBelow24() {
        return lower24;
    }
}
