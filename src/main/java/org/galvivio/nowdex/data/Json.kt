package org.galvivio.nowdex.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

// Lenient readers for provider replies: a missing field or one of another type reads as null.
// Each is called both as a function, `number(o, "k")`, and as an extension, `o.number("k")`.

/** The text as a JSON object, or null when it is not one. */
fun jsonObject(text: String): JSONObject? =
    try {
        // Reads only the first value; text after it is ignored, and an array or plain value gives
        // null.
        JSONTokener(text).nextValue() as? JSONObject
    } catch (_: JSONException) {
        null
    }

fun obj(o: JSONObject, key: String): JSONObject? = o.optJSONObject(key)

fun array(o: JSONObject, key: String): JSONArray? = o.optJSONArray(key)

/**
 * A number under this key reads as null, not as its text.
 */
fun text(o: JSONObject, key: String): String? = o.opt(key).text()

/** A number, or a string holding one. */
fun number(o: JSONObject, key: String): Double? = when (val v = o.opt(key)) {
    is Number -> v.toDouble()
    is String -> v.trim().toDoubleOrNull()
    else -> null
}

/**
 * Only a JSON boolean counts; the string "true" reads as null.
 */
fun bool(o: JSONObject, key: String): Boolean? = o.opt(key) as? Boolean

/** Epoch ms of an ISO-8601 date-time ("2025-01-31T12:00:00Z", with an offset or not). */
fun isoDate(value: Any?): Long? {
    // A non-string, empty or whitespace-only value gives null without parsing.
    val text = (value as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return try {
        OffsetDateTime.parse(text).toInstant().toEpochMilli()
    } catch (_: DateTimeParseException) {
        // Second attempt with Instant.parse; text that both reject gives null.
        try {
            Instant.parse(text).toEpochMilli()
        } catch (_: DateTimeParseException) {
            null
        }
    }
}

@JvmName("objOf")
fun JSONObject.obj(key: String): JSONObject? = obj(this, key)

@JvmName("arrayOf")
fun JSONObject.array(key: String): JSONArray? = array(this, key)

@JvmName("textOf")
fun JSONObject.text(key: String): String? = text(this, key)

@JvmName("numberOf")
fun JSONObject.number(key: String): Double? = number(this, key)

@JvmName("boolOf")
fun JSONObject.bool(key: String): Boolean? = bool(this, key)

/** A JSON value as text: only a string counts. */
fun Any?.text(): String? = this as? String

@JvmName("isoDateOf")
fun Any?.isoDate(): Long? = isoDate(this)

/** The array's object elements; other elements are skipped. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** A percentage held within 0..100. */
fun clampPercent(percent: Double): Double = percent.coerceIn(0.0, 100.0)
