/*
 * Wraps platform WindowInsets, together with an InsetsImpl built over the same object, and
 * compares by the wrapped insets.
 */
package insets;

import android.view.WindowInsets;

import java.util.Objects;

public final class WindowInsetsData {
    public final WindowInsets insets;
    public final InsetsImpl impl;

    public WindowInsetsData(WindowInsets insets) {
        this.insets = insets;
        this.impl = new InsetsImpl(insets);
    }

    public int getTopInset() {
        return insets.getSystemWindowInsetTop();
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers of equal insets are equal; impl is not compared because it derives from
        // them.
        return obj instanceof WindowInsetsData && Objects.equals(insets, ((WindowInsetsData) obj).insets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(insets);
    }
}
