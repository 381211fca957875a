/*
 * holder carries either Unit or a Closed whose cause may be null.
 */
package app.channels

/** The outcome of a send: Unit, or [Closed] with the failure. */
class SendResult(val holder: Any?) {
    class Closed(val cause: Throwable?)
}
