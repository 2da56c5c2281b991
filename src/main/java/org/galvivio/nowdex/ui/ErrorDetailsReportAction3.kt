package org.galvivio.nowdex.ui

import org.galvivio.nowdex.data.ConnectionFailure
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.Provider

/**
 * Same as ErrorDetailsReportAction2: passes the stored values unchanged to
 * ErrorDetailsSheet.report when invoked.
 */
internal class ErrorDetailsReportAction3(
    private val reportFeedback: (FeedbackContext) -> Unit,
    private val title: String,
    private val provider: Provider,
    private val failure: ConnectionFailure,
) : Function0<Unit> {
    override fun invoke() {
        ErrorDetailsSheet.report(this.reportFeedback, this.title, this.provider, this.failure)
    }
}
