/*
 * Immutable image metadata: a transform matrix, a tag set and a timestamp, all set once in the
 * constructor.
 */
package imageinfo;

import android.graphics.Matrix;

import camera.Tags;

public final class BasicImageInfo {
    public final Matrix matrix;
    public final Tags tags;
    public final long timestamp;

    public BasicImageInfo(Matrix matrix, Tags tags, long timestamp) {
        this.matrix = matrix;
        this.tags = tags;
        this.timestamp = timestamp;
    }
}
