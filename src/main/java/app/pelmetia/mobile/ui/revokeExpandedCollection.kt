package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity

suspend fun revokeExpandedCollection(dao: MoodDao, health: SourceConsentEntity) {
    // Clears only expandedCollection; every other consent field is written back unchanged.
    dao.upsertSourceConsent(health.copy(expandedCollection = false))
}
