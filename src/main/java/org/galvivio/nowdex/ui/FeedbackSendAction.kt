/*
 * Bundles everything FeedbackComposer.send needs into a no-argument function, so sending can be
 * passed around as a plain callback. The plain values are fixed when the action is built, but the
 * MutableState fields are shared objects, so send sees whatever those states hold when invoke
 * runs.
 */
package org.galvivio.nowdex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.galvivio.nowdex.data.FeedbackContext
import org.galvivio.nowdex.data.FeedbackDevice
import org.galvivio.nowdex.data.FeedbackKind

internal class FeedbackSendAction(
    private val canSend: Boolean,
    private val reference: String,
    private val initial: FeedbackContext,
    private val response: String,
    private val device: FeedbackDevice,
    private val scope: CoroutineScope,
    private val kindState: MutableState<FeedbackKind>,
    private val messageState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val isProblem: Boolean,
    private val includeErrorState: MutableState<Boolean>,
    private val includeResponseState: MutableState<Boolean>,
    private val includeDeviceState: MutableState<Boolean>,
    private val isSendingState: MutableState<Boolean>,
    private val sendFailedState: MutableState<Boolean>,
    private val sentAtState: MutableState<Long>,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments are positional and must follow send's parameter order; several neighbours
        // share a type (the Boolean states, the String fields), so a swap would still compile.
        FeedbackComposer.send(
            this.canSend, this.reference, this.initial, this.response, this.device, this.scope, this.kindState, this.messageState, this.emailState, this.isProblem, this.includeErrorState, this.includeResponseState, this.includeDeviceState, this.isSendingState, this.sendFailedState, this.sentAtState,
        )
    }
}
