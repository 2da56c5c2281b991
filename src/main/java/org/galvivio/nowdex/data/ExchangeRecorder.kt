package org.galvivio.nowdex.data

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** One HTTP request and its outcome: a status, or the transport error when there was none. */
data class Exchange(
    val method: String,
    val host: String,
    val path: String,
    val status: Int?,
    val byteCount: Long,
    val transportError: String?,
    val responseText: String?,
)

/** Collects the [Exchange]s that [Http] makes inside `withContext(recorder)`. */
class ExchangeRecorder : AbstractCoroutineContextElement(ExchangeRecorder) {
    /**
     * Guarded by its own lock: Http records from IO threads while other threads may read.
     */
    private val recorded = mutableListOf<Exchange>()

    /**
     * A copy, so a caller never sees records added while it iterates.
     */
    val exchanges: List<Exchange> get() = synchronized(recorded) { recorded.toList() }

    fun record(exchange: Exchange) {
        synchronized(recorded) { recorded += exchange }
    }

    companion object Key : CoroutineContext.Key<ExchangeRecorder>
}
