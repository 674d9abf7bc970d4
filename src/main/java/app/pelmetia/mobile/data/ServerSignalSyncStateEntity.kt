/*
 * Records a sync run's date range, next cursor and in-progress flag for one account scope.
 */
package app.pelmetia.mobile.data

data class ServerSignalSyncStateEntity(
    val accountScope: String,
    val runId: String,
    val startDate: String,
    val endDate: String,
    val nextCursor: String?,
    val inProgress: Boolean,
    val lastCompletedAt: String?,
    val lastFullRefreshAt: String?,
)
