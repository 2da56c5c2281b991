/*
 * Holds a tokens.ci profile as plain data, as TokensClient gets it from TokensPayload.decode. It
 * carries the user, the totals, the date ranges, per-model totals and one Day per date. Each Day
 * is broken down by client and model. TokenParts carries five kinds of token count and adds part
 * by part. TokensError names why TokensClient could not load a profile.
 */
package org.galvivio.nowdex.data.tokens

import androidx.annotation.StringRes

/** A tokens.ci profile: the user, the totals and the per-day contributions. */
data class TokensProfile(
    val user: User,
    val banned: Boolean,
    val banReason: String?,
    val stats: Stats,
    val dateRange: DateRange,
    val chartRange: DateRange,
    val period: TokensPeriod,
    val updatedAt: Long?,
    val clients: List<String>,
    val mcpServers: List<String>,
    val modelUsage: List<ModelTotal>,
    val contributions: List<Day>,
    val isDemo: Boolean = false,
) {
    data class User(
        val username: String,
        val displayName: String?,
        val avatarUrl: String?,
        val rank: Int?,
        val verified: Boolean,
        val isPrivate: Boolean?,
    )

    data class Stats(
        val totalTokens: Double,
        val totalCost: Double,
        val tokens: TokenParts,
        val submissionCount: Double,
        val activeDays: Double,
        val sessionCount: Double,
    ) {
        companion object {
            /**
             * A Stats with every count and cost at zero.
             */
            val zero = Stats(0.0, 0.0, TokenParts.zero, 0.0, 0.0, 0.0)
        }
    }

    data class DateRange(val start: String?, val end: String?)

    /**
     * TokensHeatmap and TokensHabits look days up and find weekdays by date. TokensHeatmap also
     * clamps intensity to 0..4 itself.
     */
    data class Day(
        val date: String,
        val totals: Totals,
        /** Heatmap level, 0..4. */
        val intensity: Int,
        val tokenBreakdown: TokenParts,
        val clients: List<Client>,
    ) {
        companion object {
            /**
             * A day with no activity: zero totals, intensity 0, an empty breakdown and no clients.
             */
            fun empty(date: String) = Day(date, Totals(0.0, 0.0, 0.0), 0, TokenParts.zero, emptyList())
        }
    }

    data class Totals(val tokens: Double, val cost: Double, val messages: Double)

    data class Client(
        val client: String,
        val modelId: String,
        val models: Map<String, ModelSlice>,
        val tokens: TokenParts,
        val cost: Double,
        val messages: Double,
    )

    data class ModelSlice(val tokens: Double, val cost: Double, val tokenBreakdown: TokenParts, val messages: Double)

    /** [percentage] is the model's share of all tokens, 0..100. */
    data class ModelTotal(val model: String, val tokens: Double, val cost: Double, val percentage: Double)
}

data class TokenParts(
    val input: Double,
    val output: Double,
    val cacheRead: Double,
    val cacheWrite: Double,
    val reasoning: Double,
) {
    /**
     * Computed on each read. Reasoning counts as its own part, added to the other four.
     */
    val total: Double
        get() = input + output + cacheRead + cacheWrite + reasoning

    /**
     * Adds part by part, so folding a list of breakdowns from zero gives their sum. For example,
     * input 10 plus input 5 is 15.
     */
    operator fun plus(other: TokenParts) = TokenParts(
        input + other.input,
        output + other.output,
        cacheRead + other.cacheRead,
        cacheWrite + other.cacheWrite,
        reasoning + other.reasoning,
    )

    companion object {
        val zero = TokenParts(0.0, 0.0, 0.0, 0.0, 0.0)
    }
}

/** One client's share of a day, with its models. */
data class DayClientDetail(
    val client: String,
    val tokens: TokenParts,
    val totalTokens: Double,
    val cost: Double,
    val messages: Double,
    val models: List<Model>,
) {
    data class Model(
        val modelId: String,
        val tokens: TokenParts,
        val totalTokens: Double,
        val cost: Double,
        val messages: Double,
    )
}

/** Why a profile could not be linked or loaded. */
enum class TokensError {
    Username,
    /**
     * Given when a read token was sent but the server still answered 401.
     */
    ReadToken,
    NotFound,
    /**
     * Given for a 401 or 403 when no read token was sent.
     */
    NotFoundPrivate,
    /**
     * Given for a 403 with a read token: the token is valid but reads another profile.
     */
    Ambiguous,
    /**
     * Given for any other status, or when the request itself failed with a ProviderError.
     */
    Unavailable,
}

/** The span a profile's totals cover. */
enum class TokensPeriod(val id: String) {
    /**
     * All is the only period; id is its string form.
     */
    All("all"),
}

/** A shell command shown in the set-up steps, with what it does. */
data class TokensCommand(val command: String, @param:StringRes val label: Int)
