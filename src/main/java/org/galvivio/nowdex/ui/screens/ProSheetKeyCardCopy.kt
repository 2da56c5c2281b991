/*
 * Puts key on the clipboard as plain text under a fixed label; invoking suspends because Compose's
 * Clipboard sets entries from a coroutine.
 */
package org.galvivio.nowdex.ui.screens

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/** Copies [key] to the clipboard. */
class ProSheetKeyCardCopy(private val clipboard: Clipboard, private val key: String) {
    suspend operator fun invoke() {
        val data = ClipData.newPlainText("Nowdex Pro", key)
        clipboard.setClipEntry(ClipEntry(data))
    }
}
