/*
 * Two fixed palettes for the Pro card, one for each surface brightness. Each bundles the gradient
 * stops, rim colours, text and chip colours, and alpha levels for shadow, sheen, glow and the
 * waiting tick. Callers pick one entry and read its fields; nothing in it changes at run time.
 */
package org.galvivio.nowdex.ui

import androidx.compose.ui.graphics.Color

/** The Pro card's stock: graphite on a dark surface, ivory on a light one. */
internal enum class CardStock(
    val shadow: Float,
    val gradient: List<Color>,
    val sheen: Float,
    val glow: Float,
    val rim: List<Color>,
    val ink: Color,
    val muted: Color,
    val label: Color,
    val waitingTick: Float,
    val chipRing: Color,
    val chip: Color,
) {
    /**
     * Gradient stops run from lighter to darker. muted and label are the ink colour at alpha 0.62
     * and 0.5.
     */
    Graphite(
        shadow = 0.5f,
        gradient = listOf(Color(0xFF3A3A3C), Color(0xFF1C1C1E)),
        sheen = 0.1f,
        glow = 0.18f,
        rim = listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0.04f)),
        ink = Color(0xFFF2F2F2),
        muted = Color(0xFFF2F2F2).copy(alpha = 0.62f),
        label = Color(0xFFF2F2F2).copy(alpha = 0.5f),
        waitingTick = 0.16f,
        chipRing = Color(0xFF2C2C2E),
        chip = Color(0xFF3A3A3C),
    ),
    /**
     * Compared with Graphite, it has a far stronger sheen (0.6 against 0.1) and a weaker shadow
     * (0.18 against 0.5).
     */
    Ivory(
        shadow = 0.18f,
        gradient = listOf(Color(0xFFFBF8F1), Color(0xFFEFE9DC)),
        sheen = 0.6f,
        glow = 0.12f,
        rim = listOf(Color.White.copy(alpha = 0.9f), Color.Black.copy(alpha = 0.08f)),
        ink = Color(0xFF1F1E1C),
        muted = Color(0xFF1F1E1C).copy(alpha = 0.6f),
        label = Color(0xFF1F1E1C).copy(alpha = 0.5f),
        waitingTick = 0.14f,
        chipRing = Color(0xFFFBF8F1),
        chip = Color.White,
    ),
}
