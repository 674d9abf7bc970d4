/*
 * Drives HealthConnectRepository against HealthConnectStandIn and a real LocalDatabase, then
 * checks the daily rows, the consent row and the queued aggregate uploads that each call leaves
 * behind. Each test grants permissions and puts records in HealthConnectStandIn first. Helpers
 * place records at whole hours on UTC days counted back from today, so each record falls on one
 * known date. consent edits the stored Health Connect consent row, or a new one collecting
 * locally. Every test sets it before calling ingest, ingestForBackground or
 * enqueueRetainedHistory, whose behaviour below changes with its switches. All database work goes
 * through io, off the main thread.
 */
package app.pelmetia.mobile.health

import android.content.Context
import android.health.connect.HealthConnectException
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.percent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pelmetia.mobile.data.LocalDatabase
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.data.aggregateSyncIdentityId
import app.pelmetia.mobile.data.healthDailyId
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.READ_HRV
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.READ_RESTING_HEART_RATE
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.READ_SLEEP
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.READ_SPO2
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.READ_STEPS
import app.pelmetia.mobile.ui.toggleUseForLocalInsights
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.healthconnect.HealthConnectStandIn
import stubs.healthconnect.ShadowHealthConnectManager
import stubs.healthconnect.ShadowSdkExtensions

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowHealthConnectManager::class, ShadowSdkExtensions::class])
class HealthConnectRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Computed once per test instance in UTC, the same zone the repository gets, so day(n) and
     * at(n, ...) name the dates the repository stores under.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)
    /**
     * Key that aggregate sync identities are looked up by below; the lookups only find them if it
     * matches the key the repository builds from deviceId "Device-1".
     */
    private val source = "health_connect:android:device-1"
    /**
     * Opened in open and closed in close around each test.
     */
    private lateinit var db: LocalDatabase
    private lateinit var dao: MoodDao

    @Before
    fun open() {
        // Runs before the database opens and before any grant or put the test makes.
        HealthConnectStandIn.install()
        db = LocalDatabase.create(context)
        dao = db.moodDao()
    }

    @After
    fun close() = db.close()

    // Room refuses the main thread, which is Robolectric's test thread.
    private fun io(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.IO, block)

    /**
     * Fixed device id, account scope "acct" and UTC zone, so daily buckets line up with at(); each
     * call builds a new repository over the same dao.
     */
    private fun repository() = HealthConnectRepository(
        context = context,
        dao = dao,
        deviceId = { "Device-1" },
        accountScope = { "acct" },
        zoneId = ZoneOffset.UTC,
    )

    /**
     * Instant at hour:minute UTC on the date daysAgo days before today; at(1, 23) is 23:00
     * yesterday and at(0, 2) is 02:00 today.
     */
    private fun at(daysAgo: Long, hour: Int, minute: Int = 0): Instant =
        today.minusDays(daysAgo).atTime(hour, minute).toInstant(ZoneOffset.UTC)

    private fun day(daysAgo: Long) = today.minusDays(daysAgo).toString()

    /**
     * A 30-minute record from hour:00 to hour:30, so its whole count lands on one day.
     */
    private fun steps(daysAgo: Long, hour: Int, count: Long) = StepsRecord(
        at(daysAgo, hour), ZoneOffset.UTC, at(daysAgo, hour, 30), ZoneOffset.UTC, count, Metadata.manualEntry(),
    )

    private fun sleep(start: Instant, end: Instant) =
        SleepSessionRecord(start, ZoneOffset.UTC, end, ZoneOffset.UTC, Metadata.manualEntry())

    private fun hrv(daysAgo: Long, hour: Int, millis: Double) =
        HeartRateVariabilityRmssdRecord(at(daysAgo, hour), ZoneOffset.UTC, millis, Metadata.manualEntry())

    /**
     * Loads the stored Health Connect consent, or starts from a new one with collectLocally true,
     * applies edit and upserts it, so successive calls build on each other's changes.
     */
    private suspend fun consent(edit: SourceConsentEntity.() -> SourceConsentEntity) = dao.upsertSourceConsent(
        (dao.sourceConsent(HealthConnectRepository.SOURCE_TYPE)
            ?: SourceConsentEntity(HealthConnectRepository.SOURCE_TYPE, collectLocally = true)).edit(),
    )

    /**
     * The !! holds because each test calls consent before reading it back.
     */
    private suspend fun storedConsent() = dao.sourceConsent(HealthConnectRepository.SOURCE_TYPE)!!

    /**
     * Pending uploads of kind aggregate_v2 keyed by id; ids seen below are healthDailyId|account
     * for a value and healthDailyId|delete|account for a delete.
     */
    private suspend fun aggregateRows() = dao.pendingByKind("aggregate_v2").associateBy { it.id }

    /**
     * First entry of the records array inside the payload's json object.
     */
    private fun record(payload: String) =
        JSONObject(payload).getJSONObject("json").getJSONArray("records").getJSONObject(0)

    @Test
    fun ingestStoresEachDataTypeAsOneDailyRow() = io {
        // All five read permissions plus expandedCollection, which the cardiac types HRV, SpO2 and
        // resting heart rate need besides the grant.
        HealthConnectStandIn.grant(READ_STEPS, READ_SLEEP, READ_HRV, READ_SPO2, READ_RESTING_HEART_RATE)
        consent { copy(expandedCollection = true) }
        HealthConnectStandIn.put(
            steps(1, 8, 3_000), steps(1, 18, 4_500),
            // 700,000 steps in a day are stored at the 500,000 cap.
            steps(2, 9, 400_000), steps(2, 15, 300_000),
            // Overlapping sessions count once; the one running past midnight counts up to it.
            sleep(at(1, 1), at(1, 5)), sleep(at(1, 4), at(1, 7)), sleep(at(1, 23), at(0, 2)),
            hrv(1, 3, 40.0), hrv(1, 4, 60.0),
            OxygenSaturationRecord(at(1, 3), ZoneOffset.UTC, 97.percent, Metadata.manualEntry()),
            OxygenSaturationRecord(at(1, 4), ZoneOffset.UTC, 95.percent, Metadata.manualEntry()),
            // 280 bpm is no plausible resting rate and is left out of the average.
            RestingHeartRateRecord(at(1, 6), ZoneOffset.UTC, 60, Metadata.manualEntry()),
            RestingHeartRateRecord(at(1, 7), ZoneOffset.UTC, 70, Metadata.manualEntry()),
            RestingHeartRateRecord(at(1, 8), ZoneOffset.UTC, 280, Metadata.manualEntry()),
        )

        val repository = repository()
        // Six rows: steps for two days, plus sleep, HRV, SpO2 and resting heart rate for
        // yesterday.
        assertEquals(6, repository.ingest(days = 3))

        val rows = dao.healthDailyAll().associateBy { it.id }
        assertEquals(6, rows.size)
        fun row(daysAgo: Long, type: String) = rows.getValue(healthDailyId(day(daysAgo), type))
        // 3,000 + 4,500 from yesterday's two records.
        assertEquals(7_500.0, row(1, "steps_daily").value, 0.0)
        assertEquals(500_000.0, row(2, "steps_daily").value, 0.0)
        // Sessions 01:00-05:00 and 04:00-07:00 merge into six hours, and the 23:00 session adds
        // its hour before midnight: 360 + 60 = 420 minutes from three sessions.
        with(row(1, "sleep_minutes_daily")) {
            assertEquals(420.0, value, 0.0)
            assertEquals("minutes", unit)
            assertEquals(3, sampleCount)
        }
        // (40 + 60) / 2 for HRV, (97 + 95) / 2 for SpO2 and (60 + 70) / 2 for resting rate, each
        // from two samples because the 280 bpm reading is dropped.
        assertEquals(50.0 to 2, row(1, "hrv_ms_daily_avg").let { it.value to it.sampleCount })
        assertEquals(96.0 to 2, row(1, "spo2_daily_avg").let { it.value to it.sampleCount })
        assertEquals(65.0 to 2, row(1, "hr_resting_daily_avg").let { it.value to it.sampleCount })
        // Collecting is back to false once ingest returns.
        assertFalse(repository.state.value.collecting)

        // Without Sync aggregates nothing is queued and no upload identity is kept.
        assertTrue(aggregateRows().isEmpty())
        assertTrue(dao.aggregateSyncIdentitiesForSource(source).isEmpty())
        // A successful run clears the error and stamps the collection time.
        with(storedConsent()) {
            assertNull(lastCollectionError)
            assertNotNull(lastCollectedAt)
        }
    }

    @Test
    fun syncAggregatesQueuesChangedValuesWithIdentitiesAndADeleteWhenAValueVanishes() = io {
        HealthConnectStandIn.grant(READ_STEPS, READ_SLEEP)
        // syncAggregates turns on queuing of changed daily values under the repository's account
        // scope.
        consent { copy(syncAggregates = true) }
        HealthConnectStandIn.put(steps(1, 8, 1_000))
        val repository = repository()
        val id = healthDailyId(day(1), "steps_daily")

        // Reaches yesterday's 1,000-step record, giving one daily row and one queued upload.
        repository.ingest(days = 2)
        val first = aggregateRows().values.single()
        // The queued id is the daily row id with the account scope appended.
        assertEquals("$id|acct", first.id)
        assertEquals("acct", first.accountScope)
        // The identity keyed by account, source, date and type holds the upstream id that the
        // payload carries.
        val identity = dao.aggregateSyncIdentities(
            listOf(aggregateSyncIdentityId("acct", source, day(1), "steps_daily")),
        ).single()
        with(record(first.payload)) {
            assertEquals("steps_daily", getString("dataType"))
            assertEquals(1_000.0, getDouble("value"), 0.0)
            assertEquals(identity.latestUpstreamRecordId, getString("upstreamRecordId"))
        }

        // An unchanged value is not sent again.
        dao.deletePending(first.id)
        repository.ingest(days = 2)
        assertTrue(aggregateRows().isEmpty())

        // A changed value gets a new upstream id that replaces the last one.
        HealthConnectStandIn.put(steps(1, 12, 500))
        repository.ingest(days = 2)
        // 1,000 + 500 steps; identity was read before this change, so its upstream id is the first
        // upload's, now named as the one replaced.
        with(record(aggregateRows().getValue("$id|acct").payload)) {
            assertEquals(1_500.0, getDouble("value"), 0.0)
            assertEquals(identity.latestUpstreamRecordId, getString("replacesUpstreamRecordId"))
        }

        // When the value vanishes from Health Connect, its row goes and a delete replaces the queued upload.
        HealthConnectStandIn.clear(StepsRecord::class)
        repository.ingest(days = 2)
        assertTrue(dao.healthDaily(listOf(id)).isEmpty())
        // Only one pending row remains, with delete between the daily id and the account.
        val delete = aggregateRows().values.single()
        assertEquals("$id|delete|acct", delete.id)
        assertTrue(record(delete.payload).getBoolean("deleted"))
        // The identity is kept and marked deleted.
        assertTrue(dao.aggregateSyncIdentitiesForSource(source).single().deleted)
    }

    @Test
    fun backfillWalksBackInChunksToEachGroupsBoundary() = io {
        HealthConnectStandIn.grant(READ_STEPS, READ_SLEEP, READ_HRV)
        consent { copy(expandedCollection = true) }
        // Steps 60, 20 and 1 days back form the core group, and HRV 10 days back forms the cardiac
        // group.
        HealthConnectStandIn.put(steps(60, 9, 100), steps(20, 9, 200), steps(1, 9, 300), hrv(10, 3, 30.0))
        val repository = repository()

        // Without the history permission the 60-day-old record is out of reach: each group's
        // boundary is its oldest readable record, and one pass reaches it.
        repository.ingest()
        with(storedConsent()) {
            assertEquals(day(20), coreHistoryBoundaryDate)
            assertEquals(day(20), coreOldestCollectedDate)
            assertEquals(day(10), cardiacHistoryBoundaryDate)
            assertEquals(day(10), cardiacOldestCollectedDate)
            assertTrue(historyBackfillComplete)
            assertFalse(historyBoundaryHasExtendedAccess)
            assertNotNull(lastBackfillAt)
        }
        // The 60-day-old record was never read, so no row exists for it.
        assertEquals(setOf(day(1), day(10), day(20)), dao.healthDailyAll().map { it.date }.toSet())

        // With extended history the core boundary moves back and the backfill resumes 30 days per pass.
        HealthConnectStandIn.grant(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY)
        consent { copy(extendedHistory = true) }
        repository.ingest()
        with(storedConsent()) {
            assertEquals(day(60), coreHistoryBoundaryDate)
            // One pass walks 30 days back from day 20 to day 50, short of the day-60 boundary,
            // while cardiac stays complete at day 10.
            assertEquals(day(50), coreOldestCollectedDate)
            assertFalse(coreHistoryBackfillComplete)
            assertTrue(cardiacHistoryBackfillComplete)
            assertFalse(historyBackfillComplete)
            assertTrue(historyBoundaryHasExtendedAccess)
        }
        // The second pass covers days 50 to 60 and reaches the boundary, so the whole backfill
        // completes.
        repository.ingest()
        with(storedConsent()) {
            assertEquals(day(60), coreOldestCollectedDate)
            assertEquals(day(60), historyBoundaryDate)
            assertTrue(historyBackfillComplete)
        }
        assertEquals(1, dao.healthDaily(listOf(healthDailyId(day(60), "steps_daily"))).size)

        // An explicit day count reads just those days.
        dao.deleteHealthDaily()
        // Reads only the window, so yesterday's 300-step row is the only one stored and no older
        // day returns.
        repository.ingest(days = 2)
        assertEquals(listOf(day(1)), dao.healthDailyAll().map { it.date })
    }

    @Test
    fun aConsentChoiceStoredWhileACollectionRunsOutlastsIt() = io {
        HealthConnectStandIn.grant(READ_STEPS, READ_SLEEP)
        // Stores the default row unchanged.
        consent { this }
        HealthConnectStandIn.put(steps(1, 8, 1_000))
        val repository = repository()

        // Holding the stand-in keeps the collection at its first read, after it has read the consent row.
        val collection = synchronized(HealthConnectStandIn) {
            val started = async(Dispatchers.IO) { repository.ingest(days = 2) }
            runBlocking {
                repository.state.first { it.collecting }
                toggleUseForLocalInsights(dao, storedConsent())
            }
            started
        }
        // The collection finishes once the lock is released and stores one row; the toggle it
        // never read must survive its consent write, next to its own lastCollectedAt.
        assertEquals(1, collection.await())
        with(storedConsent()) {
            assertTrue(useForLocalInsights)
            assertNotNull(lastCollectedAt)
        }
    }

    @Test
    fun ingestForBackgroundSkipsOnPermissionFailuresAndRetriesTransientOnes() = io {
        HealthConnectStandIn.grant(READ_STEPS, READ_SLEEP)
        // Background collection consent is on, but the background read permission is not yet
        // granted.
        consent { copy(backgroundCollection = true) }
        HealthConnectStandIn.put(steps(1, 8, 1_000), sleep(at(1, 1), at(1, 6)))
        val repository = repository()

        // Without the background grant nothing is read.
        assertEquals(HealthIngestOutcome.SKIPPED, repository.ingestForBackground(days = 2))
        assertTrue(dao.healthDailyAll().isEmpty())
        // Granted from here on, so the outcomes below come from the read failures.
        HealthConnectStandIn.grant(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)

        // Revoked access: no retry, and the core backfill does not advance.
        HealthConnectStandIn.failReads(StepsRecord::class, HealthConnectException.ERROR_SECURITY)
        HealthConnectStandIn.failReads(SleepSessionRecord::class, HealthConnectException.ERROR_SECURITY)
        assertEquals(HealthIngestOutcome.SKIPPED, repository.ingestForBackground(days = 2))
        with(storedConsent()) {
            assertEquals("partial_permission_revoked", lastCollectionError)
            // Stays null while any core type has failed to read.
            assertNull(coreOldestCollectedDate)
        }

        // A transient failure retries even though the other type was stored.
        HealthConnectStandIn.recover()
        HealthConnectStandIn.failReads(StepsRecord::class, HealthConnectException.ERROR_IO)
        assertEquals(HealthIngestOutcome.RETRY, repository.ingestForBackground(days = 2))
        assertEquals("partial_read_failed", storedConsent().lastCollectionError)
        // Sleep was still read and stored, yet the outcome is RETRY and core progress stays null.
        assertEquals(listOf("sleep_minutes_daily"), dao.healthDailyAll().map { it.dataType })
        assertNull(storedConsent().coreOldestCollectedDate)

        HealthConnectStandIn.recover()
        // All reads succeed: the error is cleared and core progress is set to yesterday, the
        // oldest day in the two-day window.
        assertEquals(HealthIngestOutcome.COLLECTED, repository.ingestForBackground(days = 2))
        with(storedConsent()) {
            assertNull(lastCollectionError)
            assertEquals(day(1), coreOldestCollectedDate)
        }
    }

    @Test
    fun enqueueRetainedHistoryQueuesStoredRowsOnceForTheEnabledTypes() = io {
        HealthConnectStandIn.grant(READ_STEPS, READ_SLEEP, READ_HRV)
        consent { copy(expandedCollection = true) }
        // Steps on two days and one HRV value give three stored rows.
        HealthConnectStandIn.put(steps(1, 8, 1_000), steps(2, 8, 2_000), hrv(1, 3, 30.0))
        val repository = repository()
        repository.ingest(days = 3)
        assertEquals(3, dao.healthDailyAll().size)

        // Nothing goes out while Sync aggregates is off.
        assertEquals(0, repository.enqueueRetainedHistory("acct"))

        // Cardiac rows stay home once cardiac collection is off.
        consent { copy(syncAggregates = true, expandedCollection = false) }
        // Only the two steps rows go out, and each gets its own sync identity.
        assertEquals(2, repository.enqueueRetainedHistory("acct"))
        assertEquals(
            setOf("${healthDailyId(day(1), "steps_daily")}|acct", "${healthDailyId(day(2), "steps_daily")}|acct"),
            aggregateRows().keys,
        )
        assertEquals(2, dao.aggregateSyncIdentitiesForSource(source).size)

        // Already sent rows are not queued again, and another account does not take them over.
        assertEquals(0, repository.enqueueRetainedHistory("acct"))
        assertEquals(0, repository.enqueueRetainedHistory("other"))

        // A stored row that is gone is queued as a delete.
        dao.deleteHealthDaily(listOf(healthDailyId(day(2), "steps_daily")))
        // The day-2 identity now has no stored row, so it yields one delete.
        assertEquals(1, repository.enqueueRetainedHistory("acct"))
        val delete = aggregateRows().getValue("${healthDailyId(day(2), "steps_daily")}|delete|acct")
        assertTrue(record(delete.payload).getBoolean("deleted"))
    }

    @Test
    fun enqueueRetainedHistoryQueuesQuarantinedUnassignedRowsAgain() = io {
        HealthConnectStandIn.grant(READ_STEPS, READ_SLEEP)
        // Rows are collected with sync off, and sync is turned on afterwards.
        consent { this }
        HealthConnectStandIn.put(steps(1, 8, 1_000), steps(2, 8, 2_000))
        val repository = repository()
        repository.ingest(days = 3)
        consent { copy(syncAggregates = true) }
        val kept = healthDailyId(day(1), "steps_daily")
        val gone = healthDailyId(day(2), "steps_daily")
        // A null account queues under the unassigned scope: two values, then one delete for the
        // removed day-2 row, then nothing.
        assertEquals(2, repository.enqueueRetainedHistory(null))
        dao.deleteHealthDaily(listOf(gone))
        assertEquals(1, repository.enqueueRetainedHistory(null))
        assertEquals(0, repository.enqueueRetainedHistory(null))

        // Rows the server quarantined, an observation and a delete, are queued again.
        dao.quarantinePending("$kept|unassigned", "rejected", Instant.now().toString())
        dao.quarantinePending("$gone|delete|unassigned", "rejected", Instant.now().toString())
        // Both quarantined rows count as queued again, and their quarantinedAt is cleared.
        assertEquals(2, repository.enqueueRetainedHistory(null))
        assertNull(aggregateRows().getValue("$kept|unassigned").quarantinedAt)
        assertNull(aggregateRows().getValue("$gone|delete|unassigned").quarantinedAt)
    }
}
