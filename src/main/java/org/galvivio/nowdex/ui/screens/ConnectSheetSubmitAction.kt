package org.galvivio.nowdex.ui.screens

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.ui.ConnectRequest

/** Returns an action that runs the sheet's submit step with the given form state. */
private fun connectSheetSubmitAction(
    canSubmit: Boolean,
    onSubmit: (ConnectRequest, () -> Unit) -> Unit,
    provider: Provider,
    credentials: Credentials,
    replacing: String,
    keyState: MutableState<String>,
    regionState: MutableState<String>,
    baseUrlState: MutableState<String>,
    scope: CoroutineScope,
    sheetState: SheetState,
    onDismiss: () -> Unit,
): () -> Unit = {
    connectSheetSubmit(
        canSubmit,
        onSubmit,
        provider,
        credentials,
        replacing,
        keyState,
        regionState,
        baseUrlState,
        scope,
        sheetState,
        onDismiss,
    )
}
