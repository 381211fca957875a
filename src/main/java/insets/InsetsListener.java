/*
 * Lets a view transform the insets it receives, returning the insets to apply.
 */
package insets;

import android.view.View;

public interface InsetsListener {
    WindowInsetsData applyWindowInsets(View view, WindowInsetsData insets);
}
