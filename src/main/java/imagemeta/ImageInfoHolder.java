/*
 * Wraps BasicImageInfo; getTimestamp reads the wrapped info's field directly, so info must not be
 * null.
 */
package imagemeta;

import imageinfo.BasicImageInfo;

public final class ImageInfoHolder {
    public final BasicImageInfo info;

    public ImageInfoHolder(BasicImageInfo info) {
        this.info = info;
    }

    public long getTimestamp() {
        return info.timestamp;
    }
}
