package org.galvivio.nowdex.ui.theme

import androidx.compose.material3.p
import androidx.compose.ui.graphics.m

/**
 * The literals below repeat across roles and schemes; change each shared value everywhere it
 * appears, or the two schemes stop mirroring each other.
 */
private val lightPrimary = m.c(4282602937L)
/**
 * The light onPrimary, onSecondary, onTertiary, onError and surfaceContainerLowest all use this
 * same literal.
 */
private val lightOnPrimary = m.c(4294967295L)
private val lightPrimaryContainer = m.c(4292796671L)
/**
 * Matching container pairs swap across schemes: this scheme's container literal is the other's
 * onContainer literal. Secondary, tertiary and error follow the same pattern.
 */
private val lightOnPrimaryContainer = m.c(4278194268L)
private val lightSecondary = m.c(4284177778L)
private val lightOnSecondary = m.c(4294967295L)
private val lightSecondaryContainer = m.c(4292927993L)
private val lightOnSecondaryContainer = m.c(4279769644L)
private val lightTertiary = m.c(4287581230L)
private val lightOnTertiary = m.c(4294967295L)
private val lightTertiaryContainer = m.c(4294958028L)
private val lightOnTertiaryContainer = m.c(4281667584L)
private val lightError = m.c(4290386458L)
private val lightOnError = m.c(4294967295L)
private val lightErrorContainer = m.c(4294957782L)
private val lightOnErrorContainer = m.c(4287823882L)
/**
 * Background, surface and surfaceBright share one literal in the light scheme.
 */
private val lightBackground = m.c(4294703359L)
/**
 * This literal is also used for lightOnSurface and darkSurfaceContainerLow.
 */
private val lightOnBackground = m.c(4279966497L)
private val lightSurface = m.c(4294703359L)
private val lightOnSurface = m.c(4279966497L)
private val lightSurfaceVariant = m.c(4293124588L)
private val lightOnSurfaceVariant = m.c(4282795599L)
/**
 * The tint repeats lightPrimary, and darkInversePrimary reuses it too, so all three must change
 * together.
 */
private val lightSurfaceTint = m.c(4282602937L)
/**
 * This literal is reused as darkInverseOnSurface.
 */
private val lightInverseSurface = m.c(4281348150L)
private val lightInverseOnSurface = m.c(4294111223L)
/**
 * This literal is reused as darkPrimary and darkSurfaceTint.
 */
private val lightInversePrimary = m.c(4290429951L)
private val lightSurfaceDim = m.c(4292598240L)
private val lightSurfaceBright = m.c(4294703359L)
/**
 * The light container literals get numerically smaller from Lowest to Highest. The dark ones get
 * larger. Keep that order when editing a tier.
 */
private val lightSurfaceContainerLowest = m.c(4294967295L)
private val lightSurfaceContainerLow = m.c(4294308602L)
private val lightSurfaceContainer = m.c(4293914100L)
private val lightSurfaceContainerHigh = m.c(4293519343L)
/**
 * This literal is reused as darkOnBackground, darkOnSurface and darkInverseSurface.
 */
private val lightSurfaceContainerHighest = m.c(4293190121L)
private val darkPrimary = m.c(4290429951L)
private val darkOnPrimary = m.c(4278722954L)
private val darkPrimaryContainer = m.c(4280892576L)
private val darkOnPrimaryContainer = m.c(4292796671L)
private val darkSecondary = m.c(4291020253L)
private val darkOnSecondary = m.c(4281151298L)
private val darkSecondaryContainer = m.c(4282599002L)
private val darkOnSecondaryContainer = m.c(4292927993L)
private val darkTertiary = m.c(4294948246L)
private val darkOnTertiary = m.c(4283768837L)
private val darkTertiaryContainer = m.c(4285675033L)
private val darkOnTertiaryContainer = m.c(4294958028L)
private val darkError = m.c(4294948011L)
private val darkOnError = m.c(4285071365L)
private val darkErrorContainer = m.c(4287823882L)
private val darkOnErrorContainer = m.c(4294957782L)
/**
 * Background, surface and surfaceDim share one literal in the dark scheme.
 */
private val darkBackground = m.c(4279440152L)
private val darkOnBackground = m.c(4293190121L)
private val darkSurface = m.c(4279440152L)
private val darkOnSurface = m.c(4293190121L)
/**
 * This literal is shared with lightOnSurfaceVariant and the dark outlineVariant.
 */
private val darkSurfaceVariant = m.c(4282795599L)
/**
 * This literal is shared with the light outlineVariant.
 */
private val darkOnSurfaceVariant = m.c(4291216848L)
private val darkSurfaceTint = m.c(4290429951L)
private val darkInverseSurface = m.c(4293190121L)
private val darkInverseOnSurface = m.c(4281348150L)
private val darkInversePrimary = m.c(4282602937L)
private val darkSurfaceDim = m.c(4279440152L)
private val darkSurfaceBright = m.c(4281940031L)
private val darkSurfaceContainerLowest = m.c(4279111187L)
private val darkSurfaceContainerLow = m.c(4279966497L)
private val darkSurfaceContainer = m.c(4280229669L)
private val darkSurfaceContainerHigh = m.c(4280953135L)
private val darkSurfaceContainerHighest = m.c(4281676858L)

/**
 * Outline, outlineVariant and scrim are passed as inline literals rather than named vals. The
 * scrim literal is the same in both schemes.
 */
val LightColors = p.f(
    primary = lightPrimary,
    onPrimary = lightOnPrimary,
    primaryContainer = lightPrimaryContainer,
    onPrimaryContainer = lightOnPrimaryContainer,
    inversePrimary = lightInversePrimary,
    secondary = lightSecondary,
    onSecondary = lightOnSecondary,
    secondaryContainer = lightSecondaryContainer,
    onSecondaryContainer = lightOnSecondaryContainer,
    tertiary = lightTertiary,
    onTertiary = lightOnTertiary,
    tertiaryContainer = lightTertiaryContainer,
    onTertiaryContainer = lightOnTertiaryContainer,
    background = lightBackground,
    onBackground = lightOnBackground,
    surface = lightSurface,
    onSurface = lightOnSurface,
    surfaceVariant = lightSurfaceVariant,
    onSurfaceVariant = lightOnSurfaceVariant,
    surfaceTint = lightSurfaceTint,
    inverseSurface = lightInverseSurface,
    inverseOnSurface = lightInverseOnSurface,
    error = lightError,
    onError = lightOnError,
    errorContainer = lightErrorContainer,
    onErrorContainer = lightOnErrorContainer,
    outline = m.c(4285953664L),
    outlineVariant = m.c(4291216848L),
    scrim = m.c(4278190080L),
    surfaceBright = lightSurfaceBright,
    surfaceContainer = lightSurfaceContainer,
    surfaceContainerHigh = lightSurfaceContainerHigh,
    surfaceContainerHighest = lightSurfaceContainerHighest,
    surfaceContainerLow = lightSurfaceContainerLow,
    surfaceContainerLowest = lightSurfaceContainerLowest,
    surfaceDim = lightSurfaceDim
)

/**
 * This is built by a different factory than LightColors. Keep each scheme on its own call.
 */
val DarkColors = p.c(
    primary = darkPrimary,
    onPrimary = darkOnPrimary,
    primaryContainer = darkPrimaryContainer,
    onPrimaryContainer = darkOnPrimaryContainer,
    inversePrimary = darkInversePrimary,
    secondary = darkSecondary,
    onSecondary = darkOnSecondary,
    secondaryContainer = darkSecondaryContainer,
    onSecondaryContainer = darkOnSecondaryContainer,
    tertiary = darkTertiary,
    onTertiary = darkOnTertiary,
    tertiaryContainer = darkTertiaryContainer,
    onTertiaryContainer = darkOnTertiaryContainer,
    background = darkBackground,
    onBackground = darkOnBackground,
    surface = darkSurface,
    onSurface = darkOnSurface,
    surfaceVariant = darkSurfaceVariant,
    onSurfaceVariant = darkOnSurfaceVariant,
    surfaceTint = darkSurfaceTint,
    inverseSurface = darkInverseSurface,
    inverseOnSurface = darkInverseOnSurface,
    error = darkError,
    onError = darkOnError,
    errorContainer = darkErrorContainer,
    onErrorContainer = darkOnErrorContainer,
    outline = m.c(4287664282L),
    outlineVariant = m.c(4282795599L),
    scrim = m.c(4278190080L),
    surfaceBright = darkSurfaceBright,
    surfaceContainer = darkSurfaceContainer,
    surfaceContainerHigh = darkSurfaceContainerHigh,
    surfaceContainerHighest = darkSurfaceContainerHighest,
    surfaceContainerLow = darkSurfaceContainerLow,
    surfaceContainerLowest = darkSurfaceContainerLowest,
    surfaceDim = darkSurfaceDim
)
