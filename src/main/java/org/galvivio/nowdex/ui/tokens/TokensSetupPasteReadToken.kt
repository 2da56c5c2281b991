package org.galvivio.nowdex.ui.tokens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.Clipboard
import org.galvivio.nowdex.data.tokens.TokensReadToken

/**
 * Reads the current clipboard contents, takes the first read token that
 * [TokensReadToken.find] recognises in the clip's text items, and fills it in.
 *
 * When no token is found, the paste is flagged as failed.
 */
internal suspend fun pasteReadToken(
    clipboard: Clipboard,
    usernameFocus: FocusRequester,
    focus: FocusManager,
    setReadToken: (String) -> Unit,
    username: () -> String,
    setPasteFailed: (Boolean) -> Unit,
) {
    // Each text item of the clip is converted to a string; items with no text are skipped, and an
    // empty or missing clip leaves the list empty.
    val candidates = buildList {
        val data = clipboard.getClipEntry()?.clipData
        for (i in 0 until (data?.itemCount ?: 0)) {
            data?.getItemAt(i)?.let { item ->
                item.text?.toString()?.let { add(it) }
            }
        }
    }
    // The first item in clip order for which find returns non-null wins, so later items are never
    // examined once a token is found.
    val unwrapped = candidates.firstNotNullOfOrNull { TokensReadToken.find(it) }
    if (unwrapped != null) {
        setReadToken(unwrapped)
        // Focus moves to Username when it's still empty, otherwise focus is cleared.
        if (username().isEmpty()) {
            usernameFocus.requestFocus()
        } else {
            focus.clearFocus()
        }
    } else {
        // Reached on an empty clipboard as well as on text with no recognisable token.
        setPasteFailed(true)
    }
}
