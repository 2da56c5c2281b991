package org.galvivio.nowdex.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The spacing scale read through `MaterialTheme.spacing`; two scales with the same steps are equal. */
@Immutable
data class Spacing(
    val xxs: Dp = 2.dp,
    val xs: Dp = 4.dp,
    val s: Dp = 8.dp,
    val m: Dp = 12.dp,
    val l: Dp = 16.dp,
    val xl: Dp = 24.dp,
    val xxl: Dp = 32.dp,
)

/** Fixed colours that do not follow the theme. */
object Ink {
    /**
     * A fixed literal that NowdexTheme never replaces, so it stays the same in light, dark and
     * dynamic colour.
     */
    val Base50 = Color(0xFFF8FAFC)
}
