/*
 * Defines the Room database behind the app's local store at schema version 8, covering mood
 * entries, the pending sync queue, source consent, daily health values, sync identities,
 * server-fetched signals and mood reports, and per-account sync preferences. Each migration object
 * upgrades exactly one version step with raw SQL. The create factory registers all seven
 * migrations, so Room can chain them in order from any stored version between 1 and 7 up to 8.
 * Most steps add columns that are nullable or have a default, so existing rows stay valid, and
 * create tables introduced at that version. Several steps also backfill the new columns from data
 * already present.
 */
package app.pelmetia.mobile.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end version of the last registered migration; a schema change
 * needs a version bump plus a new Migration added to create.
 */
@Database(
    entities = [
        MoodEntryEntity::class,
        PendingSyncEntity::class,
        SourceConsentEntity::class,
        HealthDailyEntity::class,
        AggregateSyncIdentityEntity::class,
        ServerDailySignalEntity::class,
        ServerMoodReportEntity::class,
        ServerSignalSyncStateEntity::class,
        AccountSyncPreferenceEntity::class
    ],
    version = 8,
    exportSchema = true
)
abstract class LocalDatabase : RoomDatabase() {
    /**
     * Room generates the implementation; this is the only DAO declared on the database.
     */
    abstract fun moodDao(): MoodDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing queue rows receive kind 'mobile_sync', and lastAttemptAt starts as
                // NULL.
                db.execSQL("ALTER TABLE pending_sync ADD COLUMN kind TEXT NOT NULL DEFAULT 'mobile_sync'")
                db.execSQL("ALTER TABLE pending_sync ADD COLUMN lastAttemptAt TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN lastCollectedAt TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN lastCollectionError TEXT")
                // health_daily is created empty, and IF NOT EXISTS keeps the statement harmless if
                // the table already exists.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS health_daily (" +
                        "id TEXT NOT NULL, date TEXT NOT NULL, dataType TEXT NOT NULL, " +
                        "value REAL NOT NULL, unit TEXT NOT NULL, capturedAt TEXT NOT NULL, " +
                        "updatedAt TEXT NOT NULL, PRIMARY KEY(id))"
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing entries default to deleted = 0, so none become hidden by the upgrade.
                db.execSQL("ALTER TABLE mood_entries ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
                // SQLite needs a default to add a NOT NULL column to a populated table; this
                // placeholder is overwritten by the next statement.
                db.execSQL("ALTER TABLE mood_entries ADD COLUMN capturedAt TEXT NOT NULL DEFAULT ''")
                // Existing entries take their last update time as their capture time, since no
                // other timestamp exists for them.
                db.execSQL("UPDATE mood_entries SET capturedAt = updatedAt WHERE capturedAt = ''")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pending_sync ADD COLUMN accountScope TEXT")
                db.execSQL("ALTER TABLE pending_sync ADD COLUMN quarantinedAt TEXT")
                db.execSQL("ALTER TABLE health_daily ADD COLUMN sampleCount INTEGER")
                // The new consent flags default to 0 (off) for existing rows, and the new date
                // columns start as NULL.
                db.execSQL("ALTER TABLE source_consent ADD COLUMN expandedCollection INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN backgroundCollection INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN extendedHistory INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN oldestCollectedDate TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN lastBackfillAt TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN historyBoundaryDate TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN historyBackfillComplete INTEGER NOT NULL DEFAULT 0")
                // accountScope is the primary key, so a scope holds at most one sync decision.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS account_sync_preferences (" +
                        "accountScope TEXT NOT NULL, syncEnabled INTEGER NOT NULL, " +
                        "decidedAt TEXT NOT NULL, PRIMARY KEY(accountScope))"
                )
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE source_consent ADD COLUMN historyBoundaryHasExtendedAccess INTEGER NOT NULL DEFAULT 0")
                // The flag becomes 1 only for rows that already have a boundary date and were
                // using extended history; all other rows keep 0.
                db.execSQL(
                    "UPDATE source_consent SET historyBoundaryHasExtendedAccess = 1 " +
                        "WHERE historyBoundaryDate IS NOT NULL AND extendedHistory = 1"
                )
                // The identity, server signal, mood report and sync state tables are created
                // empty; they are filled later by the sync code, not by this migration.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS aggregate_sync_identity (" +
                        "id TEXT NOT NULL, accountScope TEXT, sourceInstanceKey TEXT NOT NULL, " +
                        "date TEXT NOT NULL, dataType TEXT NOT NULL, latestUpstreamRecordId TEXT NOT NULL, " +
                        "replacesUpstreamRecordId TEXT, contentFingerprint TEXT NOT NULL, " +
                        "deleted INTEGER NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(id))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS server_daily_signals (" +
                        "id TEXT NOT NULL, accountScope TEXT NOT NULL, date TEXT NOT NULL, " +
                        "dataType TEXT NOT NULL, sourceType TEXT NOT NULL, sourceInstanceKey TEXT, " +
                        "value REAL NOT NULL, unit TEXT NOT NULL, sampleCount INTEGER, quality REAL, " +
                        "capturedAt TEXT, freshnessDeadline TEXT, stale INTEGER NOT NULL, " +
                        "classifierPosture TEXT NOT NULL, originKind TEXT, originId TEXT, " +
                        "upstreamRecordId TEXT, authority TEXT, accountId TEXT, scanId TEXT NOT NULL, " +
                        "PRIMARY KEY(id))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS server_mood_reports (" +
                        "id TEXT NOT NULL, accountScope TEXT NOT NULL, date TEXT NOT NULL, " +
                        "state TEXT NOT NULL, confidence INTEGER NOT NULL, source TEXT NOT NULL, scanId TEXT NOT NULL, " +
                        "PRIMARY KEY(id))"
                )
                // Keyed by accountScope, so each scope tracks a single paging run with its date
                // window and nextCursor.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS server_signal_sync_state (" +
                        "accountScope TEXT NOT NULL, runId TEXT NOT NULL, startDate TEXT NOT NULL, " +
                        "endDate TEXT NOT NULL, nextCursor TEXT, inProgress INTEGER NOT NULL, " +
                        "lastCompletedAt TEXT, lastFullRefreshAt TEXT, PRIMARY KEY(accountScope))"
                )
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adding the NOT NULL observedAt column is done by a table rebuild: create a copy
                // with the new shape, copy the rows over, drop the old table, then rename the
                // copy.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS server_mood_reports_v6 (" +
                        "id TEXT NOT NULL, accountScope TEXT NOT NULL, date TEXT NOT NULL, " +
                        "state TEXT NOT NULL, confidence INTEGER NOT NULL, source TEXT NOT NULL, " +
                        "observedAt TEXT NOT NULL, scanId TEXT NOT NULL, PRIMARY KEY(id))"
                )
                // Old rows have no observation time, so one is synthesized by appending T12:00:00Z
                // to the stored date text, which sets each report at noon UTC on its own date.
                db.execSQL(
                    "INSERT INTO server_mood_reports_v6 (id, accountScope, date, state, confidence, source, observedAt, scanId) " +
                        "SELECT id, accountScope, date, state, confidence, source, date || 'T12:00:00Z', scanId FROM server_mood_reports"
                )
                // The drop has to follow the copy, or the rows are lost, and it has to precede the
                // rename, because the old name is still taken until then.
                db.execSQL("DROP TABLE server_mood_reports")
                db.execSQL("ALTER TABLE server_mood_reports_v6 RENAME TO server_mood_reports")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The single set of history tracking columns is split into separate core and
                // cardiac sets; the legacy columns are kept in place.
                db.execSQL("ALTER TABLE source_consent ADD COLUMN coreOldestCollectedDate TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN cardiacOldestCollectedDate TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN coreHistoryBoundaryDate TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN cardiacHistoryBoundaryDate TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN coreHistoryBoundaryHasExtendedAccess INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN cardiacHistoryBoundaryHasExtendedAccess INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN coreHistoryBackfillComplete INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN cardiacHistoryBackfillComplete INTEGER NOT NULL DEFAULT 0")
                // Every row copies its legacy history state into the core columns.
                db.execSQL(
                    "UPDATE source_consent SET " +
                        "coreOldestCollectedDate = oldestCollectedDate, " +
                        "coreHistoryBoundaryDate = historyBoundaryDate, " +
                        "coreHistoryBoundaryHasExtendedAccess = historyBoundaryHasExtendedAccess, " +
                        "coreHistoryBackfillComplete = historyBackfillComplete"
                )
                // Only rows with expandedCollection = 1 also inherit the legacy state in the
                // cardiac columns; other rows keep NULL dates and 0 flags, so cardiac history
                // starts from scratch.
                db.execSQL(
                    "UPDATE source_consent SET " +
                        "cardiacOldestCollectedDate = oldestCollectedDate, " +
                        "cardiacHistoryBoundaryDate = historyBoundaryDate, " +
                        "cardiacHistoryBoundaryHasExtendedAccess = historyBoundaryHasExtendedAccess, " +
                        "cardiacHistoryBackfillComplete = historyBackfillComplete " +
                        "WHERE expandedCollection = 1"
                )
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both columns are nullable, so existing rows start with no recorded backfill data
                // types.
                db.execSQL("ALTER TABLE source_consent ADD COLUMN coreBackfillDataTypes TEXT")
                db.execSQL("ALTER TABLE source_consent ADD COLUMN cardiacBackfillDataTypes TEXT")
            }
        }

        /**
         * Room applies the matching migrations in sequence, for example 3→4→…→8 for a version 3
         * file; if a step is missing from this list, Room cannot open an older database.
         */
        fun create(context: Context): LocalDatabase =
            Room.databaseBuilder(context, LocalDatabase::class.java, "quantified-mind.db")
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8
                )
                .build()
    }
}
