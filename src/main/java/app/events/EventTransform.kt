/*
 * Maps each service connection event to a typed pair by recasting the binder as the remote
 * interface and keeping the reason text as it is; a null binder stays null.
 */
package app.events

import android.os.IBinder
import com.welnerio.app.service.IRemoteInterface

/** Kind 4 turns a connection (binder, reason) into the service's interface and the reason. */
class EventTransform(val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        val (binder, reason) = value as Pair<IBinder?, String>
        return Pair(binder as IRemoteInterface?, reason)
    }
}
