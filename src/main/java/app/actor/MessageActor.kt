/*
 * Messages of any type queue in an unbounded channel, consumeMessage runs the supplied suspend
 * function on one, and consumeMessages hands the actor to CoroutineBlock. When the scope's Job
 * completes, its cause goes to onComplete through ScopedCallback.
 */
package app.actor

import app.futures.ScopedCallback
import app.measurement.CoroutineBlock
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/** Consumes queued messages one at a time in [scope]; when the scope ends, pending ones fail. */
class MessageActor(
    val scope: CoroutineScope,
    onComplete: (Throwable?) -> Any?,
    private val consume: suspend (Any?) -> Any?,
) {
    class Counter {
        val count = AtomicInteger()

        fun getAndIncrement() = count.getAndIncrement()
    }

    val messageQueue = Channel<Any?>(Channel.UNLIMITED)
    val remainingMessages = Counter()

    init {
        // With no Job in the scope, no handler is registered and onComplete never runs.
        scope.coroutineContext[Job]?.invokeOnCompletion { ScopedCallback(2, onComplete, this).invoke(it) }
    }

    suspend fun consumeMessage(message: Any?) {
        consume(message)
    }

    suspend fun consumeMessages() {
        CoroutineBlock(this, 12).invoke(null)
    }
}
