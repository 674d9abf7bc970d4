/*
 * After a Health Connect permission request returns, refreshes the granted permissions and checks
 * the pending request's kind. If that kind is now granted, it turns on the matching consent flag
 * on the health source and, for every kind but BACKGROUND, calls ingest. It then clears the
 * pending request and enqueues the outbox.
 */
package app.pelmetia.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.health.HealthConnectRepository

@Suppress("LongParameterList")
internal suspend fun settingsPermissionSync(
    healthRepository: HealthConnectRepository,
    dao: MoodDao,
    health: SourceConsentEntity,
    context: Context,
    pendingHealthPermissionRequest: MutableState<HealthPermissionRequest?>,
) {
    // Refresh before reading state so the checks below use the permissions as they are after the
    // request.
    healthRepository.refreshPermissions()
    val refreshed = healthRepository.state.value
    when (pendingHealthPermissionRequest.value) {
        HealthPermissionRequest.CORE ->
            if (refreshed.hasAnyCorePermission) {
                dao.upsertSourceConsent(health.copy(collectLocally = true))
                healthRepository.ingest()
            }
        HealthPermissionRequest.CARDIAC ->
            if (refreshed.hasAnyCardiacPermission) {
                dao.upsertSourceConsent(health.copy(expandedCollection = true))
                healthRepository.ingest()
            }
        // A background grant only sets the consent flag and, unlike the other three cases, starts
        // no ingest here.
        HealthPermissionRequest.BACKGROUND ->
            if (refreshed.hasBackgroundPermission) {
                dao.upsertSourceConsent(health.copy(backgroundCollection = true))
            }
        HealthPermissionRequest.HISTORY ->
            if (refreshed.hasHistoryPermission) {
                dao.upsertSourceConsent(health.copy(extendedHistory = true))
                healthRepository.ingest()
            }
        null -> Unit
    }
    // Cleared whether or not the permission was granted, so a later call won't handle the same
    // request again.
    pendingHealthPermissionRequest.value = null
    BackgroundScheduler.enqueueOutbox(context)
}
