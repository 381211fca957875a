// Stand-in for the Flutter engine's method channel types. The engine hosts the plugins and is not
// rebuilt: a call is a method name with its arguments, and a result is answered once.
package io.flutter.plugin.common

/**
 * Flutter's MethodCall.argument also reads JSONObject arguments, while get here only casts to a
 * map.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] of map arguments; null when there are no arguments. */
    fun get(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

class MethodChannel {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
