package org.galvivio.nowdex.data.tokens

/**
 * Parses a `tkr_` read token.
 */
object TokensReadToken {
    /** The prefix every read token carries. */
    const val PREFIX = "tkr_"

    private val pattern = Regex("""tkr_[A-Za-z0-9]+""")

    /**
     * Normalize [raw] to a bare read token, or return null when it is not one.
     * Accepts surrounding whitespace and a `Bearer ` prefix; anything else is rejected.
     */
    fun parse(raw: String): String? {
        var s = raw.trim()
        // The check ignores case, so "BEARER tkr_x" is accepted; drop(7) removes exactly "bearer
        // ".
        if (s.lowercase().startsWith("bearer ")) {
            s = s.drop(7).trim()
        }
        // Five characters is the prefix plus at least one; longer than 200 is rejected before the
        // regex runs.
        if (s.length !in 5..200) return null
        if (!pattern.matches(s)) return null
        return s
    }

    /**
     * Find a `tkr_` token inside some larger text.
     */
    fun find(text: String): String? {
        parse(text)?.let { return it }
        // Each match is parsed again so the length limit still applies; only the first match is
        // tried.
        return pattern.find(text)?.value?.let { parse(it) }
    }
}
