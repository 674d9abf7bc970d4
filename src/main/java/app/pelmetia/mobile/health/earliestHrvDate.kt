/*
 * Returns the time of the heart rate variability record that findEarliestFirst picks within the
 * filter, or null when it finds none.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Instant

internal suspend fun earliestHrvDate(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
): Instant? {
    return HealthConnectRepository
        .findEarliestFirst(client, filter, HeartRateVariabilityRmssdRecord::class)?.time
}
