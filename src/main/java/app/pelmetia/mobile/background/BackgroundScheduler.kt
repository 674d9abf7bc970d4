/*
 * Registers WorkManager jobs: a periodic health ingest every twelve hours, an immediate one-off
 * health ingest, and an outbox delivery job that waits for a network connection. Each job is
 * unique by name, so repeated calls update, replace or keep the existing work according to its
 * policy instead of stacking duplicates.
 */
package app.pelmetia.mobile.background

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object BackgroundScheduler {
    private const val PERIODIC_HEALTH = "periodic-health-connect"
    private const val OUTBOX = "outbox-delivery"

    fun schedule(context: Context) {
        // Under UPDATE, an already scheduled periodic job keeps running on its schedule but takes
        // on this request's definition.
        val health = PeriodicWorkRequestBuilder<HealthIngestWorker>(12, TimeUnit.HOURS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_HEALTH,
            ExistingPeriodicWorkPolicy.UPDATE,
            health,
        )
        enqueueOutbox(context)
    }

    fun enqueueHealth(context: Context) {
        // REPLACE cancels any pending run of the same name, so rapid calls leave one fresh run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "health-connect-now",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<HealthIngestWorker>().build(),
        )
    }

    fun enqueueOutbox(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // KEEP leaves an already queued or running outbox job in place and drops this request.
        WorkManager.getInstance(context).enqueueUniqueWork(
            OUTBOX,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OutboxWorker>().setConstraints(constraints).build(),
        )
    }
}
