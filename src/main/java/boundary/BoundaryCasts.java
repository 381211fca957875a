/*
 * Wraps an invocation handler in a dynamic proxy that implements one interface, so every call made
 * on that interface reaches the handler.
 */
package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryCasts {
    private BoundaryCasts() {
    }

    /** Gives the handler the face of the interface; null stays null. */
    public static Object castTo(Class type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }
}
