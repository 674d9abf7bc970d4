/*
 * Runs a background health ingest only when local collection consent for the health_connect source
 * is on. When new data is collected, it schedules outbox delivery; a skipped ingest succeeds
 * quietly, and a retry outcome hands the run back to WorkManager.
 */
package app.pelmetia.mobile.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pelmetia.mobile.PelmeTiaApplication
import app.pelmetia.mobile.health.HealthIngestOutcome

class HealthIngestWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val app = applicationContext as PelmeTiaApplication
        val consent = app.database.moodDao().sourceConsent("health_connect")
        // A missing consent row or disabled collection counts as success, so WorkManager does not
        // retry.
        if (consent?.collectLocally != true) return Result.success()

        return when (app.healthConnectRepository.ingestForBackground()) {
            HealthIngestOutcome.COLLECTED -> {
                BackgroundScheduler.enqueueOutbox(applicationContext)
                Result.success()
            }
            HealthIngestOutcome.SKIPPED -> Result.success()
            HealthIngestOutcome.RETRY -> Result.retry()
        }
    }
}
