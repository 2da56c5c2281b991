/*
 * Hands the press's x coordinate to tokensBarChartSelect with the shared width and selected state,
 * suspends until the finger lifts or the gesture is cancelled, then clears selected, so a bar
 * stays selected only while pressed.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback

suspend fun PressGestureScope.tokensBarChartPress(
    count: Int,
    haptics: HapticFeedback,
    width: MutableState<Int>,
    selected: MutableState<Int?>,
    offset: Offset,
) {
    tokensBarChartSelect(count, haptics, width, selected, offset.x)
    tryAwaitRelease()
    selected.value = null
}
