/*
 * A unique sentinel compared by identity, so no real value, null included, can match it.
 */
package markers

object FlowMarkers {
    /** Stands for a value that has not been produced yet. */
    @JvmField
    val UNSET = Any()
}
