/*
 * Turns a resource that holds response data into a resource of its raw bytes.
 */
package app.image;

import app.options.Options;
import app.resource.Resource;
import app.response.ResponseData;

public interface ImageCallback {
    Resource<byte[]> wrapBufferBytes(Resource<ResponseData> resource, Options options);
}
