/*
 * The contract between the app and RemoteService: action results and events come back in
 * acknowledged chunks, and the two helpers build ack functions that resume a waiting coroutine
 * with Unit.
 */
package com.welnerio.app.service

import com.welnerio.app.service.models.NotificationParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

interface IRemoteInterface {
    fun invokeAction(data: String?, callback: ICallbackInterface)

    fun setEventListener(listener: IEventInterface?)

    fun updateNotificationParams(params: NotificationParams)

    fun setCrashlytics(enable: Boolean)

    /**
     * Returns the start time in milliseconds that RemoteService records.
     */
    fun startService(): Long

    /**
     * 0 while the service has not been started.
     */
    fun getRunTime(): Long
}

/** Takes a result chunk by chunk; [ack] lets the sender go on to the next. */
interface ICallbackInterface {
    fun onResult(chunk: String, isLast: Boolean, ack: () -> Unit)
}

/** Takes an event chunk by chunk, the chunks of one event under one id. */
interface IEventInterface {
    fun onEvent(id: String, chunk: String, isLast: Boolean, ack: () -> Unit)
}

fun eventCallback(continuation: CancellableContinuation<Unit>): () -> Unit = { continuation.resume(Unit) }

fun resultCallback(continuation: CancellableContinuation<Unit>): () -> Unit = { continuation.resume(Unit) }
