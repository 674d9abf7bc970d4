/*
 * Saves a new mood entry and its sync payload, tagged with the device id, through the DAO under
 * the account scope, then enqueues the outbox.
 */
package app.pelmetia.mobile.ui

import android.content.Context
import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.moodSyncPayload

internal suspend fun todayMoodSave(
    state: String,
    dao: MoodDao,
    deviceId: String,
    accountScope: String?,
    context: Context,
) {
    val entry = MoodEntryEntity(state = state)
    val payload = moodSyncPayload(entry, deviceId)
    dao.saveAndEnqueue(entry, payload, accountScope)
    // Enqueued after the save, so the payload is already stored when the outbox is enqueued.
    BackgroundScheduler.enqueueOutbox(context)
}
