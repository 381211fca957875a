/*
 * Mirrors each emitted run state onto the quick settings tile.
 */
package app.tile

import android.service.quicksettings.Tile
import com.welnerio.app.RunState
import com.welnerio.app.TileService
import kotlinx.coroutines.flow.FlowCollector

/** Shows a started service as an active tile and any other state as an inactive one. */
class RunStateObserver(val tile: TileService, val kind: Int) : FlowCollector<RunState> {
    override suspend fun emit(value: RunState) {
        // Without a tile there is nothing to update, so the value is dropped.
        val qsTile = tile.qsTile ?: return
        qsTile.state = if (value == RunState.START) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // Pushes the changed state to the system UI.
        qsTile.updateTile()
    }
}
