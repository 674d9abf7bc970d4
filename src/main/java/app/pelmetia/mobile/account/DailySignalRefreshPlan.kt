/*
 * Holds one refresh run's id, its date strings and an optional next cursor.
 */
package app.pelmetia.mobile.account

data class DailySignalRefreshPlan(
    val runId: String,
    val startDate: String,
    val endDate: String,
    val nextCursor: String?
)
