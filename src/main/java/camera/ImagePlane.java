/*
 * One plane of an image: its pixel bytes and the strides needed to step through them.
 */
package camera;

import java.nio.ByteBuffer;

public interface ImagePlane {
    int getRowStride();

    int getPixelStride();

    ByteBuffer getBuffer();
}
