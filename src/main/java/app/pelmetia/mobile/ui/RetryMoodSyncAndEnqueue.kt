/*
 * Suspend action that calls retryQuarantinedMoodSync with no account scope and, only after that
 * returns, enqueues outbox work; the scope argument is unused.
 */
package app.pelmetia.mobile.ui

import android.content.Context

import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.MoodDao

import kotlinx.coroutines.CoroutineScope

internal class RetryMoodSyncAndEnqueue(
    private val dao: MoodDao,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        dao.retryQuarantinedMoodSync()
        BackgroundScheduler.enqueueOutbox(context)
    }
}
