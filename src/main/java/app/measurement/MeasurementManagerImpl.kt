/*
 * Exposes MeasurementClient operations as ListenableFuture results. Each supported call starts an
 * async coroutine on Dispatchers.Default and converts the resulting Deferred into a future. Every
 * call builds its own CoroutineScope, so calls share no parent job and cancelling one does not
 * affect the others.
 */
package app.measurement

import android.net.Uri
import android.view.InputEvent
import app.futures.DeferredFutures
import app.measurement.api.DeletionParams
import app.measurement.api.MeasurementClient
import app.measurement.api.WebRequestParams
import app.measurement.api.WebSourceParams
import app.measurement.api.WebTriggerParams
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class MeasurementManagerImpl(
    val measurementManager: MeasurementClient
) : MeasurementApi() {

    /**
     * Evaluated on every read, so each access starts a new coroutine and returns a new future.
     */
    override val measurementApiStatus: ListenableFuture<*>
        get() = DeferredFutures.asListenableFuture(
            CoroutineScope(Dispatchers.Default).async(
                block = StateCollector(this, 0)
            )
        )

    /**
     * CoroutineBlock case 0 casts this back to the manager and forwards trigger to
     * measurementManager.registerTrigger.
     */
    override fun registerTrigger(trigger: Uri): ListenableFuture<*> =
        DeferredFutures.asListenableFuture(
            CoroutineScope(Dispatchers.Default).async(
                block = CoroutineBlock(this, trigger, 0)
            )
        )

    fun deleteRegistrations(deletionRequest: DeletionParams): ListenableFuture<*> {
        throw NullPointerException()
    }

    fun registerWebSource(request: WebSourceParams): ListenableFuture<*> {
        throw NullPointerException()
    }

    /**
     * The InputEvent may be null and is passed through unchanged with this and the source Uri.
     */
    fun registerSource(
        attributionSource: Uri,
        event: InputEvent?
    ): ListenableFuture<*> =
        DeferredFutures.asListenableFuture(
            CoroutineScope(Dispatchers.Default).async(
                block = ServiceSuspendLambda(this, attributionSource, event, 0)
            )
        )

    fun registerWebTrigger(request: WebTriggerParams): ListenableFuture<*> {
        throw NullPointerException()
    }

    fun registerWebRequest(request: WebRequestParams): ListenableFuture<*> {
        throw NullPointerException()
    }
}
