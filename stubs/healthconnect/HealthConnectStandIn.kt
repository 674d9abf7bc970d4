/*
 * Stand-in for the device's Health Connect (the platform service android.health.connect.HealthConnectManager
 * that connect-client 1.1.0 calls on SDK 34 and later), used by the tests and by the README's start under
 * Robolectric SDK 35. It holds the records a run or test puts in and answers the client library: reads
 * (time range, order, page tokens), aggregates, granted permissions (the package's permission state),
 * feature status and the permission request. The service calls land in ShadowHealthConnectManager, the
 * feature status in ShadowSdkExtensions; both are registered as Robolectric shadows.
 */
package stubs.healthconnect

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthPermissions
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.HeartRateVariabilityRmssdRecord
import android.health.connect.datatypes.InstantRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.OxygenSaturationRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.RestingHeartRateRecord
import android.health.connect.datatypes.SleepSessionRecord
import android.health.connect.datatypes.StepsRecord
import android.health.connect.internal.datatypes.utils.RecordMapper
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper
import android.os.Process
import androidx.health.connect.client.impl.platform.records.toPlatformRecord
import androidx.health.connect.client.permission.HealthPermission
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import kotlin.math.roundToLong
import kotlin.reflect.KClass
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import androidx.health.connect.client.records.Record as SdkRecord

object HealthConnectStandIn {
    /** Context.HEALTHCONNECT_SERVICE. */
    const val SERVICE = "healthconnect"

    /** SDK 34 extension level reported while the features are on; 13 brings background and history reads. */
    const val FEATURE_EXTENSION_LEVEL = 13

    /** Without the history permission, reads stop this many days before the first permission grant. */
    const val HISTORY_DAYS = 30L

    private const val PERMISSION_PREFIX = "android.permission.health."

    // One Health Connect per test: the state belongs to the Application Robolectric made for the test.
    private class State {
        val records = mutableListOf<Record>()
        val granted = linkedSetOf<String>()
        val failures = mutableMapOf<String, Int>() // by read permission
        var firstGrantAt: Instant? = null
        var extensionLevel = 0
    }

    private var owner: Any? = null
    private var current = State()

    private fun state(): State {
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) {
            owner = app
            current = State()
        }
        return current
    }

    /**
     * Makes Health Connect available (getSdkStatus answers SDK_AVAILABLE), empty, with no health
     * permission granted, and with the background/history features on or off. Call it before the
     * app's HealthConnectRepository is built (it reads availability and features once).
     */
    @Synchronized
    fun install(features: Boolean = true) {
        ShadowServiceManager.addBinderService(
            SERVICE,
            IHealthConnectService::class.java,
            ReflectionHelpers.createNullProxy(IHealthConnectService::class.java),
        )
        ShadowServiceManager.setServiceAvailability(SERVICE, true)
        owner = null
        setFeatures(features)
        val app = RuntimeEnvironment.getApplication()
        val requested = app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions.orEmpty()
        revoke(*requested.filter { it.startsWith(PERMISSION_PREFIX) }.toTypedArray())
    }

    /**
     * Health Connect absent from the device (getSdkStatus answers SDK_UNAVAILABLE). The service
     * registration outlives a test in Robolectric's sandbox, so a test that needs Health Connect
     * absent after others installed it calls this (before the repository is built).
     */
    fun uninstall() {
        ShadowServiceManager.setServiceAvailability(SERVICE, false)
    }

    /** Background read and history read features on (extension level 13) or off (0). */
    @Synchronized
    fun setFeatures(available: Boolean) {
        state().extensionLevel = if (available) FEATURE_EXTENSION_LEVEL else 0
    }

    @Synchronized
    internal fun extensionLevel(): Int = state().extensionLevel

    /** Stores records as another app would write them; a record without an id gets one. */
    @Synchronized
    fun put(vararg records: SdkRecord) {
        records.forEach { record ->
            val platform = record.toPlatformRecord()
            if (platform.metadata.id.isNullOrEmpty()) platform.metadata.setId(UUID.randomUUID().toString())
            state().records += platform
        }
    }

    /** Removes every stored record of that type (e.g. the user deleted the data). */
    @Synchronized
    fun clear(type: KClass<out SdkRecord>) {
        state().records.removeAll { readPermission(it.javaClass) == HealthPermission.getReadPermission(type) }
    }

    /**
     * Grants health permissions the manifest requests, as the Health Connect UI would: in the
     * package's permission state (what getGrantedPermissions reads) and in the process grant state
     * (what checkSelfPermission reads).
     */
    @Synchronized
    fun grant(vararg permissions: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*permissions)
        permissions.forEach { app.packageManager.grantRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        val state = state()
        state.granted += permissions
        if (state.firstGrantAt == null && permissions.isNotEmpty()) state.firstGrantAt = Instant.now()
    }

    @Synchronized
    fun revoke(vararg permissions: String) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(*permissions)
        permissions.forEach { app.packageManager.revokeRuntimePermission(app.packageName, it, Process.myUserHandle()) }
        state().granted -= permissions.toSet()
    }

    /**
     * Reads and aggregates of that type fail with this HealthConnectException error code until
     * [recover] (ERROR_IO and ERROR_REMOTE reach the app as transient IOException/RemoteException).
     */
    @Synchronized
    fun failReads(type: KClass<out SdkRecord>, errorCode: Int = HealthConnectException.ERROR_IO) {
        state().failures[HealthPermission.getReadPermission(type)] = errorCode
    }

    @Synchronized
    fun recover() {
        state().failures.clear()
    }

    /**
     * Answers the permission request the activity launched through
     * PermissionController.createRequestPermissionResultContract() (on SDK 34+ a runtime permission
     * request): the user allows [allow] (null: everything asked), the rest is denied. The result goes
     * back as the platform sends it, as the result of the permission request activity (which also
     * ends the activity's current request), and reaches the launcher's callback as a set of the
     * granted permissions. Returns what was granted.
     */
    fun answerPermissionRequest(activity: Activity, allow: Set<String>? = null): Set<String> {
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission
            ?: error("No permission request was launched")
        val launched = shadow.nextStartedActivityForResult
            ?.takeIf { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
            ?: error("No permission request is waiting for an answer")
        val asked = request.requestedPermissions
        val allowed = asked.filter { allow == null || it in allow }
        grant(*allowed.toTypedArray())
        val results = asked.map {
            if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
        shadow.receiveResult(launched.intent, Activity.RESULT_OK, answer)
        return allowed.toSet()
    }

    @Synchronized
    internal fun <T : Record> read(request: ReadRecordsRequestUsingFilters<T>): ReadRecordsResponse<T> {
        checkRead(request.recordType)
        val ascending: Boolean
        val offset: Int
        if (request.pageToken == -1L) {
            ascending = request.isAscending
            offset = 0
        } else {
            // Page token = offset * 2 + (1 when ascending): a token carries the order it was made for.
            ascending = request.pageToken % 2 == 1L
            offset = (request.pageToken / 2).toInt()
        }
        val matching = visible(request.recordType)
            .filter { inRange(it, request.timeRangeFilter!!) }
            .sortedBy(::timeOf)
            .let { if (ascending) it else it.asReversed() }
        @Suppress("UNCHECKED_CAST")
        val page = matching.drop(offset).take(request.pageSize) as List<T>
        val next = offset + page.size
        val token = if (next < matching.size) next * 2L + (if (ascending) 1 else 0) else -1L
        return ReadRecordsResponse(page, token)
    }

    @Synchronized
    internal fun aggregate(request: AggregateRecordsRequest<Any>): AggregateRecordsResponse<Any> {
        val results = mutableMapOf<Int, AggregateResult<*>>()
        request.aggregationTypes.forEach { type ->
            val classes = type.applicableRecordTypeIds.map { RecordMapper.getInstance().recordIdToExternalRecordClassMap.getValue(it) }
            classes.forEach(::checkRead)
            // Interval records count with the share of their time inside the range (for sums).
            val shares = classes.flatMap(::visible).mapNotNull { record ->
                share(record, request.timeRangeFilter!!).takeIf { it > 0.0 }?.let { record to it }
            }
            if (shares.isEmpty()) return@forEach
            val values = shares.map { (record, _) -> valueOf(record) }
            val value = when (type.aggregateOperationType) {
                AggregationType.SUM -> shares.sumOf { (record, share) -> valueOf(record) * share }
                AggregationType.AVG -> values.average()
                AggregationType.MIN -> values.min()
                AggregationType.MAX -> values.max()
                else -> values.size.toDouble()
            }
            val result: Any = when (type.aggregateResultClass) {
                java.lang.Long::class.java -> value.roundToLong()
                java.lang.Double::class.java -> value
                else -> throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "Not in the stand-in")
            }
            results[type.aggregationTypeIdentifier] = AggregateResult(result)
                .setZoneOffset(offsetOf(shares.first().first))
                .setDataOrigins(shares.map { it.first.metadata.dataOrigin.packageName.orEmpty() }.distinct())
        }
        return AggregateRecordsResponse(results)
    }

    // The platform's own mapping: record type -> permission category -> read permission.
    private fun readPermission(type: Class<out Record>): String = HealthPermissions.getHealthReadPermission(
        RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(RecordMapper.getInstance().getRecordType(type)),
    )

    private fun checkRead(type: Class<out Record>) {
        val state = state()
        val permission = readPermission(type)
        state.failures[permission]?.let { throw HealthConnectException(it, "Health Connect could not read ${type.simpleName}") }
        if (permission !in state.granted) {
            throw HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't have $permission")
        }
    }

    // Records of the type the app may see: older ones than HISTORY_DAYS before the first grant need the history permission.
    private fun visible(type: Class<out Record>): List<Record> {
        val state = state()
        val limit = state.firstGrantAt
            ?.takeIf { HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY !in state.granted }
            ?.minus(Duration.ofDays(HISTORY_DAYS))
        return state.records.filter { type.isInstance(it) && (limit == null || timeOf(it) >= limit) }
    }

    private fun timeOf(record: Record): Instant =
        if (record is IntervalRecord) record.startTime else (record as InstantRecord).time

    private fun offsetOf(record: Record): ZoneOffset =
        if (record is IntervalRecord) record.startZoneOffset else (record as InstantRecord).zoneOffset

    private fun bounds(record: Record, filter: TimeRangeFilter): Pair<Instant, Instant> = when (filter) {
        is TimeInstantRangeFilter -> filter.startTime!! to filter.endTime!!
        is LocalTimeRangeFilter -> filter.startTime!!.toInstant(offsetOf(record)) to filter.endTime!!.toInstant(offsetOf(record))
        else -> throw HealthConnectException(HealthConnectException.ERROR_INVALID_ARGUMENT, "Unknown time range")
    }

    // Reads take a record when its (start) time lies in [start, end), as the platform does.
    private fun inRange(record: Record, filter: TimeRangeFilter): Boolean {
        val (start, end) = bounds(record, filter)
        return timeOf(record) >= start && timeOf(record) < end
    }

    private fun share(record: Record, filter: TimeRangeFilter): Double {
        if (record !is IntervalRecord || record.endTime <= record.startTime) return if (inRange(record, filter)) 1.0 else 0.0
        val (start, end) = bounds(record, filter)
        val overlap = Duration.between(maxOf(start, record.startTime), minOf(end, record.endTime)).toMillis()
        return overlap.coerceAtLeast(0) / Duration.between(record.startTime, record.endTime).toMillis().toDouble()
    }

    private fun valueOf(record: Record): Double = when (record) {
        is StepsRecord -> record.count.toDouble()
        is SleepSessionRecord -> Duration.between(record.startTime, record.endTime).toMillis().toDouble()
        is RestingHeartRateRecord -> record.beatsPerMinute.toDouble()
        is HeartRateVariabilityRmssdRecord -> record.heartRateVariabilityMillis
        is OxygenSaturationRecord -> record.percentage.value
        else -> throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "Not in the stand-in")
    }

}
