package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity

suspend fun revokeHealthConsent(dao: MoodDao, health: SourceConsentEntity) {
    // Only collectLocally changes; the other consent fields keep the values passed in.
    dao.upsertSourceConsent(
        health.copy(
            collectLocally = false
        )
    )
}
