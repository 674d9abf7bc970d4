/*
 * Uploads queued outbox entries for the signed-in account in the background, one page at a time,
 * and acknowledges each entry once it is delivered. The job ends with success and sends nothing
 * when there is no token, no account scope or sync preference, or sync is turned off. On a send
 * failure, the error status picks the outcome. Authentication errors end the job with failure.
 * Retryable errors record the failure and ask for a retry, unless the entry has run out of
 * attempts and is quarantined. Rejected entries are quarantined and the loop moves on.
 */
package app.pelmetia.mobile.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pelmetia.mobile.PelmeTiaApplication
import app.pelmetia.mobile.account.MobileApiException
import app.pelmetia.mobile.data.accountScopeForToken
import java.time.Instant

class OutboxWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val app = applicationContext as PelmeTiaApplication
        // Returning success here means WorkManager does not reschedule this work just because the
        // user is signed out.
        val token = app.tokenStore.load() ?: return Result.success()
        val account = accountScopeForToken(token) ?: return Result.success()
        val dao = app.database.moodDao()
        val preference = dao.accountSyncPreference(account) ?: return Result.success()
        if (!preference.syncEnabled) return Result.success()
        val consent = dao.sourceConsent("health_connect")
        // Aggregate kinds count only when a Health Connect consent row exists and enables
        // aggregates. A missing row counts as false.
        val kinds = eligibleOutboxKinds(consent?.syncAggregates == true)

        // Drain the outbox page by page until nothing is left pending.
        while (true) {
            // Each pass either returns early or acknowledges or quarantines every item it fetched.
            val pending = dao.pendingForAccountKinds(account, kinds, OUTBOX_PAGE_SIZE)
            if (pending.isEmpty()) return Result.success()
            for (item in pending) {
                try {
                    app.mobileApi.sendPending(token, item.kind, item.payload)
                    dao.acknowledgePendingDelivery(item.id)
                } catch (error: MobileApiException) {
                    val now = Instant.now().toString()
                    when (outboxFailureDisposition(error.status)) {
                        OutboxFailureDisposition.AUTHENTICATION -> {
                            dao.recordPendingFailure(item.id, "authentication_required", now)
                            return Result.failure()
                        }
                        OutboxFailureDisposition.RETRY -> {
                            val reason = if (error.status == 429) "rate_limited" else "server_unavailable"
                            // The failure just caught counts as an attempt, so an item with 2
                            // recorded attempts is judged as its third.
                            when (outboxExhaustionDisposition(item.kind, item.attempts + 1)) {
                                OutboxExhaustionDisposition.RETRY -> {
                                    dao.recordPendingFailure(item.id, reason, now)
                                    // Returning here leaves the rest of the page unsent until the
                                    // next run.
                                    return Result.retry()
                                }
                                OutboxExhaustionDisposition.QUARANTINE -> dao.quarantinePending(item.id, "retry_exhausted", now)
                            }
                        }
                        // Quarantine does not return, so the loop goes on to the next item.
                        OutboxFailureDisposition.QUARANTINE -> dao.quarantinePending(item.id, "server_rejected", now)
                    }
                } catch (error: Exception) {
                    val now = Instant.now().toString()
                    when (outboxExhaustionDisposition(item.kind, item.attempts + 1)) {
                        OutboxExhaustionDisposition.RETRY -> {
                            dao.recordPendingFailure(item.id, "network_failed", now)
                            return Result.retry()
                        }
                        OutboxExhaustionDisposition.QUARANTINE -> dao.quarantinePending(item.id, "retry_exhausted", now)
                    }
                }
            }
        }
    }

    private companion object {
        const val OUTBOX_PAGE_SIZE = 100
    }
}
