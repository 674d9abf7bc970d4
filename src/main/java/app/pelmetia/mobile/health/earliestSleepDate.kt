/*
 * Returns the startTime of the sleep session that findEarliestFirst picks within the filter,
 * because sessions span intervals, or null when none.
 */
package app.pelmetia.mobile.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.time.TimeRangeFilter

import java.time.Instant

internal suspend fun earliestSleepDate(
    client: HealthConnectClient,
    filter: TimeRangeFilter,
): Instant? {
    return HealthConnectRepository
        .findEarliestFirst(client, filter, SleepSessionRecord::class)?.startTime
}
