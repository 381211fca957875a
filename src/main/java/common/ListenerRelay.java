/*
 * Adapts one image-available callback into another, replacing the reader that reported with the
 * stored owner.
 */
package common;

import camera.ImageAvailableListener;

/** Kind 3 tells the listener that the owner, rather than the reader that fired, has an image. */
public final class ListenerRelay implements ImageAvailableListener {
    public final int kind;
    public final Object owner;
    public final Object listener;

    public ListenerRelay(int kind, Object owner, Object listener) {
        this.kind = kind;
        this.owner = owner;
        this.listener = listener;
    }

    /**
     * The reader argument is dropped, and each cast throws ClassCastException at call time if
     * owner or listener has another type.
     */
    @Override
    public void onImageAvailable(ImageReaderSource reader) {
        ((ImageAvailableListener) listener).onImageAvailable((ImageReaderSource) owner);
    }
}
