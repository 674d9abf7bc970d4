/*
 * Stores a copy of the consent with backgroundCollection set true, other fields unchanged.
 */
package app.pelmetia.mobile.ui

import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.SourceConsentEntity

suspend fun grantBackgroundCollection(dao: MoodDao, health: SourceConsentEntity) = dao.upsertSourceConsent(health.copy(backgroundCollection = true))
