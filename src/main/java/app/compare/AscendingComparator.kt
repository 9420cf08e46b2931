/*
 * Stateless singleton comparator using natural compareTo order; reversed() returns the
 * DescendingComparator singleton rather than a new object.
 */
package app.compare

internal object AscendingComparator : Comparator<Comparable<Any>> {
    override fun compare(o1: Comparable<Any>, o2: Comparable<Any>): Int
        = o1.compareTo(o2)

    override fun reversed(): Comparator<Comparable<Any>>  = DescendingComparator
}
