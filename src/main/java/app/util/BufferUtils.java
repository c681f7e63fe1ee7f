/*
 * Buffer helpers: a process-wide atomic slot that holds one byte array, and ArrayView, an
 * immutable record of an array with an offset and limit into it.
 */
package app.util;

import java.util.concurrent.atomic.AtomicReference;

public class BufferUtils {
    public static final AtomicReference<byte[]> cache = new AtomicReference<>();

    /**
     * A byte array with the offset and limit of a buffer over it.
     */
    public static class ArrayView {
        public final byte[] data;
        public final int offset;
        public final int limit;

        public ArrayView(byte[] data, int offset, int limit) {
            this.data = data;
            this.offset = offset;
            this.limit = limit;
        }
    }
}
