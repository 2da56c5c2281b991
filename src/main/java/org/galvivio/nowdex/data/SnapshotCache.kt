package org.galvivio.nowdex.data

import android.content.Context
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/** The last snapshot of an account and when it was read (epoch ms). */
data class CachedUsage(val snapshot: UsageSnapshot, val updatedAt: Long)

/**
 * The latest snapshot per account id, as JSON in the app's private storage. Resource labels are
 * stored by their entry name, not their id, so a cache written by an older build still reads.
 * An entry that no longer reads is treated as absent.
 */
class SnapshotCache(context: Context) {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("usage_cache", Context.MODE_PRIVATE)

    fun read(id: String): CachedUsage? {
        val json = prefs.getString(id, null) ?: return null
        return runCatching {
            val root = JSONObject(json)
            CachedUsage(snapshot(root.getJSONObject("snapshot")), root.getLong("updatedAt"))
        }.getOrNull()
    }

    fun write(id: String, usage: CachedUsage) {
        val root = JSONObject()
            .put("snapshot", encode(usage.snapshot))
            .put("updatedAt", usage.updatedAt)
        prefs.edit().putString(id, root.toString()).apply()
    }

    /** Drops every entry whose id is not in [ids]. */
    fun retain(ids: Set<String>) {
        val editor = prefs.edit()
        prefs.all.keys.filterNot { it in ids }.forEach { editor.remove(it) }
        editor.apply()
    }

    private fun encode(snapshot: UsageSnapshot): JSONObject = JSONObject().apply {
        put("windows", JSONArray(snapshot.windows.map { encode(it) }))
        put("figures", JSONArray(snapshot.figures.map { encode(it) }))
        snapshot.headline?.let { put("headline", encode(it)) }
        put("details", JSONArray(snapshot.details.map { encode(it) }))
        snapshot.plan?.let { put("plan", it) }
        snapshot.warning?.let { put("warning", encode(it)) }
    }

    private fun encode(window: UsageWindow): JSONObject = JSONObject().apply {
        put("label", encode(window.label))
        put("usedPercent", window.usedPercent)
        window.resetsAt?.let { put("resetsAt", it) }
        window.used?.let { put("used", encode(it)) }
        window.limit?.let { put("limit", encode(it)) }
    }

    private fun encode(figure: UsageFigure): JSONObject =
        JSONObject().put("label", encode(figure.label)).put("value", encode(figure.value))

    private fun encode(label: Label): JSONObject = when (label) {
        is Label.Text -> JSONObject().put("text", label.text)
        is Label.Res -> JSONObject()
            .put("res", context.resources.getResourceEntryName(label.id))
            .put("args", JSONArray(label.args.map { encodeArg(it) }))
    }

    private fun encodeArg(arg: Any): JSONObject = when (arg) {
        is Label -> JSONObject().put("label", encode(arg))
        is Value -> JSONObject().put("value", encode(arg))
        is Int -> JSONObject().put("int", arg)
        is Long -> JSONObject().put("long", arg)
        is Number -> JSONObject().put("double", arg.toDouble())
        else -> JSONObject().put("string", arg.toString())
    }

    private fun encode(value: Value): JSONObject = when (value) {
        is Value.Money -> JSONObject().put("money", value.amount.toPlainString()).put("currency", value.currency)
        is Value.Symbol -> JSONObject().put("symbol", value.symbol).put("amount", value.amount)
        is Value.Count -> JSONObject().put("count", value.amount).put("compact", value.compact)
        Value.Unlimited -> JSONObject().put("unlimited", true)
        is Value.Date -> JSONObject().put("date", value.millis)
        is Value.Text -> JSONObject().put("text", encode(value.label))
    }

    private fun snapshot(json: JSONObject) = UsageSnapshot(
        windows = json.getJSONArray("windows").objects().map { window(it) },
        figures = json.getJSONArray("figures").objects().map { figure(it) },
        headline = json.optJSONObject("headline")?.let { figure(it) },
        details = json.getJSONArray("details").objects().map { figure(it) },
        plan = if (json.has("plan")) json.getString("plan") else null,
        warning = json.optJSONObject("warning")?.let { label(it) },
    )

    private fun window(json: JSONObject) = UsageWindow(
        label = label(json.getJSONObject("label")),
        usedPercent = json.getDouble("usedPercent"),
        resetsAt = if (json.has("resetsAt")) json.getLong("resetsAt") else null,
        used = json.optJSONObject("used")?.let { value(it) },
        limit = json.optJSONObject("limit")?.let { value(it) },
    )

    private fun figure(json: JSONObject) =
        UsageFigure(label(json.getJSONObject("label")), value(json.getJSONObject("value")))

    private fun label(json: JSONObject): Label =
        if (json.has("text")) {
            Label.Text(json.getString("text"))
        } else {
            val id = context.resources.getIdentifier(json.getString("res"), "string", context.packageName)
            require(id != 0) { "unknown string ${json.getString("res")}" }
            Label.Res(id, json.getJSONArray("args").objects().map { arg(it) })
        }

    private fun arg(json: JSONObject): Any = when {
        json.has("label") -> label(json.getJSONObject("label"))
        json.has("value") -> value(json.getJSONObject("value"))
        json.has("int") -> json.getInt("int")
        json.has("long") -> json.getLong("long")
        json.has("double") -> json.getDouble("double")
        else -> json.getString("string")
    }

    private fun value(json: JSONObject): Value = when {
        json.has("money") -> Value.Money(BigDecimal(json.getString("money")), json.getString("currency"))
        json.has("symbol") -> Value.Symbol(json.getString("symbol"), json.getDouble("amount"))
        json.has("count") -> Value.Count(json.getDouble("count"), json.getBoolean("compact"))
        json.has("unlimited") -> Value.Unlimited
        json.has("date") -> Value.Date(json.getLong("date"))
        else -> Value.Text(label(json.getJSONObject("text")))
    }
}
