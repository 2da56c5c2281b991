@file:OptIn(ExperimentalMaterial3ExpressiveApi::class)

package org.galvivio.nowdex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ListItemShapes
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialShapes
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.toShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import java.text.DecimalFormatSymbols
import org.galvivio.nowdex.data.Provider
import org.galvivio.nowdex.ui.theme.spacing

/** Brand logo for a provider, tinted with its brand color, or [monochrome] when it has none. */
@Composable
fun ProviderLogo(
    provider: Provider,
    modifier: Modifier = Modifier,
    monochrome: Color = LocalContentColor.current,
) {
    Icon(
        painter = painterResource(provider.icon),
        contentDescription = null,
        modifier = modifier,
        tint = provider.brandColor?.let(::Color) ?: monochrome,
    )
}

/** Provider logo centered on a shaped tile of [size]. */
@Composable
fun ProviderMark(provider: Provider, size: Dp, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    Box(
        modifier
            .size(size)
            .background(colors.surfaceVariant, MaterialShapes.Cookie9Sided.toShape()),
        contentAlignment = Alignment.Center,
    ) {
        ProviderLogo(
            provider = provider,
            modifier = Modifier.size(size * 0.52f),
            monochrome = colors.onSurface,
        )
    }
}

/**
 * A money amount whose fractional part (".28" of "$5,127.28"), starting at the locale's decimal
 * separator, is drawn at [FRACTION_SCALE] of the main font size.
 * Expects [text] like "$5,127.28" / "-$1,234.50".
 */
@Composable
fun AmountText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    // TextUnit multiplication keeps the unit, so an sp size stays sp; with an unspecified font
    // size the result is unspecified too and the fraction keeps the inherited size.
    val smallSize = style.fontSize * FRACTION_SCALE
    // Uses the default locale at each composition, so the amount must be formatted with that same
    // locale or the separator will not be found and no part is shrunk.
    val decimalSep = DecimalFormatSymbols.getInstance().decimalSeparator
    val annotated = buildAnnotatedString {
        // Only the first separator counts, so the whole tail from it to the end (including any
        // trailing currency symbol) is drawn small; with no separator the text is appended
        // unchanged.
        val i = text.indexOf(decimalSep)
        if (i < 0) append(text) else {
            append(text.substring(0, i))
            withStyle(SpanStyle(fontSize = smallSize)) {
                append(text.substring(i))
            }
        }
    }
    Text(annotated, modifier = modifier, color = color, style = style)
}

/** Section label shown above a group of rows. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.padding(
            start = MaterialTheme.spacing.l,
            top = MaterialTheme.spacing.l,
            bottom = MaterialTheme.spacing.s,
        ),
    )
}

/**
 * Column of rows spaced by the segmented gap; each row in [items] receives the segmented shapes
 * for its position in the group.
 */
@Composable
fun SegmentedGroup(
    vararg items: @Composable (ListItemShapes) -> Unit,
    modifier: Modifier = Modifier,
) = SegmentedGroup(items.toList(), modifier)

@Composable
fun SegmentedGroup(
    items: List<@Composable (ListItemShapes) -> Unit>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(ListItemDefaults.SegmentedGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shapes depend on both position and total count, so adding or removing a row changes the
        // corners of its neighbours: first and last rows get the rounded outer edges.
        items.forEachIndexed { index, item ->
            item(ListItemDefaults.segmentedShapes(index, items.size))
        }
    }
}

/** List item colors using the same container color whether or not the row is selected. */
@Composable
fun segmentedColors() = ListItemDefaults.colors(
    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    selectedContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
)

/** Segmented list row showing [headline] with [value] as trailing text. */
@Composable
fun ValueListItem(
    headline: String,
    value: String,
    shapes: ListItemShapes,
) {
    val colors = segmentedColors()
    ListItem(
        shapes = shapes,
        colors = colors,
        trailingContent = { Text(value, style = MaterialTheme.typography.bodyLarge) },
    ) {
        Text(headline)
    }
}


private const val FRACTION_SCALE = 0.62f
