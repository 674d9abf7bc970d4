/*
 * Holds one immutable record of a source type's consent switches and its collection and backfill
 * bookkeeping, with separate core and cardiac copies of the history fields.
 */
package app.pelmetia.mobile.data

import java.time.Instant

/**
 * Only sourceType lacks a default; flags start false and dates or errors null. updatedAt is set
 * from Instant.now() as an ISO-8601 string when the object is built, and copy() keeps the old
 * value unless a new one is passed.
 */
data class SourceConsentEntity(
    val sourceType: String,
    val collectLocally: Boolean = false,
    val useForLocalInsights: Boolean = false,
    val syncAggregates: Boolean = false,
    val expandedCollection: Boolean = false,
    val backgroundCollection: Boolean = false,
    val extendedHistory: Boolean = false,
    val lastCollectedAt: String? = null,
    val lastCollectionError: String? = null,
    val oldestCollectedDate: String? = null,
    val lastBackfillAt: String? = null,
    val historyBoundaryDate: String? = null,
    val historyBoundaryHasExtendedAccess: Boolean = false,
    val historyBackfillComplete: Boolean = false,
    val coreOldestCollectedDate: String? = null,
    val cardiacOldestCollectedDate: String? = null,
    val coreHistoryBoundaryDate: String? = null,
    val cardiacHistoryBoundaryDate: String? = null,
    val coreHistoryBoundaryHasExtendedAccess: Boolean = false,
    val cardiacHistoryBoundaryHasExtendedAccess: Boolean = false,
    val coreHistoryBackfillComplete: Boolean = false,
    val cardiacHistoryBackfillComplete: Boolean = false,
    val coreBackfillDataTypes: String? = null,
    val cardiacBackfillDataTypes: String? = null,
    val updatedAt: String = Instant.now().toString(),
)
