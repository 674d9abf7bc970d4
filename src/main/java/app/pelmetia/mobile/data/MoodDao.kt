/*
 * Keeps the app's local sync state in Room: mood entries, daily health rows, server-fetched
 * signals and mood reports, aggregate sync identities, source consents and an outbox of rows
 * waiting to be sent. Outbox rows start as pending. recordPendingFailure moves them to retry,
 * quarantinePending parks them as quarantined, the retry methods put quarantined rows back to
 * pending, and acknowledgePendingDelivery deletes them. The @Transaction methods pair a local
 * write with its outbox rows, so both commit together or not at all. A null account_scope marks
 * data not yet tied to an account, and attachUnassignedPending later rewrites that data under one.
 */
package app.pelmetia.mobile.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MoodDao {
    /**
     * Skips soft-deleted rows, meaning those with deleted_at set. Newest local date comes first,
     * and ties are ordered by created_at.
     */
    @Query("SELECT * FROM mood_entries WHERE deleted_at IS NULL ORDER BY local_date DESC, created_at DESC")
    fun observeActive(): Flow<List<MoodEntryEntity>>

    /**
     * Same as observeActive, but also drops rows whose valence is exactly 0.0.
     */
    @Query("SELECT * FROM mood_entries WHERE deleted_at IS NULL AND valence != 0.0 ORDER BY local_date DESC, created_at DESC")
    fun observeHistory(): Flow<List<MoodEntryEntity>>

    /**
     * Quarantined rows are counted along with pending and retry rows, although they are not
     * fetched for sending until a retry method moves them back.
     */
    @Query("SELECT COUNT(*) FROM sync_outbox WHERE state IN ('pending', 'retry', 'quarantined')")
    fun observePendingCount(): Flow<Int>

    /**
     * Not filtered by account, unlike the aggregate variant below.
     */
    @Query("SELECT * FROM sync_outbox WHERE state = 'quarantined' AND kind = 'mobile_sync' ORDER BY created_at ASC")
    fun observeQuarantinedMoodSync(): Flow<List<PendingSyncEntity>>

    /**
     * Unassigned rows match any argument. When accountScope is null, `account_scope = NULL` is
     * never true in SQL, so only unassigned rows match.
     */
    @Query("SELECT * FROM sync_outbox WHERE state = 'quarantined' AND kind = 'aggregate_v2' AND (account_scope = :accountScope OR account_scope IS NULL) ORDER BY created_at ASC")
    fun observeQuarantinedAggregateSync(accountScope: String?): Flow<List<PendingSyncEntity>>

    /**
     * Returns how many rows moved back to pending. The attempts column is left as it is, so counts
     * from earlier failures carry over.
     */
    @Query("UPDATE sync_outbox SET state = 'pending', error_code = NULL, attempted_at = NULL WHERE state = 'quarantined' AND kind = 'mobile_sync'")
    suspend fun retryQuarantinedMoodSync(): Int

    /**
     * Uses the same scope matching as observeQuarantinedAggregateSync.
     */
    @Query("UPDATE sync_outbox SET state = 'pending', error_code = NULL, attempted_at = NULL WHERE state = 'quarantined' AND kind = 'aggregate_v2' AND (account_scope = :accountScope OR account_scope IS NULL)")
    suspend fun retryQuarantinedAggregateSync(accountScope: String?): Int

    /**
     * deleted_at is not filtered here, so soft-deleted entries are returned too.
     */
    @Query("SELECT * FROM mood_entries WHERE id = :id")
    suspend fun moodEntry(id: String): MoodEntryEntity?

    @Query("SELECT * FROM health_daily WHERE id IN (:ids)")
    suspend fun healthDaily(ids: List<String>): List<HealthDailyEntity>

    /**
     * Deletes only the given ids. The overload with no arguments below clears the whole table.
     */
    @Query("DELETE FROM health_daily WHERE id IN (:ids)")
    suspend fun deleteHealthDaily(ids: List<String>)

    @Query("DELETE FROM health_daily")
    suspend fun deleteHealthDaily()

    @Query("SELECT * FROM health_daily ORDER BY date DESC, type ASC")
    fun observeHealthDaily(): Flow<List<HealthDailyEntity>>

    @Query("SELECT * FROM health_daily ORDER BY date DESC, type ASC")
    suspend fun healthDailyAll(): List<HealthDailyEntity>

    /**
     * Keyset paging: pass the last id of the previous page as afterId. Ids are compared as text,
     * so after "b" with limit 2 this returns the next two ids that sort above "b".
     */
    @Query("SELECT * FROM health_daily WHERE id > :afterId ORDER BY id ASC LIMIT :limit")
    suspend fun healthDailyPage(afterId: String, limit: Int): List<HealthDailyEntity>

    /**
     * Matches account_scope exactly, and null matches only null. Unlike the outbox queries,
     * unassigned rows are not mixed into an account's results.
     */
    @Query("SELECT * FROM server_daily_signals WHERE (account_scope = :accountScope OR (:accountScope IS NULL AND account_scope IS NULL)) ORDER BY local_date DESC, source_instance_key ASC, type ASC")
    fun observeServerDailySignals(accountScope: String?): Flow<List<ServerDailySignalEntity>>

    @Query("SELECT * FROM server_mood_reports WHERE (account_scope = :accountScope OR (:accountScope IS NULL AND account_scope IS NULL)) ORDER BY local_date DESC, reported_at DESC")
    fun observeServerMoodReports(accountScope: String?): Flow<List<ServerMoodReportEntity>>

    /**
     * REPLACE removes any row with a clashing key and inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertServerDailySignals(rows: List<ServerDailySignalEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertServerMoodReports(rows: List<ServerMoodReportEntity>)

    @Query("SELECT * FROM server_signal_sync_state WHERE account_scope = :accountScope")
    suspend fun serverSignalSyncState(accountScope: String): ServerSignalSyncStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertServerSignalSyncState(row: ServerSignalSyncStateEntity)

    /**
     * The page rows and the sync state are written first, so rows from this run carry its runId
     * and survive the prune below. While state.inProgress is true, a page only adds rows. The page
     * with inProgress false also removes rows of this account in [startDate, endDate] whose
     * scan_id differs from runId, which are the rows this run did not refresh.
     */
    @Transaction
    suspend fun applyServerSignalPage(state: ServerSignalSyncStateEntity, rows: List<ServerDailySignalEntity>, reports: List<ServerMoodReportEntity>) {
        if (rows.isNotEmpty()) upsertServerDailySignals(rows)
        if (reports.isNotEmpty()) upsertServerMoodReports(reports)
        upsertServerSignalSyncState(state)
        if (state.inProgress) return
        deleteStaleServerDailySignals(state.accountScope, state.startDate, state.endDate, state.runId)
        deleteStaleServerMoodReports(state.accountScope, state.startDate, state.endDate, state.runId)
    }

    @Query("DELETE FROM server_daily_signals WHERE account_scope = :accountScope")
    suspend fun deleteServerDailySignals(accountScope: String)

    @Query("DELETE FROM server_daily_signals WHERE account_scope = :accountScope AND source_instance_key = :sourceInstanceKey")
    suspend fun deleteServerDailySignalsForSource(accountScope: String, sourceInstanceKey: String)

    /**
     * BETWEEN is inclusive and compares the date strings as text. When scanId is empty, every row
     * of the account in the window is deleted.
     */
    @Query("DELETE FROM server_daily_signals WHERE account_scope = :accountScope AND local_date BETWEEN :startDate AND :endDate AND (:scanId = '' OR scan_id <> :scanId)")
    suspend fun deleteStaleServerDailySignals(accountScope: String, startDate: String, endDate: String, scanId: String)

    @Query("DELETE FROM server_mood_reports WHERE account_scope = :accountScope")
    suspend fun deleteServerMoodReports(accountScope: String)

    @Query("DELETE FROM server_mood_reports WHERE account_scope = :accountScope AND local_date BETWEEN :startDate AND :endDate AND (:scanId = '' OR scan_id <> :scanId)")
    suspend fun deleteStaleServerMoodReports(accountScope: String, startDate: String, endDate: String, scanId: String)

    /**
     * Returns the account's rows plus unassigned ones, oldest first, capped at limit. Quarantined
     * rows are left out.
     */
    @Query("SELECT * FROM sync_outbox WHERE state IN ('pending', 'retry') AND (account_scope = :accountScope OR account_scope IS NULL) ORDER BY created_at ASC LIMIT :limit")
    suspend fun pendingForAccount(accountScope: String, limit: Int = 100): List<PendingSyncEntity>

    @Query("SELECT * FROM sync_outbox WHERE state IN ('pending', 'retry') AND kind IN (:kinds) AND (account_scope = :accountScope OR account_scope IS NULL) ORDER BY created_at ASC LIMIT :limit")
    suspend fun pendingForAccountKinds(accountScope: String, kinds: List<String>, limit: Int = 100): List<PendingSyncEntity>

    /**
     * Has no limit, unlike the account queries.
     */
    @Query("SELECT * FROM sync_outbox WHERE state IN ('pending', 'retry') AND account_scope IS NULL ORDER BY created_at ASC")
    suspend fun unassignedPending(): List<PendingSyncEntity>

    @Query("SELECT COUNT(*) FROM sync_outbox WHERE state IN ('pending', 'retry') AND account_scope IS NULL")
    suspend fun unassignedPendingCount(): Int

    /**
     * Has no state filter, so rows in any state, including quarantined ones, are returned.
     */
    @Query("SELECT * FROM sync_outbox WHERE id IN (:ids)")
    suspend fun pendingByIds(ids: List<String>): List<PendingSyncEntity>

    @Query("SELECT * FROM sync_outbox WHERE id = :id")
    suspend fun pendingById(id: String): PendingSyncEntity?

    @Query("SELECT * FROM sync_outbox WHERE kind = :kind ORDER BY created_at ASC")
    suspend fun pendingByKind(kind: String): List<PendingSyncEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: MoodEntryEntity)

    /**
     * REPLACE means that enqueueing an existing id overwrites that row, including its state and
     * attempts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(row: PendingSyncEntity)

    @Query("DELETE FROM sync_outbox WHERE id = :id")
    suspend fun deletePending(id: String)

    @Query("DELETE FROM sync_outbox WHERE id IN (:ids)")
    suspend fun deletePending(ids: List<String>)

    @Query("DELETE FROM sync_outbox WHERE kind = :kind")
    suspend fun deletePendingByKind(kind: String)

    /**
     * Removes every entry, soft-deleted ones included. The outbox is untouched here;
     * eraseLocalMoodData handles it.
     */
    @Query("DELETE FROM mood_entries")
    suspend fun deleteMoodEntries()

    @Query("DELETE FROM mood_mind_tag_continuity_tombstones WHERE entry_id = :id")
    suspend fun deleteAcknowledgedMoodTombstone(id: String)

    /**
     * The row is read before it is deleted because its payload is needed to find the tombstone. An
     * unknown id is a no-op. A tombstone is removed only when deleteMoodTombstoneEntryId yields an
     * entry id for the payload.
     */
    @Transaction
    suspend fun acknowledgePendingDelivery(id: String) {
        val row = pendingById(id) ?: return
        deletePending(id)
        deleteMoodTombstoneEntryId(row.payload)?.let { deleteAcknowledgedMoodTombstone(it) }
    }

    /**
     * Changes only rows in pending or retry, so quarantined or missing ids are left untouched. For
     * example, attempts goes from 2 to 3 and the state becomes retry.
     */
    @Query("UPDATE sync_outbox SET attempts = attempts + 1, state = 'retry', error_code = :errorCode, attempted_at = :attemptedAt WHERE id = :id AND state IN ('pending', 'retry')")
    suspend fun recordPendingFailure(id: String, errorCode: String, attemptedAt: String)

    /**
     * Unlike recordPendingFailure, this leaves attempts unchanged.
     */
    @Query("UPDATE sync_outbox SET state = 'quarantined', error_code = :errorCode, attempted_at = :attemptedAt WHERE id = :id AND state IN ('pending', 'retry')")
    suspend fun quarantinePending(id: String, errorCode: String, attemptedAt: String)

    @Query("SELECT * FROM aggregate_sync_identities WHERE id IN (:ids)")
    suspend fun aggregateSyncIdentities(ids: List<String>): List<AggregateSyncIdentityEntity>

    @Query("SELECT * FROM aggregate_sync_identities WHERE account_scope IS NULL ORDER BY date ASC, data_type ASC")
    suspend fun unassignedAggregateSyncIdentities(): List<AggregateSyncIdentityEntity>

    @Query("SELECT * FROM aggregate_sync_identities WHERE source_instance_key = :sourceInstanceKey ORDER BY date ASC, data_type ASC")
    suspend fun aggregateSyncIdentitiesForSource(sourceInstanceKey: String): List<AggregateSyncIdentityEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAggregateSyncIdentities(rows: List<AggregateSyncIdentityEntity>)

    @Query("DELETE FROM aggregate_sync_identities WHERE id IN (:ids)")
    suspend fun deleteAggregateSyncIdentities(ids: List<String>)

    @Query("DELETE FROM aggregate_sync_identities WHERE source_instance_key = :sourceInstanceKey")
    suspend fun deleteAggregateSyncIdentitiesForSource(sourceInstanceKey: String)

    /**
     * Moves every unassigned pending or retry outbox row, and every unassigned aggregate identity,
     * under accountScope in one transaction. Unassigned quarantined rows are not selected, so they
     * stay unassigned. Returns the number of outbox rows enqueued again.
     */
    @Transaction
    suspend fun attachUnassignedPending(accountScope: String): Int {
        // Each unscoped identity is mapped to the id it would have under the account.
        val identities = unassignedAggregateSyncIdentities()
        val accountIdentityIds = identities.associateWith {
            aggregateSyncIdentityId(accountScope, it.sourceInstanceKey, it.date, it.dataType)
        }
        val rowsToDelete = mutableListOf<AggregateSyncIdentityEntity>()
        val rowsToInsert = mutableListOf<AggregateSyncIdentityEntity>()
        // A single lookup finds which of those account ids already exist.
        val existingIds = aggregateSyncIdentities(accountIdentityIds.values.toList()).map { it.id }.toSet()
        // Health ids whose aggregate identity already exists for the account; their unscoped rows are dropped.
        val coveredHealthIds = accountIdentityIds
            .filterValues { it in existingIds }
            .map { healthDailyId(it.key.date, it.key.dataType) }
            .toSet()
        // Rows dropped as covered are not counted.
        var attachedCount = 0
        // Each row is deleted first and then either dropped or enqueued again under its account
        // id.
        unassignedPending().forEach { row ->
            deletePending(row.id)
            // Queued aggregate_v2 rows for a health id the account already covers are dropped
            // rather than moved.
            if (row.kind == "aggregate_v2" && coveredHealthIds.any { healthDailyId -> isAggregatePayloadForHealthId(row.payload, healthDailyId) }) {
                return@forEach
            }
            // The row gets a new id from pendingIdForAccount; enqueue replaces a row already
            // queued under that id.
            enqueue(row.copy(id = pendingIdForAccount(row.id, accountScope), accountScope = accountScope))
            attachedCount += 1
        }
        // Every unscoped identity is removed, and only those without an account copy are inserted.
        // For example, if the account already has A but not B, unscoped A and B are deleted and
        // only B is inserted under the account.
        identities.forEach { identity ->
            val accountIdentityId = requireNotNull(accountIdentityIds[identity])
            if (accountIdentityId in existingIds) {
                rowsToDelete += identity
                return@forEach
            }
            rowsToDelete += identity
            rowsToInsert += identity.copy(id = accountIdentityId, accountScope = accountScope)
        }
        // With no identities there is nothing to delete or insert, so both calls are skipped.
        if (identities.isNotEmpty()) {
            deleteAggregateSyncIdentities(rowsToDelete.map { it.id })
            upsertAggregateSyncIdentities(rowsToInsert)
        }
        // For example, with three unassigned rows, one of them a covered aggregate_v2 row, the
        // result is 2.
        return attachedCount
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHealth(rows: List<HealthDailyEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSourceConsent(consent: SourceConsentEntity)

    @Query("SELECT * FROM account_sync_preferences WHERE account_scope = :accountScope")
    suspend fun accountSyncPreference(accountScope: String): AccountSyncPreferenceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAccountSyncPreference(preference: AccountSyncPreferenceEntity)

    @Query("SELECT * FROM source_consents WHERE source_type = :sourceType")
    suspend fun sourceConsent(sourceType: String): SourceConsentEntity?

    @Query("SELECT * FROM source_consents")
    fun observeSourceConsent(): Flow<List<SourceConsentEntity>>

    /**
     * The entry and its mobile_sync row commit together. The outbox row's other fields come from
     * PendingSyncEntity's defaults.
     */
    @Transaction
    suspend fun saveAndEnqueue(entry: MoodEntryEntity, payload: String, accountScope: String? = null) {
        upsert(entry)
        enqueue(PendingSyncEntity(kind = "mobile_sync", payload = payload, accountScope = accountScope))
    }

    /**
     * Before saving, drops queued mobile_sync rows for the same entry id and the same scope, in
     * any state, quarantined ones included. Scopes are compared with Kotlin ==, so null matches
     * only null.
     */
    @Transaction
    suspend fun replaceMoodAndEnqueue(entry: MoodEntryEntity, payload: String, accountScope: String? = null) {
        val staleIds = pendingByKind("mobile_sync")
            .filter { it.accountScope == accountScope && isMoodPayloadForEntry(it.payload, entry.id) }
            .map { it.id }
        if (staleIds.isNotEmpty()) deletePending(staleIds)
        upsert(entry)
        enqueue(PendingSyncEntity(kind = "mobile_sync", payload = payload, accountScope = accountScope))
    }

    /**
     * Nothing is deleted here. Rows with an existing id are overwritten through enqueue's REPLACE.
     */
    @Transaction
    suspend fun enqueueAggregateHistory(
        outboxRows: List<PendingSyncEntity>,
        aggregateIdentities: List<AggregateSyncIdentityEntity>,
    ) {
        outboxRows.forEach { enqueue(it) }
        if (aggregateIdentities.isNotEmpty()) upsertAggregateSyncIdentities(aggregateIdentities)
    }

    /**
     * Health rows for every reconciled id are deleted before the new rows are upserted. Older
     * queued aggregate_v2 rows are removed only for reconciled ids that one of outboxRows covers,
     * and only when their scope equals targetAccountScope. Reconciled ids without a replacement
     * row keep their queued rows. The consent is saved on every call.
     */
    @Transaction
    suspend fun replaceHealthAndEnqueue(reconciledIds: List<String>, rows: List<HealthDailyEntity>, outboxRows: List<PendingSyncEntity>, aggregateIdentities: List<AggregateSyncIdentityEntity> = emptyList(), consent: SourceConsentEntity, targetAccountScope: String? = null) {
        if (reconciledIds.isNotEmpty()) {
            deleteHealthDaily(reconciledIds)
            val replacedAggregateIds = reconciledIds.filter { healthDailyId ->
                outboxRows.any { row -> isAggregatePayloadForHealthId(row.payload, healthDailyId) }
            }
            val staleAggregateIds = pendingByKind("aggregate_v2")
                .filter { row ->
                    row.accountScope == targetAccountScope &&
                        replacedAggregateIds.any { healthDailyId ->
                            isAggregatePayloadForHealthId(row.payload, healthDailyId)
                        }
                }
                .map { it.id }
            if (staleAggregateIds.isNotEmpty()) deletePending(staleAggregateIds)
        }
        upsertHealth(rows)
        outboxRows.forEach { enqueue(it) }
        if (aggregateIdentities.isNotEmpty()) upsertAggregateSyncIdentities(aggregateIdentities)
        upsertSourceConsent(consent)
    }

    /**
     * Removes only mobile_sync rows whose payload passes isMoodPayload, leaving other kinds
     * queued, then clears all mood entries.
     */
    @Transaction
    suspend fun eraseLocalMoodData() {
        val moodIds = pendingByKind("mobile_sync")
            .filter { isMoodPayload(it.payload) }
            .map { it.id }
        if (moodIds.isNotEmpty()) deletePending(moodIds)
        deleteMoodEntries()
    }
}
