/*
 * Serialises a `FeedbackReport` to JSON and POSTs it. Any non-success reply is thrown as
 * `ProviderError.Server` carrying the HTTP status.
 */
package org.galvivio.nowdex.data

/** POSTs feedback reports as JSON to the feedback endpoint. */
object FeedbackTransport {
    private const val ENDPOINT = "https://api.example/feedback"

    suspend fun post(report: FeedbackReport) {
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "User-Agent" to "Nowdex",
        )
        val reply = Http.request(ENDPOINT, headers, "POST", report.toJson())
        if (!reply.isSuccess) throw ProviderError.Server(reply.status)
    }
}
