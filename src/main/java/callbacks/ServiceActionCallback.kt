/*
 * Reassembles a chunked service result and passes the whole text to a ResultCallback.
 */
package callbacks

import channel.ResultCallback
import com.welnerio.app.service.ICallbackInterface

/** Kind 6 joins the chunks of a result and reports the whole after the last; each chunk is acknowledged. */
class ServiceActionCallback(val callback: ResultCallback, val kind: Int) : ICallbackInterface {
    private val parts = StringBuilder()

    override fun onResult(chunk: String, isLast: Boolean, ack: () -> Unit) {
        parts.append(chunk)
        if (isLast) {
            callback.report(parts.toString())
        }
        // Acknowledging last means each chunk is stored, and the whole result reported, before the
        // sender goes on.
        ack()
    }
}
