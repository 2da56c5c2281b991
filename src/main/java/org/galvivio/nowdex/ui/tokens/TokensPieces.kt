/*
 * Provides building blocks shared by the token-usage screens: chart colours, a padded card, client
 * initials, per-model rows with proportional bars, and numbered set-up steps with icon tiles.
 * TokensInk turns heat levels and client series ids into colours. ClientIcon and DayModelRow both
 * use the series colour, so a client keeps one colour across views. DayModelRow and ModelRow draw
 * their proportions through the private ShareBar, which clamps the fraction. Both leave number,
 * cost and percent text to the TokensFormat they are given.
 */
package org.galvivio.nowdex.ui.tokens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.galvivio.nowdex.data.tokens.DayClientDetail
import org.galvivio.nowdex.data.tokens.TokensClientName
import org.galvivio.nowdex.data.tokens.TokensProfile
import org.galvivio.nowdex.data.tokens.TokensUsageSeries
import org.galvivio.nowdex.ui.theme.spacing

/** Colours of the usage charts: heatmap levels and one colour per client series. */
object TokensInk {
    /**
     * Eight colours. Known ids take the slot at their own position, and unknown ids hash into the
     * same list.
     */
    private val palette = listOf(
        Color(0xFFD97757), Color(0xFF10A37F), Color(0xFF4F7CFF), Color(0xFFE3A008),
        Color(0xFF9B5DE5), Color(0xFF00B4D8), Color(0xFFEF476F), Color(0xFF8AC926),
    )
    /**
     * known.indexOf picks the palette slot, so this list must not grow longer than palette, or a
     * later id would index past its end.
     */
    private val known = listOf("claude", "codex", "cursor", "gemini", "opencode", "copilot", "droid", "kimi")
    /**
     * Grey used only for the summed OTHER series.
     */
    private val other = Color(0xFF9AA0A6)

    /** Level 0 is an empty day; 1..4 rise with the day's usage. */
    @Composable
    fun heat(level: Int): Color =
        if (level <= 0) MaterialTheme.colorScheme.surfaceVariant
        else MaterialTheme.colorScheme.primary.copy(alpha = heatAlpha[level.coerceAtMost(4) - 1])

    /**
     * Alphas for levels 1 to 4. heat caps the level at 4 and subtracts 1, so level 2 uses 0.5f and
     * level 9 uses 1f.
     */
    private val heatAlpha = listOf(0.3f, 0.5f, 0.75f, 1f)

    /** Known clients keep their colour; others take one from their id, and the summed rest is grey. */
    fun series(id: String): Color = when (id) {
        // Branches are tried in order: OTHER, then known ids, then a hash. floorMod keeps the
        // index in 0..7 for negative hashes: a hash of -3 gives 5, where % would give -3. A given
        // id always lands on the same colour.
        TokensUsageSeries.OTHER -> other
        in known -> palette[known.indexOf(id)]
        else -> palette[Math.floorMod(id.hashCode(), palette.size)]
    }
}

/**
 * Full-width surface with large corners. Content is laid out in a padded column with small gaps
 * and can use ColumnScope modifiers.
 */
@Composable
fun TokensCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            Modifier.padding(MaterialTheme.spacing.l),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.s),
            content = content,
        )
    }
}

/** The client's initial on its series colour. */
@Composable
fun ClientIcon(client: String, size: Dp) {
    // Clipping comes before the background, so the colour fills only the circle.
    Box(
        Modifier.size(size).clip(CircleShape).background(TokensInk.series(client)),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character of the display name in upper case, and nothing if that name is
        // empty. The font is 45% of the circle, so a 40dp icon gets 18sp.
        Text(
            text = TokensClientName.displayName(client).take(1).uppercase(),
            color = Color.White,
            fontSize = (size.value * 0.45f).sp,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** One model of a client's day: its name, tokens and cost, and its share of the client's tokens. */
@Composable
fun DayModelRow(model: DayClientDetail.Model, client: DayClientDetail, format: TokensFormat) {
    Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = model.modelId,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = format.count(model.totalTokens) + " · " + format.cost(model.cost),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The bar shows the model's share of the client's tokens. A client with zero tokens gets
        // an empty bar instead of a division by zero. For example, 300 of 1,200 tokens gives 0.25,
        // a quarter-width bar.
        ShareBar(if (client.totalTokens > 0) model.totalTokens / client.totalTokens else 0.0, TokensInk.series(client.client))
    }
}

/** A model's totals, its bar scaled to the top model's tokens ([peak]). */
@Composable
fun ModelRow(model: TokensProfile.ModelTotal, peak: Double, format: TokensFormat) {
    Column(
        Modifier.padding(vertical = MaterialTheme.spacing.s),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = model.model,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(format.count(model.tokens), style = MaterialTheme.typography.titleSmall)
        }
        // A peak of zero gives an empty bar. For example, 500 tokens against a 2,000 peak fills a
        // quarter.
        ShareBar(if (peak > 0) model.tokens / peak else 0.0, MaterialTheme.colorScheme.primary)
        Text(
            text = format.percent(model.percentage / 100, 1) + " · " + format.cost(model.cost),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun ShareBar(fraction: Double, color: Color) {
    // A 6dp rounded track in the muted colour, which stays visible where the fill stops.
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // The fraction is clamped to 0..1, so 1.3 draws a full bar and a negative value draws
        // none.
        Box(
            Modifier
                .fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f))
                .height(6.dp)
                .clip(CircleShape)
                .background(color),
        )
    }
}

/** A numbered set-up step: where it happens ([icon]) and what to do there. */
@Composable
fun Place(number: Int, @DrawableRes icon: Int, title: String, detail: String) {
    // The icon tile comes first, then the numbered title above the muted detail.
    Row(
        Modifier.padding(vertical = MaterialTheme.spacing.s),
        horizontalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
        Column(verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.xxs)) {
            // The number is prefixed to the title, so 2 and "Install" read "2. Install".
            Text("$number. $title", style = MaterialTheme.typography.titleSmall)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun IconTile(@DrawableRes icon: Int, container: Color, content: Color) {
    // A 40dp tile with a 22dp tinted icon. The null description leaves the text beside it to
    // describe the step.
    Box(
        Modifier.size(40.dp).clip(MaterialTheme.shapes.medium).background(container),
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(icon), contentDescription = null, tint = content, modifier = Modifier.size(22.dp))
    }
}
