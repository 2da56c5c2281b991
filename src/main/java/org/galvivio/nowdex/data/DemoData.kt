/*
 * Builds a fixed set of sample account states for four providers, each with a ready-made usage
 * snapshot. Every reset time is an offset from the caller's now, so countdowns look current
 * whenever the list is built. Each account id carries a shared prefix, which lets isDemo pick
 * sample accounts out by id alone.
 */
package org.galvivio.nowdex.data

import java.math.BigDecimal
import org.galvivio.nowdex.R

/**
 * Sample accounts with fixed usage, one per provider.
 */
object DemoData {

    /** Ids of demo accounts start with this. */
    private const val PREFIX = "demo-"

    /**
     * One hour in milliseconds, 3,600,000, so now must be in milliseconds for the offsets to read
     * as hours and days.
     */
    private const val HOUR = 60L * 60L * 1000L
    /**
     * 24 * 3,600,000 = 86,400,000; stays a Long because HOUR is a Long.
     */
    private const val DAY = 24 * HOUR

    /**
     * Any id starting with the prefix counts, so a non-sample account whose id happened to begin
     * with it would be treated as a sample too.
     */
    fun isDemo(id: String): Boolean = id.startsWith(PREFIX)

    /**
     * The figures agree with each other: Cursor's 48 percent is 9.60 of a 20.0 limit, and
     * DeepSeek's 18.40 balance is 5.00 granted plus 13.40 topped up. For example, Codex's first
     * window resets at now + 7,200,000.
     */
    fun accounts(now: Long): List<AccountState> = listOf(
        state(
            Provider.Codex, now,
            UsageSnapshot(
                windows = listOf(
                    UsageWindow(label(R.string.window_5_hour), 36.0, now + 2 * HOUR),
                    UsageWindow(label(R.string.window_weekly), 58.0, now + 3 * DAY),
                    UsageWindow(Label.Text("GPT-5-Codex"), 24.0, now + 4 * DAY),
                ),
                figures = listOf(
                    UsageFigure(label(R.string.credits), Value.Count(12.5)),
                ),
                plan = "Plus",
            ),
        ),

        state(
            Provider.Claude, now,
            UsageSnapshot(
                windows = listOf(
                    UsageWindow(label(R.string.claude_current_session), 42.0, now + 3 * HOUR),
                    UsageWindow(label(R.string.claude_current_week), 27.0, now + 5 * DAY),
                    UsageWindow(label(R.string.claude_week_opus), 63.0, now + 5 * DAY),
                ),
                details = listOf(
                    UsageFigure(label(R.string.claude_email), Value.Text(Label.Text("reviewer@demo.example"))),
                ),
            ),
        ),

        state(
            Provider.Cursor, now,
            UsageSnapshot(
                windows = listOf(
                    UsageWindow(
                        label = label(R.string.included_usage),
                        usedPercent = 48.0,
                        resetsAt = now + 12 * DAY,
                        used = usd(9.60),
                        limit = usd(20.0),
                    ),
                    UsageWindow(Label.Text("Auto"), 31.0, now + 12 * DAY),
                ),
                plan = "Pro",
            ),
        ),

        // A balance-only account: no percentage windows.
        state(
            Provider.DeepSeek, now,
            UsageSnapshot(
                headline = UsageFigure(
                    label = label(R.string.total_balance),
                    value = money("18.40"),
                ),
                figures = listOf(
                    UsageFigure(label(R.string.granted), money("5.00")),
                    UsageFigure(label(R.string.topped_up), money("13.40")),
                ),
                details = listOf(
                    UsageFigure(
                        label(R.string.status),
                        Value.Text(label(R.string.status_available)),
                    ),
                ),
            ),
        ),
    )

    /**
     * Each provider gets one fixed id, such as "demo-" followed by the provider id, with a
     * placeholder key and lastUpdated set to now.
     */
    private fun state(provider: Provider, now: Long, usage: UsageSnapshot) = AccountState(
        account = Account(
            id = "$PREFIX${provider.id}",
            provider = provider,
            credentials = Credentials(key = "demo"),
        ),
        snapshot = usage,
        lastUpdated = now,
    )

    /**
     * The amount is parsed from a string, so "18.40" stays exactly 18.40 with two decimal places,
     * with no binary rounding.
     */
    private fun money(value: String) = Value.Money(amount = BigDecimal(value), currency = "USD")
}
