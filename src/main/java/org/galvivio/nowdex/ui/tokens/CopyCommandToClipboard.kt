package org.galvivio.nowdex.ui.tokens

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/**
 * Places [command] on the clipboard as a plain-text clip whose label is the command itself.
 */
suspend fun Clipboard.copyCommandToClipboard(command: String) {
    // The command is both the clip's label and its text, so the clipboard description matches what
    // gets pasted.
    setClipEntry(ClipEntry(ClipData.newPlainText(command, command)))
}
