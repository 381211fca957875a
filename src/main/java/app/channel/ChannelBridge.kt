/*
 * As a fun interface, any lambda that takes a method, arguments and a result can serve as the
 * bridge.
 */
package app.channel

import io.flutter.plugin.common.MethodChannel

/** The platform side of a method channel, handed in by the Flutter side. */
fun interface ChannelBridge {
    fun call(method: String, arguments: Any?, result: MethodChannel.Result?)
}
