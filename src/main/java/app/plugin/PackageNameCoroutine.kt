package app.plugin

import callbacks.ServiceActionCallback

import io.flutter.plugin.common.MethodCall
import channel.ResultCallback

suspend fun packageNameCoroutine(store: MethodCall, callback: ResultCallback) {
    // A missing packageName still answers the callback, with an empty string.
    val packageName = store.get("packageName") as String? ?: run {
        callback.report("")
        return
    }
    val pn = packageName
    val app = com.welnerio.app.common.GlobalState.application
    val label = PackageLabels.labelOf(app.packageManager, pn)
    callback.report(label)
}

suspend fun packageNameCoroutineService(store: MethodCall, callback: ResultCallback) {
    // Arguments must be a non-null String, or this throws before the action runs.
    val pn = store.arguments!! as String
    com.welnerio.app.Service.invokeAction(pn, ServiceActionCallback(callback, 6))
}
