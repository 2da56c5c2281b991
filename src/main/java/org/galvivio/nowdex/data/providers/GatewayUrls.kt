package org.galvivio.nowdex.data.providers

import java.net.URI
import java.net.URISyntaxException

// The check for every user-influenced base URL: a key is only ever sent to a URL this object
// accepts — https, or plain http only for loopback hosts.
internal object GatewayUrls {
    const val PACKY_API = "https://www.packyapi.com"

    // Prepend an https default if no scheme is given, require https (or http for loopback), and strip
    // trailing slashes and API path suffixes. Returns `scheme://host[:port][path]`, or null when the input
    // is not an acceptable URL.
    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        // Without a scheme, URI reads "example.com" as a path with no host, so https is assumed.
        val candidate = if (trimmed.contains("://")) trimmed else "https://$trimmed"
        val uri = try {
            URI(candidate)
        } catch (_: URISyntaxException) {
            return null
        }
        val scheme = uri.scheme?.lowercase() ?: return null
        val host = uri.host?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        // Reject embedded credentials, query and fragment, checked on the raw components.
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        // A bare `http://host` is allowed only for loopback; any other host must be `https://`.
        val bare = host.removePrefix("[").removeSuffix("]")
        val loopback = bare == "localhost" || bare == "127.0.0.1" || bare == "::1" || bare.endsWith(".localhost")
        if (scheme != "https" && !(scheme == "http" && loopback)) return null
        // Strip trailing slashes and any API suffixes the user pasted (/v1, /api, /console, /keys, /token),
        // repeating until nothing more comes off.
        var path = uri.rawPath.orEmpty()
        var changed = true
        while (changed) {
            changed = false
            while (path.endsWith("/")) { path = path.dropLast(1); changed = true }
            for (suffix in listOf("/v1", "/api", "/console", "/keys", "/token")) {
                // Matching ignores case, but dropping by length keeps the rest of the path's own
                // case.
                if (path.lowercase().endsWith(suffix)) {
                    path = path.dropLast(suffix.length)
                    changed = true
                }
            }
        }
        // URI reports -1 when no port was written.
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return "$scheme://$host$port$path"
    }

    // The host of a base URL, or null when it has none or cannot be parsed.
    fun host(base: String): String? = runCatching { URI(base).host }.getOrNull()

    // A New API user id: 1 to 18 decimal digits, and not zero.
    fun isValidUserId(id: String): Boolean {
        val v = id.trim()
        // Eighteen digits always fit in a Long.
        return v.isNotEmpty() && v.length <= 18 && v.all { it in '0'..'9' } && v != "0"
    }
}
