package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import java.lang.reflect.Constructor

object HandlerFactory {
    /**
     * runCatching turns a failure here into a null fallback, so loading this object does not fail.
     */
    private val mDefProcessorFailback = runCatching<HandlerContext> { HandlerContext(createHandler(Looper.getMainLooper()), false) }.getOrNull()
    @Volatile
    private var choreographer: Choreographer? = null
    fun createHandler(handlerLooper: Looper?): Handler {
        val handler: Handler
        val SDK_INT: Int = Build.VERSION.SDK_INT
        if (SDK_INT < 28) {
            // Before API 28 the async Handler constructor is hidden, so it is reached by reflection.
            val declaredConstructorOrNull: Constructor<Handler>?
            try {
                declaredConstructorOrNull = Handler::class.java.getDeclaredConstructor(
                    *arrayOf<Class<*>?>(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        java.lang.Boolean.TYPE
                    )
                )
            } catch (e: NoSuchMethodException) {
                // Without the hidden constructor this falls back to a plain synchronous Handler,
                // and the looper must be non-null.
                return Handler(handlerLooper!!)
            }
            // The final true asks for an asynchronous Handler.
            handler = declaredConstructorOrNull.newInstance(handlerLooper, null, true)
        } else {
            // From API 28 createAsync is public and static, so invoke is given null as its
            // receiver.
            val invoke: Any? = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            ).invoke(null, handlerLooper)
            handler = invoke as Handler
        }
        return handler
    }
}
