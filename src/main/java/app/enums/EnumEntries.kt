package app.enums

/** The constants of an enum class as a list. */
interface EnumEntries<E : Enum<E>> : List<E>
