/*
 * Moves input focus to whatever component the given FocusRequester is attached to.
 */
package org.galvivio.nowdex.ui

import androidx.compose.ui.focus.FocusRequester

internal fun requestFeedbackFocus(focus: FocusRequester) {
    focus.requestFocus()
}
