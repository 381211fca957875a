/*
 * Declares the suspending measurement calls, along with four empty parameter classes that carry no
 * data of their own.
 */
package app.measurement.api

import android.net.Uri
import android.view.InputEvent

/** The platform's measurement service, handed in by the caller. */
interface MeasurementClient {
    suspend fun fetch(): Int

    suspend fun registerTrigger(trigger: Uri)

    suspend fun registerSource(attributionSource: Uri, event: InputEvent?)
}

class DeletionParams

class WebSourceParams

class WebTriggerParams

class WebRequestParams
