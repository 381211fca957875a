/*
 * Bridges a coroutine Deferred to a ListenableFuture, so Java-facing callers can wait on coroutine
 * work.
 */
package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred

object DeferredFutures {
    /** A future that completes, fails or is cancelled as the deferred does. */
    @JvmStatic
    fun asListenableFuture(deferred: Deferred<*>): ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture { completer ->
        deferred.invokeOnCompletion { ScopedCallback(0, completer, deferred).invoke(it) }
        // The resolver's return value serves only as the future's debug tag.
        deferred
    }
}
