/*
 * Orders pairs by their Instant alone, so pairs with equal instants compare equal whatever their
 * second value.
 */
package app.pelmetia.mobile.health

import java.time.Instant

import kotlin.comparisons.compareValues

private object InstantPairComparator : Comparator<Pair<Instant, Any>> {
    override fun compare(o1: Pair<Instant, Any>, o2: Pair<Instant, Any>): Int =
        compareValues(o1.first, o2.first)
}
