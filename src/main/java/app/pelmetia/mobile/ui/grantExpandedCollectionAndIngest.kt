/*
 * Saves the health consent with expandedCollection set to true, then starts ingest through the
 * repository.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity
import app.pelmetia.mobile.health.HealthConnectRepository

suspend fun grantExpandedCollectionAndIngest(
    dao: MoodDao,
    health: SourceConsentEntity,
    healthRepository: HealthConnectRepository
) {
    // Only expandedCollection changes; other fields keep the values passed in.
    dao.upsertSourceConsent(
        health.copy(
            expandedCollection = true
        )
    )
    healthRepository.ingest()
}
