/*
 * Handles two method-channel calls. One resolves an app label for a package name through
 * PackageLabels and reports it; the other forwards the raw argument to Service.invokeAction.
 */
package app.plugin

import callbacks.ServiceActionCallback

import io.flutter.plugin.common.MethodCall
import channel.ResultCallback

suspend fun packageNameCoroutine(call: MethodCall, callback: ResultCallback) {
    // A missing or null packageName reports an empty string and stops.
    val packageName = call.get("packageName") as String? ?: run {
        callback.report("")
        return
    }
    val app = com.welnerio.app.common.GlobalState.application
    val label = PackageLabels.labelOf(app.packageManager, packageName)
    callback.report(label)
}

suspend fun packageNameCoroutineService(call: MethodCall, callback: ResultCallback) {
    // The arguments must be a non-null String, otherwise the !! or the cast throws.
    com.welnerio.app.Service.invokeAction(call.arguments!! as String, ServiceActionCallback(callback, 6))
}
