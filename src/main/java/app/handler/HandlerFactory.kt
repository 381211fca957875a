/*
 * Builds Android Handlers whose messages are asynchronous, so they are not held back by sync
 * barriers. Below API 28 it reflects on the hidden (Looper, Callback, boolean) constructor; from
 * API 28 it calls the static createAsync. A main-looper HandlerContext is built once, and any
 * failure leaves it null.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.Constructor

object HandlerFactory {
    private val mainHandlerContext = runCatching<HandlerContext> { HandlerContext(createHandler(Looper.getMainLooper()), false) }.getOrNull()
    @Volatile
    private var choreographer: Choreographer? = null
    fun createHandler(handlerLooper: Looper?): Handler {
        val handler: Handler
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Before API 28 the async Handler constructor is hidden, so it is reached by reflection.
            val asyncConstructor: Constructor<Handler>
            try {
                asyncConstructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    java.lang.Boolean.TYPE
                )
            } catch (e: NoSuchMethodException) {
                // With no such constructor, it falls back to a plain synchronous Handler, and the
                // !! throws on a null looper.
                return Handler(handlerLooper!!)
            }
            // The arguments are: the looper, no callback, and async set to true.
            handler = asyncConstructor.newInstance(handlerLooper, null, true)
        } else {
            // createAsync is static, so invoke gets a null receiver.
            handler = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            ).invoke(null, handlerLooper) as Handler
        }
        return handler
    }
}
