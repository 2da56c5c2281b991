/*
 * Provides Spacing through a static composition local, defaulting to a new Spacing(), read as
 * MaterialTheme.spacing.
 */
package org.galvivio.nowdex.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

val LocalSpacing = staticCompositionLocalOf { Spacing() }

val MaterialTheme.spacing: Spacing
    @Composable
    get() = LocalSpacing.current
