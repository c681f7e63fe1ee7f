/*
 * Wrapper chain that ends in a ByteBuffer: ResponseData holds a Payload, which holds a Content,
 * which holds a Source. Every level only stores the reference it is given. The buffer's position
 * and limit are therefore shared with anyone else who holds it.
 */
package app.response;

import java.nio.ByteBuffer;

/**
 * Holds a ByteBuffer, read as payload.data.data.getData().
 */
public class ResponseData {
    public final Payload payload;

    public ResponseData(Payload payload) {
        this.payload = payload;
    }

    public static class Payload {
        public final Content data;

        public Payload(Content data) {
            this.data = data;
        }
    }

    public static class Content {
        public final Source data;

        public Content(Source data) {
            this.data = data;
        }
    }

    public static class Source {
        public final ByteBuffer buffer;

        public Source(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer getData() {
            return buffer;
        }
    }
}
