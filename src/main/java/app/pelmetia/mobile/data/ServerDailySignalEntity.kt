/*
 * Holds one numeric value with its unit, date, source, quality details and scan id as an immutable
 * record; data class equality compares all twenty fields.
 */
package app.pelmetia.mobile.data

/**
 * Dates and timestamps stay plain strings and are not parsed here; stale is always set.
 */
data class ServerDailySignalEntity(
    val id: String,
    val accountScope: String,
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
    val scanId: String,
)
