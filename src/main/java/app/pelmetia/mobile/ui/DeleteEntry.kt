/*
 * Deletes a mood entry: MoodLogMutations.delete builds the deleted form, which is written with a
 * DELETE sync payload, then outbox work is scheduled and the pending-delete state is cleared.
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

suspend fun deleteEntry(entry: MoodEntryEntity, dao: MoodDao, deviceId: String, accountScope: String?, context: Context, deleting: MutableState<MoodEntryEntity?>) {
    val deleted = MoodLogMutations.delete(entry)
    // The row replacement and the sync payload go through one DAO call, scoped by accountScope.
    dao.replaceMoodAndEnqueue(deleted, moodSyncPayload(deleted, deviceId, operation = MoodSyncOperation.DELETE), accountScope)
    BackgroundScheduler.enqueueOutbox(context)
    // Runs only after the writes return, so a throwing DAO call leaves the entry pending.
    deleting.value = null
}
