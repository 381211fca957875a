/*
 * Each time the tile starts listening, a new coroutine collects run states into it, and stopping
 * listening cancels that coroutine.
 */
package com.welnerio.app

import app.measurement.StateCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The quick settings tile follows the run state while it is shown. */
class TileService : android.service.quicksettings.TileService() {
    private var job: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        // Each start replaces job, so onStopListening cancels the most recent collection.
        job = CoroutineScope(Dispatchers.Default).launch { StateCollector(this@TileService, 2).invoke(this) }
    }

    override fun onStopListening() {
        job?.cancel()
        super.onStopListening()
    }
}
