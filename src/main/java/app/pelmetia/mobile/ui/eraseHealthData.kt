package app.pelmetia.mobile.ui

import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.PelmeTiaApplication
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity

suspend fun eraseHealthData(
    dao: MoodDao,
    app: PelmeTiaApplication,
    health: SourceConsentEntity,
    confirmHealthErase: MutableState<Boolean>
) {
    dao.deleteHealthDaily()
    // Only queued entries of kind "aggregate_v2" are dropped; other pending kinds remain.
    dao.deletePendingByKind("aggregate_v2")
    val lowerDeviceId = app.stableDeviceId().lowercase()
    // The device id is lowercased, so "AB12" gives the key "health_connect:android:ab12".
    val sourceInstanceKey = "health_connect:android:$lowerDeviceId"
    dao.deleteAggregateSyncIdentitiesForSource(sourceInstanceKey)
    // Every field except the first and the last is reset to false/null.
    dao.upsertSourceConsent(
        health.copy(
            health.sourceType,
            false, false, false, false, false, false,
            null, null, null, null, null,
            false, false,
            null, null, null, null,
            false, false, false, false,
            null, null
        )
    )
    // Reached only if every delete and the consent reset finish without throwing.
    confirmHealthErase.value = false
}
