// Stand-in for the coordinator layout widget (an AAR): a frame that keeps the last insets it was
// given in [s] and whether it draws the status bar background in [t].
package androidx.coordinatorlayout.widget

import android.content.Context
import android.widget.FrameLayout

class CoordinatorLayout(context: Context) : FrameLayout(context) {
    @JvmField
    var s: Any? = null

    @JvmField
    var t = false
}
