package org.galvivio.nowdex.ui.tokens

import androidx.compose.material3.b1

/**
 * Only the suspend call is made; the caller's coroutine waits until it returns.
 */
private suspend fun runSheetState(sheetState: b1) {
    sheetState.f()
}
