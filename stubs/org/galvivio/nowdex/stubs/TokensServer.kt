// A stand-in for tokens.ci, for tests and local runs: `GET /api/users/{username}` answers a profile
// built from the users and usage rows added to this server, refusing a private profile without its
// read token (401), a wrong token (401) and another user's token (403); `GET /avatars/{username}.png`
// draws that user's avatar. One JDK HTTP server on 127.0.0.1; the app reaches it through the system
// property `nowdex.http.redirect`.
package org.galvivio.nowdex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class TokensServer : AutoCloseable {
    class User(val username: String, val displayName: String, val readToken: String, val isPrivate: Boolean) {
        val rows = mutableListOf<Row>()
    }

    /** One client's use of one model on one day. */
    class Row(
        val date: String,
        val client: String,
        val model: String,
        val input: Long,
        val output: Long,
        val cacheRead: Long,
        val cost: Double,
        val messages: Int,
    ) {
        val tokens: Long get() = input + output + cacheRead
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val users = ConcurrentHashMap<String, User>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): TokensServer {
        server.createContext("/") { exchange ->
            exchange.use { reply(it) }
        }
        server.start()
        return this
    }

    fun addUser(username: String, displayName: String, readToken: String, isPrivate: Boolean): User =
        User(username, displayName, readToken, isPrivate).also { users[username.lowercase()] = it }

    fun addUsage(username: String, row: Row) {
        synchronized(this) { users.getValue(username.lowercase()).rows += row }
    }

    override fun close() {
        server.stop(0)
    }

    private fun reply(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/').split('/').drop(1)
        when {
            exchange.requestMethod == "GET" && path.size == 3 && path[0] == "api" && path[1] == "users" ->
                profile(exchange, path[2])
            exchange.requestMethod == "GET" && path.size == 2 && path[0] == "avatars" && path[1].endsWith(".png") ->
                avatar(exchange, path[1].removeSuffix(".png"))
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun profile(exchange: HttpExchange, username: String) {
        val user = users[username.lowercase()] ?: return send(exchange, 404, "application/json", error("not found"))
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val status = when {
            token == null -> if (user.isPrivate) 401 else 200
            token == user.readToken -> 200
            users.values.any { it.readToken == token } -> 403
            else -> 401
        }
        if (status != 200) return send(exchange, status, "application/json", error("refused"))
        val body = synchronized(this) { json(profileJson(user)) }
        send(exchange, 200, "application/json", body.toByteArray())
    }

    private fun profileJson(user: User): Map<String, Any?> {
        val rows = user.rows.sortedBy { it.date }
        val byDay = rows.groupBy { it.date }
        val dayTokens = byDay.mapValues { (_, r) -> r.sumOf { it.tokens } }
        val ranked = dayTokens.values.sorted()
        val totalTokens = rows.sumOf { it.tokens }
        val rank = users.values.sortedByDescending { u -> u.rows.sumOf { it.tokens } }.indexOf(user) + 1
        val contributions = byDay.map { (date, dayRows) ->
            val tokens = dayTokens.getValue(date)
            // The day's level follows its place among the user's days: the top quarter is 4.
            val level = if (tokens <= 0) 0 else 1 + (ranked.indexOf(tokens) * 4 / ranked.size).coerceAtMost(3)
            val clients = dayRows.groupBy { it.client }.map { (client, clientRows) ->
                mapOf(
                    "client" to client,
                    "modelId" to clientRows.first().model,
                    "models" to clientRows.associate {
                        it.model to parts(listOf(it)) + mapOf("tokens" to it.tokens, "cost" to it.cost, "messages" to it.messages)
                    },
                    "tokens" to parts(clientRows),
                    "cost" to clientRows.sumOf { it.cost },
                    "messages" to clientRows.sumOf { it.messages },
                )
            }
            mapOf(
                "date" to date,
                "totals" to mapOf("tokens" to tokens, "cost" to dayRows.sumOf { it.cost }, "messages" to dayRows.sumOf { it.messages }),
                "intensity" to level,
                "tokenBreakdown" to parts(dayRows),
                "clients" to clients,
            )
        }
        val modelUsage = rows.groupBy { it.model }.entries.sortedByDescending { (_, r) -> r.sumOf { it.tokens } }.map { (model, r) ->
            val tokens = r.sumOf { it.tokens }
            mapOf(
                "model" to model,
                "tokens" to tokens,
                "cost" to r.sumOf { it.cost },
                "percentage" to if (totalTokens > 0) tokens * 100.0 / totalTokens else 0.0,
            )
        }
        val range = mapOf("start" to rows.firstOrNull()?.date, "end" to rows.lastOrNull()?.date)
        return mapOf(
            "user" to mapOf(
                "username" to user.username,
                "displayName" to user.displayName,
                "avatarUrl" to "$url/avatars/${user.username}.png",
                "rank" to rank,
                "verified" to false,
                "isPrivate" to user.isPrivate,
            ),
            "banned" to false,
            "stats" to mapOf(
                "totalTokens" to totalTokens,
                "totalCost" to rows.sumOf { it.cost },
                "inputTokens" to rows.sumOf { it.input },
                "outputTokens" to rows.sumOf { it.output },
                "cacheReadTokens" to rows.sumOf { it.cacheRead },
                "cacheWriteTokens" to 0,
                "reasoningTokens" to 0,
                "submissionCount" to byDay.size,
                "activeDays" to dayTokens.count { it.value > 0 },
                "sessionCount" to rows.sumOf { it.messages },
            ),
            "dateRange" to range,
            "chartRange" to range,
            "period" to "all",
            "updatedAt" to Instant.now().toString(),
            "clients" to rows.map { it.client }.distinct(),
            "mcpServers" to emptyList<String>(),
            "modelUsage" to modelUsage,
            "contributions" to contributions,
        )
    }

    private fun parts(rows: List<Row>) = mapOf(
        "input" to rows.sumOf { it.input },
        "output" to rows.sumOf { it.output },
        "cacheRead" to rows.sumOf { it.cacheRead },
        "cacheWrite" to 0,
        "reasoning" to 0,
    )

    /** A square in a colour taken from the username. */
    private fun avatar(exchange: HttpExchange, username: String) {
        if (!users.containsKey(username.lowercase())) return send(exchange, 404, "text/plain", "not found".toByteArray())
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val rgb = username.hashCode() and 0xFFFFFF
        for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        send(exchange, 200, "image/png", out.toByteArray())
    }

    private fun error(message: String) = json(mapOf("error" to message)).toByteArray()

    /** JSON text of maps, lists, text, numbers, booleans and null. */
    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        is Boolean, is Number -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (k, v) -> json(k.toString()) + ":" + json(v) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
        else -> json(value.toString())
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
