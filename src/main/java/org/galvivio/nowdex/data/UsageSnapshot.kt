package org.galvivio.nowdex.data

/** A usage window: how much of it is used, and when it resets (epoch ms). */
data class UsageWindow(
    val label: Label,
    val usedPercent: Double,
    val resetsAt: Long? = null,
    val used: Value? = null,
    val limit: Value? = null,
)

data class UsageFigure(val label: Label, val value: Value)

/**
 * One reading of an account: its windows, its figures (balances, credits), the [headline]
 * figure, [details] about the account, the plan name and a [warning].
 */
data class UsageSnapshot(
    val windows: List<UsageWindow> = emptyList(),
    val figures: List<UsageFigure> = emptyList(),
    val headline: UsageFigure? = null,
    val details: List<UsageFigure> = emptyList(),
    val plan: String? = null,
    val warning: Label? = null,
)

/** What a service read: the snapshot, the credentials to keep (possibly renewed) and the site's name. */
data class Fetched(
    val snapshot: UsageSnapshot,
    val credentials: Credentials,
    val siteName: String? = null,
)

/** Whether windows show the share left or the share used. */
enum class UsageDisplay { Left, Used }
