/*
 * Receives one reported value of any type; as a fun interface, a lambda fits.
 */
package channel

fun interface ResultCallback {
    fun report(value: Any?)
}
