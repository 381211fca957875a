package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.datastore.core.Message
import app.actor.MessageActor
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.trySendBlocking

/**
 * Single-argument callback shared by several call sites; [kind] selects the behaviour:
 *
 *  0 — completion handler of a [Deferred] that forwards its outcome to a future completer
 *  1 — file change listener that signals a channel when the watched file changes
 *  else — completion handler of a scope that fails all pending update messages
 */
class ScopedCallback(
    val kind: Int,
    val owner: Any?,
    val payload: Any?,
) : Lambda<Any?>(1), (Any?) -> Any? {

    @OptIn(ExperimentalCoroutinesApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val error = value as Throwable?
                val completer = owner as CallbackToFutureAdapter.Completer<Any?>
                if (error != null) {
                    // A cancelled Deferred reports a CancellationException, which cancels the
                    // future instead of failing it.
                    if (error is CancellationException) {
                        completer.setCancelled()
                    } else {
                        completer.setException(error)
                    }
                } else {
                    // With no error the Deferred completed normally, so getCompleted returns its
                    // value instead of throwing.
                    completer.set((payload as Deferred<Any?>).getCompleted())
                }
            }
            1 -> {
                // Only a change to the watched file's name signals the channel; a null name never
                // matches.
                if ((value as String?) == (owner as File).name) {
                    (payload as SendChannel<Unit>).trySendBlocking(Unit)
                }
            }
            else -> {
                val error = value as Throwable?
                (owner as (Throwable?) -> Any?).invoke(error)
                val messageQueue = (payload as MessageActor).messageQueue
                // Closing first stops new messages from being queued while the remaining ones are
                // drained below.
                messageQueue.close(error)

                // Drain what is still queued and fail every pending update.
                do {
                    // getOrNull gives null once nothing is left, which ends the loop.
                    val message = messageQueue.tryReceive().getOrNull() as Message.Update?
                    message?.ack?.completeExceptionally(
                        error ?: CancellationException("DataStore scope was cancelled before updateData could complete")
                    )
                } while (message != null)
            }
        }
        return Unit
    }
}
