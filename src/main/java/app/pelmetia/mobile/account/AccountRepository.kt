package app.pelmetia.mobile.account

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

private const val ROLLING_REFRESH_DAYS = 90L

private const val FULL_REFRESH_INTERVAL_DAYS = 30L

private const val FULL_HISTORY_START = "1970-01-01"

fun dailySignalRefreshPlan(
    progress: ServerSignalSyncProgress?,
    today: LocalDate,
    nowEpochMs: Long,
): DailySignalRefreshPlan {
    if (progress?.inProgress == true) {
        // An unfinished run resumes with its own id, date range and cursor, so paging continues
        // where it stopped.
        return DailySignalRefreshPlan(progress.runId, progress.startDate, progress.endDate, progress.nextCursor)
    }
    val lastFull = progress?.lastFullRefreshAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
    // A missing or unparsable last full refresh, or one that is too old, triggers a full-history refresh
    val needsFullRefresh = lastFull == null ||
        Duration.between(lastFull, Instant.ofEpochMilli(nowEpochMs)).toDays() >= FULL_REFRESH_INTERVAL_DAYS
    val refreshId = UUID.randomUUID().toString()
    // Subtracting one keeps today in the window: start is 89 days back, covering 90 days in total.
    val startDate = if (needsFullRefresh) FULL_HISTORY_START else today.minusDays(ROLLING_REFRESH_DAYS - 1).toString()
    return DailySignalRefreshPlan(refreshId, startDate, today.toString(), null)
}
