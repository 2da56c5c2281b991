// Stand-ins for the app's own services, for tests and local runs: the feedback endpoint (stores every
// report it receives), the release server (serves its latest release with notes, and that release's APK)
// and the licence server (refuses every request). Each is a JDK HttpServer on 127.0.0.1; the app's Http
// reaches it through the system property `nowdex.http.redirect`, sending the original host in
// `X-Original-Host`.
package org.galvivio.nowdex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** One HTTP server whose [handle] answers every request; [url] is what `nowdex.http.redirect` takes. */
abstract class AppStandIn : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each request as `METHOD path`, with its body, oldest first. */
    val requests = CopyOnWriteArrayList<Pair<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): AppStandIn = apply {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val request = "${exchange.requestMethod} ${exchange.requestURI.path}"
            requests += request to body
            val (status, type, bytes) = handle(exchange, request, body)
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    protected abstract fun handle(exchange: HttpExchange, request: String, body: String): Triple<Int, String, ByteArray>

    protected fun json(status: Int, text: String) = Triple(status, "application/json", text.toByteArray())

    override fun close() = server.stop(0)
}

/** The feedback endpoint: keeps each report's JSON; while [down], answers 503 and keeps nothing. */
class FeedbackStandIn : AppStandIn() {
    val reports = CopyOnWriteArrayList<String>()
    @Volatile var down = false

    override fun handle(exchange: HttpExchange, request: String, body: String) = when {
        request != "POST /feedback" -> json(404, """{"error":"not_found"}""")
        down -> json(503, """{"error":"unavailable"}""")
        else -> {
            reports += body
            json(201, """{"received":${reports.size}}""")
        }
    }
}

/** The release server: its latest release ([versionCode], [versionName], [notes] per language tag) and the APK. */
class ReleaseStandIn(
    var versionCode: Long = 2,
    var versionName: String = "2.0",
    var notes: Map<String, List<String>> = mapOf("en" to listOf("Faster refresh", "Fixes")),
) : AppStandIn() {
    /** The APK it serves for the current release. */
    val apk: ByteArray get() = "PK-stand-in-apk nowdex $versionName ($versionCode)\n".repeat(2048).toByteArray()

    override fun handle(exchange: HttpExchange, request: String, body: String) = when (request) {
        "GET /android/release" -> {
            val host = exchange.requestHeaders.getFirst("X-Original-Host") ?: "127.0.0.1:${exchange.localAddress.port}"
            val notesJson = notes.entries.joinToString(",") { (tag, lines) ->
                "\"$tag\":[" + lines.joinToString(",") { "\"" + it.replace("\"", "\\\"") + "\"" } + "]"
            }
            json(200, """{"versionCode":$versionCode,"versionName":"$versionName","apk":"https://$host/android/nowdex-$versionName.apk","notes":{$notesJson}}""")
        }
        "GET /android/nowdex-$versionName.apk" -> Triple(200, "application/vnd.android.package-archive", apk)
        else -> json(404, """{"error":"not_found"}""")
    }
}

/** The licence server: it knows no key, no licence and no payment provider, so it refuses everything. */
class LicenseStandIn : AppStandIn() {
    override fun handle(exchange: HttpExchange, request: String, body: String) =
        if (request == "POST /android/checkout") json(503, """{"error":"not_configured"}""") else json(404, """{"error":"not_found"}""")
}
