/*
 * Returns the startTime of the steps record that findEarliestFirst picks within the filter,
 * because steps records span intervals, or null otherwise.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Instant

internal suspend fun earliestStepsDate(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
): Instant? {
    return HealthConnectRepository
        .findEarliestFirst(client, filter, StepsRecord::class)?.startTime
}
