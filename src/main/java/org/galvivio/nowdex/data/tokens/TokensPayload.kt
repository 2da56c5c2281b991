/*
 * Turns a JSON profile body into a TokensProfile, failing with
 * TokensException(TokensError.Unavailable) when the body is not JSON or lacks a user object or
 * username. decode parses the text and hands the root to parse, which delegates nested pieces to
 * stats, range, day and parts. Absent numbers read as 0.0 through num and absent lists as empty. A
 * banned profile keeps its user and ban reason but gets zero stats and empty lists.
 */
package org.galvivio.nowdex.data.tokens

import org.json.JSONException
import org.json.JSONObject
import org.galvivio.nowdex.data.array
import org.galvivio.nowdex.data.bool
import org.galvivio.nowdex.data.isoDate
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.objects
import org.galvivio.nowdex.data.text

/** Decodes the raw profile payload into [TokensProfile]. */
object TokensPayload {

    fun decode(body: String): TokensProfile {
        val root = try {
            JSONObject(body)
        } catch (_: JSONException) {
            // Callers see only TokensException, never the parser's JSONException.
            throw TokensException(TokensError.Unavailable)
        }
        return parse(root)
    }

    private fun parse(root: JSONObject): TokensProfile {
        val banned = root.bool("banned") ?: false
        // The user block is required even when banned: a missing user object or username aborts
        // the whole decode.
        val user = root.obj("user")?.let {
            TokensProfile.User(
                username = it.text("username") ?: throw TokensException(TokensError.Unavailable),
                displayName = it.text("displayName"),
                avatarUrl = it.text("avatarUrl"),
                rank = it.number("rank")?.toInt(),
                verified = it.bool("verified") ?: false,
                isPrivate = it.bool("isPrivate"),
            )
        } ?: throw TokensException(TokensError.Unavailable)

        // Stats in a banned payload are ignored, so the profile gets Stats.zero.
        val statsJson = root.obj("stats").takeUnless { banned }
        // The period text is matched against each TokensPeriod id, and an unknown or absent value
        // falls back to All rather than failing.
        return TokensProfile(
            user = user,
            banned = banned,
            banReason = root.text("banReason"),
            stats = statsJson?.let { stats(it) } ?: TokensProfile.Stats.zero,
            dateRange = range(root.obj("dateRange")),
            chartRange = range(root.obj("chartRange")),
            period = TokensPeriod.entries.firstOrNull { it.id == root.text("period") } ?: TokensPeriod.All,
            updatedAt = root.opt("updatedAt").isoDate(),
            clients = if (banned) emptyList() else root.strings("clients"),
            mcpServers = if (banned) emptyList() else root.strings("mcpServers"),
            modelUsage = if (banned) emptyList() else root.array("modelUsage")?.objects().orEmpty().map { model ->
                TokensProfile.ModelTotal(
                    model.text("model") ?: "",
                    model.num("tokens"),
                    model.num("cost"),
                    model.num("percentage"),
                )
            },
            contributions = if (banned) emptyList() else root.array("contributions")?.objects().orEmpty().map { day(it) },
        )
    }

    /**
     * Each counter goes through num, so a stats object holding only totalTokens 1200 yields 1200.0
     * there and 0.0 everywhere else.
     */
    private fun stats(json: JSONObject) = TokensProfile.Stats(
        totalTokens = json.num("totalTokens"),
        totalCost = json.num("totalCost"),
        tokens = TokenParts(
            input = json.num("inputTokens"),
            output = json.num("outputTokens"),
            cacheRead = json.num("cacheReadTokens"),
            cacheWrite = json.num("cacheWriteTokens"),
            reasoning = json.num("reasoningTokens"),
        ),
        submissionCount = json.num("submissionCount"),
        activeDays = json.num("activeDays"),
        sessionCount = json.num("sessionCount"),
    )

    /**
     * A missing range object still gives a DateRange, with start and end both null.
     */
    private fun range(json: JSONObject?) = TokensProfile.DateRange(json?.text("start"), json?.text("end"))

    /**
     * A missing date becomes an empty string, missing totals become all zeros and a missing
     * intensity becomes 0.
     */
    private fun day(json: JSONObject) = TokensProfile.Day(
        date = json.text("date") ?: "",
        totals = json.obj("totals")?.let {
            TokensProfile.Totals(it.num("tokens"), it.num("cost"), it.num("messages"))
        } ?: TokensProfile.Totals(0.0, 0.0, 0.0),
        intensity = json.number("intensity")?.toInt() ?: 0,
        tokenBreakdown = parts(json.obj("tokenBreakdown")),
        clients = json.array("clients")?.objects().orEmpty().map { client ->
            val models = client.obj("models")
            // Only model entries whose value is a JSON object survive: with models {"a": {...},
            // "b": 5} the map holds just "a". Each slice reads its breakdown keys from the slot
            // itself, not from a nested object.
            TokensProfile.Client(
                client = client.text("client") ?: "",
                modelId = client.text("modelId") ?: "",
                models = models?.let { obj ->
                    obj.keys().asSequence().mapNotNull { key ->
                        obj.obj(key)?.let { slot ->
                            key to TokensProfile.ModelSlice(
                                tokens = slot.num("tokens"),
                                cost = slot.num("cost"),
                                tokenBreakdown = parts(slot),
                                messages = slot.num("messages"),
                            )
                        }
                    }.toMap()
                } ?: emptyMap(),
                tokens = parts(client.obj("tokens")),
                cost = client.num("cost"),
                messages = client.num("messages"),
            )
        },
    )

    /**
     * A null object gives TokenParts.zero; otherwise each of the five keys reads as 0.0 when it is
     * absent.
     */
    private fun parts(json: JSONObject?): TokenParts = json?.let {
        TokenParts(
            input = it.num("input"),
            output = it.num("output"),
            cacheRead = it.num("cacheRead"),
            cacheWrite = it.num("cacheWrite"),
            reasoning = it.num("reasoning"),
        )
    } ?: TokenParts.zero

    /** A numeric field, defaulting to 0 when absent. */
    private fun JSONObject.num(key: String): Double = number(key) ?: 0.0

    /**
     * Entries for which text yields null are skipped, so the list can be shorter than the array; a
     * missing array gives an empty list.
     */
    private fun JSONObject.strings(key: String): List<String> =
        array(key)?.let { a -> (0 until a.length()).mapNotNull { a.opt(it).text() } } ?: emptyList()
}
