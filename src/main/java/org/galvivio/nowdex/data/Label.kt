package org.galvivio.nowdex.data

import androidx.annotation.StringRes
import java.math.BigDecimal

/** Text to show: literal, or a string resource with format args (numbers, [Label]s or [Value]s). */
sealed class Label {
    data class Text(val text: String) : Label()
    data class Res(@StringRes val id: Int, val args: List<Any> = emptyList()) : Label()
}

/** An amount to show. */
sealed class Value {
    /**
     * BigDecimal keeps money exact, e.g. 0.10 stays 0.10 instead of a binary approximation.
     */
    data class Money(val amount: BigDecimal, val currency: String) : Value()

    /** An amount in a currency the app knows only by its symbol. */
    data class Symbol(val symbol: String, val amount: Double) : Value()
    data class Count(val amount: Double, val compact: Boolean = false) : Value()
    data object Unlimited : Value()

    /** Epoch milliseconds. */
    data class Date(val millis: Long) : Value()
    /**
     * Wraps a Label, so the text can be literal or a resource.
     */
    data class Text(val label: Label) : Value()
}
