/*
 * Decorates a camera image with its own size and info, while passing close through to the wrapped
 * image.
 */
package common;

import android.util.Size;

import imagemeta.ImageInfoHolder;

/** A camera image with a size and info of its own; closing it closes the wrapped image. */
public final class SettableImage implements CameraImage {
    public final CameraImage image;
    private final Size size;
    private final ImageInfoHolder info;

    public SettableImage(CameraImage image, Size size, ImageInfoHolder info) {
        this.image = image;
        this.size = size;
        this.info = info;
    }

    @Override
    public int getWidth() {
        // Width and height come from the given size, not from the wrapped image, so they may
        // differ from its pixels.
        return size.getWidth();
    }

    @Override
    public int getHeight() {
        return size.getHeight();
    }

    @Override
    public ImageInfoHolder getInfo() {
        return info;
    }

    @Override
    public void close() {
        image.close();
    }
}
