/*
 * A one-method sink that accepts any collected value and can be given as a lambda.
 */
package app.target

fun interface CollectTarget {
    fun accept(value: Any?)
}
