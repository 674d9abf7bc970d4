/*
 * Carries one dated server measurement with its unit, a staleness flag and nullable details about
 * where it came from.
 */
package app.pelmetia.mobile.account

/**
 * As a data class, two signals with equal field values are equal, and copy can change single
 * fields.
 */
data class ServerDailySignal(
    val date: String,
    val dataType: String,
    val sourceType: String,
    val sourceInstanceKey: String?,
    val value: Double,
    val unit: String,
    val sampleCount: Int?,
    val quality: Double?,
    val capturedAt: String?,
    val freshnessDeadline: String?,
    val stale: Boolean,
    val classifierPosture: String,
    val originKind: String?,
    val originId: String?,
    val upstreamRecordId: String?,
    val authority: String?,
    val accountId: String?,
)
