/*
 * Immutable value pairing a run id and date range with resume cursor and completion fields.
 */
package app.pelmetia.mobile.account

data class ServerSignalSyncProgress(
    val runId: String,
    val startDate: String,
    val endDate: String,
    val nextCursor: String?,
    val inProgress: Boolean,
    val lastCompletedAt: String?,
    val lastFullRefreshAt: String?,
)
