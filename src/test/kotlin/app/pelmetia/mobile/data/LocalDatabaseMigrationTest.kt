/*
 * Checks that a database left at schema version 4 opens through LocalDatabase.create and comes
 * through the migrations with its rows. The test writes the version 4 tables and two seed rows
 * with raw SQL, stamps the file as version 4, then opens it with Room and reads the rows back
 * through MoodDao. It relies on LocalDatabase.create opening the same file name written here.
 */
package app.pelmetia.mobile.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LocalDatabaseMigrationTest {
    /** The tables of version 4, as the migrations after it expect them. */
    private val version4 = listOf(
        "CREATE TABLE mood_entries (id TEXT NOT NULL, date TEXT NOT NULL, state TEXT NOT NULL, confidence INTEGER NOT NULL, note TEXT, active INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL, capturedAt TEXT NOT NULL DEFAULT '', updatedAt TEXT NOT NULL, PRIMARY KEY(id))",
        "CREATE TABLE pending_sync (id TEXT NOT NULL, payload TEXT NOT NULL, attempts INTEGER NOT NULL, lastErrorCode TEXT, enqueuedAt TEXT NOT NULL, kind TEXT NOT NULL DEFAULT 'mobile_sync', lastAttemptAt TEXT, accountScope TEXT, quarantinedAt TEXT, PRIMARY KEY(id))",
        "CREATE TABLE source_consent (sourceType TEXT NOT NULL, collectLocally INTEGER NOT NULL, useForLocalInsights INTEGER NOT NULL, syncAggregates INTEGER NOT NULL, updatedAt TEXT NOT NULL, lastCollectedAt TEXT, lastCollectionError TEXT, expandedCollection INTEGER NOT NULL DEFAULT 0, backgroundCollection INTEGER NOT NULL DEFAULT 0, extendedHistory INTEGER NOT NULL DEFAULT 0, oldestCollectedDate TEXT, lastBackfillAt TEXT, historyBoundaryDate TEXT, historyBackfillComplete INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(sourceType))",
        "CREATE TABLE health_daily (id TEXT NOT NULL, date TEXT NOT NULL, dataType TEXT NOT NULL, value REAL NOT NULL, unit TEXT NOT NULL, capturedAt TEXT NOT NULL, updatedAt TEXT NOT NULL, sampleCount INTEGER, PRIMARY KEY(id))",
        "CREATE TABLE account_sync_preferences (accountScope TEXT NOT NULL, syncEnabled INTEGER NOT NULL, decidedAt TEXT NOT NULL, PRIMARY KEY(accountScope))",
        "INSERT INTO source_consent (sourceType, collectLocally, useForLocalInsights, syncAggregates, updatedAt, expandedCollection, extendedHistory, oldestCollectedDate, historyBoundaryDate, historyBackfillComplete) VALUES ('health_connect', 1, 1, 0, '2024-05-01T00:00:00Z', 1, 1, '2024-01-02', '2024-01-01', 1)",
        "INSERT INTO pending_sync (id, payload, attempts, enqueuedAt) VALUES ('queued', '{}', 3, '2024-05-01T00:00:00Z')",
    )

    @Test
    fun version4DatabaseUpgradesToTheCurrentSchemaAndKeepsItsRows() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The databases directory may not exist yet in a fresh test sandbox, so it is created
        // before SQLite opens the file.
        val file = context.getDatabasePath("quantified-mind.db").apply { parentFile!!.mkdirs() }
        // use closes the raw connection before Room opens the same file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            version4.forEach(old::execSQL)
            // This sets SQLite's user_version, which Room reads to choose the migrations starting
            // from 4.
            old.version = 4
        }

        // If any migration is missing or produces a table that differs from the current schema,
        // opening fails here.
        val db = LocalDatabase.create(context)
        try {
            runBlocking(Dispatchers.IO) {
                val dao = db.moodDao()
                // Opening validates every table against the version 8 schema.
                val consent = dao.sourceConsent("health_connect")!!
                assertEquals(true, consent.historyBoundaryHasExtendedAccess)
                assertEquals("2024-01-02", consent.coreOldestCollectedDate)
                assertEquals("2024-01-01", consent.cardiacHistoryBoundaryDate)
                assertEquals(true, consent.cardiacHistoryBoundaryHasExtendedAccess)
                assertEquals(true, consent.coreHistoryBackfillComplete)
                // No value was seeded for this field, so it must still be null after the
                // migrations.
                assertNull(consent.coreBackfillDataTypes)
                // The pending row was inserted without a kind, so the column default filled it.
                // Its kind and its three attempts must survive the upgrade.
                assertEquals(3, dao.pendingById("queued")!!.attempts)
                assertEquals("mobile_sync", dao.pendingById("queued")!!.kind)
                // The server signal sync state table is readable after the upgrade and holds no
                // row for any account.
                assertNull(dao.serverSignalSyncState("acct"))
            }
        } finally {
            // The database is closed in finally, so a failed assertion does not leave it open for
            // later tests.
            db.close()
        }
    }
}
