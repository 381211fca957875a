/*
 * A one-argument function over untyped values, callable from Java.
 */
package functions;

public interface UnaryCallback {
    Object invoke(Object value);
}
