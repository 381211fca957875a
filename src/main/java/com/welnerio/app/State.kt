/*
 * Keeps the service's run state as a flow, alongside the time it started.
 */
package com.welnerio.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object State {
    val runStateFlow = MutableStateFlow(RunState.STOP)

    /** When the service started, in ms; 0 while it is stopped. */
    @Volatile
    var runTime = 0L

    /** A stopped service becomes pending and is started in the background. */
    fun handleStartService() {
        // compareAndSet lets only one caller leave STOP, so concurrent requests start the service
        // once.
        if (!runStateFlow.compareAndSet(RunState.STOP, RunState.PENDING)) return
        CoroutineScope(Dispatchers.Default).launch {
            // runTime is set before START is published, so observers of START read the new time.
            runTime = Service.startService()
            runStateFlow.value = RunState.START
        }
    }

    suspend fun handleSyncState() {
        runTime = Service.getRunTime()
        runStateFlow.value = if (runTime != 0L) RunState.START else RunState.STOP
    }
}
