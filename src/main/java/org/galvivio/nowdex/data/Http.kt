package org.galvivio.nowdex.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A reply: its status, body and the URL it finally came from (after redirects). */
class HttpReply(
    val status: Int,
    val body: String,
    val url: String,
    val contentType: String? = null,
) {
    val isSuccess: Boolean get() = status in 200..299

    /**
     * The header saying JSON, or a body starting like a JSON object or array, is enough; one
     * suffices without the other.
     */
    val isJson: Boolean
        get() = contentType?.contains("json", ignoreCase = true) == true ||
            body.trimStart().let { it.startsWith("{") || it.startsWith("[") }

    /** An HTML page put in front of the service by a firewall or a bot challenge. */
    val isBlockPage: Boolean
        get() = contentType?.contains("html", ignoreCase = true) == true &&
            BLOCK_MARKERS.any { body.contains(it, ignoreCase = true) }

    private companion object {
        /**
         * Only checked in an HTML reply and case-insensitively, so a JSON body that mentions a
         * captcha is not a block page.
         */
        val BLOCK_MARKERS = listOf("cf-chl", "challenge-platform", "Just a moment", "Attention Required", "captcha")
    }
}

/**
 * Every request the app sends. Each exchange is recorded into the calling coroutine's
 * [ExchangeRecorder], if it has one; a request that gets no reply throws [ProviderError.Network].
 *
 * The system property [REDIRECT] (unset by default), e.g. `http://127.0.0.1:8080`, sends every
 * request to that server instead of the URL's own host; the path and query stay, and the
 * original host goes in the `X-Original-Host` header.
 */
object Http {
    const val REDIRECT = "nowdex.http.redirect"
    private const val MAX_REDIRECTS = 5

    suspend fun request(
        url: String,
        headers: Map<String, String> = emptyMap(),
        method: String = "GET",
        body: String? = null,
        followRedirects: Boolean = false,
        maxBytes: Int = 1024 * 1024,
        timeoutMillis: Int = 15_000,
    ): HttpReply {
        // Taken from the caller's context here and passed down, because send is not a suspend
        // function.
        val recorder = coroutineContext[ExchangeRecorder]
        return withContext(Dispatchers.IO) {
            var target = parse(url)
            var verb = method
            var payload = body
            var (reply, location) = send(target, verb, headers, payload, maxBytes, timeoutMillis, recorder)
            var hops = 0
            // At most MAX_REDIRECTS (5) further requests; after that the last reply, itself a
            // redirect such as 302, is returned.
            while (followRedirects && location != null && hops < MAX_REDIRECTS) {
                target = try {
                    // A relative Location resolves against the current target; one that does not
                    // parse stops and returns the redirect reply.
                    URL(target, location)
                } catch (_: IOException) {
                    break
                }
                // 303, and 301/302 after a POST, go on as a GET without a body.
                if (reply.status == 303 || (reply.status in 301..302 && verb == "POST")) {
                    verb = "GET"
                    payload = null
                }
                hops++
                send(target, verb, headers, payload, maxBytes, timeoutMillis, recorder).let {
                    reply = it.first
                    location = it.second
                }
            }
            reply
        }
    }

    private fun parse(url: String): URL = try {
        URL(url)
    } catch (_: IOException) {
        throw ProviderError.Network
    }

    /** The reply, and the redirect's target when the reply is a redirect. */
    private fun send(
        target: URL,
        method: String,
        headers: Map<String, String>,
        body: String?,
        maxBytes: Int,
        timeoutMillis: Int,
        recorder: ExchangeRecorder?,
    ): Pair<HttpReply, String?> {
        val path = target.path.ifEmpty { "/" } + (target.query?.let { "?$it" } ?: "")
        val host = target.host + (if (target.port != -1) ":${target.port}" else "")
        val redirect = System.getProperty(REDIRECT)?.takeIf { it.isNotBlank() }
        var byteCount = 0L
        try {
            val physical = if (redirect != null) URL(redirect.trimEnd('/') + path) else target
            val connection = physical.openConnection() as HttpURLConnection
            try {
                // Redirects are followed by request, so each hop is recorded and the POST-to-GET
                // rule applies.
                connection.instanceFollowRedirects = false
                connection.requestMethod = method
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (redirect != null) connection.setRequestProperty("X-Original-Host", host)
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // Error statuses carry their body in errorStream; a null stream reads as an empty
                // body.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                val bytes = stream?.use { read(it, maxBytes) } ?: ByteArray(0)
                byteCount = bytes.size.toLong()
                val contentType = connection.contentType
                // Decoded with the content type's charset, or UTF-8 when none is named or it is
                // unknown.
                val text = String(bytes, charset(contentType))
                recorder?.record(Exchange(method, host, path, status, byteCount, null, text))
                // A Location header outside 3xx is ignored.
                val location = connection.getHeaderField("Location")?.takeIf { status in 300..399 }
                return HttpReply(status, text, target.toString(), contentType) to location
            } finally {
                connection.disconnect()
            }
        } catch (error: TooLarge) {
            // This catch must stay before the IOException one: TooLarge is an IOException and
            // would otherwise be reported as Network.
            recorder?.record(Exchange(method, host, path, null, error.read, "reply over $maxBytes bytes", null))
            throw ProviderError.InvalidResponse
        } catch (error: IOException) {
            // Covers bad URLs, connect, timeout and read failures; no status is recorded for them.
            recorder?.record(Exchange(method, host, path, null, byteCount, error.toString(), null))
            throw ProviderError.Network
        }
    }

    /**
     * Carries how many bytes were held when the limit was passed.
     */
    private class TooLarge(val read: Long) : IOException()

    private fun read(stream: InputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = stream.read(buffer)
            if (n < 0) return out.toByteArray()
            out.write(buffer, 0, n)
            // Checked after each buffer, so up to maxBytes + 8192 bytes can be held; e.g. a 1 MiB
            // limit fails once 1,048,577 bytes are read.
            if (out.size() > maxBytes) throw TooLarge(out.size().toLong())
        }
    }

    private fun charset(contentType: String?): Charset =
        contentType?.substringAfter("charset=", "")?.trim()?.trim('"')?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { Charset.forName(it) }.getOrNull() }
            ?: Charsets.UTF_8
}

/** The headers for a request with a key: Bearer authorization, JSON and the app's User-Agent. */
fun bearer(key: String): Map<String, String> = mapOf(
    "Authorization" to "Bearer $key",
    "Accept" to "application/json",
    "User-Agent" to "Nowdex",
)

/**
 * Whether a key can be sent as typed: not empty, and only printable ASCII without spaces. A key
 * that fails this never leaves the device.
 */
fun isPlainKey(key: String): Boolean = key.isNotEmpty() && key.all { it in '!'..'~' }

/**
 * A separate JVM name keeps this extension from clashing with the top-level isPlainKey(String),
 * which has the same JVM signature.
 */
@JvmName("isPlainKeyOf")
fun String.isPlainKey(): Boolean = isPlainKey(this)
