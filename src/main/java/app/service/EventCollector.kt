/*
 * Routes each collected value, according to kind, either into a service delegate's state or to a
 * callback.
 */
package app.service

import app.target.CollectTarget
import com.welnerio.app.common.ServiceDelegate
import com.welnerio.app.service.IRemoteInterface
import kotlinx.coroutines.flow.FlowCollector

/** Kind 1 keeps each value as a [ServiceDelegate]'s state; 2 hands it to a [CollectTarget]. */
class EventCollector(val target: Any?, val kind: Int) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // Assigning the state flow's value notifies its collectors unless the value equals the
        // current one; any other kind casts the target to CollectTarget.
        if (kind == 1) {
            (target as ServiceDelegate).serviceState.value = value as Pair<IRemoteInterface?, String>?
        } else {
            (target as CollectTarget).accept(value)
        }
    }
}
