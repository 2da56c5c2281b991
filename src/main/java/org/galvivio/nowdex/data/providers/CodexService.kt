package org.galvivio.nowdex.data.providers

/**
 * Entries without an expiry sort after all dated ones; equal expiries fall back to id order.
 */
object CodexService {

    /** Reset credits ordered by expiry, ties broken by id. */
    fun parseResetCredits(credits: List<ResetCredit>): List<ResetCredit> =
        credits.sortedWith(
            compareBy(nullsLast()) { credit: ResetCredit -> credit.expiresAt }.thenBy { it.id }
        )
}
