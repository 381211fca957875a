/*
 * Splits text into 262144-character pieces, where the last may be shorter and empty text yields an
 * empty list.
 */
package chunking

object Chunks {
    /** The most characters one chunk carries across the binder. */
    const val CHUNK_SIZE = 256 * 1024

    fun split(text: String): List<String> = text.chunked(CHUNK_SIZE)
}
