/*
 * Flips the syncAggregates consent and stores it. Turning it off deletes pending "aggregate_v2"
 * entries. Turning it on may ingest, then always enqueues outbox work.
 */
package app.pelmetia.mobile.ui

import android.content.Context

import androidx.compose.runtime.State

import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.health.HealthConnectRepository
import app.pelmetia.mobile.health.HealthConnectState

suspend fun toggleSyncAggregates(
    health: SourceConsentEntity,
    dao: MoodDao,
    repository: HealthConnectRepository,
    context: Context,
    healthState: State<HealthConnectState>,
) {
    // The new value is the inverse of the stored one: false becomes true.
    val enabled = !health.syncAggregates
    dao.upsertSourceConsent(health.copy(syncAggregates = enabled))
    if (!enabled) {
        // Drop aggregates still waiting to be sent once syncing is turned off
        dao.deletePendingByKind("aggregate_v2")
    } else {
        // Ingest needs both local collection and at least one core permission; the State is read
        // once, at call time.
        if (health.collectLocally && healthState.value.hasAnyCorePermission) {
            repository.ingest()
        }
        BackgroundScheduler.enqueueOutbox(context)
    }
}
