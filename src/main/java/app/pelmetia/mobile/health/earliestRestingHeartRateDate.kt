/*
 * Returns the time of the resting heart rate record that findEarliestFirst picks within the
 * filter, or null when it finds none.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Instant

internal suspend fun earliestRestingHeartRateDate(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
): Instant? {
    return HealthConnectRepository
        .findEarliestFirst(client, filter, RestingHeartRateRecord::class)?.time
}
