/*
 * A value object holding a size, a rect and an int, compared by all three.
 */
package common;

import android.graphics.Rect;
import android.util.Size;

import java.util.Objects;

public final class ResolutionValue {
    public final Size size;
    public final Rect rect;
    public final int value;

    public ResolutionValue(Size size, Rect rect, int value) {
        this.size = size;
        this.rect = rect;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResolutionValue)) {
            return false;
        }
        ResolutionValue other = (ResolutionValue) obj;
        // Objects.equals lets size and rect be null, and two nulls compare as equal.
        return Objects.equals(size, other.size) && Objects.equals(rect, other.rect) && value == other.value;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal values give equal hashes.
        return Objects.hash(size, rect, value);
    }

    @Override
    public String toString() {
        return "ResolutionValue{size=" + size + ", rect=" + rect + ", value=" + value + "}";
    }
}
