/*
 * Suspending helper that hides the sheet held by the given SheetState.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun hideSheet(sheetState: SheetState) {
    sheetState.hide()
}
