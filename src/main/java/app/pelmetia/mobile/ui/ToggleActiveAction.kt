/*
 * Callback that launches a coroutine to flip an entry's active flag, store the change with its
 * sync payload, then schedule outbox delivery.
 */
package app.pelmetia.mobile.ui

import android.content.Context
import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.MoodDao
import app.pelmetia.mobile.data.MoodEntryEntity
import app.pelmetia.mobile.data.MoodLogMutations
import app.pelmetia.mobile.data.moodSyncPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ToggleActiveAction(private val scope: CoroutineScope, private val entry: MoodEntryEntity, private val dao: MoodDao, private val deviceId: String, private val accountScope: String?, private val context: Context) : () -> Unit {
    /**
     * The flag is negated from the captured entry, and moodSyncPayload gets no operation argument,
     * so its default applies.
     */
    override fun invoke() { scope.launch { val updated = MoodLogMutations.setActive(entry, !entry.active); dao.replaceMoodAndEnqueue(updated, moodSyncPayload(updated, deviceId), accountScope); BackgroundScheduler.enqueueOutbox(context) } }
}
