package androidx.datastore.preferences.protobuf

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.futures.ScopedCallback
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred

object p0_2 {
    /** A future that completes, fails or is cancelled as the deferred does. */
    @JvmStatic
    fun a(deferred: Deferred<*>): ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture { completer ->
        deferred.invokeOnCompletion { ScopedCallback(0, completer, deferred).invoke(it) }
        deferred
    }
}
