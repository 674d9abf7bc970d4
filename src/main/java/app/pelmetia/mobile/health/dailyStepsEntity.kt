package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter

import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.data.healthDailyId

import java.time.LocalDate

internal suspend fun dailyStepsEntity(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
    date: LocalDate,
    capturedAt: String,
): HealthDailyEntity? {
    // A missing aggregate means no step data in the range, so no row is produced.
    val positive = client.aggregate(
        AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), filter)
    )[StepsRecord.COUNT_TOTAL] ?: return null

    // The total is clamped to 0..500,000, so 612,000 is stored as 500,000. The id is built from
    // the same date and metric key.
    return HealthDailyEntity(
        id = healthDailyId(date.toString(), "steps_daily"),
        date = date.toString(),
        dataType = "steps_daily",
        value = positive.coerceIn(0, 500_000).toDouble(),
        unit = "count",
        capturedAt = capturedAt
    )
}
