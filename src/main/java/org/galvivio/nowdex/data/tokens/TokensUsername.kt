package org.galvivio.nowdex.data.tokens

import java.net.URI
import java.net.URISyntaxException

/**
 * Reads a tokens.ci handle out of what the user typed or pasted. Accepts a
 * bare handle, a leading `@`, a tokens.ci profile link
 * (`https://tokens.ci/u/<handle>`) or a GitHub URL
 * (`https://github.com/<handle>`).
 *
 * Input that can't be read as a handle yields null.
 */
object TokensUsername {
    /**
     * Handles are 1 to 39 letters, digits or hyphens; the leading and trailing hyphen rule is
     * checked separately in parse.
     */
    private val allowed = Regex("[A-Za-z0-9-]{1,39}")

    fun parse(raw: String): String? {
        var value = raw.trim().removePrefix("@")
        if (value.isEmpty()) return null

        // Bare-domain paste (tokens.ci/u/x, github.com/x, www.…) has no scheme
        // for java.net.URI to find a host in — supply the https:// so the
        // host-aware branch below can read these forms.
        if (!value.contains("://") && (value.contains("tokens.ci/") || value.contains("github.com/"))) {
            value = "https://$value"
        }

        // tokens.ci: the segment after `/u/` is the handle. GitHub: the first
        // path segment is the handle. Any other host is rejected.
        if (value.contains("://")) {
            val uri = try {
                URI(value)
            } catch (e: URISyntaxException) {
                return null
            }
            // Empty pieces are dropped, so "/u//octo/" still reads as ["u", "octo"].
            val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
            value = when (uri.host?.lowercase()) {
                "tokens.ci", "www.tokens.ci" ->
                    if (segments.size >= 2 && segments[0] == "u") segments[1] else return null
                "github.com", "www.github.com" ->
                    segments.firstOrNull() ?: return null
                else -> return null
            }
        }

        // For URL input the query and fragment are already outside uri.path; these cuts matter for
        // bare text such as "octo?tab=1".
        val handle = value
            .substringBefore('?')   // query off a profile link
            .substringBefore('#')   // fragment off a profile link
        return handle.takeIf { it.matches(allowed) && !it.startsWith("-") && !it.endsWith("-") }
    }
}
