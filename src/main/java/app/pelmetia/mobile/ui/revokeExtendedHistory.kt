package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity

/**
 * Only extendedHistory changes; other fields are written back as passed.
 */
suspend fun revokeExtendedHistory(dao: MoodDao, health: SourceConsentEntity) = dao.upsertSourceConsent(health.copy(extendedHistory = false))
