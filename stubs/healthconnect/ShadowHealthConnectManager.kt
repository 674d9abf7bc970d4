/*
 * Stand-in for the device's Health Connect service under Robolectric, used by the tests and the README's
 * start: a shadow of the platform android.health.connect.HealthConnectManager (connect-client 1.1.0 calls
 * it on SDK 34+) that answers reads and aggregates from HealthConnectStandIn, through the executor and
 * callback the client passes, as the service does. Register it with ShadowSdkExtensions in
 * robolectric.properties (shadows=...) or @Config(shadows = [...]).
 */
package stubs.healthconnect

import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.ReadRecordsRequest
import android.health.connect.ReadRecordsRequestUsingFilters
import android.health.connect.ReadRecordsResponse
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    @Implementation
    protected fun <T : Record> readRecords(
        request: ReadRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>,
    ) = answer(executor, callback) {
        if (request !is ReadRecordsRequestUsingFilters<T>) {
            throw HealthConnectException(HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "Reads by id are not in the stand-in")
        }
        HealthConnectStandIn.read(request)
    }

    @Implementation
    protected fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) = answer(executor, callback) {
        @Suppress("UNCHECKED_CAST")
        HealthConnectStandIn.aggregate(request as AggregateRecordsRequest<Any>) as AggregateRecordsResponse<T>
    }

    private fun <R> answer(executor: Executor, callback: OutcomeReceiver<R, HealthConnectException>, work: () -> R) {
        val result = try {
            Result.success(work())
        } catch (error: HealthConnectException) {
            Result.failure(error)
        }
        executor.execute {
            result.fold(callback::onResult) { callback.onError(it as HealthConnectException) }
        }
    }
}
