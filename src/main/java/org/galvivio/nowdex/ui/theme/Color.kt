/*
 * Defines the fixed light and dark Material 3 color schemes that the theme falls back to when
 * dynamic color is off or the device is older than API 31. Each private val names one role's
 * color. It is built from a Long that Compose reads as an ARGB value in its low 32 bits. The vals
 * are then passed by name into lightColorScheme and darkColorScheme. Many roles reuse the same
 * literal, both within a scheme and mirrored across the two, so changing one color usually means
 * changing its partners too.
 */
package org.galvivio.nowdex.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Same literal as lightSurfaceTint and darkInversePrimary, so editing the light primary means
 * editing those two as well.
 */
private val lightPrimary = Color(4282602937L)
/**
 * The light onPrimary, onSecondary, onTertiary, onError and surfaceContainerLowest are all
 * white.
 */
private val lightOnPrimary = Color.White
/**
 * The dark scheme reuses this as darkOnPrimaryContainer; the secondary, tertiary and error pairs
 * swap the same way, each light container color becoming the matching dark on-container color.
 */
private val lightPrimaryContainer = Color(4292796671L)
private val lightOnPrimaryContainer = Color(4278194268L)
private val lightSecondary = Color(4284177778L)
private val lightOnSecondary = Color.White
private val lightSecondaryContainer = Color(4292927993L)
private val lightOnSecondaryContainer = Color(4279769644L)
private val lightTertiary = Color(4287581230L)
private val lightOnTertiary = Color.White
private val lightTertiaryContainer = Color(4294958028L)
private val lightOnTertiaryContainer = Color(4281667584L)
private val lightError = Color(4290386458L)
private val lightOnError = Color.White
private val lightErrorContainer = Color(4294957782L)
private val lightOnErrorContainer = Color(4287823882L)
/**
 * Background, surface and surfaceBright share one literal here, as onBackground and onSurface do;
 * in the dark scheme background, surface and surfaceDim likewise share one.
 */
private val lightBackground = Color(4294703359L)
private val lightOnBackground = Color(4279966497L)
private val lightSurface = Color(4294703359L)
private val lightOnSurface = Color(4279966497L)
private val lightSurfaceVariant = Color(4293124588L)
/**
 * Same literal as darkSurfaceVariant and the dark outlineVariant; in turn the light outlineVariant
 * matches darkOnSurfaceVariant.
 */
private val lightOnSurfaceVariant = Color(4282795599L)
private val lightSurfaceTint = Color(4282602937L)
/**
 * Reused unchanged as darkInverseOnSurface.
 */
private val lightInverseSurface = Color(4281348150L)
private val lightInverseOnSurface = Color(4294111223L)
/**
 * Equal to darkPrimary and darkSurfaceTint; since darkInversePrimary also equals lightPrimary,
 * each scheme's inversePrimary is the other scheme's primary.
 */
private val lightInversePrimary = Color(4290429951L)
private val lightSurfaceDim = Color(4292598240L)
private val lightSurfaceBright = Color(4294703359L)
private val lightSurfaceContainerLowest = Color.White
private val lightSurfaceContainerLow = Color(4294308602L)
private val lightSurfaceContainer = Color(4293914100L)
private val lightSurfaceContainerHigh = Color(4293519343L)
/**
 * Same literal as darkOnBackground, darkOnSurface and darkInverseSurface.
 */
private val lightSurfaceContainerHighest = Color(4293190121L)
private val darkPrimary = Color(4290429951L)
private val darkOnPrimary = Color(4278722954L)
private val darkPrimaryContainer = Color(4280892576L)
private val darkOnPrimaryContainer = Color(4292796671L)
private val darkSecondary = Color(4291020253L)
private val darkOnSecondary = Color(4281151298L)
private val darkSecondaryContainer = Color(4282599002L)
private val darkOnSecondaryContainer = Color(4292927993L)
private val darkTertiary = Color(4294948246L)
private val darkOnTertiary = Color(4283768837L)
private val darkTertiaryContainer = Color(4285675033L)
private val darkOnTertiaryContainer = Color(4294958028L)
private val darkError = Color(4294948011L)
private val darkOnError = Color(4285071365L)
/**
 * Equal to lightOnErrorContainer, while darkOnErrorContainer equals lightErrorContainer, so the
 * error container pair swaps in both directions, unlike the primary, secondary and tertiary pairs.
 */
private val darkErrorContainer = Color(4287823882L)
private val darkOnErrorContainer = Color(4294957782L)
private val darkBackground = Color(4279440152L)
private val darkOnBackground = Color(4293190121L)
private val darkSurface = Color(4279440152L)
private val darkOnSurface = Color(4293190121L)
private val darkSurfaceVariant = Color(4282795599L)
private val darkOnSurfaceVariant = Color(4291216848L)
/**
 * Equal to darkPrimary, just as lightSurfaceTint equals lightPrimary, so in both schemes the tint
 * follows the primary color.
 */
private val darkSurfaceTint = Color(4290429951L)
private val darkInverseSurface = Color(4293190121L)
private val darkInverseOnSurface = Color(4281348150L)
private val darkInversePrimary = Color(4282602937L)
private val darkSurfaceDim = Color(4279440152L)
private val darkSurfaceBright = Color(4281940031L)
private val darkSurfaceContainerLowest = Color(4279111187L)
/**
 * Same literal as lightOnBackground and lightOnSurface.
 */
private val darkSurfaceContainerLow = Color(4279966497L)
private val darkSurfaceContainer = Color(4280229669L)
private val darkSurfaceContainerHigh = Color(4280953135L)
private val darkSurfaceContainerHighest = Color(4281676858L)

/**
 * Outline, outlineVariant and scrim are passed inline rather than as named vals. The scrim is
 * black in both schemes.
 */
val LightColors = lightColorScheme(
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
    outline = Color(4285953664L),
    outlineVariant = Color(4291216848L),
    scrim = Color.Black,
    surfaceBright = lightSurfaceBright,
    surfaceContainer = lightSurfaceContainer,
    surfaceContainerHigh = lightSurfaceContainerHigh,
    surfaceContainerHighest = lightSurfaceContainerHighest,
    surfaceContainerLow = lightSurfaceContainerLow,
    surfaceContainerLowest = lightSurfaceContainerLowest,
    surfaceDim = lightSurfaceDim
)

/**
 * Passes the dark vals role for role in the same order as LightColors; a role left out of either
 * call takes that builder's default, so new roles belong in both lists.
 */
val DarkColors = darkColorScheme(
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
    outline = Color(4287664282L),
    outlineVariant = Color(4282795599L),
    scrim = Color.Black,
    surfaceBright = darkSurfaceBright,
    surfaceContainer = darkSurfaceContainer,
    surfaceContainerHigh = darkSurfaceContainerHigh,
    surfaceContainerHighest = darkSurfaceContainerHighest,
    surfaceContainerLow = darkSurfaceContainerLow,
    surfaceContainerLowest = darkSurfaceContainerLowest,
    surfaceDim = darkSurfaceDim
)
