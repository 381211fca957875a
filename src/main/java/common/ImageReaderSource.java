/*
 * Abstracts an image reader: its surface takes frames, images are acquired latest or next, and a
 * listener runs on the given executor when one is ready.
 */
package common;

import android.view.Surface;

import camera.ImageAvailableListener;

import java.util.concurrent.Executor;

public interface ImageReaderSource {
    CameraImage acquireLatestImage();

    CameraImage acquireNextImage();

    void close();

    int getHeight();

    int getWidth();

    Surface getSurface();

    int getFormat();

    int getMaxImages();

    void setOnImageAvailableListener(ImageAvailableListener listener, Executor executor);

    void release();
}
