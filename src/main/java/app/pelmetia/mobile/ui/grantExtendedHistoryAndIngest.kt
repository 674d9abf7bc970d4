/*
 * Stores the consent with extendedHistory set true, then calls ingest on the repository.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.health.HealthConnectRepository

suspend fun grantExtendedHistoryAndIngest(dao: MoodDao, health: SourceConsentEntity, repository: HealthConnectRepository) {
    dao.upsertSourceConsent(health.copy(extendedHistory = true))
    // Runs only after the consent write has returned, because the suspending calls run in
    // sequence.
    repository.ingest()
}
