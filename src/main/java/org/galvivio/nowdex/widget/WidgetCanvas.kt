package org.galvivio.nowdex.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.PathParser
import kotlin.math.max
import org.galvivio.nowdex.R

/**
 * Direct-to-Canvas drawing helpers for widget bitmap layers. Text is measured (shrunk or
 * ellipsized to fit) and positioned from a top anchor, so neighbours can flow by real width.
 */
class WidgetCanvas(
    val context: Context,
    val canvas: Canvas,
    /** The real widget size in pixels — what the canvas spans. */
    val width: Float,
    val height: Float,
) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** A text paint in the app font at [weight], with tabular figures when [mono] and [tracking]
     *  (in px) turned into letter spacing relative to [size]. */
    fun paint(
        size: Float,
        weight: Weight,
        color: Int,
        mono: Boolean = true,
        tracking: Float = 0f,
    ): TextPaint {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        paint.typeface = typeface(context, weight)
        paint.textSize = size
        paint.color = color
        if (mono) {
            paint.fontFeatureSettings = "tnum"
        }
        if (tracking != 0f) {
            paint.letterSpacing = tracking / size
        }
        return paint
    }

    /**
     * Measures [text] in [paint], shrinking the text size no further than [minScale] to fit
     * [maxWidth], and ellipsizing only if it still doesn't fit.
     */
    fun fit(text: String, paint: TextPaint, maxWidth: Float = Float.MAX_VALUE, minScale: Float = 1f): FittedText {
        // A copy, so shrinking never changes the caller's paint, which may be shared across runs.
        val sized = TextPaint(paint)
        val natural = sized.measureText(text)
        // A non-positive maxWidth means no limit, and the run is returned at its natural size.
        if (natural <= maxWidth || maxWidth <= 0f) return FittedText(text, sized)
        // Scales by the ratio needed to fit, but never below minScale. E.g. natural 200, maxWidth
        // 150, minScale 0.8 gives 0.8 rather than 0.75, so the run may still overflow and fall
        // through to ellipsizing.
        sized.textSize = paint.textSize * max(minScale, maxWidth / natural)
        // The half-pixel slack absorbs rounding in the re-measure, so a run that fits after
        // scaling isn't ellipsized for a sub-pixel overshoot.
        if (sized.measureText(text) <= maxWidth + 0.5f) return FittedText(text, sized)
        val clipped = TextUtils.ellipsize(text, sized, maxWidth, TextUtils.TruncateAt.END).toString()
        return FittedText(clipped, sized)
    }

    /** Draws [text] with its top edge at [top]. */
    fun draw(text: FittedText, x: Float, top: Float) {
        // The ascent is added to top to reach the baseline, which drawText expects.
        canvas.drawText(text.text, x, top + text.ascent, text.paint)
    }

    /** Draws [text] on the text baseline [baseline]. */
    fun drawAtBaseline(text: FittedText, x: Float, baseline: Float) {
        canvas.drawText(text.text, x, baseline, text.paint)
    }

    /** Measures and draws in one step; returns the fitted run for layout. */
    fun text(
        text: String, paint: TextPaint, x: Float, top: Float,
        maxWidth: Float = Float.MAX_VALUE, minScale: Float = 1f,
    ): FittedText {
        val fitted = fit(text, paint, maxWidth, minScale)
        draw(fitted, x, top)
        return fitted
    }

    /**
     * Draws [symbol] in a square box centred vertically on the middle of a [fontSize] cap height
     * above [baseline]. Cutouts are punched via EVEN_ODD. Returns the box side so callers can lay
     * out neighbours.
     */
    fun symbol(symbol: Symbol, x: Float, baseline: Float, fontSize: Float, color: Int): Float {
        val side = fontSize * 1.08f
        // 0.705 × fontSize is the cap height used here. The box is centred on half of it above the
        // baseline, so symbols line up with capital letters, not with the baseline.
        val top = baseline - (fontSize * 0.705f / 2f) - side / 2f
        // A copy, because addPath would otherwise change the cached path shared by every later
        // call.
        val path = Path(parse(symbol.path))
        symbol.cutout?.let { cutout ->
            val hole = parse(cutout)
            val matrix = Matrix()
            // Shrinks the hole to 60% about the centre (12,12) of the 24-unit viewBox, so the
            // cutout sits inside the glyph.
            matrix.setScale(0.6f, 0.6f, 12f, 12f)
            path.addPath(hole, matrix)
            // EVEN_ODD makes the overlapping hole render as empty instead of filling on top of the
            // glyph.
            path.fillType = Path.FillType.EVEN_ODD
        }
        drawPath(path, x, top, side, color)
        return side
    }

    /**
     * The cache is shared across instances in the companion and has no locking, so this assumes
     * single-threaded rendering.
     */
    private fun parse(s: String): Path = paths.getOrPut(s) { PathParser.createPathFromPathData(s) }

    /** Draws a path in a square box of [side] at ([x], [y]), scaled from a 24-unit viewBox. */
    fun drawPath(path: Path, x: Float, y: Float, side: Float, color: Int) {
        // Transforms a copy, so the caller's path, which may be a cached one, keeps its 24-unit
        // coordinates.
        val shaped = Path(path)
        val matrix = Matrix()
        val s = side / 24f
        matrix.setScale(s, s)
        matrix.postTranslate(x, y)
        shaped.transform(matrix)
        fill.color = color
        canvas.drawPath(shaped, fill)
    }

    /**
     * Draws [resId] into the box ([x],[y],[width]×[height]) aspect-fit and centered. [tint]
     * recolors it when non-null; [alpha] sets its opacity.
     */
    fun icon(
        resId: Int,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        tint: Int?,
        alpha: Float = 1f,
    ) {
        // mutate() keeps setTint and alpha from leaking into other users of the same drawable
        // state. A missing resource draws nothing.
        val drawable = ContextCompat.getDrawable(context, resId)?.mutate() ?: return
        // Drawables with no intrinsic height are treated as square.
        val aspect = if (drawable.intrinsicHeight > 0) {
            drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
        } else 1f
        // If the source is wider than the box, it fills the width and shrinks the height;
        // otherwise it fills the height.
        val (w, h) = if (aspect > width / height) width to width / aspect
        else aspect * height to height
        canvas.save()
        canvas.translate(x + (width - w) / 2f, y + (height - h) / 2f)
        // Bounds are at least 1px, so the scale divisor below is never zero.
        drawable.setBounds(0, 0, w.toInt().coerceAtLeast(1), h.toInt().coerceAtLeast(1))
        // The scale makes up for the integer truncation of the bounds, so the drawn size is
        // exactly w×h.
        canvas.scale(w / drawable.bounds.width(), h / drawable.bounds.height())
        if (tint != null) drawable.setTint(tint)
        drawable.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
        drawable.draw(canvas)
        canvas.restore()
    }

    /** Fills a rounded rect. */
    fun rect(left: Float, top: Float, right: Float, bottom: Float, radius: Float, color: Int) {
        fill.color = color
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, fill)
    }

    fun circle(cx: Float, cy: Float, radius: Float, color: Int) {
        fill.color = color
        canvas.drawCircle(cx, cy, radius, fill)
    }

    /** Strokes a straight line with butt caps. */
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, width: Float, color: Int) {
        stroke.color = color
        stroke.strokeWidth = width
        stroke.strokeCap = Paint.Cap.BUTT
        canvas.drawLine(x1, y1, x2, y2, stroke)
    }

    /**
     * A progress ring: an optional full [track] circle with butt caps, then a round-capped arc
     * clockwise from 12 o'clock covering [progress] (clamped to 0..1).
     */
    fun ring(cx: Float, cy: Float, diameter: Float, lineWidth: Float, progress: Double, tint: Int, track: Int?) {
        val box = RectF(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f)
        // The stroke paint is shared, so cap and width are set on every call rather than left over
        // from an earlier one.
        stroke.strokeWidth = lineWidth
        track?.let {
            stroke.color = it
            stroke.strokeCap = Paint.Cap.BUTT
            canvas.drawOval(box, stroke)
        }
        val clamped = progress.coerceIn(0.0, 1.0)
        // A zero-length arc is skipped, because round caps would still paint a dot.
        if (clamped > 0) {
            stroke.color = tint
            stroke.strokeCap = Paint.Cap.ROUND
            // -90° starts at 12 o'clock, and a positive sweep runs clockwise. Progress 0.25 gives
            // a 90° sweep.
            canvas.drawArc(box, -90f, (360.0 * clamped).toFloat(), false, stroke)
        }
    }

    /** Hairline horizontal rule. */
    fun divider(left: Float, right: Float, y: Float, color: Int) {
        rect(left, y, right, y + 0.5f, 0f, color)
    }

    /** Side of the square box a symbol drawn at [fontSize] occupies. */
    fun symbolWidth(fontSize: Float): Float = fontSize * 1.08f

    companion object {
        /** Parsed-path cache: glyph strings are static, so each parses once. */
        private val paths = mutableMapOf<String, Path>()

        /** Loaded typeface per weight. */
        private val typefaces = mutableMapOf<Weight, Typeface>()

        /** Loads the Google Sans Flex face for [weight], falling back to the default typeface. */
        fun typeface(context: Context, weight: Weight): Typeface = typefaces.getOrPut(weight) {
            val loaded = when (weight) {
                Weight.Regular -> ResourcesCompat.getFont(context, R.font.google_sans_flex_regular)
                Weight.Medium -> ResourcesCompat.getFont(context, R.font.google_sans_flex_medium)
                else -> ResourcesCompat.getFont(context, R.font.google_sans_flex_semibold)
            } ?: Typeface.DEFAULT
            when {
                // Weights heavier than Semibold are derived from the loaded face.
                weight.value <= Weight.Semibold.value -> loaded
                // From API 28, Typeface.create takes an explicit numeric weight. Before that, only
                // a synthetic bold is available.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Typeface.create(loaded, weight.value, false)
                else -> Typeface.create(loaded, Typeface.BOLD)
            }
        }
    }
}
