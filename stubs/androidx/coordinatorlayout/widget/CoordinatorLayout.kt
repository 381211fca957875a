// Stand-in for the coordinator layout widget (an AAR): a frame that keeps the last insets it was
// given in [lastInsets] and whether it draws the status bar background in
// [drawStatusBarBackground].
package androidx.coordinatorlayout.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * Extends FrameLayout here, while the library's CoordinatorLayout extends ViewGroup directly.
 */
class CoordinatorLayout(context: Context) : FrameLayout(context) {
    @JvmField
    var lastInsets: Any? = null

    @JvmField
    var drawStatusBarBackground = false
}
