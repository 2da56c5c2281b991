/*
 * Wraps an error report as a no-argument function: each invoke hands the stored feedback callback,
 * title, provider and failure to ErrorDetailsSheet.report.
 */
package org.galvivio.nowdex.ui

import org.galvivio.nowdex.data.ConnectionFailure
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.Provider

internal class ErrorDetailsReportAction(
    private val reportFeedback: (FeedbackContext) -> Unit,
    private val title: String,
    private val provider: Provider,
    private val failure: ConnectionFailure,
) : Function0<Unit> {
    override fun invoke() {
        ErrorDetailsSheet.report(this.reportFeedback, this.title, this.provider, this.failure)
    }
}
