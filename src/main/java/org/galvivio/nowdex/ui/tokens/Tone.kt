package org.galvivio.nowdex.ui.tokens

import androidx.compose.material3.i0
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.k

/**
 * Semantic color roles mapped one-to-one onto MaterialTheme colorScheme slots.
 */
private enum class Tone {
    Primary,
    Secondary,
    Tertiary,

    ;

    /** Container color for this tone. */
    val container: k
        /**
         * Composable getter because it reads the current theme, so it can only be used during
         * composition.
         */
        @Composable
        get() = when (this) {
            // Each tone maps to a fixed slot; adding a constant requires a branch here and in
            // content, since the when must stay exhaustive.
            Primary -> i0.a.p()
            Secondary -> i0.a.q()
            Tertiary -> i0.a.y()
        }

    /** Content color drawn on [container]. */
    val content: k
        @Composable
        get() = when (this) {
            // Must stay paired with the same tone's container slot so the content is drawn on its
            // matching background.
            Primary -> i0.a.g()
            Secondary -> i0.a.h()
            Tertiary -> i0.a.l()
        }
}
