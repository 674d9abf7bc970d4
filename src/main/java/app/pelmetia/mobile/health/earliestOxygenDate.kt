/*
 * Returns the time of the oxygen saturation record that findEarliestFirst picks within the filter,
 * or null when it finds none.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Instant

internal suspend fun earliestOxygenDate(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
): Instant? {
    return HealthConnectRepository
        .findEarliestFirst(client, filter, OxygenSaturationRecord::class)?.time
}
