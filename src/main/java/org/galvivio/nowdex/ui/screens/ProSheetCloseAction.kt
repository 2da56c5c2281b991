/*
 * Wraps closeProSheet as a no-argument callback, capturing the coroutine scope, sheet state and
 * dismiss handler so every invocation passes the same three values.
 */
package org.galvivio.nowdex.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import kotlinx.coroutines.CoroutineScope

/** Closes the Pro sheet. */
@OptIn(ExperimentalMaterial3Api::class)
class ProSheetCloseAction(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        closeProSheet(scope, sheetState, onDismiss)
    }
}
