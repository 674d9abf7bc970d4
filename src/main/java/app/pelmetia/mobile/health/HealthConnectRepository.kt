/*
 * Reads daily Health Connect aggregates, stores them locally and queues versioned sync records for
 * them. The aggregates are steps and sleep minutes, plus HRV, SpO2 and resting heart rate when
 * expanded collection is consented. The foreground and background entry points both run collect,
 * which refreshes grants, works out a date window per data group from stored backfill progress and
 * the earliest readable record, and reads each day with per-type failure isolation. It then hands
 * rows, outbox items, sync identities and updated consent to the DAO in one call. A shared
 * MutableStateFlow carries availability, grants, the collecting flag and the user-facing message.
 * Sync identities chain upstream record ids, so a changed or deleted day replaces the id sent
 * before it, and enqueueRetainedHistory replays stored rows for one account scope under the same
 * rules.
 */
package app.pelmetia.mobile.health

import android.content.Context
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.pelmetia.mobile.data.AggregateSyncIdentityEntity
import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.PendingSyncEntity
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.data.aggregateSyncIdentityId
import app.pelmetia.mobile.data.healthDailyId
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * deviceId is called on each run and lowercased into the source instance key. accountScope is
 * called once per collect and may be null, which outbox ids render as unassigned. zoneId fixes day
 * boundaries, the noon capturedAt timestamp and the capturedTimezone sent in payloads.
 */
class HealthConnectRepository(
    context: Context,
    private val dao: MoodDao,
    private val deviceId: () -> String,
    private val accountScope: () -> String? = { null },
    private val zoneId: ZoneId = ZoneId.systemDefault(),
) {
    // Only the application context is kept, so the repository does not hold on to the possibly
    // shorter-lived context it was given.
    private val appContext = context.applicationContext
    // Availability is computed once, at construction, so a provider installed or updated later is
    // only seen by a new repository instance. Any status other than available or update-required
    // maps to UNAVAILABLE.
    private val availability = when (HealthConnectClient.getSdkStatus(appContext, "com.google.android.apps.healthdata")) {
        HealthConnectClient.SDK_AVAILABLE -> HealthConnectAvailability.AVAILABLE
        HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectAvailability.UPDATE_REQUIRED
        else -> HealthConnectAvailability.UNAVAILABLE
    }
    // A client exists only when the SDK reports available. Every read path checks it for null, and
    // collect returns null without it.
    private val client = if (availability == HealthConnectAvailability.AVAILABLE) {
        HealthConnectClient.getOrCreate(appContext)
    } else {
        null
    }
    // Both feature flags are evaluated once here. With no client the ?. chain yields null, which
    // is unequal to the available status, so both flags start false.
    private val mutableState = MutableStateFlow(
        HealthConnectState(
            availability = availability,
            backgroundReadAvailable = client?.features?.getFeatureStatus(
                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND,
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE,
            historyReadAvailable = client?.features?.getFeatureStatus(
                HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY,
            ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE,
        ),
    )

    // Read-only view for observers; all writes go through mutableState inside this class.
    val state: StateFlow<HealthConnectState> = mutableState.asStateFlow()

    // Replaces grantedPermissions with the current set from the permission controller, or an empty
    // set without a client. collect and the background path call this first so the permission
    // checks they read from state reflect grants as they are now.
    suspend fun refreshPermissions() {
        val granted = client?.permissionController?.getGrantedPermissions().orEmpty()
        mutableState.value = mutableState.value.copy(grantedPermissions = granted)
    }

    // Records only a redacted failure code; raw exception text is never stored.
    suspend fun ingest(days: Long? = null): Int = try {
        // A null result from collect (no client or no readable data type) is reported as zero
        // collected rows.
        collect(days)?.collectedCount ?: 0
    } catch (error: SecurityException) {
        recordFailure(
            code = "permission_revoked",
            message = "Health Connect permission was revoked.",
        )
        // Failures are stored through recordFailure and shown in state, not rethrown, so the
        // caller sees only a zero count.
        0
    } catch (error: Exception) {
        recordFailure(
            code = "read_failed",
            message = "Health Connect data could not be read. It will retry.",
        )
        0
    }

    // Background path: collects only when consent and the background grant allow it,
    // and maps the result or failure to an outcome the caller can act on.
    suspend fun ingestForBackground(days: Long? = null): HealthIngestOutcome = try {
        // Without a stored consent row the background path reads nothing, whereas collect falls
        // back to a default consent.
        val consent = dao.sourceConsent(SOURCE_TYPE)
        if (consent == null) {
            HealthIngestOutcome.SKIPPED
        } else {
            // Grants are refreshed before the check so a permission withdrawn since the last
            // refresh is seen here.
            refreshPermissions()
            val permissionGranted = mutableState.value.hasBackgroundPermission
            // Background collection needs both the consent toggle and the background-read grant.
            if (!consent.backgroundCollection || !permissionGranted) {
                HealthIngestOutcome.SKIPPED
            } else {
                // collect() returns null when it cannot proceed (e.g. no readable scopes).
                val result = collect(days)
                // Outcomes are checked in this order: any non-permission failure asks for RETRY
                // even if some rows were stored; rows collected means COLLECTED; a permission-only
                // failure with no rows is SKIPPED; a clean run with zero rows still counts as
                // COLLECTED. For example, steps reading fine while HRV throws an IOException gives
                // RETRY, while HRV throwing SecurityException on a day with no steps data gives
                // SKIPPED.
                if (result == null) {
                    HealthIngestOutcome.SKIPPED
                } else if (result.hasTransientFailure) {
                    HealthIngestOutcome.RETRY
                } else if (result.collectedCount > 0) {
                    HealthIngestOutcome.COLLECTED
                } else if (result.hasPermissionFailure) {
                    HealthIngestOutcome.SKIPPED
                } else {
                    HealthIngestOutcome.COLLECTED
                }
            }
        }
    } catch (error: Exception) {
        // Exceptions escaping the consent lookup or collect are mapped by backgroundOutcomeFor:
        // SecurityException becomes SKIPPED and anything else RETRY, each with its matching
        // recorded failure code.
        val outcome = backgroundOutcomeFor(error)
        when (outcome) {
            HealthIngestOutcome.SKIPPED -> {
                recordFailure(
                    code = "permission_revoked",
                    message = "Health Connect permission was revoked.",
                )
            }
            HealthIngestOutcome.RETRY -> {
                recordFailure(
                    code = "read_failed",
                    message = "Health Connect data could not be read. It will retry.",
                )
            }
            // backgroundOutcomeFor only returns SKIPPED or RETRY, so this branch exists to keep
            // the when exhaustive; reaching it would throw IllegalStateException.
            HealthIngestOutcome.COLLECTED -> error("Unexpected Health Connect outcome")
        }
        outcome
    }

    // Re-queues sync items for every stored daily aggregate of an enabled type under the given
    // scope. It also queues delete items for aggregates that still have an identity in that scope
    // but no stored row. Returns the number of outbox items queued, or 0 when there is no consent
    // or aggregate sync is off. The accountScope parameter shadows the constructor's supplier
    // inside this method.
    suspend fun enqueueRetainedHistory(accountScope: String?): Int {
        val consent = dao.sourceConsent(SOURCE_TYPE) ?: return 0
        if (!consent.syncAggregates) {
            return 0
        }
        // Core types are always eligible here and cardiac types only with expanded collection;
        // unlike collect, current grants are not consulted.
        val enabledTypes = buildSet {
            add(STEPS_DAILY)
            add(SLEEP_DAILY)
            if (consent.expandedCollection) {
                addAll(CARDIAC_DATA_TYPES)
            }
        }
        // Same key format collect builds, for example health_connect:android:abc123 for a device
        // id ABC123, so identities written by collect are found here.
        val sourceInstance = "$SOURCE_TYPE:android:${deviceId().lowercase()}"
        // Identities for this source across all account scopes, keyed by the same date-and-type id
        // the daily rows use; one aggregate id may map to identities from several scopes.
        val identitiesByAggregateId = dao
            .aggregateSyncIdentitiesForSource(sourceInstance)
            .groupBy { identity -> healthDailyId(identity.date, identity.dataType) }
        // Only outbox items of this scope with quarantinedAt set are kept. Their presence forces a
        // re-send even when the content fingerprint is unchanged. Their ids match those built by
        // aggregateOutboxRow and aggregateDeleteOutboxRow.
        val pendingByItemId = dao.pendingByKind("aggregate_v2").filter { item ->
            item.accountScope == accountScope && item.quarantinedAt != null
        }.associateBy { item -> item.id }
        // All stored ids, loaded once before paging, used afterwards to tell which identities have
        // lost their row.
        val retainedAggregateIds = dao.healthDailyAll().mapTo(linkedSetOf()) { daily -> daily.id }
        // Picks the identity for exactly this scope; a null scope only matches an identity whose
        // scope is also null.
        fun previousIdentityFor(aggregateId: String): AggregateSyncIdentityEntity? =
            identitiesByAggregateId[aggregateId].orEmpty().firstOrNull { identity ->
                identity.accountScope == accountScope
            }
        // The cursor starts empty and moves to the last id of each page after that page is
        // processed.
        var aggregateCursor = ""
        var enqueuedCount = 0
        while (true) {
            val page = dao.healthDailyPage(aggregateCursor, HISTORY_ENQUEUE_PAGE_SIZE)
            if (page.isEmpty()) {
                break
            }
            // One timestamp per page, shared by every identity written from it.
            val enqueuedAt = Instant.now().toString()
            // Rows already claimed by another account scope are left alone.
            val rows = page
                .filter { row ->
                    row.dataType in enabledTypes &&
                        identitiesByAggregateId[row.id].orEmpty().none { identity ->
                            identity.accountScope != null && identity.accountScope != accountScope
                        }
                }
            // Identities are built before deciding delivery so each can be compared with the
            // stored one; an unchanged, non-deleted fingerprint keeps the previous upstream id.
            val identities = rows.map { row ->
                nextObservationIdentity(
                    row = row,
                    accountScope = accountScope,
                    sourceInstanceKey = sourceInstance,
                    previous = previousIdentityFor(row.id),
                    updatedAt = enqueuedAt,
                )
            }
            // A row is sent when its identity is new, previously deleted or changed in content, or
            // when a quarantined outbox item exists under the aggregate id followed by the scope
            // or unassigned.
            val deliveries = rows.zip(identities)
                .filter { (row, identity) ->
                    needsObservationDelivery(previousIdentityFor(row.id), identity) ||
                        pendingByItemId["${row.id}|${accountScope ?: "unassigned"}"] != null
                }
            val pendingRows = deliveries
                .map { (row, identity) ->
                    aggregateOutboxRow(
                        row = row,
                        identity = identity,
                        accountScope = accountScope,
                        sourceInstanceKey = sourceInstance,
                    )
                }
            val batchIdentities = deliveries.map { (_, identity) -> identity }
            // Called for every page, even when nothing on it needs delivery; outbox rows and
            // identities for a page are handed over together.
            dao.enqueueAggregateHistory(
                outboxRows = pendingRows,
                aggregateIdentities = batchIdentities,
            )
            enqueuedCount += deliveries.size
            // The cursor advances past the whole page, filtered rows included, so skipped rows are
            // not fetched again.
            aggregateCursor = page.last().id
            // A short page ends the loop without another query; a full final page costs one more
            // query that returns empty.
            if (page.size < HISTORY_ENQUEUE_PAGE_SIZE) {
                break
            }
        }
        // Delete pass, run after all pages, looking only at this scope's identity for each
        // aggregate.
        val enqueuedAt = Instant.now().toString()
        val deletePairs = identitiesByAggregateId.values
            .mapNotNull { identities -> identities.firstOrNull { identity -> identity.accountScope == accountScope } }
            .filter { identity ->
                val aggregateId = healthDailyId(identity.date, identity.dataType)
                // An identity becomes a delete when its type is enabled, its row is no longer
                // stored, and either it is not yet marked deleted or a quarantined delete item for
                // it is pending. Identities already deleted without such an item are skipped, so
                // deletes are not re-sent on every call.
                identity.dataType in enabledTypes &&
                    aggregateId !in retainedAggregateIds &&
                    (!identity.deleted || pendingByItemId["$aggregateId|delete|${accountScope ?: "unassigned"}"] != null)
            }
            .map { identity ->
                val row = HealthDailyEntity(
                    id = healthDailyId(identity.date, identity.dataType),
                    date = identity.date,
                    dataType = identity.dataType,
                    value = 0.0,
                    unit = "deleted",
                    capturedAt = LocalDate.parse(identity.date).atTime(12, 0)
                        .atZone(zoneId).toInstant().toString(),
                )
                // The row carries only date, type, a zero value with unit deleted and a noon
                // capturedAt; nextDeleteIdentity reuses the previous ids when the identity was
                // already deleted, so a re-sent quarantined delete keeps its upstream id.
                row to nextDeleteIdentity(
                    row = row,
                    accountScope = accountScope,
                    sourceInstanceKey = sourceInstance,
                    previous = identity,
                    updatedAt = enqueuedAt,
                )
            }
        // Deletes go in one separate enqueue after the paging loop.
        if (deletePairs.isNotEmpty()) {
            dao.enqueueAggregateHistory(
                outboxRows = deletePairs.map { (row, identity) ->
                    aggregateDeleteOutboxRow(row, identity, accountScope, sourceInstance)
                },
                aggregateIdentities = deletePairs.map { (_, identity) -> identity },
            )
            enqueuedCount += deletePairs.size
        }
        return enqueuedCount
    }

    // Reads every enabled data type for the days due per group, stores the observed
    // aggregates, queues their sync rows and records per-group backfill progress.
    private suspend fun collect(daysOverride: Long?): HealthCollectResult? {
        // Without a client nothing is read and state is left untouched.
        val healthClient = client ?: return null
        refreshPermissions()
        // A missing consent row falls back to defaults so foreground collection still runs. The
        // row is read again just before the final write.
        val consent = dao.sourceConsent(SOURCE_TYPE) ?: SourceConsentEntity(SOURCE_TYPE)
        // Only types whose read permission is currently granted are read, and cardiac types
        // additionally need expanded collection.
        val dataTypes = reconciledDataTypes(
            granted = mutableState.value.grantedPermissions,
            includeCardiac = consent.expandedCollection,
        ).toSet()
        // Only the state message changes in this case; no lastCollectionError is stored.
        if (dataTypes.isEmpty()) {
            mutableState.value = mutableState.value.copy(
                collecting = false,
                message = "No enabled Health Connect data permission is available.",
            )
            return null
        }
        // Today is the calendar date in zoneId, which also decides which days count as recent.
        val today = LocalDate.now(zoneId)
        // Extended history counts only when both the consent flag and the history grant hold. A
        // stored boundary computed under the other setting is ignored by storedBoundary.
        val extendedHistory = consent.extendedHistory && mutableState.value.hasHistoryPermission
        // collecting stays true until the final state update; if something throws before then, the
        // caller's recordFailure clears it.
        mutableState.value = mutableState.value.copy(collecting = true, message = null)

        // One ascending single-record query per type finds the earliest record before now;
        // failures are collected per type rather than thrown.
        val boundaryRead = findEarliestAccessibleDates(
            healthClient = healthClient,
            dataTypes = dataTypes,
            end = Instant.now(),
        )
        // Only groups with at least one readable type appear here, so boundaries and dates are
        // never computed for an absent group.
        val typesByGroup = dataTypes.groupBy(::dataGroup)
        // The scope string saved with each group's progress is its sorted, comma-joined types,
        // such as sleep_minutes_daily,steps_daily. A different set next time resets that group's
        // stored progress.
        val scopeByGroup = typesByGroup.mapValues { (_, types) -> types.sorted().joinToString(",") }
        // Null for a group whose type set changed, whose extended-history setting differs, or
        // whose stored date does not parse.
        val groupStoredBoundaries = typesByGroup.keys.associateWith { group ->
            storedBoundary(
                consent = consent,
                typesByGroup = typesByGroup,
                extendedHistory = extendedHistory,
                group = group,
            )
        }
        // Each group's boundary is the earlier of the stored boundary and the earliest record just
        // found. With neither, it falls back to today minus 29 days, a 30-day window counting
        // today.
        val boundariesByGroup = typesByGroup.keys.associateWith { group ->
            listOfNotNull(
                groupStoredBoundaries[group],
                boundaryRead.earliestByGroup[group],
            ).minOrNull() ?: today.minusDays(BACKFILL_CHUNK_DAYS - 1)
        }
        // The single overall historyBoundaryDate is the earliest of the group boundaries.
        val boundaryDate = boundariesByGroup.values.minOrNull()?.toString()
        // Each group gets its own date list, so a group that is behind can backfill without
        // re-reading older days for the other group.
        val datesByGroup = typesByGroup.keys.associateWith { group ->
            collectionDates(
                endDate = today,
                requestedDays = daysOverride,
                historyBoundaryDate = boundariesByGroup.getValue(group).toString(),
                oldestCollectedDate = group.previousOldest(consent, typesByGroup),
            )
        }
        // Each distinct date is read once, asking only for the types of groups whose date list
        // contains it.
        val dates = datesByGroup.values.flatten().distinct()
        val reads = dates.map { date ->
            date to readDay(
                healthClient = healthClient,
                date = date,
                dataTypes = datesByGroup
                    .filterValues { groupDates -> date in groupDates }
                    .keys
                    .flatMapTo(linkedSetOf()) { group -> typesByGroup.getValue(group) },
            )
        }
        val rows = reads.flatMap { (_, read) -> read.rows }
        // Ids for every date and type whose read succeeded, including reads that returned no data;
        // these are the ids the DAO reconciles against.
        val successfulDayDataIds = reads.flatMap { (date, read) ->
            read.successfulDataTypes.map { dataType -> healthDailyId(date.toString(), dataType) }
        }
        // Rows stored before this run for the succeeded ids, needed to find rows that have
        // disappeared.
        val preObservationById = dao.healthDaily(successfulDayDataIds).associateBy { entity -> entity.id }
        // A vanished row is a stored aggregate whose day read succeeded this time but produced no
        // row.
        val vanishedRows = successfulDayDataIds
            .filter { id -> rows.none { row -> row.id == id } }
            .mapNotNull(preObservationById::get)
        val checkedAt = Instant.now().toString()
        // Day failures and boundary failures are kept apart: only day failures hold back a group's
        // oldest date, while both kinds keep a group from being complete.
        val dayFailures = reads.flatMap { (_, read) -> read.failures }
        val failures = boundaryRead.failures + dayFailures
        // A group only advances its oldest date when none of its day reads failed.
        val groupOldest = listOf(HealthDataGroup.CORE, HealthDataGroup.CARDIAC).associateWith { group ->
            val previousGroupOldest = group.previousOldest(consent, typesByGroup)
            // Example: the previous core oldest date is D and this run read core days down to
            // D-30. With no core day failure, core oldest becomes D-30; if one core day failed, it
            // stays D. A group not read this run keeps its stored value, and a group whose scope
            // changed starts from this run's earliest date alone.
            if (dayFailures.none { failure -> dataGroup(failure.dataType) == group }) {
                listOfNotNull(
                    previousGroupOldest,
                    datesByGroup[group]?.minOrNull()?.toString(),
                ).minOrNull()
            } else {
                previousGroupOldest
            }
        }
        // A group is complete only when it was read this run, had no boundary or day failure, and
        // its oldest collected date has reached its boundary. An unparseable oldest date counts as
        // incomplete.
        fun groupComplete(group: HealthDataGroup): Boolean =
            group in typesByGroup &&
                failures.none { failure -> dataGroup(failure.dataType) == group } &&
                groupOldest[group]
                    ?.let { oldest -> runCatching { LocalDate.parse(oldest) }.getOrNull() }
                    ?.let { oldest -> oldest <= boundariesByGroup.getValue(group) } == true
        // Covers only groups read this run. An empty key set cannot reach this line because
        // collect already returned when no types were readable.
        val overallComplete = typesByGroup.keys.all(::groupComplete)
        // A transient failure outranks permission failures in the stored error, and a clean run
        // clears the error to null.
        val status = when {
            failures.any { !it.permissionFailure } -> "partial_read_failed"
            failures.isNotEmpty() -> "partial_permission_revoked"
            else -> null
        }
        // The scope is fetched once so every identity id and outbox row in this run uses the same
        // value.
        val accountScope = accountScope()
        val sourceInstance = "$SOURCE_TYPE:android:${deviceId().lowercase()}"
        // With aggregate sync off, no identities are loaded or written and nothing is queued, but
        // rows are still stored.
        val identityById = if (!consent.syncAggregates) {
            emptyMap()
        } else {
            // Identity ids are rebuilt from each date-and-type id with the current scope and
            // source key, so identities belonging to other scopes are not matched.
            dao.aggregateSyncIdentities(
                successfulDayDataIds.map { aggregateId ->
                    val split = aggregateId.split('|', limit = 2)
                    aggregateSyncIdentityId(accountScope, sourceInstance, split[0], split[1])
                },
            ).associateBy { identity ->
                healthDailyId(identity.date, identity.dataType)
            }
        }
        val syncIdentities = mutableListOf<AggregateSyncIdentityEntity>()
        val pending = if (!consent.syncAggregates) {
            emptyList()
        } else {
            // Every observed row gets a next identity. Rows whose fingerprint matches a live
            // previous identity are stored but not queued, and their identity is not rewritten.
            val observationOutbox = rows.mapNotNull { row ->
                val existingIdentity = identityById[row.id]
                val identity = nextObservationIdentity(
                    row = row,
                    accountScope = accountScope,
                    sourceInstanceKey = sourceInstance,
                    previous = existingIdentity,
                    updatedAt = checkedAt,
                )
                if (!needsObservationDelivery(existingIdentity, identity)) {
                    null
                } else {
                    syncIdentities += identity
                    aggregateOutboxRow(row, identity, accountScope, sourceInstance)
                }
            }
            val vanishedById = vanishedRows.associateBy { row -> row.id }
            // A delete is queued for a succeeded id that produced no row this time and had either
            // an identity or a stored row. Ids whose identity is already deleted are skipped, so
            // each disappearance is sent once.
            val deleteOutbox = successfulDayDataIds.mapNotNull { aggregateId ->
                val existing = identityById[aggregateId]
                val vanished = vanishedById[aggregateId]
                if (rows.any { row -> row.id == aggregateId } ||
                    (existing == null && vanished == null) ||
                    existing?.deleted == true
                ) {
                    null
                } else {
                    val split = aggregateId.split('|', limit = 2)
                    val vanishedDate = split[0]
                    val vanishedDataType = split[1]
                    // When an identity exists but the row was never stored, a zero-valued row with
                    // unit deleted and a noon capturedAt supplies the date and type for the delete
                    // record.
                    val row = vanished ?: HealthDailyEntity(
                        id = aggregateId,
                        date = vanishedDate,
                        dataType = vanishedDataType,
                        value = 0.0,
                        unit = "deleted",
                        capturedAt = LocalDate.parse(vanishedDate).atTime(12, 0)
                            .atZone(zoneId).toInstant().toString(),
                    )
                    val identity = nextDeleteIdentity(
                        row = row,
                        accountScope = accountScope,
                        sourceInstanceKey = sourceInstance,
                        previous = existing,
                        updatedAt = checkedAt,
                    )
                    syncIdentities += identity
                    aggregateDeleteOutboxRow(row, identity, accountScope, sourceInstance)
                }
            }
            observationOutbox + deleteOutbox
        }
        // The overall oldest date is the earlier of the two group values, or null when neither
        // group has one.
        val oldest = listOfNotNull(
            groupOldest[HealthDataGroup.CORE],
            groupOldest[HealthDataGroup.CARDIAC],
        ).minOrNull()
        // lastBackfillAt moves only when a date older than the correction window was read.
        // CORRECTION_DAYS - 1 is 6, so reading today minus 7 or earlier updates it.
        val backfillAt = if (dates.any { it < today.minusDays(CORRECTION_DAYS - 1) }) {
            checkedAt
        } else {
            consent.lastBackfillAt
        }
        // Reconciled ids, rows, outbox items, identities and consent are handed to a single DAO
        // call together with the current account scope.
        dao.replaceHealthAndEnqueue(
            reconciledIds = successfulDayDataIds,
            rows = rows,
            outboxRows = pending,
            aggregateIdentities = syncIdentities,
            consent = (dao.sourceConsent(SOURCE_TYPE) ?: consent).copy(
                collectLocally = true,
                lastCollectedAt = checkedAt,
                lastCollectionError = status,
                oldestCollectedDate = oldest,
                lastBackfillAt = backfillAt,
                historyBoundaryDate = boundaryDate,
                historyBoundaryHasExtendedAccess = extendedHistory,
                historyBackfillComplete = overallComplete,
                coreOldestCollectedDate = groupOldest[HealthDataGroup.CORE],
                cardiacOldestCollectedDate = groupOldest[HealthDataGroup.CARDIAC],
                coreHistoryBoundaryDate = boundariesByGroup[HealthDataGroup.CORE]?.toString(),
                cardiacHistoryBoundaryDate = boundariesByGroup[HealthDataGroup.CARDIAC]?.toString(),
                coreHistoryBoundaryHasExtendedAccess = extendedHistory,
                cardiacHistoryBoundaryHasExtendedAccess = extendedHistory,
                coreHistoryBackfillComplete = groupComplete(HealthDataGroup.CORE),
                cardiacHistoryBackfillComplete = groupComplete(HealthDataGroup.CARDIAC),
                coreBackfillDataTypes = scopeByGroup[HealthDataGroup.CORE],
                cardiacBackfillDataTypes = scopeByGroup[HealthDataGroup.CARDIAC],
                updatedAt = checkedAt,
            ),
            targetAccountScope = accountScope,
        )
        // The message reports stored rows only; days without data are not counted or filled in.
        mutableState.value = mutableState.value.copy(
            collecting = false,
            message = if (failures.isEmpty()) {
                "Updated ${rows.size} observed daily aggregates; absent values stayed missing."
            } else {
                "Updated ${rows.size} aggregates; some authorized Health Connect reads will retry."
            },
        )
        // collectedCount counts rows with data, not outbox items or reconciled ids.
        return HealthCollectResult(
            collectedCount = rows.size,
            failures = failures,
        )
    }

    // Returns the group's stored oldest date, or null when its readable type set differs from the
    // set saved with it, which restarts that group's backfill from the newest days.
    private fun HealthDataGroup.previousOldest(
        consent: SourceConsentEntity,
        typesByGroup: Map<HealthDataGroup, List<String>>,
    ): String? {
        if (progressScopeChanged(typesByGroup, consent, this)) return null
        return when (this) {
            HealthDataGroup.CORE -> consent.coreOldestCollectedDate
            HealthDataGroup.CARDIAC -> consent.cardiacOldestCollectedDate
        }
    }

    // A group not read this run reports no change, so its stored progress is used as is.
    private fun progressScopeChanged(
        typesByGroup: Map<HealthDataGroup, List<String>>,
        consent: SourceConsentEntity,
        group: HealthDataGroup,
    ): Boolean {
        val activeTypes = typesByGroup[group] ?: return false
        val storedTypes = when (group) {
            HealthDataGroup.CORE -> consent.coreBackfillDataTypes
            HealthDataGroup.CARDIAC -> consent.cardiacBackfillDataTypes
        }
        return backfillScopeChanged(storedTypes, activeTypes.toSet())
    }

    // A stored boundary is used only when the scope is unchanged, it was saved under the same
    // extended-history setting, and it parses; otherwise null, leaving the earliest-record query
    // to decide.
    private fun storedBoundary(
        consent: SourceConsentEntity,
        typesByGroup: Map<HealthDataGroup, List<String>>,
        extendedHistory: Boolean,
        group: HealthDataGroup,
    ): LocalDate? {
        if (progressScopeChanged(typesByGroup, consent, group)) return null
        val date = when (group) {
            HealthDataGroup.CORE -> consent.coreHistoryBoundaryDate
            HealthDataGroup.CARDIAC -> consent.cardiacHistoryBoundaryDate
        }
        val extended = when (group) {
            HealthDataGroup.CORE -> consent.coreHistoryBoundaryHasExtendedAccess
            HealthDataGroup.CARDIAC -> consent.cardiacHistoryBoundaryHasExtendedAccess
        }
        return date?.takeIf { extended == extendedHistory }?.let {
            runCatching { LocalDate.parse(it) }.getOrNull()
        }
    }

    // Reads one local calendar day, running each requested type in its own isolatedRead so one
    // failing type does not drop the others.
    private suspend fun readDay(
        healthClient: HealthConnectClient,
        date: LocalDate,
        dataTypes: Set<String>,
    ): DailyHealthRead {
        // Start and end are consecutive local midnights in zoneId, so the window is 23 or 25 hours
        // across a daylight-saving change.
        val start = date.atStartOfDay(zoneId).toInstant()
        val end = date.plusDays(1).atStartOfDay(zoneId).toInstant()
        // Every row of the day gets noon local time as capturedAt, matching the placeholder rows
        // built for deletes.
        val capturedAt = date.atTime(12, 0).atZone(zoneId).toInstant().toString()
        val filter = TimeRangeFilter.between(start, end)
        val reads = buildList {
            if (STEPS_DAILY in dataTypes) {
                add(isolatedRead(STEPS_DAILY) {
                    dailyStepsEntity(healthClient, filter, date, capturedAt)
                })
            }
            if (SLEEP_DAILY in dataTypes) {
                add(isolatedRead(SLEEP_DAILY) {
                    // Sessions returned for the day are clipped to the day and unioned, so a
                    // session crossing midnight only adds its part inside this day and overlapping
                    // sessions are not counted twice. The total is capped at 1440 minutes, and no
                    // sessions means no row.
                    readAllRecords(healthClient, SleepSessionRecord::class, filter)
                        .takeIf { it.isNotEmpty() }
                        ?.let { sessions ->
                            HealthDailyEntity(
                                id = healthDailyId(date.toString(), SLEEP_DAILY),
                                date = date.toString(),
                                dataType = SLEEP_DAILY,
                                value = unionOverlapMinutes(
                                    sessions.map { it.startTime to it.endTime },
                                    start,
                                    end,
                                ).coerceIn(0.0, MAX_SLEEP_MINUTES_DAILY),
                                unit = "minutes",
                                sampleCount = sessions.size,
                                capturedAt = capturedAt,
                            )
                        }
                })
            }
            if (HRV_DAILY in dataTypes) {
                add(isolatedRead(HRV_DAILY) {
                    hrvDailyEntity(healthClient, filter, date, capturedAt)
                })
            }
            if (SPO2_DAILY in dataTypes) {
                add(isolatedRead(SPO2_DAILY) {
                    spo2DailyRead(date, this@HealthConnectRepository, healthClient, filter, capturedAt)
                })
            }
            if (RESTING_HEART_RATE_DAILY in dataTypes) {
                add(isolatedRead(RESTING_HEART_RATE_DAILY) {
                    restingHeartRateDailyRead(date, this@HealthConnectRepository, healthClient, filter, capturedAt)
                })
            }
        }
        // rows drops null values, so a type with no data that day adds no row; successfulDataTypes
        // is what lets collect tell such empty reads from failures.
        return DailyHealthRead(
            rows = reads.mapNotNull(IsolatedHealthRead<HealthDailyEntity?>::value),
            successfulDataTypes = reads
                .filter(IsolatedHealthRead<HealthDailyEntity?>::succeeded)
                .mapTo(linkedSetOf(), IsolatedHealthRead<HealthDailyEntity?>::dataType),
            failures = reads.mapNotNull(IsolatedHealthRead<HealthDailyEntity?>::failure),
        )
    }

    // Follows page tokens until a response carries none, collecting every record in READ_PAGE_SIZE
    // pages; the whole result is held in memory.
    internal suspend fun <T : Record> readAllRecords(
        client: HealthConnectClient,
        recordType: KClass<T>,
        range: TimeRangeFilter,
    ): List<T> = buildList {
        var pageToken: String? = null
        do {
            val request = ReadRecordsRequest(
                recordType = recordType,
                timeRangeFilter = range,
                pageSize = READ_PAGE_SIZE,
                pageToken = pageToken,
            )
            val response = client.readRecords(request = request)
            addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
    }

    // Each type's earliest record yields one instant. The instants are reduced to the earliest per
    // group and converted to a local date in zoneId. A type with no records adds nothing, so a
    // group with no data has no entry.
    private suspend fun findEarliestAccessibleDates(
        healthClient: HealthConnectClient,
        dataTypes: Set<String>,
        end: Instant,
    ): BoundaryHealthRead {
        val filter = TimeRangeFilter.before(end)
        val reads = buildList {
            if (STEPS_DAILY in dataTypes) {
                add(isolatedRead(STEPS_DAILY) {
                    earliestStepsDate(healthClient, filter)
                })
            }
            if (SLEEP_DAILY in dataTypes) {
                add(isolatedRead(SLEEP_DAILY) {
                    earliestSleepDate(healthClient, filter)
                })
            }
            if (HRV_DAILY in dataTypes) {
                add(isolatedRead(HRV_DAILY) {
                    earliestHrvDate(healthClient, filter)
                })
            }
            if (SPO2_DAILY in dataTypes) {
                add(isolatedRead(SPO2_DAILY) {
                    earliestOxygenDate(healthClient, filter)
                })
            }
            if (RESTING_HEART_RATE_DAILY in dataTypes) {
                add(isolatedRead(RESTING_HEART_RATE_DAILY) {
                    earliestRestingHeartRateDate(healthClient, filter)
                })
            }
        }
        // groupBy only creates non-empty lists, so the requireNotNull below always has a minimum
        // to take.
        val earliest = reads
            .mapNotNull { read ->
                read.value?.let { instant -> dataGroup(read.dataType) to instant }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, instants) ->
                requireNotNull(instants.minOrNull()).atZone(zoneId).toLocalDate()
            }
        return BoundaryHealthRead(
            earliestByGroup = earliest,
            failures = reads.mapNotNull(IsolatedHealthRead<Instant?>::failure),
        )
    }

    // Wraps one observation record in a batch envelope with a fresh random batch id, then nests
    // that envelope under a json key. The outbox id is the aggregate id, a bar and the scope or
    // unassigned, so later observations for the same day and scope share one id.
    private fun aggregateOutboxRow(
        row: HealthDailyEntity,
        identity: AggregateSyncIdentityEntity,
        accountScope: String?,
        sourceInstanceKey: String,
    ): PendingSyncEntity {
        val record = aggregateObservationRecord(row, identity)
        val payload = JSONObject()
            .put("batchId", UUID.randomUUID().toString())
            .put("sourceType", SOURCE_TYPE)
            .put("sourceInstanceKey", sourceInstanceKey)
            .put("platform", "android")
            .put("capturedTimezone", zoneId.id)
            .put("records", JSONArray().put(record))
        return PendingSyncEntity(
            id = "${healthDailyId(row.date, row.dataType)}|${accountScope ?: "unassigned"}",
            kind = "aggregate_v2",
            payload = JSONObject().put("json", payload).toString(),
            accountScope = accountScope,
        )
    }

    // Same envelope as an observation, but the id adds a delete segment, so a delete and an
    // observation for one day have different outbox ids.
    private fun aggregateDeleteOutboxRow(
        row: HealthDailyEntity,
        identity: AggregateSyncIdentityEntity,
        accountScope: String?,
        sourceInstanceKey: String,
    ): PendingSyncEntity {
        val record = aggregateDeleteRecord(row, identity)
        val payload = JSONObject()
            .put("batchId", UUID.randomUUID().toString())
            .put("sourceType", SOURCE_TYPE)
            .put("sourceInstanceKey", sourceInstanceKey)
            .put("platform", "android")
            .put("capturedTimezone", zoneId.id)
            .put("records", JSONArray().put(record))
        return PendingSyncEntity(
            id = "${healthDailyId(row.date, row.dataType)}|delete|${accountScope ?: "unassigned"}",
            kind = "aggregate_v2",
            payload = JSONObject().put("json", payload).toString(),
            accountScope = accountScope,
        )
    }

    // metadata is added only when sampleCount is set, and replacesUpstreamRecordId only when the
    // identity replaced an earlier id; schemaVersion is fixed at 2.
    private fun aggregateObservationRecord(
        row: HealthDailyEntity,
        identity: AggregateSyncIdentityEntity,
    ): JSONObject {
        val record = JSONObject()
            .put("upstreamRecordId", identity.latestUpstreamRecordId)
            .put("date", row.date)
            .put("capturedAt", row.capturedAt)
            .put("dataType", row.dataType)
            .put("value", row.value)
            .put("unit", row.unit)
            .put("schemaVersion", 2)
            .put("originKind", "local_permission")
            .put("originId", SOURCE_TYPE)
        row.sampleCount?.let { sampleCount ->
            record.put("metadata", JSONObject().put("sampleCount", sampleCount))
        }
        identity.replacesUpstreamRecordId?.let { replacedId ->
            record.put("replacesUpstreamRecordId", replacedId)
        }
        return record
    }

    // Stores only the code in lastCollectionError and shows the message in state. If no consent
    // row existed, one is created from defaults with collectLocally set to true.
    private suspend fun recordFailure(code: String, message: String) {
        val checkedAt = Instant.now().toString()
        dao.upsertSourceConsent(
            (dao.sourceConsent(SOURCE_TYPE) ?: SourceConsentEntity(SOURCE_TYPE)).copy(
                collectLocally = true,
                lastCollectionError = code,
                updatedAt = checkedAt,
            ),
        )
        mutableState.value = mutableState.value.copy(collecting = false, message = message)
    }

    companion object {
        const val SOURCE_TYPE = "health_connect"
        /**
         * Number of newest days re-read on every run, today included.
         */
        private const val CORRECTION_DAYS = 7L
        /**
         * Size of each backfill step and of the default window when no boundary is known.
         */
        private const val BACKFILL_CHUNK_DAYS = 30L
        internal const val MAX_STEPS_DAILY = 500_000L
        /**
         * Upper cap on sleep minutes, equal to one full day.
         */
        private const val MAX_SLEEP_MINUTES_DAILY = 1_440.0
        internal const val MIN_HRV_MS = 0.0
        internal const val MAX_HRV_MS = 500.0
        internal const val MIN_SPO2_PERCENT = 0.0
        internal const val MAX_SPO2_PERCENT = 100.0
        internal const val MIN_RESTING_HEART_RATE = 20.0
        internal const val MAX_RESTING_HEART_RATE = 250.0

        /**
         * These strings are stored as dataType, sent upstream, hashed into record ids and saved in
         * the backfill scope strings, so changing one alters ids and resets progress.
         */
        const val STEPS_DAILY = "steps_daily"
        const val SLEEP_DAILY = "sleep_minutes_daily"
        const val HRV_DAILY = "hrv_ms_daily_avg"
        const val SPO2_DAILY = "spo2_daily_avg"
        const val RESTING_HEART_RATE_DAILY = "hr_resting_daily_avg"

        val READ_STEPS: String = HealthPermission.getReadPermission(StepsRecord::class)
        val READ_SLEEP: String = HealthPermission.getReadPermission(SleepSessionRecord::class)
        val READ_HRV: String = HealthPermission.getReadPermission(HeartRateVariabilityRmssdRecord::class)
        val READ_SPO2: String = HealthPermission.getReadPermission(OxygenSaturationRecord::class)
        val READ_RESTING_HEART_RATE: String = HealthPermission.getReadPermission(RestingHeartRateRecord::class)
        val CORE_PERMISSIONS = setOf(READ_STEPS, READ_SLEEP)
        val CARDIAC_DATA_TYPES = listOf(HRV_DAILY, SPO2_DAILY, RESTING_HEART_RATE_DAILY)
        val CARDIAC_PERMISSIONS = setOf(
            READ_HRV,
            READ_SPO2,
            READ_RESTING_HEART_RATE,
        )
        val BACKGROUND_PERMISSION = setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND)
        val HISTORY_PERMISSION = setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY)
        val permissionContract: ActivityResultContract<Set<String>, Set<String>> =
            PermissionController.createRequestPermissionResultContract()
        /**
         * Page size for full reads; findEarliestFirst uses a page size of 1 instead.
         */
        private const val READ_PAGE_SIZE = 1_000
        /**
         * Number of stored rows fetched per page in enqueueRetainedHistory.
         */
        private const val HISTORY_ENQUEUE_PAGE_SIZE = 100
        /**
         * Upper bound on sampleCount when building observation content; a larger or non-positive
         * count makes require throw IllegalArgumentException.
         */
        private const val MAX_SAMPLE_COUNT = 10_000_000

        internal fun backgroundOutcomeFor(error: Exception): HealthIngestOutcome {
            if (error is SecurityException) {
                return HealthIngestOutcome.SKIPPED
            }
            return HealthIngestOutcome.RETRY
        }

        /**
         * Plain mean of the values, with sampleCount set to how many there are. For example, 40.0
         * and 60.0 give 50.0 with sampleCount 2; an empty list gives no row.
         */
        internal fun dailyAverageRow(
            date: LocalDate,
            dataType: String,
            unit: String,
            values: List<Double>,
            capturedAt: String,
        ): HealthDailyEntity? {
            if (values.isEmpty()) return null
            return HealthDailyEntity(
                id = healthDailyId(date.toString(), dataType),
                date = date.toString(),
                dataType = dataType,
                value = values.average(),
                unit = unit,
                sampleCount = values.size,
                capturedAt = capturedAt,
            )
        }

        /**
         * Minutes of the interval that fall inside the boundary, at millisecond precision. For
         * example, 23:00 to 07:00 against a day starting at midnight gives 420.0; no overlap gives
         * 0.0.
         */
        internal fun overlapMinutes(
            start: Instant,
            end: Instant,
            boundaryStart: Instant,
            boundaryEnd: Instant,
        ): Double {
            val overlapStart = maxOf(start, boundaryStart)
            val overlapEnd = minOf(end, boundaryEnd)
            return if (overlapEnd > overlapStart) {
                Duration.between(overlapStart, overlapEnd).toMillis() / 60_000.0
            } else {
                0.0
            }
        }

        /**
         * Clips each interval to the boundary, drops empty ones, sorts by start and merges
         * overlaps. Example: 22:00 to 02:00 and 01:00 to 06:00 on a day starting at 00:00 clip to
         * 00:00 to 02:00 and 01:00 to 06:00, which merge into 00:00 to 06:00, giving 360.0
         * minutes.
         */
        internal fun unionOverlapMinutes(
            intervals: List<Pair<Instant, Instant>>,
            boundaryStart: Instant,
            boundaryEnd: Instant,
        ): Double {
            val clipped = intervals
                .mapNotNull { (start, end) ->
                    val clippedStart = maxOf(start, boundaryStart)
                    val clippedEnd = minOf(end, boundaryEnd)
                    if (clippedEnd > clippedStart) clippedStart to clippedEnd else null
                }
                .sortedBy { it.first }
            if (clipped.isEmpty()) return 0.0

            // Merge overlapping intervals so shared time is counted once.
            var currentStart = clipped.first().first
            var currentEnd = clipped.first().second
            var total = Duration.ZERO
            clipped.drop(1).forEach { (start, end) ->
                if (start <= currentEnd) {
                    if (end > currentEnd) currentEnd = end
                } else {
                    total = total.plus(Duration.between(currentStart, currentEnd))
                    currentStart = start
                    currentEnd = end
                }
            }
            // Adds the last merged run, which the loop never closes.
            total = total.plus(Duration.between(currentStart, currentEnd))
            return total.toMillis() / 60_000.0
        }

        /**
         * The order is fixed as steps, sleep, then the cardiac types, and each cardiac type needs
         * both includeCardiac and its own grant.
         */
        internal fun reconciledDataTypes(
            granted: Set<String>,
            includeCardiac: Boolean,
        ): List<String> = buildList {
            if (READ_STEPS in granted) add(STEPS_DAILY)
            if (READ_SLEEP in granted) add(SLEEP_DAILY)
            if (includeCardiac) {
                if (READ_HRV in granted) add(HRV_DAILY)
                if (READ_SPO2 in granted) add(SPO2_DAILY)
                if (READ_RESTING_HEART_RATE in granted) add(RESTING_HEART_RATE_DAILY)
            }
        }

        /**
         * Every type reconciledDataTypes can produce maps to a group; any other string throws
         * IllegalArgumentException.
         */
        internal fun dataGroup(dataType: String): HealthDataGroup = when (dataType) {
            STEPS_DAILY, SLEEP_DAILY -> HealthDataGroup.CORE
            HRV_DAILY, SPO2_DAILY, RESTING_HEART_RATE_DAILY -> HealthDataGroup.CARDIAC
            else -> throw IllegalArgumentException("Unknown Health Connect data type $dataType")
        }

        /**
         * Compares the stored comma-joined sorted list with the active set, and a null stored
         * value always counts as changed. For example, a stored steps_daily against active steps
         * and sleep is a change.
         */
        internal fun backfillScopeChanged(stored: String?, activeTypes: Set<String>): Boolean =
            stored != activeTypes.sorted().joinToString(",")

        /**
         * Turns any exception except cancellation into a failure entry tagged with the type,
         * marking SecurityException as a permission failure, so the surrounding reads continue.
         */
        internal suspend fun <T> isolatedRead(
            dataType: String,
            read: suspend () -> T,
        ): IsolatedHealthRead<T> = try {
            IsolatedHealthRead(
                dataType = dataType,
                value = read(),
                failure = null,
            )
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops rather than being recorded
            // as a failed read.
            if (error is CancellationException) throw error
            IsolatedHealthRead(
                dataType = dataType,
                value = null,
                failure = HealthReadFailure(
                    dataType = dataType,
                    permissionFailure = error is SecurityException,
                ),
            )
        }

        /**
         * A single ascending request with page size 1, returning the oldest record within the
         * filter or null when there is none.
         */
        internal suspend fun <T : Record> findEarliestFirst(
            client: HealthConnectClient,
            filter: TimeRangeFilter,
            type: KClass<T>,
        ): T? {
            val request = ReadRecordsRequest(
                recordType = type,
                timeRangeFilter = filter,
                ascendingOrder = true,
                pageSize = 1,
            )
            return client.readRecords(request).records.firstOrNull()
        }

        /**
         * Uses the overall boundary and oldest date stored in consent rather than per-group
         * values.
         */
        internal fun collectionDates(
            endDate: LocalDate,
            requestedDays: Long?,
            consent: SourceConsentEntity,
        ): List<LocalDate> = collectionDates(
            endDate,
            requestedDays,
            consent.historyBoundaryDate,
            consent.oldestCollectedDate,
        )

        /**
         * Reads the group's stored boundary and oldest date directly, without the scope-change and
         * extended-history checks collect applies.
         */
        internal fun collectionDatesForGroup(
            endDate: LocalDate,
            requestedDays: Long?,
            consent: SourceConsentEntity,
            group: HealthDataGroup,
        ): List<LocalDate> {
            val historyBoundaryDate = when (group) {
                HealthDataGroup.CORE -> consent.coreHistoryBoundaryDate
                HealthDataGroup.CARDIAC -> consent.cardiacHistoryBoundaryDate
            }
            val oldestCollectedDate = when (group) {
                HealthDataGroup.CORE -> consent.coreOldestCollectedDate
                HealthDataGroup.CARDIAC -> consent.cardiacOldestCollectedDate
            }
            return collectionDates(endDate, requestedDays, historyBoundaryDate, oldestCollectedDate)
        }

        // Without an explicit day count: the newest correction days plus the next
        // backfill chunk older than what was already collected, down to the boundary.
        private fun collectionDates(
            endDate: LocalDate,
            requestedDays: Long?,
            historyBoundaryDate: String?,
            oldestCollectedDate: String?,
        ): List<LocalDate> {
            // An explicit count overrides backfill and returns the last N days ending at endDate,
            // with N clamped to 1..3660. For example, 3 gives endDate, endDate-1 and endDate-2.
            if (requestedDays != null) {
                val days = requestedDays.coerceIn(1, 3660L)
                return (0 until days).map { offset -> endDate.minusDays(offset) }
            }
            val newestCorrectionDates = (0 until CORRECTION_DAYS)
                .map { offset -> endDate.minusDays(offset) }
            // A missing or unparseable boundary falls back to 29 days before endDate.
            val boundaryDate = historyBoundaryDate
                ?.let { boundary -> runCatching { LocalDate.parse(boundary) }.getOrNull() }
                ?: endDate.minusDays(BACKFILL_CHUNK_DAYS - 1)
            // Resumes from the day before the oldest collected date. A missing, unparseable or
            // future oldest date starts at endDate instead.
            val resumeBefore = oldestCollectedDate
                ?.let { oldest ->
                    runCatching { LocalDate.parse(oldest) }.getOrNull()
                }
                ?.minusDays(1)
                .let { cursor ->
                    if (cursor == null || cursor > endDate) endDate else cursor
                }
            // Backfill has already reached the boundary, so only the correction window is read.
            if (resumeBefore < boundaryDate) return newestCorrectionDates
            // Example: with oldest collected E-30 and boundary E-100, resumeBefore is E-31 and
            // earliest is the later of E-100 and E-60, which is E-60. The chunk is then E-31 down
            // to E-60, 30 days, on top of E through E-6.
            val earliest = maxOf(
                boundaryDate,
                resumeBefore.minusDays(BACKFILL_CHUNK_DAYS - 1),
            )
            val extendedDates = generateSequence(resumeBefore) { current ->
                current.minusDays(1).takeIf { it >= earliest }
            }.toList()
            // distinct removes the overlap when the chunk starts inside the correction window, as
            // on a first run with no oldest date.
            return (newestCorrectionDates + extendedDates).distinct()
        }

        /**
         * Deterministic: the same content and replaced id always give the same id, made of the
         * date, the type and a SHA-256 hex digest.
         */
        internal fun stableRecordId(row: HealthDailyEntity, replacesUpstreamRecordId: String? = null): String {
            val content = observationIdentityContent(row, replacesUpstreamRecordId)
            val digest = sha256(content)
            return "daily:${row.date}:${row.dataType}:$digest"
        }

        private fun observationIdentityContent(
            row: HealthDailyEntity,
            replacesUpstreamRecordId: String? = null,
        ): String {
            // The value is encoded by its exact IEEE-754 bits as 16 hex digits, so any change,
            // even in the last bit, changes the content, and 0.0 and -0.0 differ.
            val valueBits = java.lang.Double.doubleToLongBits(row.value)
            val valueHex = java.lang.Long.toHexString(valueBits).padStart(16, '0')
            return buildString {
                append("${row.date}|${row.dataType}|$valueHex|${row.unit}")
                row.sampleCount?.let { sampleCount ->
                    require(sampleCount in 1..MAX_SAMPLE_COUNT) {
                        "sampleCount is outside the aggregate contract"
                    }
                    append("|sampleCount:$sampleCount")
                }
                // nextObservationIdentity builds its fingerprint without a replaced id, so the
                // fingerprint tracks content only, while the record id includes it and changes
                // with each replacement.
                if (replacesUpstreamRecordId != null) {
                    append("|replaces:$replacesUpstreamRecordId")
                }
            }
        }

        /**
         * Delete ids depend only on date, type and the replaced id, so a repeated delete of the
         * same chain yields the same id.
         */
        internal fun stableDeleteRecordId(
            date: String,
            dataType: String,
            replacesUpstreamRecordId: String? = null,
        ): String {
            val content = buildString {
                append("$date|$dataType|deleted")
                if (replacesUpstreamRecordId != null) {
                    append("|replaces:$replacesUpstreamRecordId")
                }
            }
            val digest = sha256(content)
            return "daily-delete:$date:$dataType:$digest"
        }

        /**
         * Without an identity, the upstream id is the delete id of a delete that replaces nothing.
         */
        internal fun aggregateDeleteRecord(
            row: HealthDailyEntity,
            identity: AggregateSyncIdentityEntity? = null,
        ): JSONObject = JSONObject()
            .put("deleted", true)
            .put(
                "upstreamRecordId",
                identity?.latestUpstreamRecordId
                    ?: stableDeleteRecordId(row.date, row.dataType),
            )
            .put("date", row.date)
            .put("capturedAt", row.capturedAt)
            .put("dataType", row.dataType)
            .put("schemaVersion", 2)
            .put("originKind", "local_permission")
            .put("originId", SOURCE_TYPE)
            .also { record ->
                identity?.replacesUpstreamRecordId?.let { id ->
                    record.put("replacesUpstreamRecordId", id)
                }
            }

        /**
         * Builds the next identity for an observed row. A first observation replaces nothing. A
         * changed value replaces the previous latest id, and its new id includes that replaced id.
         * The same value seen again keeps both ids.
         */
        internal fun nextObservationIdentity(
            row: HealthDailyEntity,
            accountScope: String?,
            sourceInstanceKey: String,
            previous: AggregateSyncIdentityEntity?,
            updatedAt: String,
        ): AggregateSyncIdentityEntity {
            val fingerprint = sha256(observationIdentityContent(row))
            val replacesUpstreamRecordId: String?
            val latestUpstreamRecordId: String
            // Unchanged content keeps its upstream id; anything else gets a new id that replaces the last one.
            if (previous != null && !previous.deleted && previous.contentFingerprint == fingerprint) {
                // The replaced id carries over as well, so re-sending unchanged content repeats
                // the same record exactly.
                latestUpstreamRecordId = previous.latestUpstreamRecordId
                replacesUpstreamRecordId = previous.replacesUpstreamRecordId
            } else {
                // A deleted previous identity also lands here, so a reappearing value replaces the
                // delete's upstream id.
                replacesUpstreamRecordId = previous?.latestUpstreamRecordId
                latestUpstreamRecordId = stableRecordId(row, replacesUpstreamRecordId)
            }
            return AggregateSyncIdentityEntity(
                id = aggregateSyncIdentityId(
                    accountScope,
                    sourceInstanceKey,
                    row.date,
                    row.dataType,
                ),
                date = row.date,
                dataType = row.dataType,
                latestUpstreamRecordId = latestUpstreamRecordId,
                replacesUpstreamRecordId = replacesUpstreamRecordId,
                contentFingerprint = fingerprint,
                deleted = false,
                accountScope = accountScope,
                sourceInstanceKey = sourceInstanceKey,
                updatedAt = updatedAt,
            )
        }

        /**
         * Builds the next identity for a delete. An already-deleted previous keeps both ids, so
         * repeated deletes are identical. Otherwise the delete replaces the previous latest id, or
         * replaces nothing when there was no identity. The fingerprint is the literal deleted.
         */
        internal fun nextDeleteIdentity(
            row: HealthDailyEntity,
            accountScope: String?,
            sourceInstanceKey: String,
            previous: AggregateSyncIdentityEntity?,
            updatedAt: String,
        ): AggregateSyncIdentityEntity {
            val replacesUpstreamRecordId: String?
            val latestUpstreamRecordId: String
            if (previous != null && previous.deleted) {
                replacesUpstreamRecordId = previous.replacesUpstreamRecordId
                latestUpstreamRecordId = previous.latestUpstreamRecordId
            } else {
                replacesUpstreamRecordId = previous?.latestUpstreamRecordId
                latestUpstreamRecordId = stableDeleteRecordId(
                    row.date,
                    row.dataType,
                    replacesUpstreamRecordId,
                )
            }
            return AggregateSyncIdentityEntity(
                id = aggregateSyncIdentityId(
                    accountScope,
                    sourceInstanceKey,
                    row.date,
                    row.dataType,
                ),
                date = row.date,
                dataType = row.dataType,
                latestUpstreamRecordId = latestUpstreamRecordId,
                replacesUpstreamRecordId = replacesUpstreamRecordId,
                contentFingerprint = "deleted",
                deleted = true,
                accountScope = accountScope,
                sourceInstanceKey = sourceInstanceKey,
                updatedAt = updatedAt,
            )
        }

        /**
         * True for a first observation, after a delete, or when content changed; an unchanged live
         * identity returns false.
         */
        internal fun needsObservationDelivery(
            previous: AggregateSyncIdentityEntity?,
            next: AggregateSyncIdentityEntity,
        ): Boolean = previous == null ||
            previous.deleted ||
            previous.contentFingerprint != next.contentFingerprint

        /**
         * Lowercase hex with two digits per byte, 64 characters in all.
         */
        private fun sha256(content: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(content.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}

/**
 * Both flags can be true at once; the background path checks hasTransientFailure first.
 */
private data class HealthCollectResult(
    val collectedCount: Int,
    val failures: List<HealthReadFailure>,
) {
    val hasTransientFailure: Boolean get() = failures.any { !it.permissionFailure }
    val hasPermissionFailure: Boolean get() = failures.any { it.permissionFailure }
}

/**
 * Results for one day: rows only for types with data, and successfulDataTypes for every type that
 * did not fail.
 */
private data class DailyHealthRead(
    val rows: List<HealthDailyEntity>,
    val successfulDataTypes: Set<String>,
    val failures: List<HealthReadFailure>,
)

/**
 * Holds only groups that had at least one record; failures name the types whose earliest-record
 * query threw.
 */
private data class BoundaryHealthRead(
    val earliestByGroup: Map<HealthDataGroup, LocalDate?>,
    val failures: List<HealthReadFailure>,
)
