/*
 * An abstract API whose status and trigger registration answer as ListenableFutures, plus a
 * top-level helper that passes notification params straight to the remote service interface.
 */
package app.measurement

import android.net.Uri
import com.google.common.util.concurrent.ListenableFuture
import com.welnerio.app.service.IRemoteInterface
import com.welnerio.app.service.models.NotificationParams

abstract class MeasurementApi {
    abstract val measurementApiStatus: ListenableFuture<*>

    abstract fun registerTrigger(trigger: Uri): ListenableFuture<*>
}

/** Hands the notification params to the remote service. */
fun dispatchNotification(service: IRemoteInterface, params: NotificationParams) =
    service.updateNotificationParams(params)
