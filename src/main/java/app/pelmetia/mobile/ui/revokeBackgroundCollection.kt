package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity

suspend fun revokeBackgroundCollection(dao: MoodDao, health: SourceConsentEntity) {
    // Clears only backgroundCollection; other fields are written back as passed in.
    dao.upsertSourceConsent(
        health.copy(
            backgroundCollection = false
        )
    )
}
