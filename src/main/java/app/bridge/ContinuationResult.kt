/*
 * Turns a method channel reply into the value that a suspended coroutine resumes with.
 */
package app.bridge

import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes the waiting coroutine with the answer; an error or a missing method gives null. */
class ContinuationResult(val continuation: CancellableContinuation<Any?>, val kind: Int) : MethodChannel.Result {
    override fun success(result: Any?) {
        continuation.resume(result)
    }

    /**
     * The error code, message and details are dropped, so a caller cannot tell a failure from a
     * null success.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        continuation.resume(null)
    }

    override fun notImplemented() {
        continuation.resume(null)
    }
}
