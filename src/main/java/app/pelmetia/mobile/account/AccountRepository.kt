/*
 * Manages the signed-in account: email-code and Google sign-in, provider connector authorization,
 * account-sync choices for unassigned local history, and a paged refresh of server daily signals.
 * Each public action publishes its outcome through one MutableStateFlow of AccountState, most of
 * them through runBusy, which turns any exception into an error string. The session token is
 * reloaded from SessionTokenStore at the start of each action, and the account scope derived from
 * it keys the injected storage callbacks. A provider authorization is saved to
 * pendingAuthorizationStore when it begins, so that claimProviderAuthorization or restoreSession
 * can finish it after the browser step.
 */
package app.pelmetia.mobile.account

import app.pelmetia.mobile.data.SessionTokenStore
import app.pelmetia.mobile.data.accountScopeForToken
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The rolling start is today minus 89 days, so the inclusive range covers today and the 89 days
 * before it, 90 calendar days in all.
 */
private const val ROLLING_REFRESH_DAYS = 90L

/**
 * Duration.toDays truncates, so a full refresh 29 days and 23 hours old still counts as 29 days
 * and does not force another full refresh.
 */
private const val FULL_REFRESH_INTERVAL_DAYS = 30L

/**
 * refreshDailySignals also compares a plan's start date against this value to decide whether a
 * completed run should update lastFullRefreshAt.
 */
private const val FULL_HISTORY_START = "1970-01-01"

/**
 * An interrupted run resumes with its own run id, range and cursor. Otherwise a new run ends today
 * and starts at the full-history start or at the rolling window. For example, a last full refresh
 * 10 days ago gives a rolling plan, and 30 days ago or null progress gives a full one.
 */
fun dailySignalRefreshPlan(
    progress: ServerSignalSyncProgress?,
    today: LocalDate,
    nowEpochMs: Long,
): DailySignalRefreshPlan {
    // A null progress makes the safe call yield null, which is not true, so this branch is
    // skipped.
    if (progress?.inProgress == true) {
        return DailySignalRefreshPlan(progress.runId, progress.startDate, progress.endDate, progress.nextCursor)
    }
    val lastFull = progress?.lastFullRefreshAt?.let { runCatching { Instant.parse(it) }.getOrNull() }
    // A missing or unparsable last full refresh, or one that is too old, triggers a full-history refresh
    val needsFullRefresh = lastFull == null ||
        Duration.between(lastFull, Instant.ofEpochMilli(nowEpochMs)).toDays() >= FULL_REFRESH_INTERVAL_DAYS
    // Each new run gets a random id, and every page applied through applyServerSignalPage carries
    // it.
    val refreshId = UUID.randomUUID().toString()
    val startDate = if (needsFullRefresh) FULL_HISTORY_START else today.minusDays(ROLLING_REFRESH_DAYS - 1).toString()
    // A null cursor asks the server for the first page of the new range.
    return DailySignalRefreshPlan(refreshId, startDate, today.toString(), null)
}

/**
 * Each storage and outbox operation is injected as a lambda that defaults to a no-op reporting
 * zero, an empty list, null or false. With the defaults there is nothing to attach, and account
 * sync always reads as off.
 */
class AccountRepository(
    private val api: MobileApi,
    private val tokenStore: SessionTokenStore,
    private val deviceId: () -> String,
    private val pendingAuthorizationStore: PendingProviderAuthorizationStore,
    private val nowEpochMs: () -> Long,
    private val unassignedOutboxCount: suspend () -> Int = { 0 },
    private val attachUnassignedOutbox: suspend (String) -> Int = { 0 },
    private val unassignedHistoryPreview: suspend (String?) -> List<LocalHistoryPreview> = { emptyList() },
    private val enqueueRetainedHealthHistory: suspend (String) -> Int = { 0 },
    private val loadServerSignalProgress: suspend (String) -> ServerSignalSyncProgress? = { null },
    private val applyServerSignalPage: suspend (
        String,
        ServerSignalSyncProgress,
        List<ServerDailySignal>,
        List<ServerMoodReport>,
    ) -> Unit = { _, _, _, _ -> },
    private val eraseServerSourceSignals: suspend (String, String) -> Unit = { _, _ -> },
    private val accountSyncEnabled: suspend (String) -> Boolean = { false },
    private val setAccountSyncEnabled: suspend (String, Boolean) -> Unit = { _, _ -> },
    private val onOutboxReady: () -> Unit = {},
) {
    // This constructor uses NoopPendingProviderAuthorizationStore, the system clock and every
    // default callback.
    constructor(
        api: MobileApi,
        tokenStore: SessionTokenStore,
        deviceId: () -> String,
    ) : this(
        api = api,
        tokenStore = tokenStore,
        deviceId = deviceId,
        pendingAuthorizationStore = NoopPendingProviderAuthorizationStore,
        nowEpochMs = { System.currentTimeMillis() },
    )

    // signedIn comes only from whether a token is stored; nothing checks it against the server
    // here. The pending authorization is loaded so that restoreSession can resume it.
    private val mutableState = MutableStateFlow(
        AccountState(
            signedIn = tokenStore.load() != null,
            pendingProviderAuthorization = pendingAuthorizationStore.load(),
        ),
    )
    val state: StateFlow<AccountState> = mutableState.asStateFlow()

    // The email is trimmed and lowercased the same way in verifyCode, so both calls send the same
    // address. The message does not say whether the address is invited.
    suspend fun requestCode(email: String) = runBusy {
        api.requestCode(email.trim().lowercase())
        mutableState.value = mutableState.value.copy(
            busy = false,
            waitingForCode = true,
            message = "If this email is invited, a six-digit code is on its way.",
        )
    }

    suspend fun verifyCode(
        email: String,
        code: String,
    ) = runBusy {
        val session = api.verifyCode(
            email = email.trim().lowercase(),
            code = code.trim(),
            deviceId = deviceId(),
        )
        // The token must be saved first, because refreshUnassignedOutboxDecision reads the scope
        // back from tokenStore.
        tokenStore.save(session.token)
        refreshUnassignedOutboxDecision()
        mutableState.value = mutableState.value.copy(
            busy = false,
            signedIn = true,
            waitingForCode = false,
            message = "Signed in. Local collection and sync choices are unchanged.",
        )
        // refreshSources loads the catalog, connected sources and identities inside its own
        // runBusy.
        refreshSources()
        // The callback runs only after the outbox scope has been set in state.
        onOutboxReady()
    }

    // LINK needs an existing session, and any other intent needs none. The server challenge gives
    // a providerNonce, which goes to the identityToken callback, and a challengeNonce, which is
    // sent back with the token. The reply is either a new session or a newly linked identity.
    suspend fun authenticateWithGoogle(
        intent: MobileIdentityIntent,
        identityToken: suspend (providerNonce: String) -> String,
    ) = runBusy {
        val token = tokenStore.load()
        // The check passes only when LINK and "has token" agree. For example, LINK with a token
        // gives true == true and passes, while a sign-in with a token gives false == true and
        // fails with the sign-out message.
        require((intent == MobileIdentityIntent.LINK) == (token != null)) {
            if (intent == MobileIdentityIntent.LINK) {
                "Sign in before linking a Google account."
            } else {
                "Sign out before using a different account."
            }
        }
        val currentDeviceId = deviceId()
        val challenge = api.requestIdentityChallenge(intent, currentDeviceId, token = token)
        when (
            val verification = api.verifyGoogleIdentity(
                intent = intent,
                challengeNonce = challenge.challengeNonce,
                identityToken = identityToken(challenge.providerNonce),
                deviceId = currentDeviceId,
                token = token,
            )
        ) {
            is MobileIdentityVerification.Session -> {
                // This follows the same order as verifyCode: save the token, then reread the
                // scope, then publish state.
                tokenStore.save(verification.session.token)
                refreshUnassignedOutboxDecision()
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    signedIn = true,
                    waitingForCode = false,
                    accountLabel = verification.accountLabel,
                    message = "Signed in with Google. Local collection and sync choices are unchanged.",
                )
                refreshSources()
                onOutboxReady()
            }
            is MobileIdentityVerification.Link -> {
                // distinctBy keeps the first entry for each id, so an identity already in the list
                // is kept and the new copy is dropped.
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    identities = (mutableState.value.identities + verification.identity).distinctBy { it.id },
                    message = "Google account linked to this Quantified Mind account.",
                )
            }
        }
    }

    // Without a stored token this returns without touching state.
    suspend fun refreshSources() {
        val token = tokenStore.load() ?: return
        runBusy {
            refreshSourceState(token)
            mutableState.value = mutableState.value.copy(busy = false)
        }
    }

    // The capability is read from state.sources, so the catalog must already have been loaded by
    // refreshSourceState. Otherwise the capability check fails.
    suspend fun connectProviderWithAppPassword(
        sourceType: String,
        identifier: String,
        appPassword: String,
    ) = runBusy {
        requireAppPasswordProvider(sourceType)
        val handle = identifier.trim()
        // The handle is trimmed, but the app password is passed exactly as typed.
        require(handle.isNotEmpty()) { "Enter your Bluesky handle before connecting." }
        require(appPassword.isNotEmpty()) { "Enter a Bluesky app password before connecting." }
        val token = requireNotNull(tokenStore.load()) { "Sign in before connecting a provider." }
        val connected = try {
            api.connectConnector(token, sourceType, handle, appPassword)
        } catch (error: MobileApiException) {
            // A 401 becomes an IllegalStateException carrying the handle/password message, which
            // runBusy shows. Every other API error is rethrown unchanged.
            if (error.status == 401) {
                error("Couldn't sign in — check the Bluesky handle and app password.")
            }
            throw error
        }
        refreshSourceState(token)
        // Without a display name the source type is capitalized, for example "bluesky" becomes
        // "Bluesky".
        val name =
            connected.displayName ?: connected.sourceType.replaceFirstChar { it.uppercase() }
        mutableState.value = mutableState.value.copy(
            busy = false,
            message = "$name connected.",
        )
    }

    // This method is not wrapped in runBusy itself. Expiry is checked before the session match,
    // and a failed check clears the pending authorization before its message is set.
    suspend fun restoreSession() {
        val token = tokenStore.load() ?: return
        refreshUnassignedOutboxDecision()
        onOutboxReady()
        val pending = mutableState.value.pendingProviderAuthorization
        if (pending == null) {
            refreshSources()
            return
        }
        if (pending.isExpired(nowEpochMs())) {
            clearPendingAuthorization()
            refreshSources()
            mutableState.value = mutableState.value.copy(
                message = "This provider connection attempt expired. Start a new connection.",
            )
            return
        }
        // This catches a pending authorization that was started under a different session token
        // than the one now stored.
        if (!pending.matchesSession(token)) {
            clearPendingAuthorization()
            refreshSources()
            mutableState.value = mutableState.value.copy(
                message = "The signed-in account changed. Start the provider connection again.",
            )
            return
        }
        // A completion nonce exists only after claimProviderAuthorization has saved one, so the
        // interrupted claim is retried here. Without a nonce the browser step has not returned, so
        // the pending authorization is kept.
        if (pending.completionNonce != null) {
            runBusy {
                completePendingProviderAuthorization(token, pending)
            }
        } else {
            refreshSources()
        }
    }

    // The result is null when the API call fails. started is assigned as soon as
    // beginConnectorAuthorization returns, so a later failure in the block still returns the start
    // while state shows the error.
    suspend fun beginProviderAuthorization(
        sourceType: String,
        providerIdentifier: String? = null,
    ): ProviderAuthorizationStart? {
        var started: ProviderAuthorizationStart? = null
        runBusy {
            val token = requireNotNull(tokenStore.load()) { "Sign in before connecting a provider." }
            // A blank identifier becomes null.
            val trimmedIdentifier = providerIdentifier?.trim()?.takeIf { it.isNotEmpty() }
            // bluesky and mastodon require an identifier, and the mastodon one is passed through
            // normalizeMastodonAuthority. Other sources pass the optional identifier as it is.
            val identifier = when (sourceType) {
                "bluesky" -> requireNotNull(trimmedIdentifier) { "Enter your Bluesky handle before connecting." }
                "mastodon" -> normalizeMastodonAuthority(
                    requireNotNull(trimmedIdentifier) { "Enter your Mastodon server before connecting." },
                )
                else -> trimmedIdentifier
            }
            // Identifier errors are checked before the capability, so a missing handle is reported
            // first.
            requireNativeProvider(sourceType)
            val authorization = api.beginConnectorAuthorization(token, sourceType, identifier).also {
                started = it
            }
            // sourceRowId null marks a new connection, while reconnectProvider passes the existing
            // row id.
            val pending = pendingAuthorization(
                sourceType = sourceType,
                providerIdentifier = identifier,
                sourceRowId = null,
                token = token,
                expiresAt = authorization.expiresAt,
            )
            pendingAuthorizationStore.save(pending)
            mutableState.value = mutableState.value.copy(
                busy = false,
                pendingProviderAuthorization = pending,
                message = "Continue with $sourceType in your browser. Return here when it is complete.",
            )
        }
        return started
    }

    // Begins the provider authorization, then hands its URL to onUrl (the browser). A URL the
    // browser refuses ends in the error state, not in the caller.
    suspend fun beginAuthorization(
        sourceType: String,
        providerIdentifier: String? = null,
        onUrl: (String) -> Unit,
    ) {
        // A null start means the failure is already in state.
        val start = beginProviderAuthorization(sourceType, providerIdentifier) ?: return
        try {
            onUrl(start.authorizationUrl)
        } catch (error: Exception) {
            mutableState.value = mutableState.value.copy(error = error.userFacingError())
        }
    }

    suspend fun reconnectProvider(
        source: ConnectedSource,
    ): ProviderAuthorizationStart? {
        var started: ProviderAuthorizationStart? = null
        runBusy {
            // Unlike beginProviderAuthorization, the native-provider check comes before the token
            // check here.
            requireNativeProvider(source.sourceType)
            val token = requireNotNull(tokenStore.load()) { "Sign in before reconnecting a provider." }
            val authorization = api.reconnectConnector(token, source.id).also {
                started = it
            }
            // The display name stands in as providerIdentifier, and the source's row id is
            // recorded.
            val pending = pendingAuthorization(
                sourceType = source.sourceType,
                providerIdentifier = source.displayName,
                sourceRowId = source.id,
                token = token,
                expiresAt = authorization.expiresAt,
            )
            pendingAuthorizationStore.save(pending)
            mutableState.value = mutableState.value.copy(
                busy = false,
                pendingProviderAuthorization = pending,
                message = "Continue with ${source.displayName ?: source.sourceType} in your browser. Return here when it is complete.",
            )
        }
        return started
    }

    // Without a pending authorization this does nothing. The nonce is attached and saved before
    // the claim, so an interrupted claim can be retried by restoreSession.
    suspend fun claimProviderAuthorization(completionNonce: String) {
        val pending = mutableState.value.pendingProviderAuthorization ?: return
        runBusy {
            val token = requireNotNull(tokenStore.load()) { "Sign in before completing a provider connection." }
            require(!pending.isExpired(nowEpochMs())) { "This provider connection attempt expired. Start a new connection." }
            require(pending.matchesSession(token)) { "The signed-in account changed. Start the provider connection again." }
            val claimable = pending.withCompletionNonce(completionNonce)
            pendingAuthorizationStore.save(claimable)
            mutableState.value = mutableState.value.copy(pendingProviderAuthorization = claimable)
            completePendingProviderAuthorization(token, claimable)
        }
    }

    // For a provider callback link that ProviderAuthorizationCallbackHandler could not read.
    fun rejectProviderAuthorizationCallback() {
        // Only error is set; busy and any pending authorization are left as they are.
        mutableState.value = mutableState.value.copy(
            error = "This provider connection link could not be read. Start the provider connection again.",
        )
    }

    suspend fun syncProvider(source: ConnectedSource) = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before syncing a provider." }
        val result = api.syncConnector(token, source.id)
        refreshSourceState(token)
        // A blank server summary is replaced by a message with the record count.
        mutableState.value = mutableState.value.copy(
            busy = false,
            message = result.summary.ifBlank {
                "${source.displayName ?: source.sourceType} sync completed (${result.recordCount} records)."
            },
        )
    }

    suspend fun disconnectProvider(source: ConnectedSource) = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before disconnecting a provider." }
        api.disconnectConnector(token, source.id)
        refreshSourceState(token)
        mutableState.value = mutableState.value.copy(
            busy = false,
            message = "${source.displayName ?: source.sourceType} disconnected. Existing aggregates were kept.",
        )
    }

    suspend fun disconnectAndDeleteProvider(source: ConnectedSource) = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before erasing a provider source." }
        // The scope is computed before the server delete. Local signals are erased only when both
        // the scope and sourceInstanceKey are non-null, and only after the server call returns.
        val scope = accountScopeForToken(token)
        api.disconnectAndDeleteConnector(token, source.id)
        scope?.let { source.sourceInstanceKey?.let { key -> eraseServerSourceSignals(it, key) } }
        refreshSourceState(token)
        mutableState.value = mutableState.value.copy(
            busy = false,
            message = "${source.displayName ?: source.sourceType} and its derived aggregates were erased.",
        )
    }

    // If revokeCurrentSession throws, runBusy catches it before tokenStore.clear runs, so the
    // token stays stored.
    suspend fun signOut() = runBusy {
        val token = tokenStore.load()
        if (token != null) api.revokeCurrentSession(token)
        tokenStore.clear()
        pendingAuthorizationStore.clear()
        // The whole state is replaced, which drops sources, identities and scopes.
        mutableState.value = AccountState(message = "Signed out. Local data remains on this device.")
    }

    suspend fun confirmSyncUnassignedHistory() = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before syncing local history." }
        val scope = requireNotNull(accountScopeForToken(token)) { "The account session is invalid." }
        setAccountSyncEnabled(scope, true)
        // The count adds the attached outbox operations to the re-enqueued health history. A count
        // of 1 gives "1 local operation is", and 3 gives "3 local operations are".
        val count = attachUnassignedOutbox(scope) + enqueueRetainedHealthHistory(scope)
        mutableState.value = mutableState.value.copy(
            busy = false,
            currentAccountSyncEnabled = true,
            outboxAccountScope = scope,
            pendingUnassignedSyncCount = 0,
            unassignedHistoryPreview = emptyList(),
            message = if (count == 0) {
                "No unassigned local history needed syncing."
            } else {
                "$count local operation${if (count == 1) " is" else "s are"} ready to sync to this account."
            },
        )
        onOutboxReady()
    }

    // Like confirmSyncUnassignedHistory, but unassigned history stays unassigned, so its count and
    // preview are left as they were.
    suspend fun enableAccountSyncForFutureEntries() = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before changing account sync." }
        val scope = requireNotNull(accountScopeForToken(token)) { "The account session is invalid." }
        setAccountSyncEnabled(scope, true)
        mutableState.value = mutableState.value.copy(
            busy = false,
            currentAccountSyncEnabled = true,
            outboxAccountScope = scope,
            message = "Account sync is on for future entries. Unassigned local history stays on this device.",
        )
        onOutboxReady()
    }

    // Local data is not touched here. Only the stored flag and the state's count and preview
    // change, and onOutboxReady is not called.
    suspend fun keepUnassignedHistoryLocal() = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before changing account sync." }
        val scope = requireNotNull(accountScopeForToken(token)) { "The account session is invalid." }
        setAccountSyncEnabled(scope, false)
        mutableState.value = mutableState.value.copy(
            busy = false,
            currentAccountSyncEnabled = false,
            outboxAccountScope = null,
            pendingUnassignedSyncCount = 0,
            unassignedHistoryPreview = emptyList(),
            message = "Local history and future device entries will stay unassigned until you enable account sync.",
        )
    }

    // Unlike keepUnassignedHistoryLocal, this leaves the unassigned count and preview in state.
    suspend fun disableAccountSync() = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before changing account sync." }
        val scope = requireNotNull(accountScopeForToken(token)) { "The account session is invalid." }
        setAccountSyncEnabled(scope, false)
        mutableState.value = mutableState.value.copy(
            busy = false,
            currentAccountSyncEnabled = false,
            outboxAccountScope = null,
            message = "Account sync is off. Existing account-scoped operations remain paused; new entries stay unassigned.",
        )
    }

    // This returns silently without a token or scope. Pages of up to 500 records are fetched and
    // each is applied together with its progress. An interruption therefore leaves inProgress true
    // with the next cursor, which dailySignalRefreshPlan resumes.
    suspend fun refreshDailySignals() {
        val token = tokenStore.load() ?: return
        val scope = accountScopeForToken(token) ?: return
        val progress = loadServerSignalProgress(scope)
        // today comes from LocalDate.now in the system default zone, not from the injected
        // nowEpochMs clock.
        val plan = dailySignalRefreshPlan(
            progress = progress,
            today = LocalDate.now(),
            nowEpochMs = nowEpochMs(),
        )
        mutableState.value = mutableState.value.copy(
            busy = true,
            error = null,
            message = null,
            dailySignalsLoading = true,
        )
        // Does not use runBusy, so that dailySignalsLoading is cleared alongside busy on both
        // success and failure.
        try {
            var cursor: String? = plan.nextCursor
            // This set stops the loop when the server returns a cursor it already gave. The resume
            // cursor from the plan is never added to it.
            val seenCursors = mutableSetOf<String>()
            do {
                val response = api.dailySignals(
                    token = token,
                    startDate = plan.startDate,
                    endDate = plan.endDate,
                    cursor = cursor,
                    limit = 500,
                )
                // Every page must echo the requested range, so pages from another range cannot be
                // applied under this run id.
                require(
                    response.boundary.requestedStartDate == plan.startDate &&
                        response.boundary.requestedEndDate == plan.endDate
                ) { "The server returned a mismatched daily-signal boundary." }
                // A complete boundary yields a null cursor, which ends the loop.
                val nextCursor = if (response.boundary.complete) {
                    null
                } else {
                    val candidate = requireNotNull(response.boundary.nextCursor) {
                        "The server omitted the next daily-signal page cursor."
                    }
                    require(seenCursors.add(candidate)) {
                        "The server repeated a daily-signal page cursor."
                    }
                    candidate
                }
                // lastCompletedAt is stamped only on the final page, and earlier pages keep the
                // previous value.
                val completedAt = nowEpochMs()
                val now = Instant.ofEpochMilli(completedAt).toString()
                // lastFullRefreshAt changes only when a full-history plan completes. A rolling run
                // carries forward the old value.
                applyServerSignalPage(
                    scope,
                    ServerSignalSyncProgress(
                        runId = plan.runId,
                        startDate = plan.startDate,
                        endDate = plan.endDate,
                        nextCursor = nextCursor,
                        inProgress = !response.boundary.complete,
                        lastCompletedAt = if (response.boundary.complete) now else progress?.lastCompletedAt,
                        lastFullRefreshAt = if (response.boundary.complete && plan.startDate == FULL_HISTORY_START) {
                            now
                        } else {
                            progress?.lastFullRefreshAt
                        },
                    ),
                    response.records,
                    response.selfReports,
                )
                cursor = nextCursor
            } while (cursor != null)
            // This timestamp uses Instant.now, not the injected clock.
            val refreshedAt = Instant.now().toString()
            mutableState.value = mutableState.value.copy(
                busy = false,
                dailySignalsLoading = false,
                dailySignalsLastRefreshedAt = refreshedAt,
                message = "Updated source-aware daily signals for on-device insights.",
            )
        } catch (error: Exception) {
            mutableState.value = mutableState.value.copy(
                busy = false,
                dailySignalsLoading = false,
                error = error.userFacingError(),
            )
        }
    }

    suspend fun deleteAccount() = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before deleting this account." }
        // The token and pending authorization are cleared only after the server delete succeeds.
        api.deleteAllData(token)
        tokenStore.clear()
        pendingAuthorizationStore.clear()
        mutableState.value = AccountState(
            message = "Your account and cloud data were deleted. Local data remains on this device until you erase it.",
        )
    }

    suspend fun eraseUploadedHealthConnectData() = runBusy {
        val token = requireNotNull(tokenStore.load()) { "Sign in before erasing uploaded Health Connect data." }
        // The source key is derived from deviceId. The server must echo the same key and report
        // deleted, or check throws and runBusy shows the message.
        val sourceInstanceKey = healthConnectSourceInstanceKey(deviceId())
        val result = api.aggregateDeleteSource(
            token = token,
            sourceType = "health_connect",
            sourceInstanceKey = sourceInstanceKey,
            platform = "android",
        )
        check(result.deleted && result.sourceInstanceKey == sourceInstanceKey) {
            "The server did not confirm the expected Health Connect source erase."
        }
        refreshSourceState(token)
        mutableState.value = mutableState.value.copy(
            busy = false,
            message = "Uploaded Health Connect aggregates were erased from your account. " +
                "Local Health Connect data remains on this device.",
        )
    }

    // This also clears error, not only message.
    fun clearMessage() {
        mutableState.value = mutableState.value.copy(message = null, error = null)
    }

    // Clears any earlier message and error, then runs the action. On success the action must set
    // busy to false itself, because only the failure path resets it here. Any exception becomes
    // a user-facing error string and is not rethrown.
    private suspend fun runBusy(action: suspend () -> Unit) {
        mutableState.value = mutableState.value.copy(busy = true, error = null, message = null)
        try {
            action()
        } catch (error: Exception) {
            mutableState.value = mutableState.value.copy(
                busy = false,
                error = error.userFacingError(),
            )
        }
    }

    // Known server error codes map to fixed text. Other exceptions, including require failures,
    // show their own message, or a generic one when it is null.
    private fun Exception.userFacingError(): String = when ((this as? MobileApiException)?.errorCode) {
        "invalid_identity_verification", "invalid_identity_challenge" ->
            "Google verification expired or was already used. Please try again."
        "identity_already_registered" ->
            "This Google account already has a Quantified Mind account."

        "provider_not_configured" ->
            "Google sign-in is not configured yet."

        "identity_not_linked" ->
            "This Google account is not linked. Sign in by email first, then link Google."

        "mobile_signup_invite_only" ->
            "New accounts are invite-only right now."

        "identity_already_linked" ->
            "This Google account is already linked to another account."
        else -> message ?: "The request could not be completed."
    }

    private fun requireNativeProvider(sourceType: String) {
        // Before refreshSourceState has run, sources is empty and this check always fails.
        val capability = mutableState.value.sources
            .firstOrNull { it.capability.sourceType == sourceType }
            ?.capability
        require(capability?.nativeAuthorizationAvailable == true) {
            "This provider does not support in-app authorization yet."
        }
    }

    private fun requireAppPasswordProvider(sourceType: String) {
        // Only bluesky can pass, and then only if its catalog capability allows app passwords.
        require(sourceType == "bluesky") { "This provider does not support app-password connection." }
        val capability = mutableState.value.sources
            .firstOrNull { it.capability.sourceType == sourceType }
            ?.capability
        require(capability?.canUseAppPassword == true) {
            "This provider does not currently support app-password connection."
        }
    }

    private fun pendingAuthorization(
        sourceType: String,
        providerIdentifier: String?,
        sourceRowId: Int?,
        token: String,
        expiresAt: String?,
    ): PendingProviderAuthorization {
        // An expiry is used only when it is later than now.
        val now = nowEpochMs()
        // Missing, unparseable or past expiries fall back to ten minutes from now.
        val parsedExpiry = expiresAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: (now + 600_000L)
        // The session fingerprint ties the pending authorization to this token, which
        // matchesSession later checks.
        return PendingProviderAuthorization(
            sourceType = sourceType,
            providerIdentifier = providerIdentifier,
            sourceRowId = sourceRowId,
            initiatedAtEpochMs = now,
            expiresAtEpochMs = parsedExpiry.takeIf { it > now } ?: (now + 600_000L),
            sessionFingerprint = providerAuthorizationSessionFingerprint(token),
        )
    }

    // On a 401 the connected sources are checked for a match, which counts as success. Any other
    // 4xx except 429 clears the pending authorization. A 429, 5xx or non-API exception keeps it so
    // restoreSession can retry. Every failure is rethrown to runBusy.
    private suspend fun completePendingProviderAuthorization(
        token: String,
        pending: PendingProviderAuthorization,
    ) {
        try {
            // Both callers set the nonce before calling, through the check in restoreSession or
            // withCompletionNonce in claimProviderAuthorization.
            val source = api.claimConnectorAuthorization(
                token,
                requireNotNull(pending.completionNonce),
            )
            clearPendingAuthorization()
            refreshSourceState(token)
            mutableState.value = mutableState.value.copy(
                busy = false,
                message = "${source.displayName ?: source.sourceType} connected.",
            )
        } catch (error: MobileApiException) {
            if (error.status == 401) {
                val reconciled = pending.reconcilesWith(api.connectedSources(token))
                if (reconciled != null) {
                    clearPendingAuthorization()
                    refreshSourceState(token)
                    mutableState.value = mutableState.value.copy(
                        busy = false,
                        message = "${reconciled.displayName ?: reconciled.sourceType} connected.",
                    )
                    return
                }
            }
            if (error.status in 400..499 && error.status != 429) clearPendingAuthorization()
            throw error
        }
    }

    // The store and the state are cleared together, so a later restoreSession finds nothing to
    // resume.
    private fun clearPendingAuthorization() {
        pendingAuthorizationStore.clear()
        mutableState.value = mutableState.value.copy(pendingProviderAuthorization = null)
    }

    // State changes only after all three calls succeed. Connected sources are grouped by type
    // under each catalog entry, so a catalog entry with no connections gets an empty list, and a
    // connected source whose type is not in the catalog is not shown.
    private suspend fun refreshSourceState(token: String) {
        val catalog = api.connectorCatalog(token)
        val connected = api.connectedSources(token).groupBy { it.sourceType }
        val identities = api.accountIdentities(token)
        mutableState.value = mutableState.value.copy(
            sources = catalog.map { capability ->
                SourceInventoryItem(
                    capability,
                    connected[capability.sourceType].orEmpty(),
                )
            },
            identities = identities,
        )
    }

    // Without a session the scope is null and sync counts as off. outboxAccountScope is set only
    // while sync is enabled for that scope.
    private suspend fun refreshUnassignedOutboxDecision() {
        val scope = accountScopeForToken(tokenStore.load())
        val enabled = scope?.let { accountSyncEnabled(it) } == true
        // The unassigned count is taken without a scope, while the preview is filtered by scope.
        // activeAccountScope is set even when sync is off.
        mutableState.value = mutableState.value.copy(
            pendingUnassignedSyncCount = unassignedOutboxCount(),
            unassignedHistoryPreview = unassignedHistoryPreview(scope),
            currentAccountSyncEnabled = enabled,
            outboxAccountScope = scope?.takeIf { enabled },
            activeAccountScope = scope,
        )
    }
}
