/*
 * Stores a copy of the consent with useForLocalInsights inverted, for example true becomes false.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity

suspend fun toggleUseForLocalInsights(dao: MoodDao, health: SourceConsentEntity) = dao.upsertSourceConsent(health.copy(useForLocalInsights = !health.useForLocalInsights))
