/*
 * Reads every RMSSD record in the range and keeps the plausible readings. It then passes them to
 * dailyAverageRow to build the day's HRV row in milliseconds.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.time.TimeRangeFilter

import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.HRV_DAILY
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.MAX_HRV_MS
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.MIN_HRV_MS

import java.time.LocalDate

internal suspend fun HealthConnectRepository.hrvDailyEntity(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
    date: LocalDate,
    capturedAt: String,
): HealthDailyEntity? {
    // isFinite drops NaN and infinite readings. The range check is inclusive, so a reading exactly
    // at MIN_HRV_MS or MAX_HRV_MS is kept.
    val values = readAllRecords(client, HeartRateVariabilityRmssdRecord::class, filter)
        .map { record -> record.heartRateVariabilityMillis }
        .filter { it.isFinite() && it in MIN_HRV_MS..MAX_HRV_MS }
    // Values may be empty when every reading was filtered out.
    return HealthConnectRepository.dailyAverageRow(date, HRV_DAILY, "ms", values, capturedAt)
}
