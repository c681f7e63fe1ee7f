/*
 * Plain JUnit tests of StackTraceFilter(limit, mode): mode 0 trims a long trace to its two ends,
 * and other modes collapse repeated blocks. A trace that needs no change comes back as the same
 * array.
 */
package stacktrace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StackTraceFilterTest {

    // Mode 0 keeps the head and the tail up to the limit (the odd frame goes to the head).
    @Test
    public void modeZeroKeepsBothEnds() {
        StackTraceElement[] trace = frames("f0", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "f9");

        // With limit 5, the head gets 3 frames (f0 to f2) and the tail 2 (f8, f9), since the odd
        // frame goes to the head.
        assertArrayEquals(frames("f0", "f1", "f2", "f8", "f9"), new StackTraceFilter(5, 0).filter(trace));
        // A limit equal to the length, 10, returns the input array itself.
        assertSame(trace, new StackTraceFilter(10, 0).filter(trace));
    }

    // Other modes keep a back-to-back repeated block at most limit times.
    @Test
    public void otherModesCollapseRepeats() {
        StackTraceElement[] trace = frames("a", "b", "a", "b", "a", "b", "c");

        // The block "a b" occurs three times in a row; limit 2 keeps two copies and then c, and
        // limit 1 keeps one.
        assertArrayEquals(frames("a", "b", "a", "b", "c"), new StackTraceFilter(2, 1).filter(trace));
        assertArrayEquals(frames("a", "b", "c"), new StackTraceFilter(1, 1).filter(trace));
        StackTraceElement[] plain = frames("a", "b", "c");
        // A trace without repeats is returned as the same array.
        assertSame(plain, new StackTraceFilter(2, 1).filter(plain));
    }

    private static StackTraceElement[] frames(String... methods) {
        StackTraceElement[] frames = new StackTraceElement[methods.length];
        for (int i = 0; i < methods.length; i++) {
            // The frames differ only in method name, so the array equality checks depend on the
            // names alone.
            frames[i] = new StackTraceElement("C", methods[i], "C.java", 1);
        }
        return frames;
    }
}
