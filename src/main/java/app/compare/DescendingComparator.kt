/*
 * Stateless singleton comparator that swaps its arguments to invert natural order; reversed()
 * returns AscendingComparator.
 */
package app.compare

internal object DescendingComparator : Comparator<Comparable<Any>> {
    override fun compare(o1: Comparable<Any>, o2: Comparable<Any>): Int
        = o2.compareTo(o1)

    override fun reversed(): Comparator<Comparable<Any>> = AscendingComparator
}
