// Stand-in for the window library's layout tracking. Its backend registers a callback and gives it
// the window's layout, which has no folding features on the devices played here.
package androidx.window.layout

import android.app.Activity
import androidx.core.util.Consumer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class WindowLayoutInfo(val displayFeatures: List<Any>)

class WindowBackend {
    private val callbacks = ConcurrentHashMap<Consumer<WindowLayoutInfo>, Activity>()

    fun registerLayoutChangeCallback(activity: Activity, executor: Executor, callback: Consumer<WindowLayoutInfo>) {
        callbacks[callback] = activity
        // Reports one empty layout at registration. The library reports real display features and
        // also their later changes.
        executor.execute { callback.accept(WindowLayoutInfo(emptyList())) }
    }

    fun unregisterLayoutChangeCallback(callback: Consumer<WindowLayoutInfo>) {
        callbacks.remove(callback)
    }
}

class WindowInfoTrackerImpl(val windowBackend: WindowBackend)
