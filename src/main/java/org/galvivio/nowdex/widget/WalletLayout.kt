/*
 * Draws a wallet-style widget: a leather background, one or two coloured cards rising out of a
 * front pocket, and the headline balance printed on that pocket, plus a placeholder tile for when
 * setup is missing. wallet works in layers: leather first, then the cards, then the pocket, which
 * is shadowed, clipped and repainted with leather so it covers the lower part of each card, and
 * finally the text. Cards must be drawn before the pocket or they would sit on top of it. leather
 * tiles one lazily built grain path, scaled to the rectangle. walletCards chooses the card texts
 * and colours per provider.
 */
package org.galvivio.nowdex.widget

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Provider

/**
 * A leather wallet: up to two cards stick out of a front pocket, and the
 * headline balance is printed on the pocket.
 */
fun WidgetScope.wallet(family: WidgetFamily) {
    val item = entry.first
    val w = c.width
    val h = c.height
    val s = minOf(w, h)
    val compact = family == WidgetFamily.Small
    // walletCards returns one or two cards in every branch, so this list is never empty.
    val cards = walletCards(item)

    leather(RectF(0f, 0f, w, h))

    cards.take(2).forEachIndexed { i, card ->
        val cardHeight = if (cards.size == 1) h * 0.68f else s * 0.46f
        val top = h * (if (i == 0) 0.07f else 0.29f)
        val rect = RectF(s * 0.05f, top, w - s * 0.05f, top + cardHeight)
        val radius = s * 0.075f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, rect.top, 0f, rect.bottom,
                blend(card.fill, Color.WHITE, 0.1),
                card.fill,
                Shader.TileMode.CLAMP,
            )
            // The negative y offset casts the shadow upward, onto whatever lies above the card.
            setShadowLayer(s * 0.012f, 0f, -s * 0.004f, withAlpha(Color.BLACK, if (dark) 0.12 else 0.08))
        }
        c.canvas.drawRoundRect(rect, radius, radius, paint)

        val padding = s * 0.045f
        val maxWidth = rect.width() - padding * 2f
        val amount = card.amount?.let {
            c.fit(
                it,
                c.paint(s * 0.08f, Weight.Semibold, card.ink),
                maxWidth * 0.6f,
                minScale = 0.55f,
            )
        }
        // Width left for the title after reserving the amount plus a gap and, outside compact
        // mode, the provider mark plus its gap. For example, with s = 200, maxWidth = 200 and an
        // amount 50 wide: 200 − 55 − 20 = 125.
        val textRight = maxWidth -
            (amount?.let { it.width + s * 0.025f } ?: 0f) -
            if (!compact) s * 0.08f + s * 0.02f else 0f
        val fitted = c.fit(
            card.title,
            c.paint(s * 0.074f, Weight.Medium, card.ink, false),
            textRight,
            minScale = 0.55f,
        )
        var x = rect.left + padding
        // Title and amount share one baseline, set by the amount's ascent when there is an amount
        // and by the title's otherwise.
        val baseline = rect.top + s * 0.06f + (amount?.ascent ?: fitted.ascent)
        if (!compact) {
            val mark = s * 0.08f
            // The mark is centred vertically on a point 0.705 × title size / 2 above the baseline.
            c.icon(
                item.provider.icon, x,
                baseline - fitted.size * 0.705f / 2f - mark / 2f, mark, mark, card.ink,
            )
            x += mark + s * 0.02f
        }
        c.drawAtBaseline(fitted, x, baseline)
        // The amount is right-aligned against the card's inner padding.
        amount?.let { c.drawAtBaseline(it, rect.right - padding - it.width, baseline) }
    }

    val outline = pocketPath(w, h)
    c.canvas.save()
    // The fill is drawn before clipping, so the shadow can fall outside the pocket. The black fill
    // itself is then covered by the leather repainted inside the clip.
    c.canvas.drawPath(
        outline,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            setShadowLayer(s * 0.012f, 0f, -s * 0.004f, withAlpha(Color.BLACK, if (dark) 0.32 else 0.12))
        },
    )
    c.canvas.clipPath(outline)
    leather(RectF(0f, 0f, w, h))
    c.rect(0f, 0f, w, h, 0f, if (dark) withAlpha(Color.BLACK, 0.2) else withAlpha(Color.WHITE, 0.16))
    // restore removes the clip so later text is not limited to the pocket.
    c.canvas.restore()

    // Without a headline, the label falls back to the total-balance string and the amount to a
    // dash.
    val headline = item.headline?.title ?: string(R.string.widget_total_balance)
    val amount = item.headline?.amount ?: "—"
    val pad = s * 0.095f
    val maxWidth = w - pad * 2f
    val balance = c.fit(
        amount,
        c.paint(
            s * 0.135f,
            if (compact) Weight.Black else Weight.Bold,
            white(if (dark) 1.0 else 0.13),
            tracking = -s * 0.004f,
        ),
        maxWidth,
        minScale = 0.45f,
    )
    val label = c.fit(
        headline,
        c.paint(s * 0.055f, Weight.Regular, white(if (dark) 0.66 else 0.4), false),
        maxWidth,
        minScale = 0.7f,
    )
    // This is the balance's top edge, placed s × 0.094 plus the balance height above the bottom.
    // The label is stacked above it with a small gap.
    val labelY = h - s * 0.094f - balance.height
    c.draw(balance, pad, labelY)
    c.draw(label, pad, labelY - s * 0.013f - label.height)

    if (compact) {
        val tint = white(if (dark) 0.38 else 0.46)
        val mark = s * 0.065f
        val name = c.fit(
            item.name,
            c.paint(s * 0.055f, Weight.Medium, tint, false),
            w * 0.48f - mark - s * 0.02f,
            minScale = 0.7f,
        )
        // The icon and name row is centred horizontally. The name is capped so the whole row is at
        // most 48% of the width, which keeps it inside the pocket's flat tab, about 50% of the
        // width.
        val startX = (w - (mark + s * 0.02f + name.width)) / 2f
        // 52% of the height sits just below the tab's top edge at about 49%.
        val y = h * 0.52f
        val rowHeight = maxOf(mark, name.height)
        c.icon(item.provider.icon, startX, y + (rowHeight - mark) / 2f, mark, mark, tint)
        c.draw(name, startX + mark + s * 0.02f, y + (rowHeight - name.height) / 2f)
    }
}

// Fixed-seed 64-bit LCG, so the grain pattern is the same on every draw.
private val grain: Path by lazy {
    val path = Path()
    // Each of the 64 × 84 blobs is one closed four-curve shape. Columns are 6 apart and rows 8
    // apart, so the pattern spans roughly 504 × 512 units, about one 500-unit tile. Odd rows are
    // shifted by 3 to stagger them.
    var seed = 14607854uL
    fun random(): Float {
        seed = seed * 6364136223846793005uL + 1442695040888963407uL
        // The upper 32 bits of the state, divided by the UInt maximum, give a value in 0..1.
        return (seed shr 32).toFloat() / UInt.MAX_VALUE.toFloat()
    }
    repeat(64) { row ->
        repeat(84) { col ->
            val x = col * 6f + (if (row % 2 == 0) 0f else 3f) + random() * 2f
            val y = row * 8f + random() * 3f
            val length = 2f + random() * 2.5f
            val height = 4f + random() * 4f
            path.moveTo(x, y)
            path.quadTo(x + length * 0.9f, y - 1f, x + length, y + height * 0.45f)
            path.quadTo(x + length * 1.15f, y + height * 0.8f, x + length * 0.45f, y + height)
            path.quadTo(x - length * 0.8f, y + height * 0.95f, x - length * 0.35f, y + height * 0.55f)
            path.quadTo(x - length * 0.5f, y + height * 0.1f, x, y)
            path.close()
        }
    }
    path
}

/**
 * Grey with level l from 0 to 1; for example, 0.13 gives 33 in each channel.
 */
private fun white(l: Double) = Color.rgb((l * 255).toInt(), (l * 255).toInt(), (l * 255).toInt())

private fun WidgetScope.leather(rect: RectF) {
    c.canvas.drawRect(
        rect,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                rect.left, rect.top, rect.right, rect.bottom,
                white(if (dark) 0.055 else 0.97),
                white(if (dark) 0.018 else 0.89),
                Shader.TileMode.CLAMP,
            )
        },
    )

    // Scale maps one 500-unit grain tile onto the shorter side. An empty rectangle gives 0, and
    // the grain is skipped because the loop bounds would divide by zero.
    val scale = minOf(rect.width(), rect.height()) / 500f
    if (scale > 0f) {
        val grainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
        }
        val canvas = c.canvas
        canvas.save()
        canvas.clipRect(rect)
        canvas.scale(scale, scale)
        var y = 0f
        // Loop bounds are in unscaled grain units, so tiles step by 500 until they cover the
        // rectangle.
        while (y < rect.height() / scale) {
            var x = 0f
            while (x < rect.width() / scale) {
                canvas.save()
                canvas.translate(x, y)
                grainPaint.color = withAlpha(Color.BLACK, if (dark) 0.65 else 0.1)
                grainPaint.strokeWidth = 0.9f
                canvas.drawPath(grain, grainPaint)
                // A second, thinner and lighter stroke, slightly offset, is drawn over the dark
                // one.
                canvas.translate(0.65f, 0.35f)
                grainPaint.color = withAlpha(Color.WHITE, if (dark) 0.045 else 0.3)
                grainPaint.strokeWidth = 0.55f
                canvas.drawPath(grain, grainPaint)
                canvas.restore()
                x += 500f
            }
            y += 500f
        }
        canvas.restore()
    }

    // Radial vignette centred on the top-left corner: transparent there, darkening toward the far
    // edges over a radius equal to the longer side.
    c.canvas.drawRect(
        rect,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                rect.left, rect.top, maxOf(rect.width(), rect.height()),
                Color.TRANSPARENT,
                withAlpha(Color.BLACK, if (dark) 0.3 else 0.04),
                Shader.TileMode.CLAMP,
            )
        },
    )
}

/**
 * DeepSeek always gets two fixed cards fed by its first two figures, with a dash for any that are
 * missing. OpenRouter gets one card with its name and no amount. Other providers get up to two
 * figures; with none, a single card shows the item name. The first card's empty amount becomes
 * null so nothing is drawn, while the second card keeps its amount even when empty.
 */
private fun WidgetScope.walletCards(item: WidgetItem): List<WalletCard> =
    when (item.provider) {
        Provider.DeepSeek -> {
            val balances = item.figures
            listOf(
                WalletCard(
                    title = string(R.string.widget_granted),
                    amount = balances.getOrNull(0)?.amount ?: "—",
                    fill = 0xFF636BDB.toInt(),
                    ink = Color.WHITE,
                ),
                WalletCard(
                    title = string(R.string.widget_topped),
                    amount = balances.getOrNull(1)?.amount ?: "—",
                    fill = white(if (dark) 0.92 else 1.0),
                    ink = white(0.12),
                ),
            )
        }

        Provider.OpenRouter -> listOf(
            WalletCard(
                title = item.name,
                amount = null,
                fill = 0xFFC8FF00.toInt(),
                ink = 0xFF090A0B.toInt(),
            ),
        )

        else -> item.figures.take(2).ifEmpty {
            listOf(WidgetFigure(item.name, ""))
        }.mapIndexed { index, figure ->
            if (index == 0) WalletCard(
                title = figure.title,
                amount = figure.amount.ifEmpty { null },
                fill = white(if (dark) 0.92 else 1.0),
                ink = white(0.12),
            ) else WalletCard(
                title = figure.title,
                amount = figure.amount,
                fill = 0xFF636BDB.toInt(),
                ink = Color.WHITE,
            )
        }
    }

// Front pocket: a flat top edge with a raised tab in the middle.
private fun pocketPath(w: Float, h: Float): Path =
    Path().apply {
        // The pocket sides sit at about 55% of the height, and the tab between 24.5% and 74.5% of
        // the width rises to about 49%, with cubic curves as shoulders.
        val visible = h * 0.54719996f
        moveTo(0f, visible)
        lineTo(w * 0.095f, visible)
        cubicTo(w * 0.145f, visible, w * 0.185f, h * 0.4896f, w * 0.245f, h * 0.4896f)
        lineTo(w * 0.745f, h * 0.4896f)
        cubicTo(w * 0.805f, h * 0.4896f, w * 0.845f, visible, w * 0.89f, visible)
        lineTo(w, visible)
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }

/**
 * Linear per-channel mix keeping a's alpha: t = 0 gives a, t = 1 gives b's colour. With b = Color.WHITE
 * (opaque white) and t = 0.1 the card top is lightened by 10%.
 */
private fun blend(a: Int, b: Int, t: Double) =
    Color.argb(
        Color.alpha(a),
        (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
        (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
        (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt(),
    )

/**
 * Placeholder tile with an accent circle and a centred set-up prompt.
 */
fun WidgetScope.missing(box: Box) {
    val p = WidgetPalette.small(dark)
    c.rect(0f, 0f, c.width, c.height, 0f, p.background)
    // The centre resolves to box.right − 18 and box.top + 11 with radius 56, so the circle spills
    // past the box's top-right corner.
    c.circle(
        box.right - 112f + 38f + 56f,
        box.top - 45f + 56f,
        56f,
        withAlpha(p.accent, 0.12),
    )
    val text = c.fit(
        string(R.string.widget_set_up_prompt),
        c.paint(14f, Weight.Bold, p.foreground, false),
        box.width,
        minScale = 0.72f,
    )
    // The prompt is centred inside the box in both directions.
    c.draw(text, box.left + (box.width - text.width) / 2f, box.top + (box.height - text.height) / 2f)
}
