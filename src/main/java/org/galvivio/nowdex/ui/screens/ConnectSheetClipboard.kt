package org.galvivio.nowdex.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.Clipboard

/** Pastes the clipboard's first item into the key field, trimmed, then reports the edit. */
private suspend fun pasteClipboardKey(
    clipboard: Clipboard,
    keyState: MutableState<String>,
    onEdited: () -> Unit,
) {
    // Does nothing when the clipboard is empty, has no items or the first item has no text;
    // onEdited runs only after a value is stored.
    clipboard.getClipEntry()
        ?.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text
        ?.let { keyState.value = it.toString().trim(); onEdited() }
}
