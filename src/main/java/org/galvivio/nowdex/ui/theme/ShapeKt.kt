package org.galvivio.nowdex.ui.theme

import androidx.compose.foundation.shape.c
import androidx.compose.material3.z0
import androidx.compose.ui.unit.dp

// Rounded corner shapes for the M3 shape scale
val Shapes = z0(
    extraSmall = c.a(4.dp),
    small = c.a(8.dp),
    medium = c.a(12.dp),
    large = c.a(16.dp),
    largeIncreased = c.a(20.dp),
    extraLarge = c.a(28.dp),
    extraLargeIncreased = c.a(32.dp),
    extraExtraLarge = c.a(48.dp)
)
