/*
 * Passes the direct-update flag straight through as the decision.
 */
package app.pelmetia.mobile

object DistributionPolicy {
    fun shouldCheckDirectUpdates(directUpdateEnabled: Boolean): Boolean =
        directUpdateEnabled
}
