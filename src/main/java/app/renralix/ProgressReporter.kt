/*
 * Reports paid-resource progress to the Android log and an optional callback, tagging every entry
 * with one request id; only throttled calls read and update the shared timestamp.
 */
package app.renralix

import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

internal class ProgressReporter(
    requestId: String?,
    private val onProgress: ((RenraLixProgress) -> Unit)?,
) {
    /**
     * A missing id becomes a random UUID, fixed for this reporter's lifetime.
     */
    private val requestId = requestId ?: UUID.randomUUID().toString()
    private val lastLogMillis = AtomicLong(0L)

    fun logProgress(
        phase: String,
        completedBytes: Long? = null,
        totalBytes: Long? = null,
        attempt: Int? = null,
        throttle: Boolean = false,
    ) {
        if (throttle) {
            // 节流：距上次记录不足 300 毫秒时跳过
            val now = System.currentTimeMillis()
            val last = lastLogMillis.get()
            // Zero means nothing recorded yet; with last=1000 and now=1250 the call returns before
            // logging or invoking onProgress.
            if (last != 0L && now - last < 300L) return
            lastLogMillis.set(now)
        }
        Log.i(
            "DemoboardPaidResources",
            "paid-resource phase=$phase attempt=${attempt ?: "unknown"} completedBytes=${completedBytes ?: "unknown"} totalBytes=${totalBytes ?: "unknown"}",
        )
        onProgress?.invoke(RenraLixProgress(requestId, phase, completedBytes, totalBytes, attempt))
    }

    fun logFailure(code: String) {
        Log.w("DemoboardPaidResources", "paid-resource phase=failed code=$code")
    }
}
