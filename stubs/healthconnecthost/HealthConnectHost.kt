// Stand-in for the platform's Health Connect service (the "healthconnect" system service behind
// android.health.connect.HealthConnectManager, which these machines lack): it keeps the steps a
// run puts in and answers the steps-total aggregate over a time range from them. A test or the
// start runner registers it under "healthconnect" as the device would have it, never the app.
package healthconnecthost

import android.content.AttributionSource
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.StepsRecord
import java.time.Instant

class HealthConnectHost : IHealthConnectService.Default() {
    private class Steps(val count: Long, val start: Instant, val end: Instant, val app: String)
    private val steps = mutableListOf<Steps>()

    /** What a watch's app writes: [count] steps between [start] and [end]. */
    fun put(count: Long, start: Instant, end: Instant, app: String = "com.example.watch") {
        steps += Steps(count, start, end, app)
    }

    override fun aggregateRecords(
        source: AttributionSource,
        request: AggregateDataRequestParcel,
        callback: IAggregateRecordsResponseCallback
    ) {
        val from = Instant.ofEpochMilli(request.startTime)
        val to = Instant.ofEpochMilli(request.endTime)
        val inRange = steps.filter { it.start >= from && it.end <= to }
        val result = AggregateResult(inRange.sumOf { it.count }).setDataOrigins(inRange.map { it.app }.distinct())
        val response = AggregateRecordsResponse<Any>(mapOf(StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier to result))
        callback.onResult(AggregateDataResponseParcel(listOf(response)))
    }
}
