package org.galvivio.nowdex.ui

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

// Copy the sheet's error text to the clipboard.
internal suspend fun copyErrorDetails(clipboard: Clipboard, text: String) {
    // The label "Nowdex error" is what the system may show for the clip; the copied content is
    // only the text argument.
    clipboard.setClipEntry(
        ClipEntry(ClipData.newPlainText("Nowdex error", text)),
    )
}
