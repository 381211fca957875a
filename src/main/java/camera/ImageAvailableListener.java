/*
 * A callback told when a reader has an image ready to acquire.
 */
package camera;

import common.ImageReaderSource;

public interface ImageAvailableListener {
    void onImageAvailable(ImageReaderSource reader);
}
