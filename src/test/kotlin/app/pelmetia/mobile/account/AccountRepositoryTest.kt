/*
 * Runs AccountRepository end to end over HTTP against a server started for each test with one
 * invited email. Each repository comes from repository(), which gives it in-memory token and
 * pending-authorization stores, a movable clock in now, and callbacks that record into calls,
 * syncPreferences and pages. Tests can therefore check both the published state and the side
 * effects the repository asks its callers to perform. Several tests build a second repository over
 * the same stores to show that a session, a pending provider claim or a sync preference survives a
 * restart. Most tests first sign in through the email-code helper.
 */
package app.pelmetia.mobile.account

import android.app.Application
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.SessionTokenStore
import app.pelmetia.mobile.data.accountScopeForToken
import app.pelmetia.mobile.data.moodSyncPayload
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.AccountServerStub
import stubs.server.SnapshotFault

/** AccountRepository and PelmeTiaMobileApi against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountRepositoryTest {
    private lateinit var server: AccountServerStub
    private lateinit var api: PelmeTiaMobileApi
    /**
     * Kept in a field so a later repository() sees the token an earlier one saved, as a restarted
     * app would.
     */
    private val tokens = object : SessionTokenStore {
        var token: String? = null
        override fun load() = token
        override fun save(token: String) { this.token = token }
        override fun clear() { token = null }
    }
    /**
     * Shared the same way. Tests also write to it directly to recreate a process that stopped
     * partway through a provider connection.
     */
    private val pendingStore = object : PendingProviderAuthorizationStore {
        var value: PendingProviderAuthorization? = null
        override fun load() = value
        override fun save(value: PendingProviderAuthorization) { this.value = value }
        override fun clear() { value = null }
    }
    /**
     * The repository reads the clock through { now }, so advancing this field expires a pending
     * authorization without waiting.
     */
    private var now = System.currentTimeMillis()
    /**
     * Records the callbacks in order: "outbox" for onOutboxReady, "attach" for attaching
     * unassigned history, and "erase" plus the source key for server source erasure.
     */
    private val calls = mutableListOf<String>()
    private val syncPreferences = mutableMapOf<String, Boolean>()
    /**
     * One entry per page passed to applyServerSignalPage, holding its progress, daily signals and
     * mood reports.
     */
    private val pages = mutableListOf<Triple<ServerSignalSyncProgress, List<ServerDailySignal>, List<ServerMoodReport>>>()

    @Before
    fun start() {
        server = AccountServerStub.start(invited = listOf(EMAIL))
        api = PelmeTiaMobileApi(server.baseUrl)
    }

    @After
    fun stop() = server.close()

    /**
     * Fixed callback results used by the assertions: two unassigned operations, one history
     * preview row, one retained health history item, and an attach that reports two.
     */
    private fun repository() = AccountRepository(
        api, tokens, { DEVICE }, pendingStore, { now },
        unassignedOutboxCount = { 2 },
        attachUnassignedOutbox = { calls += "attach"; 2 },
        unassignedHistoryPreview = { listOf(LocalHistoryPreview("Mood check-ins", 2, "2024-05-01", "2024-05-02")) },
        enqueueRetainedHealthHistory = { 1 },
        applyServerSignalPage = { _, progress, signals, reports -> pages += Triple(progress, signals, reports) },
        eraseServerSourceSignals = { _, key -> calls += "erase $key" },
        accountSyncEnabled = { syncPreferences[it] == true },
        setAccountSyncEnabled = { scope, enabled -> syncPreferences[scope] = enabled },
        onOutboxReady = { calls += "outbox" },
    )

    /**
     * Uses the last code the server issued for EMAIL, and the !! fails the test if none was sent.
     */
    private suspend fun AccountRepository.signIn() {
        requestCode(EMAIL)
        verifyCode(EMAIL, server.lastCode(EMAIL)!!)
    }

    /**
     * Returns the connected entries under the one capability of this source type. single throws if
     * the type is missing or listed twice.
     */
    private fun AccountRepository.connected(sourceType: String) =
        state.value.sources.single { it.capability.sourceType == sourceType }.connected

    @Test
    fun codeSignInLoadsTheAccountAndAWrongCodeIsRefused() = runBlocking {
        val repository = repository()
        // The padded, mixed-case address still yields a code stored under EMAIL, which shows the
        // address is normalised before it is sent.
        repository.requestCode("  Reader@Example.org ")
        assertTrue(repository.state.value.waitingForCode)
        assertEquals("If this email is invited, a six-digit code is on its way.", repository.state.value.message)
        val code = server.lastCode(EMAIL)!!

        // Picks a six-digit code that always differs from the real one, so the refusal can't come
        // from a lucky match.
        repository.verifyCode(EMAIL, if (code == "000000") "111111" else "000000")
        assertEquals("That code is wrong or has expired. Request a new code.", repository.state.value.error)
        assertFalse(repository.state.value.signedIn)
        assertNull(tokens.load())

        // Spaces around the code are accepted.
        repository.verifyCode(EMAIL, " $code ")
        val state = repository.state.value
        assertTrue(state.signedIn && !state.waitingForCode && !state.busy)
        assertEquals(accountScopeForToken(tokens.load())!!, state.activeAccountScope)
        // A successful sign-in also loads the four capabilities in this order and the linked email
        // identity.
        assertEquals(listOf("health_connect", "bluesky", "mastodon", "reddit"), state.sources.map { it.capability.sourceType })
        assertEquals(EMAIL, state.identities.single().accountLabel)
        assertEquals(2, state.pendingUnassignedSyncCount)
        assertEquals("Mood check-ins", state.unassignedHistoryPreview.single().category)
        // syncPreferences is still empty, so sync stays off and there is no outbox scope. The only
        // callback so far is onOutboxReady.
        assertFalse(state.currentAccountSyncEnabled)
        assertNull(state.outboxAccountScope)
        assertEquals(listOf("outbox"), calls)
    }

    @Test
    fun restoreSessionFinishesAnInterruptedClaimAndDropsAnExpiredAttempt() = runBlocking {
        val first = repository()
        first.signIn()
        // The instance name is trimmed, lowercased and stored as an https URL.
        val start = first.beginProviderAuthorization("mastodon", " Mastodon.Social ")!!
        assertEquals("https://mastodon.social", pendingStore.load()!!.providerIdentifier)
        // The app stopped after storing the callback's nonce, before the claim went through.
        pendingStore.save(pendingStore.load()!!.withCompletionNonce(server.approveAuthorization(start.authorizationUrl)))

        // A second repository over the same stores acts as the restarted app. restoreSession
        // finishes the stored claim and clears the pending record in the store and in state.
        val resumed = repository()
        resumed.restoreSession()
        assertEquals("https://mastodon.social connected.", resumed.state.value.message)
        assertNull(pendingStore.load())
        assertNull(resumed.state.value.pendingProviderAuthorization)
        assertEquals("connected", resumed.connected("mastodon").single().status)

        resumed.beginProviderAuthorization("mastodon", "mastodon.social")
        // Moving the clock past twice the TTL makes the next restore drop the attempt instead of
        // claiming it.
        now += 2 * PROVIDER_AUTHORIZATION_TTL_MS
        val later = repository()
        later.restoreSession()
        assertEquals("This provider connection attempt expired. Start a new connection.", later.state.value.message)
        assertNull(pendingStore.load())
    }

    @Test
    fun browserConnectAndDeepLinkClaimEndInTheErrorText() = runBlocking {
        val repository = repository()
        repository.signIn()
        var opened: String? = null
        // The opener records the URL and hands it to the Custom Tabs opener. The assertions show
        // the attempt ends in an error state with busy cleared.
        repository.beginAuthorization("bluesky", "reader.bsky.social") { url ->
            opened = url
            CustomTabsProviderAuthorizationBrowser.open(RuntimeEnvironment.getApplication(), url)
        }
        assertNotNull(opened)
        assertTrue(repository.state.value.error!!.endsWith(" secure connection URL."))
        assertFalse(repository.state.value.busy)

        val nonce = server.approveAuthorization(opened!!)
        // The handler returns false for this link, and the caller then reports the rejection,
        // which sets the could-not-be-read error.
        val handled = ProviderAuthorizationCallbackHandler(repository::claimProviderAuthorization)
            .handle("pelmetia://oauth/complete?authorization=$nonce")
        if (!handled) repository.rejectProviderAuthorizationCallback()
        assertFalse(handled)
        assertEquals(
            "This provider connection link could not be read. Start the provider connection again.",
            repository.state.value.error,
        )
    }

    @Test
    fun appPasswordConnectRefreshSourcesAndBothDisconnects() = runBlocking {
        val repository = repository()
        repository.signIn()
        server.acceptAppPassword(HANDLE, "app-pass-1")
        // A wrong app password is refused and no Bluesky source appears.
        repository.connectProviderWithAppPassword("bluesky", HANDLE, "wrong")
        assertEquals("Couldn't sign in — check the Bluesky handle and app password.", repository.state.value.error)
        assertTrue(repository.connected("bluesky").isEmpty())

        repository.connectProviderWithAppPassword("bluesky", " $HANDLE ", "app-pass-1")
        assertEquals("$HANDLE connected.", repository.state.value.message)

        // A fresh repository has no sources until refreshSources fetches them with the shared
        // token.
        val other = repository()
        assertTrue(other.state.value.sources.isEmpty())
        other.refreshSources()
        val source = other.connected("bluesky").single()
        assertEquals("connected", source.status)

        // A plain disconnect keeps the source, marked disconnected. The delete variant removes it
        // and asks the local side to erase signals for its key.
        other.disconnectProvider(source)
        assertEquals("$HANDLE disconnected. Existing aggregates were kept.", other.state.value.message)
        assertEquals("disconnected", other.connected("bluesky").single().status)

        other.disconnectAndDeleteProvider(source)
        assertEquals("$HANDLE and its derived aggregates were erased.", other.state.value.message)
        assertTrue(other.connected("bluesky").isEmpty())
        assertEquals("erase ${source.sourceInstanceKey}", calls.last())
    }

    @Test
    fun eraseRemovesOnlyThisDevicesHealthConnectSourceAndNeedsTheServersConfirmation() = runBlocking {
        val repository = repository()
        repository.signIn()
        val token = tokens.load()!!
        // Two aggregate uploads create Health Connect sources, one for this device and one for
        // another.
        val ownKey = healthConnectSourceInstanceKey(DEVICE)
        api.sendPending(token, "aggregate_v2", aggregatePayload(ownKey, LocalDate.now()))
        api.sendPending(token, "aggregate_v2", aggregatePayload(healthConnectSourceInstanceKey("other-device"), LocalDate.now()))
        repository.refreshSources()
        assertEquals(2, repository.connected("health_connect").size)

        // Only this device's source is erased, and the other device's entry remains.
        repository.eraseUploadedHealthConnectData()
        assertEquals(
            "Uploaded Health Connect aggregates were erased from your account. Local Health Connect data remains on this device.",
            repository.state.value.message,
        )
        assertEquals(listOf("health_connect:android:other-device"), repository.connected("health_connect").map { it.sourceInstanceKey })

        // A second erase has nothing of this device's left to remove, so the missing server
        // confirmation is reported as an error.
        repository.eraseUploadedHealthConnectData()
        assertEquals("The server did not confirm the expected Health Connect source erase.", repository.state.value.error)
    }

    @Test
    fun refreshDailySignalsPagesToTheEndAndRefusesARepeatedCursorOrAMismatchedBoundary() = runBlocking {
        val repository = repository()
        repository.signIn()
        val token = tokens.load()!!
        val today = LocalDate.now()
        api.sendPending(token, "aggregate_v2", aggregatePayload(healthConnectSourceInstanceKey(DEVICE), today.minusDays(2), today.minusDays(1), today))
        api.sendPending(token, "mobile_sync", moodSyncPayload(MoodEntryEntity(state = "steady", confidence = 70), DEVICE))
        // With pages capped at one, the repository must follow the cursor to the end: three pages
        // in a single run, with only the last one no longer in progress.
        server.signalPageCap = 1

        repository.refreshDailySignals()
        assertEquals(3, pages.size)
        assertEquals(1, pages.map { it.first.runId }.distinct().size)
        assertEquals(listOf(true, true, false), pages.map { it.first.inProgress })
        // With no earlier progress the run covers the full range starting at 1970-01-01.
        assertEquals("1970-01-01", pages.last().first.startDate)
        assertNotNull(pages.last().first.lastFullRefreshAt)
        assertNull(pages.first().first.lastCompletedAt)
        assertEquals(listOf("descriptive"), pages.flatMap { it.second }.map { it.classifierPosture }.distinct())
        assertEquals(listOf("steady"), pages.flatMap { it.third }.map { it.state })
        val state = repository.state.value
        assertEquals("Updated source-aware daily signals for on-device insights.", state.message)
        assertFalse(state.dailySignalsLoading || state.busy)
        assertNotNull(state.dailySignalsLastRefreshedAt)

        // Each server fault stops the refresh with its own error and still clears the loading
        // flag.
        server.snapshotFault = SnapshotFault.REPEATED_CURSOR
        repository.refreshDailySignals()
        assertEquals("The server repeated a daily-signal page cursor.", repository.state.value.error)
        assertFalse(repository.state.value.dailySignalsLoading)

        server.snapshotFault = SnapshotFault.BOUNDARY_MISMATCH
        repository.refreshDailySignals()
        assertEquals("The server returned a mismatched daily-signal boundary.", repository.state.value.error)
    }

    @Test
    fun syncChoicesAttachHistoryOrTurnOnForFutureEntriesOrTurnOff() = runBlocking {
        val repository = repository()
        repository.signIn()
        val scope = repository.state.value.activeAccountScope!!
        // Attach reports 2 and the retained health history adds 1, giving the 3 operations in the
        // message. Both the unassigned count and the preview are then cleared.
        repository.confirmSyncUnassignedHistory()
        var state = repository.state.value
        assertEquals("3 local operations are ready to sync to this account.", state.message)
        assertTrue(state.currentAccountSyncEnabled && syncPreferences[scope] == true)
        assertEquals(scope, state.outboxAccountScope)
        assertEquals(0, state.pendingUnassignedSyncCount)
        assertTrue(state.unassignedHistoryPreview.isEmpty())

        // Turning sync off clears both the stored preference and the outbox scope.
        repository.disableAccountSync()
        state = repository.state.value
        assertFalse(state.currentAccountSyncEnabled || syncPreferences[scope] == true)
        assertNull(state.outboxAccountScope)

        // After restore, enabling sync for future entries attaches nothing. The 2 unassigned
        // operations and the preview stay, and onOutboxReady is the only callback.
        val future = repository()
        future.restoreSession()
        calls.clear()
        future.enableAccountSyncForFutureEntries()
        state = future.state.value
        assertTrue(state.currentAccountSyncEnabled && syncPreferences[scope] == true)
        assertEquals(scope, state.outboxAccountScope)
        assertEquals(2, state.pendingUnassignedSyncCount)
        assertEquals(1, state.unassignedHistoryPreview.size)
        assertEquals(listOf("outbox"), calls)
    }

    @Test
    fun signOutRevokesTheSessionAndDeleteAccountErasesTheServerData() = runBlocking {
        val repository = repository()
        repository.signIn()
        val revoked = tokens.load()!!
        repository.signOut()
        // Sign-out resets the state to a default AccountState that carries only the message.
        assertEquals(AccountState(message = "Signed out. Local data remains on this device."), repository.state.value)
        assertNull(tokens.load())
        // The revoked token is tried directly against the API and must get 401 with UNAUTHORIZED.
        try {
            api.connectedSources(revoked)
            fail("revoked token accepted")
        } catch (error: MobileApiException) {
            assertEquals(401, error.status)
            assertEquals("UNAUTHORIZED", error.errorCode)
        }

        repository.signIn()
        server.acceptAppPassword(HANDLE, "app-pass-1")
        repository.connectProviderWithAppPassword("bluesky", HANDLE, "app-pass-1")
        // A pending authorization is stored so the test can check that deleteAccount clears it
        // too.
        pendingStore.save(PendingProviderAuthorization("mastodon", now))
        repository.deleteAccount()
        assertEquals(
            AccountState(message = "Your account and cloud data were deleted. Local data remains on this device until you erase it."),
            repository.state.value,
        )
        // The elvis lets one null check cover both stores.
        assertNull(tokens.load() ?: pendingStore.load())
        repository.signIn()
        // Signing in again shows that the Bluesky connection went with the deleted account.
        assertTrue(repository.connected("bluesky").isEmpty())
    }

    @Test
    fun userFacingErrorWordsKnownCodesAndFallsBackForAMessagelessFailure() = runBlocking {
        val repository = repository()
        // Before any sign-in, the Google flow ends in the not-configured error and leaves the user
        // signed out.
        repository.authenticateWithGoogle(MobileIdentityIntent.SIGN_IN) { "google-id-token" }
        assertEquals("Google sign-in is not configured yet.", repository.state.value.error)
        assertFalse(repository.state.value.signedIn)

        repository.signIn()
        repository.authenticateWithGoogle(MobileIdentityIntent.SIGN_IN) { "google-id-token" }
        assertEquals("Sign out before using a different account.", repository.state.value.error)
        // A token provider that throws an exception without a message falls back to the generic
        // text.
        repository.authenticateWithGoogle(MobileIdentityIntent.LINK) { throw IllegalStateException() }
        assertEquals("The request could not be completed.", repository.state.value.error)
    }

    @Test
    fun dailySignalRefreshPlanResumesARunOrPicksAFullOrRollingRange() {
        // A fixed today and now make every plan below deterministic.
        val today = LocalDate.parse("2024-06-30")
        val nowMs = java.time.Instant.parse("2024-06-30T12:00:00Z").toEpochMilli()
        val running = ServerSignalSyncProgress("run-1", "2024-04-02", "2024-06-29", "cursor-7", true, null, "2024-06-01T00:00:00Z")
        // A run that is still in progress resumes with its own id, range and cursor.
        assertEquals(DailySignalRefreshPlan("run-1", "2024-04-02", "2024-06-29", "cursor-7"), dailySignalRefreshPlan(running, today, nowMs))

        // With no progress at all, the plan is a full range from 1970-01-01 to today with no
        // cursor.
        val first = dailySignalRefreshPlan(null, today, nowMs)
        assertEquals(listOf("1970-01-01", "2024-06-30", null), listOf(first.startDate, first.endDate, first.nextCursor))
        // lastFullRefreshAt 2024-06-01T12:00:01Z is one second less than 30 days before now, so
        // the 2024-04-02 start is kept. Exactly 30 days earlier, 2024-05-31T12:00Z, or an
        // unparseable value, forces a full range.
        val recent = running.copy(inProgress = false, lastFullRefreshAt = "2024-06-01T12:00:01Z")
        assertEquals("2024-04-02", dailySignalRefreshPlan(recent, today, nowMs).startDate)
        assertEquals("1970-01-01", dailySignalRefreshPlan(recent.copy(lastFullRefreshAt = "2024-05-31T12:00:00Z"), today, nowMs).startDate)
        assertEquals("1970-01-01", dailySignalRefreshPlan(recent.copy(lastFullRefreshAt = "yesterday"), today, nowMs).startDate)
        // Each new plan gets a fresh run id.
        assertTrue(dailySignalRefreshPlan(null, today, nowMs).runId != first.runId)
    }

    /**
     * Builds an aggregate_v2 body under a json key, with one steps_daily record per given day and
     * a batch id taken from the source key.
     */
    private fun aggregatePayload(sourceInstanceKey: String, vararg days: LocalDate): String =
        JSONObject().put(
            "json",
            JSONObject().put("batchId", "batch-$sourceInstanceKey").put("sourceType", "health_connect")
                .put("sourceInstanceKey", sourceInstanceKey).put("platform", "android")
                .put("records", JSONArray(days.map { day ->
                    JSONObject().put("date", day.toString()).put("dataType", "steps_daily").put("value", 4200.0)
                        .put("unit", "count").put("upstreamRecordId", "steps-$day")
                })),
        ).toString()

    /**
     * DEVICE is the id the repository receives for this device, and the Health Connect source key
     * built from it marks this device's own source.
     */
    private companion object {
        const val EMAIL = "reader@example.org"
        const val HANDLE = "reader.bsky.social"
        const val DEVICE = "Device-1"
    }
}
