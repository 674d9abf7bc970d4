/*
 * Reads every resting heart rate record in the given time range, keeps the readings that fall in
 * range as doubles, and turns them into one daily health row for the date. The row is tagged with
 * the resting heart rate daily key, the bpm unit and the capture time.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.time.TimeRangeFilter
import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.MAX_RESTING_HEART_RATE
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.MIN_RESTING_HEART_RATE
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.RESTING_HEART_RATE_DAILY
import java.time.LocalDate

suspend fun restingHeartRateDailyRead(
    date: LocalDate,
    repository: HealthConnectRepository,
    client: HealthConnectClient,
    filter: TimeRangeFilter,
    capturedAt: String,
): HealthDailyEntity? {
    val records = repository.readAllRecords(client, RestingHeartRateRecord::class, filter)
    // Keep only plausible resting heart rates.
    val values = records.map { it.beatsPerMinute.toDouble() }.filter { it in MIN_RESTING_HEART_RATE..MAX_RESTING_HEART_RATE }
    // The range check is inclusive, so a reading exactly at either bound is kept. The nullable row
    // comes straight from dailyAverageRow.
    return HealthConnectRepository.dailyAverageRow(
        date,
        RESTING_HEART_RATE_DAILY,
        "bpm",
        values,
        capturedAt,
    )
}
