/*
 * Suspend action that, when an account scope is set, first calls retryQuarantinedAggregateSync for
 * it and then enqueues outbox work; with a null scope only the enqueue runs.
 */
package app.pelmetia.mobile.ui

import android.content.Context

import app.pelmetia.mobile.background.BackgroundScheduler
import app.pelmetia.mobile.data.MoodDao

import kotlinx.coroutines.CoroutineScope

internal class RetryAggregateSyncAndEnqueue(
    private val activeAccountScope: String?,
    private val context: Context,
    private val dao: MoodDao,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (activeAccountScope != null) dao.retryQuarantinedAggregateSync(activeAccountScope)
        BackgroundScheduler.enqueueOutbox(context)
    }
}
