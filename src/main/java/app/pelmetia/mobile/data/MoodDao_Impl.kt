/*
 * Implements MoodDao on the androidx SQLite statement API. Each method prepares its SQL on a
 * connection, binds arguments by position, steps the rows and closes the statement in finally.
 * Observers are Flows built with createFlow over the named tables, and one-shot reads and single
 * writes run through performSuspending, whose two flags mark read-only and transactional work.
 * Upserts pass entities to the insert adapters built in init, composite methods run the
 * interface's own default bodies inside performInTransactionSuspending, and private helpers build
 * IN lists, bind repeated arguments and map rows to entities by column name.
 */
package app.pelmetia.mobile.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The SQL here runs against the schema of LocalDatabase_Impl: pending_sync stands for the outbox,
 * where a quarantined row has quarantinedAt set and a pending or retry row has it NULL; a mood
 * tombstone is a mood_entries row with deleted = 1. Flows re-run their query after a write to
 * the tables they name, and the interface's @Transaction methods run in one transaction.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MoodDao_Impl(
  __db: RoomDatabase,
) : MoodDao {
  /**
   * The database every call runs against; the adapter fields below are set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapters, one per entity type, used by the upsert and enqueue methods.
   */
  private val __insertAdapterOfMoodEntryEntity: EntityInsertAdapter<MoodEntryEntity>

  private val __insertAdapterOfPendingSyncEntity: EntityInsertAdapter<PendingSyncEntity>

  private val __insertAdapterOfSourceConsentEntity: EntityInsertAdapter<SourceConsentEntity>

  private val __insertAdapterOfHealthDailyEntity: EntityInsertAdapter<HealthDailyEntity>

  private val __insertAdapterOfAggregateSyncIdentityEntity:
      EntityInsertAdapter<AggregateSyncIdentityEntity>

  private val __insertAdapterOfServerDailySignalEntity: EntityInsertAdapter<ServerDailySignalEntity>

  private val __insertAdapterOfServerMoodReportEntity: EntityInsertAdapter<ServerMoodReportEntity>

  private val __insertAdapterOfServerSignalSyncStateEntity:
      EntityInsertAdapter<ServerSignalSyncStateEntity>

  private val __insertAdapterOfAccountSyncPreferenceEntity:
      EntityInsertAdapter<AccountSyncPreferenceEntity>
  /**
   * Each adapter is created once here and reused for every write of its entity type.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMoodEntryEntity = MoodEntryInsertAdapter()
    this.__insertAdapterOfPendingSyncEntity = PendingSyncInsertAdapter()
    this.__insertAdapterOfSourceConsentEntity = SourceConsentInsertAdapter()
    this.__insertAdapterOfHealthDailyEntity = HealthDailyInsertAdapter()
    this.__insertAdapterOfAggregateSyncIdentityEntity = AggregateSyncIdentityInsertAdapter()
    this.__insertAdapterOfServerDailySignalEntity = ServerDailySignalInsertAdapter()
    this.__insertAdapterOfServerMoodReportEntity = ServerMoodReportInsertAdapter()
    this.__insertAdapterOfServerSignalSyncStateEntity = ServerSignalSyncStateInsertAdapter()
    this.__insertAdapterOfAccountSyncPreferenceEntity = AccountSyncPreferenceInsertAdapter()
  }

  /**
   * Reads only mood_entries, so the Flow re-queries after any write to that table. Tombstones are
   * excluded, the newest date comes first, and ties are broken by the latest capture time.
   */
  public override fun observeActive(): Flow<List<MoodEntryEntity>> {
    val _sql: String = "SELECT * FROM mood_entries WHERE deleted = 0 ORDER BY date DESC, capturedAt DESC"
    return createFlow(__db, false, arrayOf("mood_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readMoodEntryEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  // The schema has no valence column, so history holds every entry that is not deleted, active
  // or not, as observeActive does.
  public override fun observeHistory(): Flow<List<MoodEntryEntity>> {
    val _sql: String = "SELECT * FROM mood_entries WHERE deleted = 0 ORDER BY date DESC, capturedAt DESC"
    return createFlow(__db, false, arrayOf("mood_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readMoodEntryEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  // Every outbox row is pending, retrying or quarantined, so all of them count.
  public override fun observePendingCount(): Flow<Int> {
    // COUNT(*) yields one row; the zero branch covers a statement that returns none, and the count
    // is narrowed from Long to Int.
    val _sql: String = "SELECT COUNT(*) FROM pending_sync"
    return createFlow(__db, false, arrayOf("pending_sync")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeQuarantinedMoodSync(): Flow<List<PendingSyncEntity>> {
    // Only quarantined rows of kind mobile_sync, oldest enqueued first.
    val _sql: String = "SELECT * FROM pending_sync WHERE quarantinedAt IS NOT NULL AND kind = 'mobile_sync' ORDER BY enqueuedAt ASC"
    return createFlow(__db, false, arrayOf("pending_sync")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readPendingSyncEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A null scope binds NULL, and accountScope = NULL is never true in SQL, so only unassigned rows
   * come back. A named scope returns its own quarantined aggregate rows plus the unassigned ones.
   * Example: rows scoped A, B and NULL queried with A give the A and NULL rows.
   */
  public override fun observeQuarantinedAggregateSync(accountScope: String?): Flow<List<PendingSyncEntity>> {
    val _sql: String = "SELECT * FROM pending_sync WHERE quarantinedAt IS NOT NULL AND kind = 'aggregate_v2' AND (accountScope = ? OR accountScope IS NULL) ORDER BY enqueuedAt ASC"
    return createFlow(__db, false, arrayOf("pending_sync")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (accountScope == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, accountScope)
        }
        __readPendingSyncEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns quarantined mood rows to the pending set by clearing the stamp, the error and the last
   * attempt, while attempts keeps its count. getTotalChangedRows reads the connection's change
   * count, so three quarantined rows give 3.
   */
  public override suspend fun retryQuarantinedMoodSync(): Int {
    val _sql: String = "UPDATE pending_sync SET quarantinedAt = NULL, lastErrorCode = NULL, lastAttemptAt = NULL WHERE quarantinedAt IS NOT NULL AND kind = 'mobile_sync'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The same reset for aggregate rows, with the scope rule of observeQuarantinedAggregateSync, so
   * a null scope resets only unassigned rows.
   */
  public override suspend fun retryQuarantinedAggregateSync(accountScope: String?): Int {
    val _sql: String = "UPDATE pending_sync SET quarantinedAt = NULL, lastErrorCode = NULL, lastAttemptAt = NULL WHERE quarantinedAt IS NOT NULL AND kind = 'aggregate_v2' AND (accountScope = ? OR accountScope IS NULL)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (accountScope == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, accountScope)
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no deleted filter, so a tombstone is returned too; a missing id gives null.
   */
  public override suspend fun moodEntry(id: String): MoodEntryEntity? {
    val _sql: String = "SELECT * FROM mood_entries WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        __readMoodEntryEntities(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One placeholder per id, e.g. three ids give IN (?,?,?). Rows come back in no set order, and
   * ids that are absent simply yield fewer rows.
   */
  public override suspend fun healthDaily(ids: List<String>): List<HealthDailyEntity> {
    val _sql: String = __inListQuery("SELECT * FROM health_daily WHERE id IN (", ids.size, ")")
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindTextList(_stmt, 1, ids)
        __readHealthDailyEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the listed ids; ids that are not present are ignored.
   */
  public override suspend fun deleteHealthDaily(ids: List<String>) {
    val _sql: String = __inListQuery("DELETE FROM health_daily WHERE id IN (", ids.size, ")")
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindTextList(_stmt, 1, ids)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The no-argument overload empties health_daily entirely.
   */
  public override suspend fun deleteHealthDaily() {
    val _sql: String = "DELETE FROM health_daily"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest date first, data types alphabetical within a day; the Flow re-runs after writes to
   * health_daily.
   */
  public override fun observeHealthDaily(): Flow<List<HealthDailyEntity>> {
    val _sql: String = "SELECT * FROM health_daily ORDER BY date DESC, dataType ASC"
    return createFlow(__db, false, arrayOf("health_daily")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readHealthDailyEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The same ordering as observeHealthDaily, read once.
   */
  public override suspend fun healthDailyAll(): List<HealthDailyEntity> {
    val _sql: String = "SELECT * FROM health_daily ORDER BY date DESC, dataType ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readHealthDailyEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging by id: pass the last id of the previous page. Example: with ids a, b, c and d,
   * limit 2 and afterId b, the result is c and d. An empty result means no rows follow.
   */
  public override suspend fun healthDailyPage(afterId: String, limit: Int): List<HealthDailyEntity> {
    val _sql: String = "SELECT * FROM health_daily WHERE id > ? ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, afterId)
        _stmt.bindLong(2, limit.toLong())
        __readHealthDailyEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches the scope exactly, or for a null scope only unassigned rows, because the second slot
   * makes the NULL test true only when the argument is null. Unlike the outbox queries, a named
   * scope does not also pick up unassigned rows.
   */
  public override fun observeServerDailySignals(accountScope: String?): Flow<List<ServerDailySignalEntity>> {
    val _sql: String = "SELECT * FROM server_daily_signals WHERE (accountScope = ? OR (? IS NULL AND accountScope IS NULL)) ORDER BY date DESC, sourceInstanceKey ASC, dataType ASC"
    return createFlow(__db, false, arrayOf("server_daily_signals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindScopeTwice(_stmt, accountScope)
        __readServerDailySignalEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same scope rule as observeServerDailySignals, ordered by the newest date and then the latest
   * observation.
   */
  public override fun observeServerMoodReports(accountScope: String?): Flow<List<ServerMoodReportEntity>> {
    val _sql: String = "SELECT * FROM server_mood_reports WHERE (accountScope = ? OR (? IS NULL AND accountScope IS NULL)) ORDER BY date DESC, observedAt DESC"
    return createFlow(__db, false, arrayOf("server_mood_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindScopeTwice(_stmt, accountScope)
        __readServerMoodReportEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The whole list is written in one transactional call, so a failure part-way stores none of it.
   */
  public override suspend fun upsertServerDailySignals(rows: List<ServerDailySignalEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfServerDailySignalEntity.insert(_connection, rows)
  }

  public override suspend fun upsertServerMoodReports(rows: List<ServerMoodReportEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfServerMoodReportEntity.insert(_connection, rows)
  }

  /**
   * At most one state row per scope. inProgress is stored as an integer where nonzero means true,
   * and the optional timestamps read as null when NULL.
   */
  public override suspend fun serverSignalSyncState(accountScope: String): ServerSignalSyncStateEntity? {
    val _sql: String = "SELECT * FROM server_signal_sync_state WHERE accountScope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, accountScope)
        val _result: ServerSignalSyncStateEntity?
        if (_stmt.step()) {
          _result = ServerSignalSyncStateEntity(
            accountScope = _stmt.getText(getColumnIndexOrThrow(_stmt, "accountScope")),
            runId = _stmt.getText(getColumnIndexOrThrow(_stmt, "runId")),
            startDate = _stmt.getText(getColumnIndexOrThrow(_stmt, "startDate")),
            endDate = _stmt.getText(getColumnIndexOrThrow(_stmt, "endDate")),
            nextCursor = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "nextCursor")),
            inProgress = _stmt.getLong(getColumnIndexOrThrow(_stmt, "inProgress")).toInt() != 0,
            lastCompletedAt = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "lastCompletedAt")),
            lastFullRefreshAt = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "lastFullRefreshAt")),
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun upsertServerSignalSyncState(row: ServerSignalSyncStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfServerSignalSyncStateEntity.insert(_connection, row)
  }

  /**
   * The interface's default body runs in one transaction, so the sync state and the page's signals
   * and reports are stored together or not at all.
   */
  public override suspend fun applyServerSignalPage(
    state: ServerSignalSyncStateEntity,
    rows: List<ServerDailySignalEntity>,
    reports: List<ServerMoodReportEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.applyServerSignalPage(state, rows, reports)
  }

  /**
   * Removes every signal of the scope, across all sources and dates.
   */
  public override suspend fun deleteServerDailySignals(accountScope: String) {
    val _sql: String = "DELETE FROM server_daily_signals WHERE accountScope = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, accountScope)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrows the delete to one source within one scope.
   */
  public override suspend fun deleteServerDailySignalsForSource(accountScope: String, sourceInstanceKey: String) {
    val _sql: String = "DELETE FROM server_daily_signals WHERE accountScope = ? AND sourceInstanceKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, accountScope)
        _stmt.bindText(2, sourceInstanceKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes rows of the scope whose date text lies between startDate and endDate inclusive, unless
   * they carry the current scanId, which fills two slots through __bindStaleRange. Example: with
   * scan s2, rows in range still stamped s1 are removed and rows stamped s2 stay.
   */
  public override suspend fun deleteStaleServerDailySignals(
    accountScope: String,
    startDate: String,
    endDate: String,
    scanId: String,
  ) {
    val _sql: String = "DELETE FROM server_daily_signals WHERE accountScope = ? AND date BETWEEN ? AND ? AND (? = '' OR scanId <> ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindStaleRange(_stmt, accountScope, startDate, endDate, scanId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every mood report of the scope.
   */
  public override suspend fun deleteServerMoodReports(accountScope: String) {
    val _sql: String = "DELETE FROM server_mood_reports WHERE accountScope = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, accountScope)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The same stale rule as deleteStaleServerDailySignals, applied to mood reports.
   */
  public override suspend fun deleteStaleServerMoodReports(
    accountScope: String,
    startDate: String,
    endDate: String,
    scanId: String,
  ) {
    val _sql: String = "DELETE FROM server_mood_reports WHERE accountScope = ? AND date BETWEEN ? AND ? AND (? = '' OR scanId <> ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindStaleRange(_stmt, accountScope, startDate, endDate, scanId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The next batch to deliver for the scope. Quarantined rows are left out and unassigned rows are
   * included, oldest first, with at most limit rows.
   */
  public override suspend fun pendingForAccount(accountScope: String, limit: Int): List<PendingSyncEntity> {
    val _sql: String = "SELECT * FROM pending_sync WHERE quarantinedAt IS NULL AND (accountScope = ? OR accountScope IS NULL) ORDER BY enqueuedAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, accountScope)
        _stmt.bindLong(2, limit.toLong())
        __readPendingSyncEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingForAccountKinds(
    accountScope: String,
    kinds: List<String>,
    limit: Int,
  ): List<PendingSyncEntity> {
    // Pending rows of the listed kinds for the scope plus unassigned ones, oldest first, up to
    // limit.
    val _sql: String = __inListQuery("SELECT * FROM pending_sync WHERE quarantinedAt IS NULL AND kind IN (", kinds.size, ") AND (accountScope = ? OR accountScope IS NULL) ORDER BY enqueuedAt ASC LIMIT ?")
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding follows the SQL order: kinds take slots 1 to n, then come the scope and the
        // limit. Example: two kinds fill slots 1 and 2, the scope goes to 3 and the limit to 4.
        var _argIndex: Int = __bindTextList(_stmt, 1, kinds)
        _stmt.bindText(_argIndex, accountScope)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        __readPendingSyncEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Outbox rows not yet tied to any account, quarantined ones excluded, oldest first.
   */
  public override suspend fun unassignedPending(): List<PendingSyncEntity> {
    val _sql: String = "SELECT * FROM pending_sync WHERE quarantinedAt IS NULL AND accountScope IS NULL ORDER BY enqueuedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readPendingSyncEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unassignedPendingCount(): Int {
    // Counts the same rows that unassignedPending returns; the zero branch covers a statement that
    // yields no row.
    val _sql: String = "SELECT COUNT(*) FROM pending_sync WHERE quarantinedAt IS NULL AND accountScope IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Includes quarantined rows and applies no ordering.
   */
  public override suspend fun pendingByIds(ids: List<String>): List<PendingSyncEntity> {
    val _sql: String = __inListQuery("SELECT * FROM pending_sync WHERE id IN (", ids.size, ")")
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindTextList(_stmt, 1, ids)
        __readPendingSyncEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Any row with this id, quarantined or not; no match gives null.
   */
  public override suspend fun pendingById(id: String): PendingSyncEntity? {
    val _sql: String = "SELECT * FROM pending_sync WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        __readPendingSyncEntities(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All rows of one kind, quarantined or not, oldest first.
   */
  public override suspend fun pendingByKind(kind: String): List<PendingSyncEntity> {
    val _sql: String = "SELECT * FROM pending_sync WHERE kind = ? ORDER BY enqueuedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, kind)
        __readPendingSyncEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the entry through the mood entry adapter in one transactional call.
   */
  public override suspend fun upsert(entry: MoodEntryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMoodEntryEntity.insert(_connection, entry)
  }

  /**
   * Writes one outbox row through the pending-sync adapter.
   */
  public override suspend fun enqueue(row: PendingSyncEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingSyncEntity.insert(_connection, row)
  }

  public override suspend fun deletePending(id: String) {
    val _sql: String = "DELETE FROM pending_sync WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * List form of deletePending; ids that are not present are ignored.
   */
  public override suspend fun deletePending(ids: List<String>) {
    val _sql: String = __inListQuery("DELETE FROM pending_sync WHERE id IN (", ids.size, ")")
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindTextList(_stmt, 1, ids)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of the kind, quarantined rows included.
   */
  public override suspend fun deletePendingByKind(kind: String) {
    val _sql: String = "DELETE FROM pending_sync WHERE kind = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, kind)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears mood_entries entirely, tombstones included; outbox rows are left as they are.
   */
  public override suspend fun deleteMoodEntries() {
    val _sql: String = "DELETE FROM mood_entries"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // The tombstone is the deleted mood_entries row itself; a live entry with this id stays.
  public override suspend fun deleteAcknowledgedMoodTombstone(id: String) {
    val _sql: String = "DELETE FROM mood_entries WHERE id = ? AND deleted = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The default body runs in one transaction, so its steps commit together.
   */
  public override suspend fun acknowledgePendingDelivery(id: String): Unit = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.acknowledgePendingDelivery(id)
  }

  // A failure moves a pending row to retry: attempts grows by one and the row stays out of
  // quarantine.
  public override suspend fun recordPendingFailure(
    id: String,
    errorCode: String,
    attemptedAt: String,
  ) {
    // The quarantinedAt IS NULL guard leaves quarantined rows unchanged, and an unknown id changes
    // nothing. Example: attempts 2 becomes 3 along with the new error code and attempt time.
    val _sql: String = "UPDATE pending_sync SET attempts = attempts + 1, lastErrorCode = ?, lastAttemptAt = ? WHERE id = ? AND quarantinedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, errorCode)
        _stmt.bindText(2, attemptedAt)
        _stmt.bindText(3, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Quarantine stamps quarantinedAt with the attempt time.
  public override suspend fun quarantinePending(
    id: String,
    errorCode: String,
    attemptedAt: String,
  ) {
    // attemptedAt fills both the stamp and lastAttemptAt, and attempts is not incremented. The
    // guard means a row already quarantined keeps its first stamp.
    val _sql: String = "UPDATE pending_sync SET quarantinedAt = ?, lastErrorCode = ?, lastAttemptAt = ? WHERE id = ? AND quarantinedAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, attemptedAt)
        _stmt.bindText(2, errorCode)
        _stmt.bindText(3, attemptedAt)
        _stmt.bindText(4, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun aggregateSyncIdentities(ids: List<String>): List<AggregateSyncIdentityEntity> {
    // Looks up identities in one IN query; ids that are missing simply yield fewer rows.
    val _sql: String = __inListQuery("SELECT * FROM aggregate_sync_identity WHERE id IN (", ids.size, ")")
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindTextList(_stmt, 1, ids)
        __readAggregateSyncIdentityEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unassignedAggregateSyncIdentities(): List<AggregateSyncIdentityEntity> {
    // Identities not yet tied to an account, earliest date first and then by data type.
    val _sql: String = "SELECT * FROM aggregate_sync_identity WHERE accountScope IS NULL ORDER BY date ASC, dataType ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readAggregateSyncIdentityEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun aggregateSyncIdentitiesForSource(sourceInstanceKey: String): List<AggregateSyncIdentityEntity> {
    // Every identity of one source across all scopes, in date order and then by data type.
    val _sql: String = "SELECT * FROM aggregate_sync_identity WHERE sourceInstanceKey = ? ORDER BY date ASC, dataType ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sourceInstanceKey)
        __readAggregateSyncIdentityEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * All rows are written in one transactional call.
   */
  public override suspend fun upsertAggregateSyncIdentities(rows: List<AggregateSyncIdentityEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAggregateSyncIdentityEntity.insert(_connection, rows)
  }

  /**
   * Deletes the listed identities; unknown ids are ignored.
   */
  public override suspend fun deleteAggregateSyncIdentities(ids: List<String>) {
    val _sql: String = __inListQuery("DELETE FROM aggregate_sync_identity WHERE id IN (", ids.size, ")")
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __bindTextList(_stmt, 1, ids)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every identity of the source, whatever its scope.
   */
  public override suspend fun deleteAggregateSyncIdentitiesForSource(sourceInstanceKey: String) {
    val _sql: String = "DELETE FROM aggregate_sync_identity WHERE sourceInstanceKey = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sourceInstanceKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The transaction wraps the default body, whose Int result is passed through unchanged.
   */
  public override suspend fun attachUnassignedPending(accountScope: String): Int = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.attachUnassignedPending(accountScope)
  }

  /**
   * All health rows are written in one transactional call.
   */
  public override suspend fun upsertHealth(rows: List<HealthDailyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHealthDailyEntity.insert(_connection, rows)
  }

  /**
   * Writes one consent row through its adapter.
   */
  public override suspend fun upsertSourceConsent(consent: SourceConsentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceConsentEntity.insert(_connection, consent)
  }

  /**
   * Maps the single preference row of the scope, with syncEnabled stored as an integer where
   * nonzero means true. No row gives null.
   */
  public override suspend fun accountSyncPreference(accountScope: String): AccountSyncPreferenceEntity? {
    val _sql: String = "SELECT * FROM account_sync_preferences WHERE accountScope = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, accountScope)
        val _result: AccountSyncPreferenceEntity?
        if (_stmt.step()) {
          _result = AccountSyncPreferenceEntity(
            accountScope = _stmt.getText(getColumnIndexOrThrow(_stmt, "accountScope")),
            syncEnabled = _stmt.getLong(getColumnIndexOrThrow(_stmt, "syncEnabled")).toInt() != 0,
            decidedAt = _stmt.getText(getColumnIndexOrThrow(_stmt, "decidedAt")),
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes one preference row through its adapter.
   */
  public override suspend fun upsertAccountSyncPreference(preference: AccountSyncPreferenceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountSyncPreferenceEntity.insert(_connection, preference)
  }

  /**
   * The first consent row for the source type, or null when there is none.
   */
  public override suspend fun sourceConsent(sourceType: String): SourceConsentEntity? {
    val _sql: String = "SELECT * FROM source_consent WHERE sourceType = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, sourceType)
        __readSourceConsentEntities(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs after any write to source_consent; the SQL sets no ordering.
   */
  public override fun observeSourceConsent(): Flow<List<SourceConsentEntity>> {
    val _sql: String = "SELECT * FROM source_consent"
    return createFlow(__db, false, arrayOf("source_consent")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readSourceConsentEntities(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The default body's writes of the entry and its outbox row commit in one transaction or not at
   * all.
   */
  public override suspend fun saveAndEnqueue(
    entry: MoodEntryEntity,
    payload: String,
    accountScope: String?,
  ): Unit = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.saveAndEnqueue(entry, payload, accountScope)
  }

  /**
   * As in saveAndEnqueue, the default body's writes share one transaction.
   */
  public override suspend fun replaceMoodAndEnqueue(
    entry: MoodEntryEntity,
    payload: String,
    accountScope: String?,
  ): Unit = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.replaceMoodAndEnqueue(entry, payload, accountScope)
  }

  /**
   * The outbox rows and aggregate identities written by the default body commit in one
   * transaction.
   */
  public override suspend fun enqueueAggregateHistory(outboxRows: List<PendingSyncEntity>, aggregateIdentities: List<AggregateSyncIdentityEntity>): Unit = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.enqueueAggregateHistory(outboxRows, aggregateIdentities)
  }

  /**
   * The default body's deletes and writes of health rows, outbox rows, identities and consent
   * commit together or roll back together.
   */
  public override suspend fun replaceHealthAndEnqueue(
    reconciledIds: List<String>,
    rows: List<HealthDailyEntity>,
    outboxRows: List<PendingSyncEntity>,
    aggregateIdentities: List<AggregateSyncIdentityEntity>,
    consent: SourceConsentEntity,
    targetAccountScope: String?,
  ): Unit = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.replaceHealthAndEnqueue(reconciledIds, rows, outboxRows, aggregateIdentities, consent, targetAccountScope)
  }

  /**
   * The default erase runs in one transaction, so the tables it clears change together.
   */
  public override suspend fun eraseLocalMoodData(): Unit = performInTransactionSuspending(__db) {
    super@MoodDao_Impl.eraseLocalMoodData()
  }

  /**
   * Builds the prefix, a comma-separated run of size placeholders and the suffix, so size 3 gives
   * prefix + ?,?,? + suffix. The statement must then be bound with exactly that many values. With
   * size 0 the SQL reads IN (), which SQLite accepts and which matches no row.
   */
  private fun __inListQuery(
    prefix: String,
    size: Int,
    suffix: String,
  ): String {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(prefix)
    appendPlaceholders(_stringBuilder, size)
    _stringBuilder.append(suffix)
    return _stringBuilder.toString()
  }

  // Binds the list from startIndex on and returns the next free index.
  private fun __bindTextList(
    _stmt: SQLiteStatement,
    startIndex: Int,
    values: List<String>,
  ): Int {
    // Example: values x and y from startIndex 1 bind slots 1 and 2 and return 3.
    var _argIndex: Int = startIndex
    for (_item: String in values) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    return _argIndex
  }

  /**
   * Fills both placeholders of the server scope filter with the same value, or NULL when the scope
   * is null.
   */
  private fun __bindScopeTwice(_stmt: SQLiteStatement, accountScope: String?) {
    if (accountScope == null) {
      _stmt.bindNull(1)
      _stmt.bindNull(2)
    } else {
      _stmt.bindText(1, accountScope)
      _stmt.bindText(2, accountScope)
    }
  }

  /**
   * Fills the five slots of the stale-row deletes in SQL order: scope, start date, end date, then
   * scanId for both scan tests.
   */
  private fun __bindStaleRange(
    _stmt: SQLiteStatement,
    accountScope: String,
    startDate: String,
    endDate: String,
    scanId: String,
  ) {
    _stmt.bindText(1, accountScope)
    _stmt.bindText(2, startDate)
    _stmt.bindText(3, endDate)
    _stmt.bindText(4, scanId)
    _stmt.bindText(5, scanId)
  }

  /**
   * Checks isNull first so a NULL column maps to a null string for the nullable fields.
   */
  private fun __getTextOrNull(_stmt: SQLiteStatement, index: Int): String? = if (_stmt.isNull(index)) null else _stmt.getText(index)

  /**
   * Column indexes are resolved by name once, before the loop. getColumnIndexOrThrow throws if the
   * result lacks a column, so the table and the entity must match. confidence and revision become
   * Int, and active and deleted are integers where nonzero means true.
   */
  private fun __readMoodEntryEntities(_stmt: SQLiteStatement): List<MoodEntryEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
    val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
    val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
    val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
    val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
    val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<MoodEntryEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(MoodEntryEntity(
        id = _stmt.getText(_columnIndexOfId),
        date = _stmt.getText(_columnIndexOfDate),
        state = _stmt.getText(_columnIndexOfState),
        confidence = _stmt.getLong(_columnIndexOfConfidence).toInt(),
        note = __getTextOrNull(_stmt, _columnIndexOfNote),
        active = _stmt.getLong(_columnIndexOfActive).toInt() != 0,
        deleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0,
        revision = _stmt.getLong(_columnIndexOfRevision).toInt(),
        capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
        updatedAt = _stmt.getText(_columnIndexOfUpdatedAt),
      ))
    }
    return _result
  }

  /**
   * The four nullable outbox columns go through __getTextOrNull, so a NULL quarantinedAt reads as
   * null, which marks a pending or retry row.
   */
  private fun __readPendingSyncEntities(_stmt: SQLiteStatement): List<PendingSyncEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "lastErrorCode")
    val _columnIndexOfLastAttemptAt: Int = getColumnIndexOrThrow(_stmt, "lastAttemptAt")
    val _columnIndexOfAccountScope: Int = getColumnIndexOrThrow(_stmt, "accountScope")
    val _columnIndexOfQuarantinedAt: Int = getColumnIndexOrThrow(_stmt, "quarantinedAt")
    val _columnIndexOfEnqueuedAt: Int = getColumnIndexOrThrow(_stmt, "enqueuedAt")
    val _result: MutableList<PendingSyncEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(PendingSyncEntity(
        id = _stmt.getText(_columnIndexOfId),
        kind = _stmt.getText(_columnIndexOfKind),
        payload = _stmt.getText(_columnIndexOfPayload),
        attempts = _stmt.getLong(_columnIndexOfAttempts).toInt(),
        lastErrorCode = __getTextOrNull(_stmt, _columnIndexOfLastErrorCode),
        lastAttemptAt = __getTextOrNull(_stmt, _columnIndexOfLastAttemptAt),
        accountScope = __getTextOrNull(_stmt, _columnIndexOfAccountScope),
        quarantinedAt = __getTextOrNull(_stmt, _columnIndexOfQuarantinedAt),
        enqueuedAt = _stmt.getText(_columnIndexOfEnqueuedAt),
      ))
    }
    return _result
  }

  /**
   * value is read as a double, and sampleCount stays null when the column is NULL rather than
   * reading as 0.
   */
  private fun __readHealthDailyEntities(_stmt: SQLiteStatement): List<HealthDailyEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _columnIndexOfDataType: Int = getColumnIndexOrThrow(_stmt, "dataType")
    val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
    val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
    val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sampleCount")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<HealthDailyEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(HealthDailyEntity(
        id = _stmt.getText(_columnIndexOfId),
        date = _stmt.getText(_columnIndexOfDate),
        dataType = _stmt.getText(_columnIndexOfDataType),
        value = _stmt.getDouble(_columnIndexOfValue),
        unit = _stmt.getText(_columnIndexOfUnit),
        sampleCount = if (_stmt.isNull(_columnIndexOfSampleCount)) null else _stmt.getLong(_columnIndexOfSampleCount).toInt(),
        capturedAt = _stmt.getText(_columnIndexOfCapturedAt),
        updatedAt = _stmt.getText(_columnIndexOfUpdatedAt),
      ))
    }
    return _result
  }

  /**
   * accountScope and replacesUpstreamRecordId may be NULL, and deleted is an integer flag where
   * nonzero means true.
   */
  private fun __readAggregateSyncIdentityEntities(_stmt: SQLiteStatement): List<AggregateSyncIdentityEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountScope: Int = getColumnIndexOrThrow(_stmt, "accountScope")
    val _columnIndexOfSourceInstanceKey: Int = getColumnIndexOrThrow(_stmt, "sourceInstanceKey")
    val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _columnIndexOfDataType: Int = getColumnIndexOrThrow(_stmt, "dataType")
    val _columnIndexOfLatestUpstreamRecordId: Int = getColumnIndexOrThrow(_stmt, "latestUpstreamRecordId")
    val _columnIndexOfReplacesUpstreamRecordId: Int = getColumnIndexOrThrow(_stmt, "replacesUpstreamRecordId")
    val _columnIndexOfContentFingerprint: Int = getColumnIndexOrThrow(_stmt, "contentFingerprint")
    val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<AggregateSyncIdentityEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(AggregateSyncIdentityEntity(
        id = _stmt.getText(_columnIndexOfId),
        accountScope = __getTextOrNull(_stmt, _columnIndexOfAccountScope),
        sourceInstanceKey = _stmt.getText(_columnIndexOfSourceInstanceKey),
        date = _stmt.getText(_columnIndexOfDate),
        dataType = _stmt.getText(_columnIndexOfDataType),
        latestUpstreamRecordId = _stmt.getText(_columnIndexOfLatestUpstreamRecordId),
        replacesUpstreamRecordId = __getTextOrNull(_stmt, _columnIndexOfReplacesUpstreamRecordId),
        contentFingerprint = _stmt.getText(_columnIndexOfContentFingerprint),
        deleted = _stmt.getLong(_columnIndexOfDeleted).toInt() != 0,
        updatedAt = _stmt.getText(_columnIndexOfUpdatedAt),
      ))
    }
    return _result
  }

  /**
   * Twenty columns are resolved once. accountScope and scanId are read with getText rather than
   * the null-aware helper, stale is an integer flag, and sampleCount and quality stay null when
   * NULL.
   */
  private fun __readServerDailySignalEntities(_stmt: SQLiteStatement): List<ServerDailySignalEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountScope: Int = getColumnIndexOrThrow(_stmt, "accountScope")
    val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _columnIndexOfDataType: Int = getColumnIndexOrThrow(_stmt, "dataType")
    val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
    val _columnIndexOfSourceInstanceKey: Int = getColumnIndexOrThrow(_stmt, "sourceInstanceKey")
    val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
    val _columnIndexOfUnit: Int = getColumnIndexOrThrow(_stmt, "unit")
    val _columnIndexOfSampleCount: Int = getColumnIndexOrThrow(_stmt, "sampleCount")
    val _columnIndexOfQuality: Int = getColumnIndexOrThrow(_stmt, "quality")
    val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
    val _columnIndexOfFreshnessDeadline: Int = getColumnIndexOrThrow(_stmt, "freshnessDeadline")
    val _columnIndexOfStale: Int = getColumnIndexOrThrow(_stmt, "stale")
    val _columnIndexOfClassifierPosture: Int = getColumnIndexOrThrow(_stmt, "classifierPosture")
    val _columnIndexOfOriginKind: Int = getColumnIndexOrThrow(_stmt, "originKind")
    val _columnIndexOfOriginId: Int = getColumnIndexOrThrow(_stmt, "originId")
    val _columnIndexOfUpstreamRecordId: Int = getColumnIndexOrThrow(_stmt, "upstreamRecordId")
    val _columnIndexOfAuthority: Int = getColumnIndexOrThrow(_stmt, "authority")
    val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
    val _result: MutableList<ServerDailySignalEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ServerDailySignalEntity(
        id = _stmt.getText(_columnIndexOfId),
        accountScope = _stmt.getText(_columnIndexOfAccountScope),
        date = _stmt.getText(_columnIndexOfDate),
        dataType = _stmt.getText(_columnIndexOfDataType),
        sourceType = _stmt.getText(_columnIndexOfSourceType),
        sourceInstanceKey = __getTextOrNull(_stmt, _columnIndexOfSourceInstanceKey),
        value = _stmt.getDouble(_columnIndexOfValue),
        unit = _stmt.getText(_columnIndexOfUnit),
        sampleCount = if (_stmt.isNull(_columnIndexOfSampleCount)) null else _stmt.getLong(_columnIndexOfSampleCount).toInt(),
        quality = if (_stmt.isNull(_columnIndexOfQuality)) null else _stmt.getDouble(_columnIndexOfQuality),
        capturedAt = __getTextOrNull(_stmt, _columnIndexOfCapturedAt),
        freshnessDeadline = __getTextOrNull(_stmt, _columnIndexOfFreshnessDeadline),
        stale = _stmt.getLong(_columnIndexOfStale).toInt() != 0,
        classifierPosture = _stmt.getText(_columnIndexOfClassifierPosture),
        originKind = __getTextOrNull(_stmt, _columnIndexOfOriginKind),
        originId = __getTextOrNull(_stmt, _columnIndexOfOriginId),
        upstreamRecordId = __getTextOrNull(_stmt, _columnIndexOfUpstreamRecordId),
        authority = __getTextOrNull(_stmt, _columnIndexOfAuthority),
        accountId = __getTextOrNull(_stmt, _columnIndexOfAccountId),
        scanId = _stmt.getText(_columnIndexOfScanId),
      ))
    }
    return _result
  }

  /**
   * Every column is read as non-null, with confidence narrowed to Int.
   */
  private fun __readServerMoodReportEntities(_stmt: SQLiteStatement): List<ServerMoodReportEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfAccountScope: Int = getColumnIndexOrThrow(_stmt, "accountScope")
    val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
    val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
    val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
    val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
    val _columnIndexOfObservedAt: Int = getColumnIndexOrThrow(_stmt, "observedAt")
    val _columnIndexOfScanId: Int = getColumnIndexOrThrow(_stmt, "scanId")
    val _result: MutableList<ServerMoodReportEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ServerMoodReportEntity(
        id = _stmt.getText(_columnIndexOfId),
        accountScope = _stmt.getText(_columnIndexOfAccountScope),
        date = _stmt.getText(_columnIndexOfDate),
        state = _stmt.getText(_columnIndexOfState),
        confidence = _stmt.getLong(_columnIndexOfConfidence).toInt(),
        source = _stmt.getText(_columnIndexOfSource),
        observedAt = _stmt.getText(_columnIndexOfObservedAt),
        scanId = _stmt.getText(_columnIndexOfScanId),
      ))
    }
    return _result
  }

  /**
   * Unlike the other readers, this one looks up column indexes for every field of every row inside
   * the loop. The mapping is otherwise the same: each flag column is an integer where nonzero
   * means true, and the optional text columns go through __getTextOrNull.
   */
  private fun __readSourceConsentEntities(_stmt: SQLiteStatement): List<SourceConsentEntity> {
    val _result: MutableList<SourceConsentEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(SourceConsentEntity(
        sourceType = _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceType")),
        collectLocally = _stmt.getLong(getColumnIndexOrThrow(_stmt, "collectLocally")).toInt() != 0,
        useForLocalInsights = _stmt.getLong(getColumnIndexOrThrow(_stmt, "useForLocalInsights")).toInt() != 0,
        syncAggregates = _stmt.getLong(getColumnIndexOrThrow(_stmt, "syncAggregates")).toInt() != 0,
        expandedCollection = _stmt.getLong(getColumnIndexOrThrow(_stmt, "expandedCollection")).toInt() != 0,
        backgroundCollection = _stmt.getLong(getColumnIndexOrThrow(_stmt, "backgroundCollection")).toInt() != 0,
        extendedHistory = _stmt.getLong(getColumnIndexOrThrow(_stmt, "extendedHistory")).toInt() != 0,
        lastCollectedAt = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "lastCollectedAt")),
        lastCollectionError = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "lastCollectionError")),
        oldestCollectedDate = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "oldestCollectedDate")),
        lastBackfillAt = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "lastBackfillAt")),
        historyBoundaryDate = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "historyBoundaryDate")),
        historyBoundaryHasExtendedAccess = _stmt.getLong(getColumnIndexOrThrow(_stmt, "historyBoundaryHasExtendedAccess")).toInt() != 0,
        historyBackfillComplete = _stmt.getLong(getColumnIndexOrThrow(_stmt, "historyBackfillComplete")).toInt() != 0,
        coreOldestCollectedDate = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "coreOldestCollectedDate")),
        cardiacOldestCollectedDate = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "cardiacOldestCollectedDate")),
        coreHistoryBoundaryDate = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "coreHistoryBoundaryDate")),
        cardiacHistoryBoundaryDate = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "cardiacHistoryBoundaryDate")),
        coreHistoryBoundaryHasExtendedAccess = _stmt.getLong(getColumnIndexOrThrow(_stmt, "coreHistoryBoundaryHasExtendedAccess")).toInt() != 0,
        cardiacHistoryBoundaryHasExtendedAccess = _stmt.getLong(getColumnIndexOrThrow(_stmt, "cardiacHistoryBoundaryHasExtendedAccess")).toInt() != 0,
        coreHistoryBackfillComplete = _stmt.getLong(getColumnIndexOrThrow(_stmt, "coreHistoryBackfillComplete")).toInt() != 0,
        cardiacHistoryBackfillComplete = _stmt.getLong(getColumnIndexOrThrow(_stmt, "cardiacHistoryBackfillComplete")).toInt() != 0,
        coreBackfillDataTypes = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "coreBackfillDataTypes")),
        cardiacBackfillDataTypes = __getTextOrNull(_stmt, getColumnIndexOrThrow(_stmt, "cardiacBackfillDataTypes")),
        updatedAt = _stmt.getText(getColumnIndexOrThrow(_stmt, "updatedAt")),
      ))
    }
    return _result
  }

  /**
   * No type converters are needed, because every field maps straight to a text, integer or real
   * column.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
