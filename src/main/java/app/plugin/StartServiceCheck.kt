/*
 * Reports the service run time after syncing State. Separately, it starts the service and reports
 * whether it reached START.
 */
package app.plugin

import channel.ResultCallback

import com.welnerio.app.RunState

import kotlinx.coroutines.delay

suspend fun startServiceRunTime(callback: ResultCallback) {
    // State is synced first so that runTime is read afterwards.
    com.welnerio.app.State.handleSyncState()
    val runTime = com.welnerio.app.State.runTime
    callback.report(runTime)
}

suspend fun startServiceCheck(callback: ResultCallback) {
    try {
        com.welnerio.app.State.handleStartService()
        // If the state turns START after this pause, the call still reports false.
        delay(500L)

        val success = com.welnerio.app.State.runStateFlow.value == RunState.START
        com.welnerio.app.common.GlobalState.log("Service start result: $success, state: ${com.welnerio.app.State.runStateFlow.value}")
        callback.report(success)
    } catch (e: Exception) {
        com.welnerio.app.common.GlobalState.log("Service start exception: ${e.message}")
        callback.report(false)
    }
}
