/*
 * Shortens a stack trace array in one of two ways chosen by mode. Mode 0 keeps limit frames taken
 * from the head and the tail; any other mode collapses back-to-back repeats of a frame block so
 * each block appears at most limit times in a row. When nothing is removed, the input array itself
 * is returned.
 */
package stacktrace;

import java.util.HashMap;

public class StackTraceFilter implements StackTraceProcessor {
    public final int mode;
    public final int limit;

    public StackTraceFilter(int limit, int mode) {
        this.mode = mode;
        this.limit = limit;
    }

    @Override
    public StackTraceElement[] filter(StackTraceElement[] stackTrace) {
        switch (mode) {
            case 0:
                int length = stackTrace.length;
                int maxLength = this.limit;
                // A trace no longer than limit comes back as the same array, not a copy; a limit
                // of 0 on a non-empty trace yields an empty array.
                if (length <= maxLength) {
                    return stackTrace;
                }
                // An odd limit gives the extra frame to the head. With limit 5 on 10 frames,
                // frames 0-2 and 8-9 are kept.
                int tail = maxLength / 2;
                int head = maxLength - tail;
                StackTraceElement[] stackTraceElements = new StackTraceElement[maxLength];
                System.arraycopy(stackTrace, 0, stackTraceElements, 0, head);
                System.arraycopy(stackTrace, stackTrace.length - tail, stackTraceElements, head, tail);
                return stackTraceElements;
            default:
                int maxRepeats = this.limit;
                // Maps each frame that starts a step to the index where it last did so; a second
                // sighting gives the candidate block length, index minus previousIndex.
                HashMap map = new HashMap();
                StackTraceElement[] buffer = new StackTraceElement[stackTrace.length];
                int count = 0;
                int repeats = 1;
                int lastIndex;
                // Example with limit 2 on A B A B A B: A and B are copied singly, the block A B at
                // index 2 is copied as the second occurrence, and the block at index 4 is skipped,
                // giving A B A B.
                for (int index = 0; index < stackTrace.length; index = lastIndex + 1) {
                    StackTraceElement stackTraceElement = stackTrace[index];
                    Integer previous = (Integer) map.get(stackTraceElement);
                    boolean repeated = false;
                    if (previous != null) {
                        int previousIndex = previous.intValue();
                        int distance = index - previousIndex;
                        // A candidate block is compared only if it fits wholly inside the array;
                        // all distance frames from previousIndex are then matched against those
                        // from index.
                        if (index + distance <= stackTrace.length) {
                            int offset = 0;
                            while (true) {
                                if (offset >= distance) {
                                    repeated = true;
                                    break;
                                } else if (!stackTrace[previousIndex + offset].equals(stackTrace[index + offset])) {
                                    break;
                                } else {
                                    offset++;
                                }
                            }
                        }
                    }
                    if (repeated) {
                        // a repeated block is kept at most maxRepeats times, further copies are skipped
                        int distance = index - previous.intValue();
                        if (repeats < maxRepeats) {
                            System.arraycopy(stackTrace, index, buffer, count, distance);
                            count += distance;
                            repeats++;
                        }
                        // The whole block is consumed whether it was copied or skipped, so the
                        // next step starts right after it.
                        lastIndex = (index + distance) - 1;
                    } else {
                        buffer[count] = stackTrace[index];
                        count++;
                        lastIndex = index;
                        // Any single non-repeated frame resets the run counter, so a later repeat
                        // of a block is counted afresh.
                        repeats = 1;
                    }
                    // Only the first frame of a block gets its index updated; the other frames in
                    // a consumed block keep their older indices.
                    map.put(stackTraceElement, index);
                }
                StackTraceElement[] trimmed = new StackTraceElement[count];
                System.arraycopy(buffer, 0, trimmed, 0, count);
                return count < stackTrace.length ? trimmed : stackTrace;
        }
    }
}
