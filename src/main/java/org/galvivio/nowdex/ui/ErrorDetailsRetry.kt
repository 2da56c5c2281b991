package org.galvivio.nowdex.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Run the retry, clear the in-flight flag, and close the sheet.
internal suspend fun retryErrorDetails(
    onRetry: suspend () -> Unit,
    isRetrying: MutableState<Boolean>,
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit,
) {
    // The flag is cleared and the sheet closed only once onRetry returns; if it throws, neither
    // step runs.
    onRetry()
    isRetrying.value = false
    ErrorDetailsSheet.close(scope, sheetState, onDismiss)
}
