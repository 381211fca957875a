/*
 * A closable image with a size and a metadata holder.
 */
package common;

import imagemeta.ImageInfoHolder;

public interface CameraImage {
    int getWidth();

    int getHeight();

    ImageInfoHolder getInfo();

    void close();
}
