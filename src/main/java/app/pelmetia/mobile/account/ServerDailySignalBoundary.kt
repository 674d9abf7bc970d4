/*
 * Bounds a fetch with the requested dates, nullable retained dates, an optional next cursor and a
 * completeness flag.
 */
package app.pelmetia.mobile.account

data class ServerDailySignalBoundary(
    val requestedStartDate: String,
    val requestedEndDate: String,
    val earliestRetainedDate: String?,
    val latestRetainedDate: String?,
    val nextCursor: String?,
    val complete: Boolean,
)
