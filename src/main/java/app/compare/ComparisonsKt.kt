package app.compare

/**
 * Nulls sort before any non-null value; the same instance or two nulls compare equal without
 * calling compareTo.
 */
internal fun Comparable<Any>?.compareNullable(other: Comparable<Any>?): Int {
    if (this === other) return 0// same instance or both null
    if (this == null) return -1 // a null is "less"
    if (other == null) return 1 // a null is "less"

    return compareTo(other)
}


//can avoid instantiation
internal fun naturalOrderComparator(): Comparator<Comparable<Any>> = AscendingComparator
