package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.time.TimeRangeFilter

import app.pelmetia.mobile.data.HealthDailyEntity

import java.time.LocalDate

internal suspend fun HealthConnectRepository.hrvDailyEntity(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
    date: LocalDate,
    capturedAt: String,
): HealthDailyEntity? {
    // Non-finite readings and values outside 0..500 ms are dropped, not clamped; 620.0 is
    // discarded.
    val rows = readAllRecords(client, HeartRateVariabilityRmssdRecord::class, filter)
        .map { record -> record.heartRateVariabilityMillis }
        .filter { it.isFinite() && it in 0.0..500.0 }
    // Rows may be empty when every reading was filtered out.
    return HealthConnectRepository.dailyAverageRow(date, "hrv_ms_daily_avg", "ms", rows, capturedAt)
}
