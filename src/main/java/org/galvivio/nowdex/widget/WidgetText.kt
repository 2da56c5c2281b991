package org.galvivio.nowdex.widget

import android.content.Context
import android.text.format.DateUtils
import java.text.NumberFormat
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.ui.formatCount
import org.galvivio.nowdex.ui.formatMoney
import org.galvivio.nowdex.ui.formatPercent

/** The app's label and value texts, read from a [Context] outside composition. */
object WidgetText {
    /**
     * A resource label without arguments goes through plain getString, so a literal percent sign
     * in it is not read as a format specifier.
     */
    fun label(context: Context, label: Label): String = when (label) {
        is Label.Text -> label.text
        is Label.Res -> if (label.args.isEmpty()) context.getString(label.id) else
            context.getString(label.id, *label.args.map { arg -> argText(context, arg) }.toTypedArray())
    }

    /**
     * Values and nested labels are turned into text before formatting; anything else goes to the
     * format string as it is.
     */
    private fun argText(context: Context, arg: Any): Any = when (arg) {
        is Value -> value(context, arg)
        is Label -> label(context, arg)
        else -> arg
    }

    fun value(context: Context, value: Value): String = when (value) {
        is Value.Money -> formatMoney(value.amount, value.currency)
        is Value.Symbol -> value.symbol + NumberFormat.getNumberInstance().apply {
            // Always exactly two decimals, grouped for the default locale: an amount of 1234.5
            // with "$" reads "$1,234.50" in English.
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }.format(value.amount)
        is Value.Count -> formatCount(value.amount, value.compact)
        Value.Unlimited -> context.getString(R.string.unlimited)
        is Value.Date -> DateUtils.formatDateTime(
            context,
            value.millis,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME or
                DateUtils.FORMAT_ABBREV_MONTH,
        )
        is Value.Text -> label(context, value.label)
    }

    /**
     * The context is never read; formatPercent takes none.
     */
    @Suppress("UNUSED_PARAMETER")
    fun percent(context: Context, percent: Double): String = formatPercent(percent)
}
