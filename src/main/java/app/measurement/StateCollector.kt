package app.measurement

import app.bridge.ContinuationResult
import app.channel.ChannelBridge
import app.tile.RunStateObserver
import com.welnerio.app.State
import com.welnerio.app.TileService
import com.welnerio.app.plugins.AppPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Coroutine body launched from several owners; [kind] selects the behaviour:
 *
 *  0 — queries the measurement manager of a [MeasurementManagerImpl]
 *  1 — asks the platform side for the VPN options
 *  2 — syncs the state and then keeps a [TileService] updated with the run state
 *  else — runs and clears the pending VPN prepare callback of an [AppPlugin]
 */
class StateCollector(
    val owner: Any?,
    val kind: Int,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> (owner as MeasurementManagerImpl).measurementManager.fetch()
        1 -> {
            val channel = owner as ChannelBridge
            // Suspends until the platform side answers through the continuation result; cancelling
            // the coroutine also ends the wait.
            suspendCancellableCoroutine<Any?> { continuation ->
                channel.call("getVpnOptions", null, ContinuationResult(continuation, 1))
            }
        }
        2 -> {
            // The sync runs before collecting, so the tile only starts following the run state
            // after it.
            State.handleSyncState()
            State.runStateFlow.collect(RunStateObserver(owner as TileService, 0))
        }
        else -> {
            val plugin = owner as AppPlugin
            plugin.vpnPrepareCallback?.invoke()
            // Cleared after running, so each pending callback fires at most once.
            plugin.vpnPrepareCallback = null
            Unit
        }
    }
}
