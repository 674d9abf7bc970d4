/*
 * Creates, rebuilds, validates and tracks a Room database of nine tables: mood_entries,
 * pending_sync, source_consent, health_daily, account_sync_preferences, aggregate_sync_identity,
 * server_daily_signals, server_mood_reports and server_signal_sync_state. Room asks
 * createOpenDelegate for a delegate whose callbacks it runs at set points: createAllTables on a
 * new file, dropAllTables on a destructive rebuild, onPreMigrate and onValidateSchema around
 * migrations, and onOpen on each open. The invalidation tracker and clearAllTables name the same
 * nine tables, so adding or renaming a table means editing the create, drop, validate, tracker and
 * clear lists together. moodDao returns one DAO instance per database object, built on first use.
 */
package app.pelmetia.mobile.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CANNOT_OVERRIDE_INVISIBLE_MEMBER", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "REDUNDANT_VISIBILITY_MODIFIER", "RemoveRedundantQualifierName", "UNUSED"])
public class LocalDatabase_Impl : LocalDatabase() {
  /**
   * Built on the first moodDao() call and reused after that, so every caller shares one DAO bound
   * to this database; Kotlin's default lazy is synchronized, so concurrent first calls still
   * create only one instance.
   */
  private val _moodDao: Lazy<MoodDao> = lazy {
    MoodDao_Impl(this)
  }

  /**
   * Room calls this when it opens the database and drives the create, drop, migrate, validate and
   * open steps through the returned delegate's callbacks.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 8 is the schema version Room compares with the version stored in the file to decide
    // whether migrations must run. The first hash is the same value createAllTables writes into
    // room_master_table, so the two must change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "a72e476a989166f4fb06147e0cd70f21", "7a4f8926d69d4587c8c124fc9a51abfb") {
      // Runs only for a new database or after dropAllTables. IF NOT EXISTS keeps a repeated call
      // from failing on tables that already exist. Every table has a single-column primary key and
      // no foreign keys or indices, which matches the empty sets built in onValidateSchema.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean-like fields such as active and deleted are INTEGER NOT NULL. The only nullable
        // column is note, so an insert without a note stores NULL, while leaving out any other
        // column breaks its NOT NULL rule.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mood_entries` (`id` TEXT NOT NULL, `date` TEXT NOT NULL, `state` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `note` TEXT, `active` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `capturedAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // lastErrorCode, lastAttemptAt, accountScope and quarantinedAt may be NULL. The NOT NULL
        // columns id, kind, payload, attempts and enqueuedAt must be set on every insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sync` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `payload` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastErrorCode` TEXT, `lastAttemptAt` TEXT, `accountScope` TEXT, `quarantinedAt` TEXT, `enqueuedAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Keyed by sourceType, so a second insert with the same sourceType conflicts with the
        // existing row instead of adding another. The eight flag columns are INTEGER NOT NULL;
        // every date, error and data-type field is nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `source_consent` (`sourceType` TEXT NOT NULL, `collectLocally` INTEGER NOT NULL, `useForLocalInsights` INTEGER NOT NULL, `syncAggregates` INTEGER NOT NULL, `expandedCollection` INTEGER NOT NULL, `backgroundCollection` INTEGER NOT NULL, `extendedHistory` INTEGER NOT NULL, `lastCollectedAt` TEXT, `lastCollectionError` TEXT, `oldestCollectedDate` TEXT, `lastBackfillAt` TEXT, `historyBoundaryDate` TEXT, `historyBoundaryHasExtendedAccess` INTEGER NOT NULL, `historyBackfillComplete` INTEGER NOT NULL, `coreOldestCollectedDate` TEXT, `cardiacOldestCollectedDate` TEXT, `coreHistoryBoundaryDate` TEXT, `cardiacHistoryBoundaryDate` TEXT, `coreHistoryBoundaryHasExtendedAccess` INTEGER NOT NULL, `cardiacHistoryBoundaryHasExtendedAccess` INTEGER NOT NULL, `coreHistoryBackfillComplete` INTEGER NOT NULL, `cardiacHistoryBackfillComplete` INTEGER NOT NULL, `coreBackfillDataTypes` TEXT, `cardiacBackfillDataTypes` TEXT, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`sourceType`))")
        // value is REAL NOT NULL while sampleCount is nullable, so a row can hold a value with no
        // count.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `health_daily` (`id` TEXT NOT NULL, `date` TEXT NOT NULL, `dataType` TEXT NOT NULL, `value` REAL NOT NULL, `unit` TEXT NOT NULL, `sampleCount` INTEGER, `capturedAt` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // One row per accountScope, holding a flag and the time it was set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `account_sync_preferences` (`accountScope` TEXT NOT NULL, `syncEnabled` INTEGER NOT NULL, `decidedAt` TEXT NOT NULL, PRIMARY KEY(`accountScope`))")
        // accountScope is nullable here but NOT NULL in server_daily_signals, server_mood_reports
        // and server_signal_sync_state, so queries joining on it treat NULL rows differently
        // across these tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `aggregate_sync_identity` (`id` TEXT NOT NULL, `accountScope` TEXT, `sourceInstanceKey` TEXT NOT NULL, `date` TEXT NOT NULL, `dataType` TEXT NOT NULL, `latestUpstreamRecordId` TEXT NOT NULL, `replacesUpstreamRecordId` TEXT, `contentFingerprint` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Of this table's 20 columns, only id, accountScope, date, dataType, sourceType, value,
        // unit, stale, classifierPosture and scanId are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `server_daily_signals` (`id` TEXT NOT NULL, `accountScope` TEXT NOT NULL, `date` TEXT NOT NULL, `dataType` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `sourceInstanceKey` TEXT, `value` REAL NOT NULL, `unit` TEXT NOT NULL, `sampleCount` INTEGER, `quality` REAL, `capturedAt` TEXT, `freshnessDeadline` TEXT, `stale` INTEGER NOT NULL, `classifierPosture` TEXT NOT NULL, `originKind` TEXT, `originId` TEXT, `upstreamRecordId` TEXT, `authority` TEXT, `accountId` TEXT, `scanId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `server_mood_reports` (`id` TEXT NOT NULL, `accountScope` TEXT NOT NULL, `date` TEXT NOT NULL, `state` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `source` TEXT NOT NULL, `observedAt` TEXT NOT NULL, `scanId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Keyed by accountScope, so each scope holds at most one row; nextCursor, lastCompletedAt
        // and lastFullRefreshAt start out nullable.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `server_signal_sync_state` (`accountScope` TEXT NOT NULL, `runId` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT NOT NULL, `nextCursor` TEXT, `inProgress` INTEGER NOT NULL, `lastCompletedAt` TEXT, `lastFullRefreshAt` TEXT, PRIMARY KEY(`accountScope`))")
        // room_master_table is not in dropAllTables, so it outlives a destructive rebuild.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id keeps a single row, and INSERT OR REPLACE overwrites it when the table
        // survived a drop rather than failing on a duplicate key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a72e476a989166f4fb06147e0cd70f21')")
      }

      // Drops the nine data tables but not room_master_table. Room follows this with
      // createAllTables, so any table added in createAllTables must also be dropped here, or its
      // old shape survives the rebuild.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `mood_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_sync`")
        connection.execSQL("DROP TABLE IF EXISTS `source_consent`")
        connection.execSQL("DROP TABLE IF EXISTS `health_daily`")
        connection.execSQL("DROP TABLE IF EXISTS `account_sync_preferences`")
        connection.execSQL("DROP TABLE IF EXISTS `aggregate_sync_identity`")
        connection.execSQL("DROP TABLE IF EXISTS `server_daily_signals`")
        connection.execSQL("DROP TABLE IF EXISTS `server_mood_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `server_signal_sync_state`")
      }

      // Nothing extra runs after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up Room's change tracking on each opened connection. Without this, observers of the
      // tables listed in createInvalidationTracker would not be told about writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step so that full-text-search sync triggers do not fire while
      // tables are being altered.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations before validation.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the live tables against the shape this class expects, one table at a time and in
      // the order they are created. It returns on the first mismatch, so later tables are not
      // checked, and a true result comes only when all nine match. A false result makes Room fail
      // the open and show the message built here.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMoodEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are column name, declared type, not-null flag, position in the primary key (1
        // for the single key column, 0 for others), default value and a trailing origin flag. No
        // column here has a default, so each default is null.
        _columnsMoodEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsMoodEntries.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsMoodEntries.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsMoodEntries.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0,
            null, 1))
        // Expected nullable. If a migration had made note NOT NULL, the live column's not-null
        // flag would be true against false here, equals would fail, and the open would stop.
        _columnsMoodEntries.put("note", TableInfo.Column("note", "TEXT", false, 0, null, 1))
        _columnsMoodEntries.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, 1))
        _columnsMoodEntries.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, 1))
        _columnsMoodEntries.put("revision", TableInfo.Column("revision", "INTEGER", true, 0, null,
            1))
        _columnsMoodEntries.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null,
            1))
        _columnsMoodEntries.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null,
            1))
        // Both sets stay empty because the CREATE statements declare no foreign keys or indices.
        // An index added to a table by a migration but not here would also fail the comparison.
        val _foreignKeysMoodEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMoodEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMoodEntries: TableInfo = TableInfo("mood_entries", _columnsMoodEntries,
            _foreignKeysMoodEntries, _indicesMoodEntries)
        // Reads the table's actual columns, foreign keys and indices from the open connection.
        val _existingMoodEntries: TableInfo = read(connection, "mood_entries")
        // TableInfo equality compares name, columns, foreign keys and indices, so a column with a
        // different type, nullability or primary-key position counts as a mismatch. An extra
        // column left behind by a migration fails too, since the column maps differ.
        if (!_infoMoodEntries.equals(_existingMoodEntries)) {
          // The message names the table and its entity class, then prints both TableInfo values.
          // trimMargin strips the leading "|" so the output reads "mood_entries(...). Expected:
          // <expected> Found: <actual>".
          return RoomOpenDelegate.ValidationResult(false, """
              |mood_entries(app.pelmetia.mobile.data.MoodEntryEntity).
              | Expected:
              |""".trimMargin() + _infoMoodEntries + """
              |
              | Found:
              |""".trimMargin() + _existingMoodEntries)
        }
        // Same check for pending_sync. Here id is the only primary-key column and five of the nine
        // columns are not null.
        val _columnsPendingSync: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSync.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsPendingSync.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsPendingSync.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, 1))
        _columnsPendingSync.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            1))
        _columnsPendingSync.put("lastErrorCode", TableInfo.Column("lastErrorCode", "TEXT", false, 0,
            null, 1))
        _columnsPendingSync.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "TEXT", false, 0,
            null, 1))
        _columnsPendingSync.put("accountScope", TableInfo.Column("accountScope", "TEXT", false, 0,
            null, 1))
        _columnsPendingSync.put("quarantinedAt", TableInfo.Column("quarantinedAt", "TEXT", false, 0,
            null, 1))
        _columnsPendingSync.put("enqueuedAt", TableInfo.Column("enqueuedAt", "TEXT", true, 0, null,
            1))
        val _foreignKeysPendingSync: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSync: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingSync: TableInfo = TableInfo("pending_sync", _columnsPendingSync,
            _foreignKeysPendingSync, _indicesPendingSync)
        val _existingPendingSync: TableInfo = read(connection, "pending_sync")
        if (!_infoPendingSync.equals(_existingPendingSync)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_sync(app.pelmetia.mobile.data.PendingSyncEntity).
              | Expected:
              |""".trimMargin() + _infoPendingSync + """
              |
              | Found:
              |""".trimMargin() + _existingPendingSync)
        }
        // The largest table, at 25 columns. sourceType is primary-key position 1 and every other
        // column is 0, so the key has one column.
        val _columnsSourceConsent: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSourceConsent.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 1,
            null, 1))
        _columnsSourceConsent.put("collectLocally", TableInfo.Column("collectLocally", "INTEGER",
            true, 0, null, 1))
        _columnsSourceConsent.put("useForLocalInsights", TableInfo.Column("useForLocalInsights",
            "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("syncAggregates", TableInfo.Column("syncAggregates", "INTEGER",
            true, 0, null, 1))
        _columnsSourceConsent.put("expandedCollection", TableInfo.Column("expandedCollection",
            "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("backgroundCollection", TableInfo.Column("backgroundCollection",
            "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("extendedHistory", TableInfo.Column("extendedHistory", "INTEGER",
            true, 0, null, 1))
        _columnsSourceConsent.put("lastCollectedAt", TableInfo.Column("lastCollectedAt", "TEXT",
            false, 0, null, 1))
        _columnsSourceConsent.put("lastCollectionError", TableInfo.Column("lastCollectionError",
            "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("oldestCollectedDate", TableInfo.Column("oldestCollectedDate",
            "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("lastBackfillAt", TableInfo.Column("lastBackfillAt", "TEXT",
            false, 0, null, 1))
        _columnsSourceConsent.put("historyBoundaryDate", TableInfo.Column("historyBoundaryDate",
            "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("historyBoundaryHasExtendedAccess",
            TableInfo.Column("historyBoundaryHasExtendedAccess", "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("historyBackfillComplete",
            TableInfo.Column("historyBackfillComplete", "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("coreOldestCollectedDate",
            TableInfo.Column("coreOldestCollectedDate", "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("cardiacOldestCollectedDate",
            TableInfo.Column("cardiacOldestCollectedDate", "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("coreHistoryBoundaryDate",
            TableInfo.Column("coreHistoryBoundaryDate", "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("cardiacHistoryBoundaryDate",
            TableInfo.Column("cardiacHistoryBoundaryDate", "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("coreHistoryBoundaryHasExtendedAccess",
            TableInfo.Column("coreHistoryBoundaryHasExtendedAccess", "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("cardiacHistoryBoundaryHasExtendedAccess",
            TableInfo.Column("cardiacHistoryBoundaryHasExtendedAccess", "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("coreHistoryBackfillComplete",
            TableInfo.Column("coreHistoryBackfillComplete", "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("cardiacHistoryBackfillComplete",
            TableInfo.Column("cardiacHistoryBackfillComplete", "INTEGER", true, 0, null, 1))
        _columnsSourceConsent.put("coreBackfillDataTypes", TableInfo.Column("coreBackfillDataTypes",
            "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("cardiacBackfillDataTypes",
            TableInfo.Column("cardiacBackfillDataTypes", "TEXT", false, 0, null, 1))
        _columnsSourceConsent.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null,
            1))
        val _foreignKeysSourceConsent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSourceConsent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSourceConsent: TableInfo = TableInfo("source_consent", _columnsSourceConsent,
            _foreignKeysSourceConsent, _indicesSourceConsent)
        val _existingSourceConsent: TableInfo = read(connection, "source_consent")
        if (!_infoSourceConsent.equals(_existingSourceConsent)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |source_consent(app.pelmetia.mobile.data.SourceConsentEntity).
              | Expected:
              |""".trimMargin() + _infoSourceConsent + """
              |
              | Found:
              |""".trimMargin() + _existingSourceConsent)
        }
        // REAL for value must match the live column's type, so a migration that recreates it as
        // INTEGER fails this check.
        val _columnsHealthDaily: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHealthDaily.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsHealthDaily.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsHealthDaily.put("dataType", TableInfo.Column("dataType", "TEXT", true, 0, null, 1))
        _columnsHealthDaily.put("value", TableInfo.Column("value", "REAL", true, 0, null, 1))
        _columnsHealthDaily.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, 1))
        _columnsHealthDaily.put("sampleCount", TableInfo.Column("sampleCount", "INTEGER", false, 0,
            null, 1))
        _columnsHealthDaily.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", true, 0, null,
            1))
        _columnsHealthDaily.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0, null,
            1))
        val _foreignKeysHealthDaily: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHealthDaily: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHealthDaily: TableInfo = TableInfo("health_daily", _columnsHealthDaily,
            _foreignKeysHealthDaily, _indicesHealthDaily)
        val _existingHealthDaily: TableInfo = read(connection, "health_daily")
        if (!_infoHealthDaily.equals(_existingHealthDaily)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |health_daily(app.pelmetia.mobile.data.HealthDailyEntity).
              | Expected:
              |""".trimMargin() + _infoHealthDaily + """
              |
              | Found:
              |""".trimMargin() + _existingHealthDaily)
        }
        // Three columns, all not null, keyed by accountScope.
        val _columnsAccountSyncPreferences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAccountSyncPreferences.put("accountScope", TableInfo.Column("accountScope", "TEXT",
            true, 1, null, 1))
        _columnsAccountSyncPreferences.put("syncEnabled", TableInfo.Column("syncEnabled", "INTEGER",
            true, 0, null, 1))
        _columnsAccountSyncPreferences.put("decidedAt", TableInfo.Column("decidedAt", "TEXT", true,
            0, null, 1))
        val _foreignKeysAccountSyncPreferences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccountSyncPreferences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccountSyncPreferences: TableInfo = TableInfo("account_sync_preferences",
            _columnsAccountSyncPreferences, _foreignKeysAccountSyncPreferences,
            _indicesAccountSyncPreferences)
        val _existingAccountSyncPreferences: TableInfo = read(connection, "account_sync_preferences")
        if (!_infoAccountSyncPreferences.equals(_existingAccountSyncPreferences)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |account_sync_preferences(app.pelmetia.mobile.data.AccountSyncPreferenceEntity).
              | Expected:
              |""".trimMargin() + _infoAccountSyncPreferences + """
              |
              | Found:
              |""".trimMargin() + _existingAccountSyncPreferences)
        }
        // accountScope is expected nullable (false) here, unlike in the server_* tables below, so
        // a migration copying this table's shape to them or back would fail validation.
        val _columnsAggregateSyncIdentity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAggregateSyncIdentity.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsAggregateSyncIdentity.put("accountScope", TableInfo.Column("accountScope", "TEXT",
            false, 0, null, 1))
        _columnsAggregateSyncIdentity.put("sourceInstanceKey",
            TableInfo.Column("sourceInstanceKey", "TEXT", true, 0, null, 1))
        _columnsAggregateSyncIdentity.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsAggregateSyncIdentity.put("dataType", TableInfo.Column("dataType", "TEXT", true, 0,
            null, 1))
        _columnsAggregateSyncIdentity.put("latestUpstreamRecordId",
            TableInfo.Column("latestUpstreamRecordId", "TEXT", true, 0, null, 1))
        _columnsAggregateSyncIdentity.put("replacesUpstreamRecordId",
            TableInfo.Column("replacesUpstreamRecordId", "TEXT", false, 0, null, 1))
        _columnsAggregateSyncIdentity.put("contentFingerprint",
            TableInfo.Column("contentFingerprint", "TEXT", true, 0, null, 1))
        _columnsAggregateSyncIdentity.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0,
            null, 1))
        _columnsAggregateSyncIdentity.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", true, 0,
            null, 1))
        val _foreignKeysAggregateSyncIdentity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAggregateSyncIdentity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAggregateSyncIdentity: TableInfo = TableInfo("aggregate_sync_identity",
            _columnsAggregateSyncIdentity, _foreignKeysAggregateSyncIdentity,
            _indicesAggregateSyncIdentity)
        val _existingAggregateSyncIdentity: TableInfo = read(connection, "aggregate_sync_identity")
        if (!_infoAggregateSyncIdentity.equals(_existingAggregateSyncIdentity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |aggregate_sync_identity(app.pelmetia.mobile.data.AggregateSyncIdentityEntity).
              | Expected:
              |""".trimMargin() + _infoAggregateSyncIdentity + """
              |
              | Found:
              |""".trimMargin() + _existingAggregateSyncIdentity)
        }
        // sourceInstanceKey, quality, capturedAt, freshnessDeadline and the origin, authority and
        // account fields are expected nullable, matching the CREATE statement.
        val _columnsServerDailySignals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServerDailySignals.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsServerDailySignals.put("accountScope", TableInfo.Column("accountScope", "TEXT", true,
            0, null, 1))
        _columnsServerDailySignals.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsServerDailySignals.put("dataType", TableInfo.Column("dataType", "TEXT", true, 0, null,
            1))
        _columnsServerDailySignals.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0,
            null, 1))
        _columnsServerDailySignals.put("sourceInstanceKey",
            TableInfo.Column("sourceInstanceKey", "TEXT", false, 0, null, 1))
        _columnsServerDailySignals.put("value", TableInfo.Column("value", "REAL", true, 0, null, 1))
        _columnsServerDailySignals.put("unit", TableInfo.Column("unit", "TEXT", true, 0, null, 1))
        _columnsServerDailySignals.put("sampleCount", TableInfo.Column("sampleCount", "INTEGER", false,
            0, null, 1))
        _columnsServerDailySignals.put("quality", TableInfo.Column("quality", "REAL", false, 0, null,
            1))
        _columnsServerDailySignals.put("capturedAt", TableInfo.Column("capturedAt", "TEXT", false, 0,
            null, 1))
        _columnsServerDailySignals.put("freshnessDeadline",
            TableInfo.Column("freshnessDeadline", "TEXT", false, 0, null, 1))
        _columnsServerDailySignals.put("stale", TableInfo.Column("stale", "INTEGER", true, 0, null, 1))
        _columnsServerDailySignals.put("classifierPosture",
            TableInfo.Column("classifierPosture", "TEXT", true, 0, null, 1))
        _columnsServerDailySignals.put("originKind", TableInfo.Column("originKind", "TEXT", false, 0,
            null, 1))
        _columnsServerDailySignals.put("originId", TableInfo.Column("originId", "TEXT", false, 0, null,
            1))
        _columnsServerDailySignals.put("upstreamRecordId",
            TableInfo.Column("upstreamRecordId", "TEXT", false, 0, null, 1))
        _columnsServerDailySignals.put("authority", TableInfo.Column("authority", "TEXT", false, 0,
            null, 1))
        _columnsServerDailySignals.put("accountId", TableInfo.Column("accountId", "TEXT", false, 0,
            null, 1))
        _columnsServerDailySignals.put("scanId", TableInfo.Column("scanId", "TEXT", true, 0, null, 1))
        val _foreignKeysServerDailySignals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServerDailySignals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoServerDailySignals: TableInfo = TableInfo("server_daily_signals",
            _columnsServerDailySignals, _foreignKeysServerDailySignals, _indicesServerDailySignals)
        val _existingServerDailySignals: TableInfo = read(connection, "server_daily_signals")
        if (!_infoServerDailySignals.equals(_existingServerDailySignals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |server_daily_signals(app.pelmetia.mobile.data.ServerDailySignalEntity).
              | Expected:
              |""".trimMargin() + _infoServerDailySignals + """
              |
              | Found:
              |""".trimMargin() + _existingServerDailySignals)
        }
        // All eight columns are expected not null, keyed by id.
        val _columnsServerMoodReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServerMoodReports.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsServerMoodReports.put("accountScope", TableInfo.Column("accountScope", "TEXT", true,
            0, null, 1))
        _columnsServerMoodReports.put("date", TableInfo.Column("date", "TEXT", true, 0, null, 1))
        _columnsServerMoodReports.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsServerMoodReports.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0,
            null, 1))
        _columnsServerMoodReports.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        _columnsServerMoodReports.put("observedAt", TableInfo.Column("observedAt", "TEXT", true, 0,
            null, 1))
        _columnsServerMoodReports.put("scanId", TableInfo.Column("scanId", "TEXT", true, 0, null, 1))
        val _foreignKeysServerMoodReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServerMoodReports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoServerMoodReports: TableInfo = TableInfo("server_mood_reports",
            _columnsServerMoodReports, _foreignKeysServerMoodReports, _indicesServerMoodReports)
        val _existingServerMoodReports: TableInfo = read(connection, "server_mood_reports")
        if (!_infoServerMoodReports.equals(_existingServerMoodReports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |server_mood_reports(app.pelmetia.mobile.data.ServerMoodReportEntity).
              | Expected:
              |""".trimMargin() + _infoServerMoodReports + """
              |
              | Found:
              |""".trimMargin() + _existingServerMoodReports)
        }
        // Keyed by accountScope, matching the single-row-per-scope shape in the CREATE statement.
        val _columnsServerSignalSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServerSignalSyncState.put("accountScope", TableInfo.Column("accountScope", "TEXT",
            true, 1, null, 1))
        _columnsServerSignalSyncState.put("runId", TableInfo.Column("runId", "TEXT", true, 0, null, 1))
        _columnsServerSignalSyncState.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0,
            null, 1))
        _columnsServerSignalSyncState.put("endDate", TableInfo.Column("endDate", "TEXT", true, 0, null,
            1))
        _columnsServerSignalSyncState.put("nextCursor", TableInfo.Column("nextCursor", "TEXT", false,
            0, null, 1))
        _columnsServerSignalSyncState.put("inProgress", TableInfo.Column("inProgress", "INTEGER", true,
            0, null, 1))
        _columnsServerSignalSyncState.put("lastCompletedAt",
            TableInfo.Column("lastCompletedAt", "TEXT", false, 0, null, 1))
        _columnsServerSignalSyncState.put("lastFullRefreshAt",
            TableInfo.Column("lastFullRefreshAt", "TEXT", false, 0, null, 1))
        val _foreignKeysServerSignalSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesServerSignalSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoServerSignalSyncState: TableInfo = TableInfo("server_signal_sync_state",
            _columnsServerSignalSyncState, _foreignKeysServerSignalSyncState,
            _indicesServerSignalSyncState)
        val _existingServerSignalSyncState: TableInfo = read(connection, "server_signal_sync_state")
        if (!_infoServerSignalSyncState.equals(_existingServerSignalSyncState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |server_signal_sync_state(app.pelmetia.mobile.data.ServerSignalSyncStateEntity).
              | Expected:
              |""".trimMargin() + _infoServerSignalSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingServerSignalSyncState)
        }
        // Reached only when all nine tables matched; the null message goes with a passing result.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes notify query observers. A table left out here would change
   * without any observer being told.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table has a full-text-search shadow table to map back to a main table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema defines no views.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "mood_entries", "pending_sync",
        "source_consent", "health_daily", "account_sync_preferences", "aggregate_sync_identity",
        "server_daily_signals", "server_mood_reports", "server_signal_sync_state")
  }

  /**
   * Deletes the rows of the nine tables but keeps the tables themselves. The false argument tells
   * Room no foreign keys are declared, so no foreign-key handling is needed around the deletes.
   */
  public override fun clearAllTables() {
    super.performClear(false, "mood_entries", "pending_sync", "source_consent", "health_daily",
        "account_sync_preferences", "aggregate_sync_identity", "server_daily_signals",
        "server_mood_reports", "server_signal_sync_state")
  }

  /**
   * Tells Room which type converter classes each DAO needs, so it can check that they are supplied
   * when the database is built; only MoodDao is listed.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MoodDao::class, MoodDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration spec classes have to be provided when the database
   * is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class adds no automatic migrations and schema changes rely only
   * on the migrations registered with the database builder.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built DAO; see _moodDao.
   */
  public override fun moodDao(): MoodDao = _moodDao.value
}
