// A stand-in for the usage and balance APIs of the AI coding services (New API and Sub2API gateways,
// Ollama, OpenCode Go, Cline, Command Code, Droid, Cursor, GLM, Codex, ...), for tests and local runs.
// One in-process HTTP server on 127.0.0.1; the app's Http sends each request here (system property
// `nowdex.http.redirect`) with the original host in `X-Original-Host`. Each provider's state lives in its
// own stand-in class (see ProviderStandIns.kt), which registers its routes here and answers from that state.
package org.galvivio.nowdex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UsageServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val routes = CopyOnWriteArrayList<Route>()

    /** Every request received, oldest first. */
    val calls = CopyOnWriteArrayList<StubCall>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): UsageServer {
        server.createContext("/") { handle(it) }
        server.executor = executor
        server.start()
        return this
    }

    /**
     * Registers an endpoint. [host] is the original host ("" for a loopback base URL, "*" for any);
     * [path] has no query and may hold `{name}` segments (read from [StubCall.params]) or end in a `**` segment (any rest).
     * Routes without patterns win over patterned ones; among equals the one registered last wins.
     */
    fun route(host: String, method: String, path: String, handler: (StubCall) -> StubReply) {
        routes += Route(host.lowercase(), method.uppercase(), path.trimEnd('/').split('/'), handler)
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() }
            val original = headers["x-original-host"].orEmpty().lowercase()
            val host = (if (original.startsWith("[")) original.substringBefore(']').drop(1) else original.substringBefore(':'))
                .let { if (it in LOOPBACK) "" else it }
            val path = exchange.requestURI.rawPath.orEmpty()
            val segments = path.trimEnd('/').split('/').map(::decode)
            val method = exchange.requestMethod.uppercase()
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val matches = routes.reversed().filter { it.method == method && (it.host == "*" || it.host == host) }
                .mapNotNull { route -> route.match(segments)?.let { route to it } }
            val (route, params) = matches.firstOrNull { it.first.isPlain } ?: matches.firstOrNull()
                ?: (null to emptyMap())
            val call = StubCall(method, host, decode(path), query(exchange.requestURI.rawQuery), headers, body, params)
            calls += call
            route?.handler?.invoke(call) ?: StubReply(404, """{"error":"not found"}""")
        } catch (e: Exception) {
            StubReply(500, """{"error":${Json.string(e.toString())}}""")
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Route(
        val host: String,
        val method: String,
        val segments: List<String>,
        val handler: (StubCall) -> StubReply,
    ) {
        val isPlain = segments.none { it.startsWith("{") || it == "**" }

        fun match(path: List<String>): Map<String, String>? {
            val params = mutableMapOf<String, String>()
            for ((i, segment) in segments.withIndex()) {
                if (segment == "**") return params
                val part = path.getOrNull(i) ?: return null
                if (segment.startsWith("{") && segment.endsWith("}")) params[segment.drop(1).dropLast(1)] = part
                else if (segment != part) return null
            }
            return params.takeIf { path.size == segments.size }
        }
    }

    private companion object {
        val LOOPBACK = setOf("127.0.0.1", "localhost", "::1")

        fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}

class StubCall(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    /** Lower-case names. */
    val headers: Map<String, String>,
    val body: String,
    /** Values of the route's `{name}` segments. */
    val params: Map<String, String> = emptyMap(),
) {
    /** The bearer token of the Authorization header, or null. */
    val bearer: String? get() = headers["authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
}

class StubReply(
    val status: Int,
    val body: String,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(value: Any?, status: Int = 200) = StubReply(status, Json.write(value))

        /** A refused credential, in the shape most of these APIs use. */
        fun unauthorized(message: String = "invalid api key") = json(mapOf("error" to mapOf("message" to message, "type" to "authentication_error")), 401)

        /** A web-application firewall's challenge page, as a site behind one answers a script. */
        fun blockPage() = StubReply(
            403,
            "<!DOCTYPE html><html><head><title>Just a moment...</title></head>" +
                "<body><div id=\"cf-challenge\">Checking your browser before accessing the site.</div></body></html>",
            "text/html; charset=UTF-8",
            mapOf("cf-mitigated" to "challenge", "Server" to "cloudflare"),
        )
    }
}

/** A small JSON writer for the stand-ins: maps, lists, strings, numbers, booleans and null. */
object Json {
    fun write(value: Any?): String = when (value) {
        null -> "null"
        is String -> string(value)
        is Boolean -> value.toString()
        is Double, is Float -> (value as Number).toDouble().let { if (it == Math.floor(it) && !it.isInfinite() && Math.abs(it) < 1e15) it.toLong().toString() else it.toString() }
        is Number -> value.toString()
        // Entries whose value is null are left out, as these APIs leave out what an account lacks.
        is Map<*, *> -> value.entries.filter { it.value != null }.joinToString(",", "{", "}") { (k, v) -> string(k.toString()) + ":" + write(v) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { write(it) }
        is Raw -> value.text
        else -> string(value.toString())
    }

    fun string(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c < ' ' -> append(String.format("\\u%04x", c.code))
            else -> append(c)
        }
        append('"')
    }

    /** Text written as is, e.g. an explicit `null`. */
    class Raw(val text: String)

    /** ISO-8601 text of epoch milliseconds, or null. */
    fun iso(millis: Long?): String? = millis?.let { java.time.Instant.ofEpochMilli(it).toString() }
}
