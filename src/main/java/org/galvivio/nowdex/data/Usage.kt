package org.galvivio.nowdex.data

import java.math.BigDecimal

/**
 * Arguments are kept in the order given and carried as a list.
 */
internal fun label(id: Int, vararg args: Any): Label = Label.Res(id, args.toList())

/**
 * valueOf goes through the Double's shortest decimal string, so 0.1 stays 0.1.
 */
internal fun usd(amount: Double): Value = Value.Money(BigDecimal.valueOf(amount), "USD")

// Surfaces the wrapped domain error: a RenewedThenFailed yields the error it carries, any other
// ProviderError is returned as is, and everything else counts as a network failure.
internal fun Throwable.asProviderError(): ProviderError =
    ((this as? RenewedThenFailed)?.error ?: this) as? ProviderError ?: ProviderError.Network
