/*
 * Builds one daily steps row for a date by asking Health Connect to aggregate the step total over
 * the given time range. It returns null when the aggregate carries no total.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter

import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.data.healthDailyId
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.MAX_STEPS_DAILY
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.STEPS_DAILY

import java.time.LocalDate

internal suspend fun dailyStepsEntity(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
    date: LocalDate,
    capturedAt: String,
): HealthDailyEntity? {
    // A missing COUNT_TOTAL ends the function with null, so no row is produced instead of a
    // zero-step row.
    val totalSteps = client.aggregate(
        AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), filter)
    )[StepsRecord.COUNT_TOTAL] ?: return null

    // The id comes from the date string and the type, so one date always maps to one id. A total
    // above MAX_STEPS_DAILY is stored as MAX_STEPS_DAILY.
    return HealthDailyEntity(
        id = healthDailyId(date.toString(), STEPS_DAILY),
        date = date.toString(),
        dataType = STEPS_DAILY,
        value = totalSteps.coerceIn(0, MAX_STEPS_DAILY).toDouble(),
        unit = "count",
        capturedAt = capturedAt
    )
}
