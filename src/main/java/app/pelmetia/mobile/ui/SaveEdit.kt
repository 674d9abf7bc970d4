/*
 * Applies a new state, confidence and note through MoodLogMutations.edit. It writes the result
 * with an UPSERT sync payload in one DAO call, asks BackgroundScheduler to run the outbox, then
 * clears the editing state.
 */
package app.pelmetia.mobile.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.MoodLogMutations
import app.pelmetia.mobile.data.MoodSyncOperation
import app.pelmetia.mobile.data.moodSyncPayload

suspend fun saveEdit(entry: MoodEntryEntity, state: String, confidence: Int, note: String, dao: MoodDao, deviceId: String, accountScope: String?, context: Context, editing: MutableState<MoodEntryEntity?>) {
    val updated = MoodLogMutations.edit(entry, state, confidence, note)
    dao.replaceMoodAndEnqueue(updated, moodSyncPayload(updated, deviceId, operation = MoodSyncOperation.UPSERT), accountScope)
    BackgroundScheduler.enqueueOutbox(context)
    // Reached only if the DAO call returns, so a failed save keeps the entry open for editing.
    editing.value = null
}
