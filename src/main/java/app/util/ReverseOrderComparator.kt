package app.util

/**
 * A [Comparator] that orders [Comparable] objects in reversed natural order.
 */
internal object ReverseOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)
    /**
     * Returns the shared natural-order object rather than wrapping this comparator.
     */
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
