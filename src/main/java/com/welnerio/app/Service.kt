/*
 * A process-wide facade over the remote service. The first call lazily creates a ServiceDelegate
 * for RemoteService and starts binding it, and every method then runs its work through
 * ServiceSuspendLambda with that delegate. Results come back untyped and are cast, so startService
 * and getRunTime rely on the service returning a Long.
 */
package com.welnerio.app

import android.content.Intent
import app.measurement.ServiceSuspendLambda
import com.welnerio.app.common.GlobalState
import com.welnerio.app.common.ServiceDelegate
import com.welnerio.app.service.ICallbackInterface
import com.welnerio.app.service.IEventInterface
import com.welnerio.app.service.IRemoteInterface
import com.welnerio.app.service.RemoteService
import com.welnerio.app.service.models.NotificationParams

/** The app's side of the remote service: each call waits for the service to be bound. */
object Service {
    /**
     * lazy yields one delegate, created on first use and bound once; it reads
     * GlobalState.application, which must already be set.
     */
    private val delegate by lazy {
        ServiceDelegate(Intent(GlobalState.application, RemoteService::class.java)).apply { bind() }
    }

    private suspend fun call(block: suspend (IRemoteInterface) -> Any?): Any? =
        ServiceSuspendLambda(null, delegate, block, 3).invoke(null)

    suspend fun invokeAction(data: String, callback: ICallbackInterface) {
        call { it.invokeAction(data, callback) }
    }

    /** Events arrive in chunks; the listener gets each event whole. */
    suspend fun setEventListener(listener: ((String?) -> Unit)?): Result<Unit> = runCatching {
        // A null listener clears the service's listener, and runCatching turns a failure into a
        // failed Result instead of throwing.
        call { service ->
            service.setEventListener(listener?.let {
                object : IEventInterface {
                    /**
                     * Partial events are kept by id, so the chunks of different events may
                     * interleave.
                     */
                    private val parts = HashMap<String, StringBuilder>()

                    @Synchronized
                    override fun onEvent(id: String, chunk: String, isLast: Boolean, ack: () -> Unit) {
                        parts.getOrPut(id) { StringBuilder() }.append(chunk)
                        if (isLast) {
                            // remove both hands over the joined text and frees the id for reuse.
                            listener(parts.remove(id).toString())
                        }
                        // ack follows delivery, so the next chunk waits until this one is handled.
                        ack()
                    }
                }
            })
        }
    }

    suspend fun updateNotificationParams(params: NotificationParams) {
        ServiceSuspendLambda(null, delegate, params, 1).invoke(null)
    }

    suspend fun setCrashlytics(enable: Boolean) {
        call { it.setCrashlytics(enable) }
    }

    suspend fun startService(): Long = call { it.startService() } as Long

    suspend fun getRunTime(): Long = call { it.getRunTime() } as Long
}
