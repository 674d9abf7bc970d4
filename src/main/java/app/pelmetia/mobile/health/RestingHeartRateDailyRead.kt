package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.time.TimeRangeFilter
import app.pelmetia.mobile.data.HealthDailyEntity
import java.time.LocalDate

/**
 * Same flow as SpO2: read every record in the window, filter, then build one daily average row.
 */
suspend fun restingHeartRateDailyRead(
    date: LocalDate,
    repository: HealthConnectRepository,
    client: HealthConnectClient,
    filter: TimeRangeFilter,
    capturedAt: String,
): HealthDailyEntity? {
    val records = repository.readAllRecords(client, RestingHeartRateRecord::class, filter)
    // Keep only plausible resting heart rates.
    val values = records.map { it.beatsPerMinute.toDouble() }.filter { it in 20.0..250.0 }
    return HealthConnectRepository.dailyAverageRow(
        date,
        "hr_resting_daily_avg",
        "bpm",
        values,
        capturedAt,
    )
}
