/*
 * Tests MoodDao against a LocalDatabase that open creates and close shuts down around each test.
 * The tests cover how queued sync rows are scoped to an account or left unassigned, and how
 * failures, quarantine and retries change a row. They also cover how mood writes, edits and
 * deletes update the queue, how unassigned rows are attached to an account, how paged server
 * signals replace older ones, and how the active-entries flow reacts to writes. Every DAO call
 * runs through io because Room refuses the test thread.
 */
package app.pelmetia.mobile.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MoodDaoTest {
    private lateinit var db: LocalDatabase
    private lateinit var dao: MoodDao

    @Before
    fun open() {
        db = LocalDatabase.create(ApplicationProvider.getApplicationContext())
        dao = db.moodDao()
    }

    @After
    fun close() = db.close()

    // Room refuses the main thread, which is Robolectric's test thread.
    private fun io(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.IO, block)

    /**
     * The date is fixed and only the state varies, so entries differ by id and state.
     */
    private fun entry(state: String = "Euthymia") = MoodEntryEntity(date = "2024-05-01", state = state)

    private fun upsertPayload(entry: MoodEntryEntity) = moodSyncPayload(entry, "device-1", "UTC")

    /**
     * The record carries only a date and a dataType.
     */
    private fun aggregatePayload(date: String, dataType: String) =
        """{"json":{"records":[{"date":"$date","dataType":"$dataType"}]}}"""

    @Test
    fun loggedMoodIsStoredAndQueuedUnderItsScope() = io {
        val mine = entry()
        // Three entries queued under three scopes: acct, none, and other.
        dao.saveAndEnqueue(mine, upsertPayload(mine), "acct")
        val unscoped = entry("Mania")
        dao.saveAndEnqueue(unscoped, upsertPayload(unscoped), null)
        val other = entry("Dysthymia")
        dao.saveAndEnqueue(other, upsertPayload(other), "other")

        assertEquals(mine, dao.moodEntry(mine.id))
        // An account sees its own rows and the unscoped ones, never another account's.
        val forAccount = dao.pendingForAccount("acct", 100)
        assertEquals(setOf("acct", null), forAccount.map { it.accountScope }.toSet())
        assertEquals(2, forAccount.size)
        // Exactly one row is unassigned, and its payload belongs to the entry queued with a null
        // scope.
        assertTrue(isMoodPayloadForEntry(dao.unassignedPending().single().payload, unscoped.id))
        assertEquals(1, dao.unassignedPendingCount())
        // "other" likewise sees its own row plus the unscoped one. Both are mood upserts, so a
        // filter for aggregate_v2 alone returns nothing.
        assertEquals(2, dao.pendingForAccountKinds("other", listOf("mobile_sync", "aggregate_v2"), 100).size)
        assertTrue(dao.pendingForAccountKinds("other", listOf("aggregate_v2"), 100).isEmpty())
    }

    @Test
    fun failuresCountRetriesAndQuarantineHoldsTheRowUntilRetried() = io {
        val row = PendingSyncEntity(payload = "{}", accountScope = "acct")
        dao.enqueue(row)
        // Two failures raise attempts to 2 and keep the last error code, without quarantining.
        dao.recordPendingFailure(row.id, "network_failed", "2024-05-01T10:00:00Z")
        dao.recordPendingFailure(row.id, "network_failed", "2024-05-01T10:05:00Z")
        dao.pendingById(row.id)!!.let {
            assertEquals(2, it.attempts)
            assertEquals("network_failed", it.lastErrorCode)
            assertNull(it.quarantinedAt)
        }

        // Quarantine sets the error code and time but leaves attempts at 2.
        dao.quarantinePending(row.id, "retry_exhausted", "2024-05-01T10:10:00Z")
        // A late failure cannot touch a quarantined row.
        dao.recordPendingFailure(row.id, "network_failed", "2024-05-01T10:15:00Z")
        dao.pendingById(row.id)!!.let {
            assertEquals(2, it.attempts)
            assertEquals("retry_exhausted", it.lastErrorCode)
            assertEquals("2024-05-01T10:10:00Z", it.quarantinedAt)
        }
        // A quarantined row drops out of the account's sendable rows but still counts as pending
        // and shows on the quarantine flow.
        assertTrue(dao.pendingForAccount("acct", 100).isEmpty())
        assertEquals(listOf(row.id), dao.observeQuarantinedMoodSync().first().map { it.id })
        assertEquals(1, dao.observePendingCount().first())

        // A retry returns the number of rows it released. It clears the error code, last attempt
        // time and quarantine time but keeps attempts, so earlier failures still count.
        assertEquals(1, dao.retryQuarantinedMoodSync())
        dao.pendingById(row.id)!!.let {
            assertEquals(2, it.attempts)
            assertNull(it.lastErrorCode)
            assertNull(it.lastAttemptAt)
            assertNull(it.quarantinedAt)
        }
        assertEquals(listOf(row.id), dao.pendingForAccount("acct", 100).map { it.id })
    }

    @Test
    fun aggregateRetryFromQuarantineStaysWithinTheAccount() = io {
        // Three quarantined aggregate rows: one for acct, one unscoped, one for other.
        val rows = listOf("acct", null, "other").map {
            PendingSyncEntity(kind = "aggregate_v2", payload = "{}", accountScope = it)
        }
        rows.forEach {
            dao.enqueue(it)
            dao.quarantinePending(it.id, "server_rejected", "2024-05-01T10:00:00Z")
        }
        // acct sees its own row plus the unscoped one.
        assertEquals(2, dao.observeQuarantinedAggregateSync("acct").first().size)

        // A retry for acct releases those two, so only the row belonging to other stays
        // quarantined.
        assertEquals(2, dao.retryQuarantinedAggregateSync("acct"))
        assertEquals(listOf(rows[2].id), dao.observeQuarantinedAggregateSync("other").first().map { it.id })
    }

    @Test
    fun acknowledgedDeleteClearsTheTombstoneButAnUpsertKeepsTheEntry() = io {
        val kept = entry()
        dao.saveAndEnqueue(kept, upsertPayload(kept), "acct")
        val gone = MoodLogMutations.delete(entry("Mania"))
        // The delete is stored as a tombstone: the entry stays, flagged deleted, until its
        // delivery is acknowledged.
        dao.replaceMoodAndEnqueue(gone, moodSyncPayload(gone, "device-1", "UTC", MoodSyncOperation.DELETE), "acct")
        assertTrue(dao.moodEntry(gone.id)!!.deleted)

        // Acknowledges every queued row, the kept upsert as well as the delete.
        dao.pendingForAccount("acct", 100).forEach { dao.acknowledgePendingDelivery(it.id) }
        // Acknowledging an id that does not exist leaves the table unchanged.
        dao.acknowledgePendingDelivery("missing")

        assertTrue(dao.pendingForAccount("acct", 100).isEmpty())
        // An acknowledged delete removes its tombstone, while an acknowledged upsert leaves its
        // entry in place.
        assertNull(dao.moodEntry(gone.id))
        assertEquals(kept, dao.moodEntry(kept.id))
    }

    @Test
    fun replaceKeepsOnlyTheNewestPayloadPerEntryAndScope() = io {
        val original = entry()
        dao.saveAndEnqueue(original, upsertPayload(original), "acct")
        // The same entry is queued again unscoped, so there are two rows for it.
        dao.saveAndEnqueue(original, upsertPayload(original), null)
        val bystander = entry("Mania")
        dao.saveAndEnqueue(bystander, upsertPayload(bystander), "acct")

        val edited = MoodLogMutations.edit(original, "Hypomania", 70, "slept little")
        val payload = upsertPayload(edited)
        // Replacing under acct swaps only acct's queued payload for this entry.
        dao.replaceMoodAndEnqueue(edited, payload, "acct")

        assertEquals(edited, dao.moodEntry(original.id))
        val queued = dao.pendingByKind("mobile_sync")
        val forOriginal = queued.filter { isMoodPayloadForEntry(it.payload, original.id) }
        // The entry still has two rows, the unscoped one untouched and acct's now carrying the
        // edited payload. The bystander keeps its single row.
        assertEquals(2, forOriginal.size)
        assertEquals(payload, forOriginal.single { it.accountScope == "acct" }.payload)
        assertEquals(1, queued.count { isMoodPayloadForEntry(it.payload, bystander.id) })
    }

    @Test
    fun attachMovesUnscopedRowsAndDropsAggregatesTheAccountAlreadyHolds() = io {
        val source = "health_connect:android:device-1"
        fun identity(scope: String?, date: String) = AggregateSyncIdentityEntity(
            id = aggregateSyncIdentityId(scope, source, date, "steps_daily"), accountScope = scope,
            sourceInstanceKey = source, date = date, dataType = "steps_daily",
            latestUpstreamRecordId = "rec-$date", replacesUpstreamRecordId = null,
            contentFingerprint = "fp", deleted = false, updatedAt = "2024-05-03T00:00:00Z",
        )
        // Unassigned aggregate row for 2024-05-01. Below, acct already holds an identity for that
        // date and source.
        val covered = PendingSyncEntity(id = "2024-05-01|steps_daily|unassigned", kind = "aggregate_v2", payload = aggregatePayload("2024-05-01", "steps_daily"))
        // Unassigned aggregate row for 2024-05-02. Only an unassigned identity exists for that
        // date.
        val fresh = PendingSyncEntity(id = "2024-05-02|steps_daily|unassigned", kind = "aggregate_v2", payload = aggregatePayload("2024-05-02", "steps_daily"))
        val mood = entry()
        val quarantined = PendingSyncEntity(payload = upsertPayload(mood))
        dao.enqueueAggregateHistory(
            listOf(covered, fresh, quarantined),
            listOf(identity(null, "2024-05-01"), identity("acct", "2024-05-01"), identity(null, "2024-05-02")),
        )
        // This row is quarantined before attach runs.
        dao.quarantinePending(quarantined.id, "server_rejected", "2024-05-03T00:00:00Z")
        dao.saveAndEnqueue(mood, upsertPayload(mood), null)
        // Picks the row that saveAndEnqueue created, leaving out the aggregate rows by their kind.
        val moodRow = dao.unassignedPending().single { it.kind == "mobile_sync" }

        // Attach moves two rows: the 2024-05-02 aggregate and the mood row. The 2024-05-01
        // aggregate is dropped because acct already holds that date, and the quarantined row stays
        // unassigned.
        assertEquals(2, dao.attachUnassignedPending("acct"))

        assertNull(dao.pendingById(covered.id))
        // Moved aggregate ids swap the trailing "unassigned" for the account scope, and the moved
        // mood row gets "|acct" appended. No row was created for the dropped date.
        assertNull(dao.pendingById("2024-05-01|steps_daily|acct"))
        assertEquals("acct", dao.pendingById("2024-05-02|steps_daily|acct")!!.accountScope)
        assertEquals("acct", dao.pendingById("${moodRow.id}|acct")!!.accountScope)
        assertNull(dao.pendingById(quarantined.id)!!.accountScope)
        // No unassigned identities remain. The source now has one acct identity per date: the
        // existing one for 2024-05-01 and the moved one for 2024-05-02.
        assertTrue(dao.unassignedAggregateSyncIdentities().isEmpty())
        assertEquals(
            listOf("2024-05-01", "2024-05-02"),
            dao.aggregateSyncIdentitiesForSource(source).map { assertEquals("acct", it.accountScope); it.date },
        )
    }

    /**
     * All fields are fixed except id, scope, date and scan id, so the pruning test can tell rows
     * apart by scan id and date.
     */
    private fun signal(id: String, scope: String, date: String, scanId: String) = ServerDailySignalEntity(
        id = id, accountScope = scope, date = date, dataType = "steps_daily", sourceType = "health_connect",
        sourceInstanceKey = "device", value = 1.0, unit = "count", sampleCount = null, quality = null,
        capturedAt = null, freshnessDeadline = null, stale = false, classifierPosture = "descriptive",
        originKind = null, originId = null, upstreamRecordId = null, authority = null, accountId = null,
        scanId = scanId,
    )

    /**
     * The id is "acct|" followed by the date, so reports for different dates get different ids.
     */
    private fun report(date: String, scanId: String) =
        ServerMoodReportEntity("acct|$date", "acct", date, "Euthymia", 80, "android", "${date}T12:00:00Z", scanId)

    /**
     * Scan r1 over 2024-05-01 to 2024-05-31. The in-progress state carries a cursor and no
     * timestamp; the final state has no cursor and a timestamp.
     */
    private fun state(inProgress: Boolean) = ServerSignalSyncStateEntity(
        "acct", "r1", "2024-05-01", "2024-05-31", if (inProgress) "cursor-2" else null, inProgress,
        if (inProgress) null else "2024-06-01T00:00:00Z", null,
    )

    @Test
    fun finalSignalPagePrunesStaleRowsInTheRangeOnly() = io {
        dao.upsertServerDailySignals(listOf(
            signal("stale", "acct", "2024-05-02", "r0"),
            signal("before-range", "acct", "2024-04-30", "r0"),
            signal("other-account", "other", "2024-05-02", "r0"),
        ))
        dao.upsertServerMoodReports(listOf(report("2024-05-02", "r0")))

        // A page whose state is still in progress adds its rows without removing anything.
        dao.applyServerSignalPage(state(true), listOf(signal("page-1", "acct", "2024-05-03", "r1")), emptyList())
        assertEquals(
            setOf("stale", "before-range", "page-1"),
            dao.observeServerDailySignals("acct").first().map { it.id }.toSet(),
        )

        // The final page removes acct's rows dated inside the range that carry another scan id.
        // "stale" (2024-05-02, r0) goes, while "before-range" (2024-04-30) and the other account's
        // row stay.
        dao.applyServerSignalPage(state(false), listOf(signal("page-2", "acct", "2024-05-04", "r1")), listOf(report("2024-05-04", "r1")))
        assertEquals(
            setOf("before-range", "page-1", "page-2"),
            dao.observeServerDailySignals("acct").first().map { it.id }.toSet(),
        )
        assertEquals(listOf("other-account"), dao.observeServerDailySignals("other").first().map { it.id })
        // The r0 mood report for 2024-05-02 is pruned the same way, leaving only the r1 report.
        assertEquals(listOf("acct|2024-05-04"), dao.observeServerMoodReports("acct").first().map { it.id })
        // The final state is stored as given.
        assertEquals(state(false), dao.serverSignalSyncState("acct"))
    }

    @Test
    fun eraseLocalMoodDataKeepsOtherQueuedRows() = io {
        val mood = entry()
        dao.saveAndEnqueue(mood, upsertPayload(mood), "acct")
        val aggregate = PendingSyncEntity(kind = "aggregate_v2", payload = aggregatePayload("2024-05-01", "steps_daily"))
        dao.enqueue(aggregate)
        val foreign = PendingSyncEntity(payload = "{}")
        dao.enqueue(foreign)

        // Erasing local mood data removes the mood entry and its queued upsert.
        dao.eraseLocalMoodData()

        assertTrue(dao.observeActive().first().isEmpty())
        // The aggregate row and the unrelated "{}" row stay, and the pending count drops to 2.
        assertEquals(setOf(aggregate.id, foreign.id), dao.pendingByIds(listOf(aggregate.id, foreign.id)).map { it.id }.toSet())
        assertEquals(2, dao.observePendingCount().first())
    }

    @Test
    fun activeEntriesFlowEmitsAgainAfterAWrite() = io {
        // An unlimited channel, so sending from the collector never suspends.
        val seen = Channel<List<MoodEntryEntity>>(Channel.UNLIMITED)
        val collector = launch {
            dao.observeActive().collect { seen.send(it) }
        }
        // The flow's first emission is the current list, empty here.
        assertTrue(withTimeout(5_000) { seen.receive() }.isEmpty())
        val mood = entry()
        dao.upsert(mood)
        assertEquals(listOf(mood), withTimeout(5_000) { seen.receive() })
        // Upserting a tombstone makes the next emission empty, so observeActive leaves out deleted
        // entries.
        dao.upsert(MoodLogMutations.delete(mood))
        assertTrue(withTimeout(5_000) { seen.receive() }.isEmpty())
        // Cancelling the collector lets runBlocking return, since it would otherwise wait on the
        // endless collect.
        collector.cancel()
    }
}
