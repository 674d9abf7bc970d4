package app.pelmetia.mobile.background

import android.health.connect.HealthConnectException
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.health.connect.client.permission.HealthPermission.Companion.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.DefaultWorkerFactory
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.pelmetia.mobile.PelmeTiaApplication
import app.pelmetia.mobile.data.AccountSyncPreferenceEntity
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.MoodLogMutations
import app.pelmetia.mobile.data.PendingSyncEntity
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.data.accountScopeForToken
import app.pelmetia.mobile.data.moodSyncPayload
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.READ_STEPS
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.healthconnect.HealthConnectStandIn
import stubs.server.AccountServerStub

/** The background workers in the app, against the account server and Health Connect stand-ins. */
@RunWith(AndroidJUnit4::class)
class BackgroundWorkersTest {
    private val app = ApplicationProvider.getApplicationContext<PelmeTiaApplication>()
    /**
     * Lazy, so the database is first reached inside a helper's io block rather than when the test
     * class is constructed.
     */
    private val dao by lazy { app.database.moodDao() }
    private lateinit var server: AccountServerStub

    @Before
    fun start() {
        // Only EMAIL is invited, so signIn must use that address for requestCode to issue a code.
        server = AccountServerStub.start(invited = listOf(EMAIL))
        // This has to be set before any helper calls app.mobileApi, because each test gets a new
        // stub with its own base URL.
        System.setProperty("pelmetia.apiBaseUrl", server.baseUrl)
        stubs.keystore.install()
        HealthConnectStandIn.install()
    }

    @After
    fun stop() = server.close()

    // Room refuses the main thread, which is Robolectric's test thread.
    private fun <T> io(block: suspend CoroutineScope.() -> T) = runBlocking(Dispatchers.IO, block)

    // What WorkManager hands a worker; these workers never report progress or go foreground.
    private fun parameters() = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run,
        Dispatchers.Default, WorkManagerTaskExecutor(Runnable::run), DefaultWorkerFactory,
        { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") },
    )

    /**
     * A new worker is built on each call, so the only state carried between two outbox runs is
     * what sits in the database and the token store.
     */
    private fun outbox() = io { OutboxWorker(app, parameters()).doWork() }

    private fun ingest() = io { HealthIngestWorker(app, parameters()).doWork() }

    /** Signs in on the stand-in, stores the token and the account's sync choice; returns the outbox scope. */
    private fun signIn(syncEnabled: Boolean = true): String = io {
        // The stub records the code it issues, and lastCode reads it back so verifyCode can
        // complete the sign-in without a mailbox.
        app.mobileApi.requestCode(EMAIL)
        val token = app.mobileApi.verifyCode(EMAIL, server.lastCode(EMAIL)!!, "device-1").token
        // The token is saved because the workers and reports() load it from the token store rather
        // than taking it as an argument.
        app.tokenStore.save(token)
        // The scope derived from the token keys both the sync preference and the outbox rows, so
        // rows queued under it are the ones this account's outbox run may send.
        accountScopeForToken(token)!!.also { dao.upsertAccountSyncPreference(AccountSyncPreferenceEntity(it, syncEnabled)) }
    }

    /**
     * With a null scope the row is unassigned. The entity is returned so tests can look the row up
     * by id and compare it whole.
     */
    private fun queueMood(scope: String?) = PendingSyncEntity(
        payload = moodSyncPayload(MoodEntryEntity(state = "Balanced"), "device-1", "UTC"),
        accountScope = scope,
    ).also { io { dao.enqueue(it) } }

    private fun consent(syncAggregates: Boolean = false) = io {
        // Local and background collection are always on, so only syncAggregates varies between
        // tests.
        dao.upsertSourceConsent(SourceConsentEntity("health_connect", collectLocally = true, backgroundCollection = true, syncAggregates = syncAggregates))
    }

    private fun reports() = io {
        val today = LocalDate.now()
        // Reads the server's self reports from seven days back to tomorrow with the stored token,
        // a window that takes in moods queued during the test.
        app.mobileApi.dailySignals(app.tokenStore.load()!!, today.minusDays(7).toString(), today.plusDays(1).toString()).selfReports
    }

    private fun putSteps() {
        // Yesterday at noon in the system zone. The record runs 1,800 seconds, so it ends at 12:30
        // on the same local day.
        val start = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        // Both the steps read permission and the background read permission are granted, because
        // the ingest worker runs as background work.
        HealthConnectStandIn.grant(READ_STEPS, PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        HealthConnectStandIn.put(StepsRecord(start, null, start.plusSeconds(1_800), null, 1_234, Metadata.manualEntry()))
    }

    @Test
    fun backgroundSchedulerRunsBothWorkersOnTheAppsOwnWorkManager() {
        // Sets up one queued mood, consent and one steps record, so that both workers have
        // something to do and the wait loop below can end.
        val scope = signIn()
        queueMood(scope)
        consent()
        putSteps()
        // Robolectric keeps WorkManager's static instance from an earlier test's Application; drop
        // it so this app initialises its own, as a new process does.
        WorkManagerImpl.setDelegate(null)
        // The private static default instance is cleared by reflection, since setDelegate alone
        // leaves it in place.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Robolectric's network is connected but not validated; CONNECTED asks for both from API 26.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network gets a validated capability so that work with a CONNECTED constraint
        // is allowed to run.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build(),
        )

        BackgroundScheduler.schedule(app)
        // WorkManager starts workers on the main thread.
        val deadline = System.currentTimeMillis() + 20_000
        // Waits until ingest has written a health_daily row and the outbox holds nothing for this
        // scope. The check goes through io each time because Room queries cannot run on the test
        // thread.
        while (io { dao.healthDailyAll().isEmpty() || dao.pendingForAccount(scope, 100).isNotEmpty() }) {
            // After 20 seconds the loop fails instead of hanging.
            assertTrue("background work did not finish", System.currentTimeMillis() < deadline)
            // Runs the tasks WorkManager posted to the main looper, and the sleep gives the worker
            // threads time to advance.
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        // The queued mood reached the server, so the outbox worker ran with the token and scope
        // set up by signIn.
        assertEquals(listOf("Balanced"), reports().map { it.state })
    }

    @Test
    fun deliversAMoodUpsertThenItsDeleteWhichClearsTheTombstone() {
        val scope = signIn()
        val entry = MoodEntryEntity(state = "Hypomania", confidence = 70)
        // saveAndEnqueue writes the entry and its upsert payload under the signed-in scope in one
        // call.
        io { dao.saveAndEnqueue(entry, moodSyncPayload(entry, "device-1", "UTC"), scope) }
        assertEquals(Result.success(), outbox())
        assertEquals(listOf("Hypomania"), reports().map { it.state })

        val deleted = MoodLogMutations.delete(entry)
        // The delete payload replaces the queued payload for this entry and scope.
        io { dao.replaceMoodAndEnqueue(deleted, moodSyncPayload(deleted, "device-1", "UTC"), scope) }
        assertEquals(Result.success(), outbox())
        // Once the delete is delivered, the server no longer reports the mood.
        assertTrue(reports().isEmpty())
        io {
            // Acknowledging the delete removes the local tombstone, and the outbox is empty
            // afterwards.
            assertNull(dao.moodEntry(entry.id))
            assertTrue(dao.pendingForAccount(scope, 100).isEmpty())
        }
    }

    @Test
    fun aggregateRowsGoOutOnlyWithSyncAggregatesConsent() {
        val scope = signIn()
        val mood = queueMood(scope)
        // An aggregate_v2 row queued beside the mood row under the same scope.
        val aggregate = PendingSyncEntity(kind = "aggregate_v2", payload = AGGREGATE, accountScope = scope)
        io { dao.enqueue(aggregate) }
        consent(syncAggregates = false)
        // Without syncAggregates consent the run still succeeds. The mood row is sent and removed.
        assertEquals(Result.success(), outbox())
        io {
            assertNull(dao.pendingById(mood.id))
            // The aggregate row equals the entity as enqueued, so the run neither sent it nor
            // counted an attempt.
            assertEquals(aggregate, dao.pendingById(aggregate.id))
        }

        consent(syncAggregates = true)
        assertEquals(Result.success(), outbox())
        io { assertNull(dao.pendingById(aggregate.id)) }
    }

    @Test
    fun aServerErrorIsRetriedAndTheFifthFailedAttemptQuarantines() {
        val row = queueMood(signIn())
        // Every outbox call to the stub now answers 503.
        server.outboxStatus = 503
        // A 503 leaves the row queued and asks WorkManager to retry.
        assertEquals(Result.retry(), outbox())
        io {
            with(dao.pendingById(row.id)!!) {
                assertEquals(1, attempts)
                assertEquals("server_unavailable", lastErrorCode)
                assertNull(quarantinedAt)
            }
            // Enqueuing a copy with the same id overwrites the stored row with attempts set to 4,
            // so the next 503 is the fifth failed attempt.
            dao.enqueue(row.copy(attempts = 4))
        }
        // The fifth failure quarantines the row and reports success, so WorkManager does not keep
        // retrying.
        assertEquals(Result.success(), outbox())
        io {
            with(dao.pendingById(row.id)!!) {
                assertEquals("retry_exhausted", lastErrorCode)
                assertNotNull(quarantinedAt)
            }
        }
    }

    @Test
    fun aRejectionQuarantinesAndAnEndedSessionStopsWithoutQuarantining() {
        val scope = signIn()
        val rejected = queueMood(scope)
        // A 400 counts as a rejection. The row is quarantined at once and the run still returns
        // success.
        server.outboxStatus = 400
        assertEquals(Result.success(), outbox())
        // Null puts the stub back to its normal answers for the rest of the test.
        server.outboxStatus = null
        io {
            with(dao.pendingById(rejected.id)!!) {
                assertEquals("server_rejected", lastErrorCode)
                assertNotNull(quarantinedAt)
            }
            // Revoking the stored session on the server leaves a token in the store that the
            // server no longer accepts.
            app.mobileApi.revokeCurrentSession(app.tokenStore.load()!!)
        }

        val row = queueMood(scope)
        // An ended session gives failure. The row keeps the authentication_required code but is
        // not quarantined, so it can be sent after a new sign-in.
        assertEquals(Result.failure(), outbox())
        io {
            with(dao.pendingById(row.id)!!) {
                assertEquals("authentication_required", lastErrorCode)
                assertNull(quarantinedAt)
            }
        }
    }

    @Test
    fun nothingIsSentWithoutASessionOrWithAccountSyncOff() {
        // An unscoped row with no token stored: the run succeeds and sends nothing.
        val row = queueMood(null)
        assertEquals(Result.success(), outbox())
        // Signing in with account sync off still sends nothing, even though the row was unscoped
        // and a token now exists.
        signIn(syncEnabled = false)
        assertEquals(Result.success(), outbox())
        // The row equals the original entity, so neither run recorded an attempt or an error on
        // it.
        io { assertEquals(row, dao.pendingById(row.id)) }
        assertTrue(reports().isEmpty())
    }

    @Test
    fun healthIngestSkipsWithoutConsentRetriesATransientReadFailureAndCollects() {
        putSteps()
        // Without source consent, ingest succeeds and writes nothing, even though the steps record
        // and both permissions are present.
        assertEquals(Result.success(), ingest())
        io { assertTrue(dao.healthDailyAll().isEmpty()) }

        consent()
        // An I/O error on steps reads makes ingest return retry rather than failure.
        HealthConnectStandIn.failReads(StepsRecord::class, HealthConnectException.ERROR_IO)
        assertEquals(Result.retry(), ingest())
        HealthConnectStandIn.recover()
        assertEquals(Result.success(), ingest())
        io { assertEquals(listOf("steps_daily"), dao.healthDailyAll().map { it.dataType }) }
    }

    private companion object {
        const val EMAIL = "someone@example.org"
        /**
         * A pre-built aggregate payload with one steps_daily record, queued directly so the test
         * does not depend on ingest.
         */
        const val AGGREGATE = """{"json":{"sourceType":"health_connect","sourceInstanceKey":"health_connect:android:device-1",""" +
            """"records":[{"date":"2024-05-01","dataType":"steps_daily","value":1234,"unit":"count"}]}}"""
    }
}
