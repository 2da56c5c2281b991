/*
 * Builds the app Typography from a default Material 3 Typography, copying the fifteen styles it
 * passes through the sans extension so that text uses GoogleSansFlex. The family bundles three
 * font files, one per weight. base is read only as the source of the sizes, line heights and
 * tracking that each copy keeps.
 */
package org.galvivio.nowdex.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.galvivio.nowdex.R

/**
 * Only Normal, Medium and SemiBold are bundled, so a style asking for any other weight is served
 * from the nearest listed file under Compose font matching.
 */
val GoogleSansFlex = FontFamily(
    Font(R.font.google_sans_flex_regular, FontWeight.Normal),
    Font(R.font.google_sans_flex_medium, FontWeight.Medium),
    Font(R.font.google_sans_flex_semibold, FontWeight.SemiBold),
)


private val base = Typography()

/**
 * Display and headline styles force the FontWeight.Medium weight, which maps to the medium file. The
 * remaining styles keep the weight they have in base.
 */
val Typography = Typography(
    displayLarge  = base.displayLarge.sans(FontWeight.Medium),
    displayMedium = base.displayMedium.sans(FontWeight.Medium),
    displaySmall  = base.displaySmall.sans(FontWeight.Medium),

    headlineLarge  = base.headlineLarge.sans(FontWeight.Medium),
    headlineMedium = base.headlineMedium.sans(FontWeight.Medium),
    headlineSmall  = base.headlineSmall.sans(FontWeight.Medium),

    titleLarge  = base.titleLarge.sans(),
    titleMedium = base.titleMedium.sans(),
    titleSmall  = base.titleSmall.sans(),

    bodyLarge   = base.bodyLarge.sans(),
    bodyMedium  = base.bodyMedium.sans(),
    bodySmall   = base.bodySmall.sans(),

    labelLarge  = base.labelLarge.sans(),
    labelMedium = base.labelMedium.sans(),
    labelSmall  = base.labelSmall.sans(),
)

/**
 * A null weight keeps the receiver's own weight through the elvis, so sans() then only swaps the
 * family; copy leaves every other attribute unchanged.
 */
private fun TextStyle.sans(
    weight: FontWeight? = null
): TextStyle = copy(
    fontWeight = weight ?: fontWeight,
    fontFamily = GoogleSansFlex
)
