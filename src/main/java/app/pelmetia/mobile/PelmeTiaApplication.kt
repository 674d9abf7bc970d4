/*
 * Lazily builds and shares the app's long-lived objects: database, token store, API client, signal
 * registry, and the Health Connect and account repositories. It also wires the account repository
 * to the local database and scheduler through lambdas. The Health Connect and account repositories
 * reach each other only inside lambdas, so building one does not force the other at construction
 * time. Two helpers feed the account repository. One previews local data not yet tied to an
 * account. The other turns a page of server signals and mood reports into rows with stable ids and
 * stores them together with the sync progress.
 */
package app.pelmetia.mobile

import android.app.Application
import androidx.core.content.edit
import androidx.work.Configuration
import app.pelmetia.mobile.account.AccountRepository
import app.pelmetia.mobile.account.CustomTabsProviderAuthorizationBrowser
import app.pelmetia.mobile.account.GoogleIdentityCredentialClient
import app.pelmetia.mobile.account.LocalHistoryPreview
import app.pelmetia.mobile.account.PelmeTiaMobileApi
import app.pelmetia.mobile.account.ServerDailySignal
import app.pelmetia.mobile.account.ServerMoodReport
import app.pelmetia.mobile.account.ServerSignalSyncProgress
import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.AccountSyncPreferenceEntity
import app.pelmetia.mobile.data.DeviceTokenStore
import app.pelmetia.mobile.data.EncryptedPendingProviderAuthorizationStore
import app.pelmetia.mobile.data.LocalDatabase
import app.pelmetia.mobile.data.ServerDailySignalEntity
import app.pelmetia.mobile.data.ServerMoodReportEntity
import app.pelmetia.mobile.data.ServerSignalSyncStateEntity
import app.pelmetia.mobile.data.healthDailyId
import app.pelmetia.mobile.health.HealthConnectRepository
import app.pelmetia.mobile.insights.SignalProcessingRegistry
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Acts as WorkManager's configuration provider, and `onCreate` only schedules background work, so
 * each lazy member is built on its first access.
 */
class PelmeTiaApplication : Application(), Configuration.Provider {
    val database: LocalDatabase by lazy { LocalDatabase.create(this) }
    val tokenStore: DeviceTokenStore by lazy { DeviceTokenStore(this) }
    /**
     * When the `pelmetia.apiBaseUrl` system property is set, its value is passed to the client
     * constructor; otherwise the no-argument constructor is used.
     */
    val mobileApi: PelmeTiaMobileApi by lazy { System.getProperty("pelmetia.apiBaseUrl")?.let(::PelmeTiaMobileApi) ?: PelmeTiaMobileApi() }
    val providerAuthorizationBrowser = CustomTabsProviderAuthorizationBrowser
    val googleIdentityClient: GoogleIdentityCredentialClient by lazy { GoogleIdentityCredentialClient(this, "") }
    val signalProcessingRegistry: SignalProcessingRegistry by lazy {
        // The contract is parsed from the bundled asset on first access. If reading or parsing
        // throws, the lazy initializer rethrows and tries again on the next access.
        assets.open("signal-processing-contract.json").bufferedReader().use { SignalProcessingRegistry.parse(it.readText()) }
    }
    val healthConnectRepository: HealthConnectRepository by lazy {
        // `accountScope` reads the current account state on every call, and keeping
        // `accountRepository` inside the lambda defers its construction, which avoids recursion
        // between the two lazies.
        HealthConnectRepository(
            context = this,
            dao = database.moodDao(),
            deviceId = ::stableDeviceId,
            accountScope = { accountRepository.state.value.outboxAccountScope },
        )
    }
    val accountRepository: AccountRepository by lazy {
        // Database reads and writes are passed in as lambdas. `accountSyncEnabled` treats a
        // missing preference row as disabled because of `== true`, and `onOutboxReady` enqueues
        // the outbox worker.
        AccountRepository(
            api = mobileApi,
            tokenStore = tokenStore,
            deviceId = { stableDeviceId() },
            pendingAuthorizationStore = EncryptedPendingProviderAuthorizationStore(this),
            nowEpochMs = System::currentTimeMillis,
            unassignedOutboxCount = { database.moodDao().unassignedPendingCount() },
            attachUnassignedOutbox = { scope -> database.moodDao().attachUnassignedPending(scope) },
            unassignedHistoryPreview = ::localHistoryPreview,
            enqueueRetainedHealthHistory = { scope -> healthConnectRepository.enqueueRetainedHistory(scope) },
            loadServerSignalProgress = { scope ->
                database.moodDao().serverSignalSyncState(scope)?.let {
                    // Copies the stored sync-state row field by field into the repository's
                    // progress type, or yields null when no row exists for the scope.
                    ServerSignalSyncProgress(
                        runId = it.runId,
                        startDate = it.startDate,
                        endDate = it.endDate,
                        nextCursor = it.nextCursor,
                        inProgress = it.inProgress,
                        lastCompletedAt = it.lastCompletedAt,
                        lastFullRefreshAt = it.lastFullRefreshAt,
                    )
                }
            },
            applyServerSignalPage = ::applyServerSignalPage,
            eraseServerSourceSignals = { scope, sourceType ->
                database.moodDao().deleteServerDailySignalsForSource(scope, sourceType)
            },
            accountSyncEnabled = { scope ->
                database.moodDao().accountSyncPreference(scope)?.syncEnabled == true
            },
            setAccountSyncEnabled = { scope, enabled ->
                database.moodDao().upsertAccountSyncPreference(
                    AccountSyncPreferenceEntity(accountScope = scope, syncEnabled = enabled),
                )
            },
            onOutboxReady = { BackgroundScheduler.enqueueOutbox(this) },
        )
    }

    // WorkManager is initialised on demand from this configuration (no manifest merge brings its
    // startup provider).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Runs on every process start, so the scheduler receives this call each time the app
        // launches.
        BackgroundScheduler.schedule(this)
    }

    /**
     * Returns the device id kept in private preferences, generating and saving a random UUID on
     * the first call. Later calls return that same value.
     */
    fun stableDeviceId(): String {
        val preferences = getSharedPreferences("device-identity", MODE_PRIVATE)
        val existing = preferences.getString("deviceId", null)
        if (existing != null) {
            return existing
        }
        val created = UUID.randomUUID().toString()
        // The core-ktx `edit` block applies asynchronously by default, but the preferences object
        // sees the new value immediately.
        preferences.edit { putString("deviceId", created) }
        return created
    }

    /**
     * Summarises unassigned local history as one entry for mood check-ins, followed by one entry
     * per synced Health Connect data type sorted by type key. Each entry holds a count and an
     * earliest and latest date.
     */
    private suspend fun localHistoryPreview(accountScope: String?): List<LocalHistoryPreview> {
        val dao = database.moodDao()
        // Outbox rows that point at the same entry id count once because of `distinct`, and ids
        // whose mood entry no longer exists are dropped by the final `mapNotNull`.
        val mood = dao.unassignedPending()
            .filter { it.kind == "mobile_sync" }
            .mapNotNull { row ->
                runCatching {
                    // Only the first record's sampleUuid (the entry id) is read. A missing key, an
                    // empty records array or invalid JSON throws inside runCatching and drops the row.
                    val records = JSONObject(row.payload).getJSONObject("json").getJSONArray("records")
                    records.getJSONObject(0).optString("sampleUuid").takeIf { it.isNotBlank() }
                }.getOrNull()
            }
            .distinct()
            .mapNotNull { entryId -> dao.moodEntry(entryId) }
        val preview = mutableListOf<LocalHistoryPreview>()
        if (mood.isNotEmpty()) {
            preview += LocalHistoryPreview("Mood check-ins", mood.size, mood.minOf { it.date }, mood.maxOf { it.date })
        }
        val healthConsent = dao.sourceConsent("health_connect")
        // Without a consent row, or with aggregate sync switched off, only the mood entry (if any)
        // is returned.
        if (healthConsent?.syncAggregates != true) {
            return preview
        }
        val deviceId = stableDeviceId()
        // Sync identities are looked up under a source id built from the device id lowercased with
        // the root locale.
        val deviceSourceId = "health_connect:android:${deviceId.lowercase(Locale.ROOT)}"
        // Identities are keyed by `healthDailyId(date, dataType)`, the key used below to match
        // each daily row's id.
        val identitiesById = dao.aggregateSyncIdentitiesForSource(deviceSourceId).groupBy { identity ->
            healthDailyId(identity.date, identity.dataType)
        }
        // Steps and sleep are always included; cardiac types are added only when expanded
        // collection is consented.
        val syncedTypes = buildSet {
            add(HealthConnectRepository.STEPS_DAILY)
            add(HealthConnectRepository.SLEEP_DAILY)
            if (healthConsent.expandedCollection) {
                addAll(HealthConnectRepository.CARDIAC_DATA_TYPES)
            }
        }
        // A daily row stays if its type is synced and every identity recorded for it is unassigned
        // or belongs to `accountScope`. A row with no identities passes because `all` is true on
        // an empty list, while one identity held by another scope excludes the row.
        dao.healthDailyAll()
            .filter { daily ->
                daily.dataType in syncedTypes && identitiesById[daily.id].orEmpty().all { identity ->
                    identity.accountScope == null || identity.accountScope == accountScope
                }
            }
            .groupBy { it.dataType }
            .toSortedMap()
            .forEach { (dataType, rows) ->
                val disposition = signalProcessingRegistry.requireDisposition(dataType)
                // The category label comes from the registry's display name for the data type.
                preview += LocalHistoryPreview(
                    category = disposition.displayName,
                    count = rows.size,
                    earliestDate = rows.minOf { it.date },
                    latestDate = rows.maxOf { it.date },
                )
            }
        return preview
    }

    /**
     * Builds all signal and report rows first and then makes a single DAO call, so a failure while
     * mapping leaves the stored cursor and rows untouched.
     */
    private suspend fun applyServerSignalPage(
        accountScope: String,
        progress: ServerSignalSyncProgress,
        signals: List<ServerDailySignal>,
        reports: List<ServerMoodReport>,
    ) {
        val signalRows = signals.map { signal ->
            val registryPosture = signalProcessingRegistry.classifierPosture(
                dataType = signal.dataType,
                sourceType = signal.sourceType,
            )
            // Throws `IllegalArgumentException` when the server's classifier posture differs from
            // the bundled registry's. The whole page is rejected before anything is written.
            require(signal.classifierPosture == registryPosture) {
                "Server classifier posture drifted for ${signal.dataType} from ${signal.sourceType}"
            }
            // Row id is the hex SHA-256 of the signal's identifying fields.
            val signalKey = listOf(
                accountScope,
                signal.date,
                signal.dataType,
                signal.sourceType,
                signal.sourceInstanceKey.orEmpty(),
                signal.capturedAt.orEmpty(),
                signal.upstreamRecordId.orEmpty(),
            ).joinToString("|")
            // Fields are joined with `|`, and null optionals become empty segments, so the same
            // signal seen in a later page gets the same 64-character hex id. Masking with `0xff`
            // keeps negative bytes to two hex digits.
            val signalId = MessageDigest.getInstance("SHA-256")
                .digest(signalKey.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // `scanId` records which sync run wrote the row.
            ServerDailySignalEntity(
                id = signalId,
                accountScope = accountScope,
                date = signal.date,
                dataType = signal.dataType,
                sourceType = signal.sourceType,
                sourceInstanceKey = signal.sourceInstanceKey,
                value = signal.value,
                unit = signal.unit,
                sampleCount = signal.sampleCount,
                quality = signal.quality,
                capturedAt = signal.capturedAt,
                freshnessDeadline = signal.freshnessDeadline,
                stale = signal.stale,
                classifierPosture = signal.classifierPosture,
                originKind = signal.originKind,
                originId = signal.originId,
                upstreamRecordId = signal.upstreamRecordId,
                authority = signal.authority,
                accountId = signal.accountId,
                scanId = progress.runId,
            )
        }
        // A report's id is the scope and date joined by `|`, so two reports for the same date in a
        // page share an id.
        val reportRows = reports.map { report ->
            ServerMoodReportEntity(
                id = "$accountScope|${report.date}",
                accountScope = accountScope,
                date = report.date,
                state = report.state,
                confidence = report.confidence,
                source = report.source,
                observedAt = report.observedAt,
                scanId = progress.runId,
            )
        }
        // The new sync state, signal rows and report rows are handed over in one call.
        database.moodDao().applyServerSignalPage(
            state = ServerSignalSyncStateEntity(
                accountScope = accountScope,
                runId = progress.runId,
                startDate = progress.startDate,
                endDate = progress.endDate,
                nextCursor = progress.nextCursor,
                inProgress = progress.inProgress,
                lastCompletedAt = progress.lastCompletedAt,
                lastFullRefreshAt = progress.lastFullRefreshAt,
            ),
            rows = signalRows,
            reports = reportRows,
        )
    }

}
