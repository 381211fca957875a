/*
 * Dispatches coroutines by posting each block to a Handler's message queue.
 */
package app.handler

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

/** Runs coroutines on [handler]'s thread; with [invokeImmediately] a caller already there runs at once. */
class HandlerContext(val handler: Handler, val invokeImmediately: Boolean) : CoroutineDispatcher() {
    /**
     * Example: with invokeImmediately true and the caller already on handler.looper, this is
     * false, so the block runs in place without a post.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
