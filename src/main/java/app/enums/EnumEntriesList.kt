package app.enums

import java.io.Serializable

/**
 * Read-only list view over the constants of an enum class, indexed by ordinal.
 */
class EnumEntriesList<T : Enum<T>>(val entries: Array<T>) : AbstractList<T>(), EnumEntries<T>, Serializable {
    override val size: Int get() = entries.size

    /**
     * An enum constant can only sit at its own ordinal, so one array lookup is enough; an ordinal
     * past the end gives false rather than an exception.
     */
    override fun contains(element: T): Boolean = entries.getOrNull(element.ordinal) == element

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    override fun indexOf(element: T): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) == element) ordinal else -1
    }

    // Constants are unique, so the last index is the same as the first.
    override fun lastIndexOf(element: T): Int = indexOf(element)
}
