/*
 * Reads oxygen saturation records in the given time range, keeps the finite percentages that fall
 * in range, and passes them to dailyAverageRow. That builds the date's daily row with the SpO2
 * daily key, the percent unit and the capture time.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.time.TimeRangeFilter
import app.pelmetia.mobile.data.HealthDailyEntity
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.MAX_SPO2_PERCENT
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.MIN_SPO2_PERCENT
import app.pelmetia.mobile.health.HealthConnectRepository.Companion.SPO2_DAILY
import java.time.LocalDate

suspend fun spo2DailyRead(
    date: LocalDate,
    repository: HealthConnectRepository,
    client: HealthConnectClient,
    filter: TimeRangeFilter,
    capturedAt: String,
): HealthDailyEntity? {
    val records = repository.readAllRecords(client, OxygenSaturationRecord::class, filter)
    // Keep only finite percentages within 0..100.
    val values = records.map { it.percentage.value }.filter { it.isFinite() && it in MIN_SPO2_PERCENT..MAX_SPO2_PERCENT }
    // Values stay on the percentage scale read from each record, and the nullable row is returned
    // to the caller unchanged.
    return HealthConnectRepository.dailyAverageRow(
        date,
        SPO2_DAILY,
        "percent",
        values,
        capturedAt,
    )
}
