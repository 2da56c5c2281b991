/*
 * Draws a credit-card-shaped Pro badge in Compose. ProCard picks a card stock from the theme's
 * surface luminance, builds a one-line caption, paints gradient, sheen, glow and rim layers, then
 * stacks the header, meter, caption and chip row in a padded column. Meter and ServiceChips
 * receive the same providers list and CardStock, so every colour on the card comes from the one
 * stock chosen in each composition. The preview flag decides the meter fill, which caption is
 * shown and whether the SINCE block appears.
 */
package org.galvivio.nowdex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.zIndex
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Provider
import java.util.Locale
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * A credit-card-shaped Pro badge. It shows the built-in services you have unlocked,
 * a meter filling alongside that progress, and a row of service chips. The card
 * stock (ivory or graphite) follows the surrounding theme via [CardStock].
 *
 * @param providers The services currently unlocked.
 * @param preview True to show the card as a preview, with the count of services
 *   still waiting; false shows the unlocked count with a full meter.
 * @param modifier External sizing/placement.
 * @param description Optional accessibility description; the card's decorative
 *   children are hidden from accessibility.
 * @param onClick Optional tap handler; when set the card is announced as a button.
 */
@Composable
fun ProCard(
    providers: List<Provider>,
    preview: Boolean,
    modifier: Modifier = Modifier,
    description: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // A surface luminance below 0.5 is read as a dark theme: 0.1 gives Graphite, 0.9 gives Ivory.
    val stock = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) CardStock.Graphite else CardStock.Ivory
    val total = Provider.entries.size
    // coerceAtLeast keeps remaining at zero or above when providers holds more items than
    // Provider.entries, for example with duplicates.
    val remaining = (total - providers.size).coerceAtLeast(0)
    // Branch order matters here. A non-preview card always uses the unlocked text whatever the
    // count, and only preview cards reach the empty, single and many cases.
    val detail = when {
        !preview -> stringResource(R.string.pro_card_unlocked, providers.size)
        providers.isEmpty() -> stringResource(R.string.pro_card_waiting_none, remaining)
        // first() cannot throw here because an empty list matched the branch above.
        providers.size == 1 -> stringResource(R.string.pro_card_waiting_one, providers.first().displayName, remaining)
        else -> stringResource(R.string.pro_card_waiting_many, providers.size, remaining)
    }
    // One shape is shared by the shadow, clip and border, so all three follow the same 24dp
    // corners.
    val shape = RoundedCornerShape(24.dp)
    // Modifier order is significant. The shadow comes before clip so it falls outside the rounded
    // outline, and clickable comes after clip so the touch feedback stays inside it. The aspect
    // ratio fixes height from width: 348dp wide gives about 218dp tall.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1.5948275f)
            .shadow(
                20.dp,
                shape,
                ambientColor = Color.Black.copy(alpha = stock.shadow),
                spotColor = Color.Black.copy(alpha = stock.shadow),
            )
            .clip(shape)
            .then(onClick?.let { action -> Modifier.clickable(onClick = action) } ?: Modifier)
            .background(Brush.linearGradient(stock.gradient))
            // Top-right sheen and a warm glow in the bottom-left corner.
            .drawBehind {
                // This circle is centred on the top edge at 95% of the width, so the clip shows
                // only its lower part as a sheen fading from stock.sheen to transparent.
                drawCircle(
                    Brush.radialGradient(
                        listOf(Color.White.copy(alpha = stock.sheen), Color.Transparent),
                        center = Offset(size.width * 0.95f, 0f),
                        radius = size.width * 0.55f,
                    ),
                    radius = size.width * 0.55f,
                    center = Offset(size.width * 0.95f, 0f),
                )
                // This circle is centred on the bottom edge at 5% of the width. drawBehind paints
                // it over the background gradient but beneath the card's content.
                drawCircle(
                    Brush.radialGradient(
                        listOf(WarmGlow.copy(alpha = stock.glow), Color.Transparent),
                        center = Offset(size.width * 0.05f, size.height),
                        radius = size.width * 0.5f,
                    ),
                    radius = size.width * 0.5f,
                    center = Offset(size.width * 0.05f, size.height),
                )
            }
            .border(1.dp, Brush.verticalGradient(stock.rim), shape)
            .clearAndSetSemantics {
                // Each property is set only when its argument is non-null. With both null, the
                // card exposes no semantics at all, because clearAndSetSemantics also hides the
                // children.
                description?.let { contentDescription = it }
                onClick?.let { role = Role.Button }
            },
    ) {
        // The two weighted Spacers further down split the leftover height equally, which keeps the
        // meter and caption midway between the header and the bottom row.
        Column(modifier = Modifier.padding(22.dp)) {
            // Wordmark with the PRO stamp, lifetime label opposite.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("nowdex", color = stock.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.6).sp)
                Text(
                    text = "PRO",
                    color = stock.ink,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.4.sp,
                    modifier =
                        Modifier
                            .border(1.dp, stock.ink.copy(alpha = 0.4f), CircleShape)
                            .padding(horizontal = 7.dp, vertical = 1.dp),
                )
                // The weighted spacer pushes the lifetime label to the right edge of the header
                // row.
                Spacer(Modifier.weight(1f))
                // Locale.ROOT makes the uppercasing independent of the device's language rules.
                Text(
                    stringResource(R.string.pro_card_lifetime).uppercase(Locale.ROOT),
                    color = stock.muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.6.sp,
                )
            }

            Spacer(Modifier.weight(1f))

            // Unlock meter and its one-line caption.
            Meter(providers, preview, stock, total)
            // StepBased auto-size shrinks the caption from 13sp toward 9sp until it fits on its
            // single line.
            BasicText(
                detail,
                modifier = Modifier.padding(top = 10.dp),
                style = TextStyle(color = stock.muted, fontWeight = FontWeight.Medium),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(minFontSize = 9.sp, maxFontSize = 13.sp),
            )

            Spacer(Modifier.weight(1f))

            // Bottom: SINCE date + your linked services.
            Row(verticalAlignment = Alignment.Bottom) {
                // The SINCE/today block appears only in preview. Otherwise the spacer alone pushes
                // the chips to the right.
                if (preview) {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            stringResource(R.string.pro_card_since).uppercase(Locale.ROOT),
                            color = stock.label,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.3.sp,
                        )
                        Text(stringResource(R.string.pro_card_today), color = stock.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    }
                }
                Spacer(Modifier.weight(1f))
                ServiceChips(providers, stock)
            }
        }
    }
}

/** Unlock meter: a segmented band that fills with the unlocked services, each tick's alpha following a sine curve. */
@Composable
private fun Meter(providers: List<Provider>, preview: Boolean, stock: CardStock, total: Int) {
    // Each provider gets its brandColor as an accent, or a 90% ink fallback when that is null. The
    // list keeps the providers' order.
    val accents = providers.map { it.brandColor?.let(::Color) ?: stock.ink.copy(alpha = 0.9f) }
    Canvas(modifier = Modifier.fillMaxWidth().height(22.dp)) {
        val seg = 3.dp.toPx()
        val gap = 2.dp.toPx()
        // One gap is added to the width because the last tick has no gap after it. At 2x density a
        // 300px width gives (300+4)/(6+4) = 30 slots, and step = 304/30 ≈ 10.13px, so leftover
        // pixels widen every tick a little.
        val slots = (((size.width + gap) / (seg + gap)).toInt()).coerceAtLeast(1)
        val step = (size.width + gap) / slots
        // A preview with at least one service always shows at least 20% filled. With 30 slots, 10
        // total and 1 provider, 0.1 is raised to 0.2, giving 6 filled ticks.
        val filled = when {
            !preview -> slots
            providers.isEmpty() -> 0
            else -> (slots * max(providers.size.toFloat() / total, 0.2f)).roundToInt()
        }
        for (i in 0 until slots) {
            val base = when {
                i >= filled -> stock.ink.copy(alpha = stock.waitingTick)
                // This branch is reached only on a non-preview card with no providers, since a
                // preview with none has filled = 0. In the branch below, filled is above zero
                // because i < filled.
                accents.isEmpty() -> stock.ink.copy(alpha = 0.9f)
                else -> accents[min(accents.size - 1, accents.size * i / filled)]
            }
            // The sine argument runs from 0.6 to about 2.17 radians across the band. Pulse
            // therefore starts near 0.80, peaks at 1.0 about 62% of the way along and ends near
            // 0.92. coerceAtLeast(1) avoids dividing by zero when there is one slot.
            val pulse = 0.55f + 0.45f * sin(PI.toFloat() * i / (slots - 1).coerceAtLeast(1) * 0.5f + 0.6f)
            val tickWidth = step - gap
            // A corner radius of half the tick width rounds each tick's ends into a capsule.
            drawRoundRect(
                color = base.copy(alpha = base.alpha * pulse),
                topLeft = Offset(i * step, 0f),
                size = Size(tickWidth, size.height),
                cornerRadius = CornerRadius(tickWidth / 2f, tickWidth / 2f),
            )
        }
    }
}

/** Your unlocked services as overlapping chips, the first one on top. */
@Composable
private fun ServiceChips(providers: List<Provider>, stock: CardStock) {
    // The overlap grows with the count to keep the row narrow. Four 26dp chips span 4·26 − 3·6 =
    // 86dp, and twelve span 12·26 − 11·12 = 180dp.
    val overlap = when {
        providers.size <= 6 -> 6.dp
        providers.size <= 10 -> 9.dp
        else -> 12.dp
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(-overlap),
    ) {
        // zIndex falls as the index rises, so the first chip draws above all the others.
        providers.forEachIndexed { i, provider ->
            Box(
                modifier =
                    Modifier
                        .zIndex((providers.size - i).toFloat())
                        .size(26.dp)
                        // The ring color shows as a 2dp rim around the chip.
                        .background(stock.chipRing, CircleShape)
                        .padding(2.dp)
                        .background(stock.chip, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                ProviderLogo(provider, Modifier.size(13.dp), stock.ink)
            }
        }
    }
}

/** Warm accent for the bottom-left glow. */
private val WarmGlow = Color(0xFFD97757)
