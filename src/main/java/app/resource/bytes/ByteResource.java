/*
 * Resource over a byte array: get returns the very array reference that the constructor was given.
 */
package app.resource.bytes;

import app.resource.Resource;

public class ByteResource implements Resource<byte[]> {
    public final byte[] bytes;

    public ByteResource(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte[] get() {
        return bytes;
    }
}
