/*
 * Tracks spend on a New API-style gateway site. connect checks the credentials before any network
 * call, probes the site's status endpoint for its settings and post-redirect base URL, stores that
 * site state in the returned credentials, and then reads usage. fetch repeats the read but treats
 * the status probe as optional, falling back to the saved state and then to a default site. Usage
 * comes from the user-self endpoint when a user id is set, otherwise from the per-token endpoint.
 * The companion parsers turn response bodies into site and usage values and throw ProviderError
 * when a body is malformed or refused.
 */
package org.galvivio.nowdex.data.providers

import kotlin.math.max
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageService
import org.galvivio.nowdex.data.bool
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.jsonObject
import org.galvivio.nowdex.data.number
import org.galvivio.nowdex.data.obj
import org.galvivio.nowdex.data.text

/**
 * A self-hosted New API-compatible site. The site is discovered through `/api/status`, which also
 * tells the display currency (`quota_display_type`). Spend is read per token, or, when a user id is
 * set, through a personal access token sent with a `New-Api-User` header.
 */
open class NewAPISiteService(private val fixedBase: String? = null) : UsageService {

    /**
     * An empty user id is allowed and selects token mode; a non-empty one must pass the
     * GatewayUrls check.
     */
    override fun isValid(credentials: Credentials): Boolean =
        base(credentials) != null && credentials.key.isPlainKey() &&
            (credentials.userId.isEmpty() || GatewayUrls.isValidUserId(credentials.userId))

    override fun keyUrl(credentials: Credentials): String? = base(credentials)?.let { "$it/console/token" }
    fun accessTokenUrl(credentials: Credentials): String? = base(credentials)?.let { "$it/console/personal" }

    override suspend fun connect(credentials: Credentials): Fetched {
        val base = base(credentials) ?: throw ProviderError.InvalidBaseUrl
        if (!credentials.key.isPlainKey()) throw ProviderError.InvalidKey
        if (credentials.userId.isNotEmpty() && !GatewayUrls.isValidUserId(credentials.userId)) throw ProviderError.InvalidUserId
        val (site, resolved) = status(base)
        // The resolved base replaces the entered one, so later fetches go straight to the
        // post-redirect URL, and the saved state is replaced outright by the freshly probed site.
        val next = credentials.copy(baseUrl = resolved, state = site.save())
        val usage = read(next, resolved, site)
        return Fetched(usage.snapshot(), next, site.name ?: GatewayUrls.host(resolved))
    }

    override suspend fun fetch(credentials: Credentials): Fetched {
        val base = base(credentials) ?: throw ProviderError.InvalidBaseUrl
        if (!credentials.key.isPlainKey()) throw ProviderError.InvalidKey
        // Discovery is best-effort here; fall back to the saved site state.
        val site = runCatching { status(base).first }
            .getOrNull() ?: GatewaySite.restore(credentials.state) ?: GatewaySite()
        // Unlike connect, this adds the site's saved state to the existing state rather than
        // replacing it.
        val next = credentials.copy(state = credentials.state + site.save())
        val usage = read(next, base, site)
        return Fetched(usage.snapshot(), next, site.name ?: GatewayUrls.host(base))
    }

    private suspend fun read(credentials: Credentials, base: String, site: GatewaySite): GatewayUsage =
        if (credentials.userId.isNotEmpty()) {
            // fetch does not check the user id itself, so this check also guards the user-id path
            // when called from fetch.
            if (!GatewayUrls.isValidUserId(credentials.userId)) throw ProviderError.InvalidUserId
            parseSelf(
                gatewayGet(
                    url = "$base/api/user/self",
                    key = credentials.key,
                    extra = mapOf("New-Api-User" to credentials.userId.trim()),
                ).body,
                site,
            )
        } else {
            // The first part is the key's own usage; the second is the optional account usage
            // nested in the same response.
            val parts = parseToken(gatewayGet(url = "$base/api/usage/token/", key = credentials.key).body)
            GatewayUsage(site, parts.first, parts.second)
        }

    /** Probe `/api/status`; returns the site context and the canonical base to save (post-redirect). */
    private suspend fun status(base: String): Pair<GatewaySite, String> {
        val response = gatewayGet("$base/api/status", null, followRedirects = true)
        if (!response.isJson) throw ProviderError.NotNewApi
        val parsed = parseStatus(response.body)
        val responseUrl = response.url.substringBefore("?")
        val resolved = if (responseUrl.endsWith("/api/status")) GatewayUrls.normalize(responseUrl.removeSuffix("/api/status")) ?: base else base
        return parsed to resolved
    }

    companion object {
        fun parseStatus(body: String): GatewaySite {
            val envelope = jsonObject(body) ?: throw ProviderError.NotNewApi
            if (bool(envelope, "success") == false) throw ProviderError.NotNewApi
            val data = envelope.obj("data") ?: throw ProviderError.NotNewApi
            // At least one of these fields must be present for the site to count as a New API
            // site.
            if (!data.has("quota_per_unit") && !data.has("system_name")) throw ProviderError.NotNewApi
            var displayType = data.text("quota_display_type")?.uppercase()?.takeIf { it in listOf("USD", "CNY", "CUSTOM", "TOKENS") }
            // Only the four known types are accepted, in any letter case, so "cny" becomes CNY.
            // Otherwise the type is TOKENS when display_in_currency is false, and USD when that
            // flag is true or missing.
            if (displayType == null) displayType = if (bool(data, "display_in_currency") == false) "TOKENS" else "USD"
            // Only CNY and CUSTOM carry an exchange rate, and a non-positive rate is dropped
            // below.
            val rate = when (displayType) {
                "CNY" -> data.number("usd_exchange_rate")
                "CUSTOM" -> data.number("custom_currency_exchange_rate")
                else -> null
            }
            return GatewaySite(
                name = data.text("system_name"),
                quotaPerDollar = data.number("quota_per_unit")?.takeIf { it > 0 } ?: DEFAULT_QUOTA_PER_UNIT,
                displayType = displayType,
                exchangeRate = rate?.takeIf { it > 0 },
                customSymbol = if (displayType == "CUSTOM") data.text("custom_currency_symbol") else null,
            )
        }

        fun parseToken(body: String): Pair<GatewayUsage.Key, GatewayUsage.Account?> {
            val envelope = jsonObject(body) ?: throw ProviderError.InvalidResponse
            // With no data object, an explicit failure flag or an error key means Unauthorized;
            // anything else is an InvalidResponse.
            val data = envelope.obj("data") ?: if (bool(envelope, "success") == false || bool(envelope, "code") == false || envelope.has("error")) {
                throw ProviderError.Unauthorized
            } else {
                throw ProviderError.InvalidResponse
            }
            val used = data.number("total_used") ?: throw ProviderError.InvalidResponse
            // If total_available is missing, it is derived from the grant: total_granted 500 and
            // total_used 120 give 380.
            val available = data.number("total_available") ?: data.number("total_granted")?.let { it - used }
                ?: throw ProviderError.InvalidResponse
            // expires_at is read as seconds and stored as milliseconds, so 100 becomes 100000; a
            // zero or negative value means no expiry.
            val expires = data.number("expires_at")?.takeIf { it > 0 }?.let { (it * 1000).toLong() }
            val key = GatewayUsage.Key(max(used, 0.0), available, bool(data, "unlimited_quota") ?: false, expires)
            // An account is reported only when user_quota has total_available; a missing used
            // amount counts as 0.
            val account = data.obj("user_quota")?.let {
                it.number("total_available")?.let { avail ->
                    GatewayUsage.Account(avail, max(it.number("total_used") ?: 0.0, 0.0))
                }
            }
            return key to account
        }

        fun parseSelf(body: String, site: GatewaySite): GatewayUsage {
            val envelope = jsonObject(body) ?: throw ProviderError.InvalidResponse
            val data = envelope.obj("data")
            // The success flag is checked before the data object, so a refused request reports
            // Unauthorized even when data is absent.
            if (bool(envelope, "success") == false) throw ProviderError.Unauthorized
            if (data == null) throw ProviderError.InvalidResponse
            val account = GatewayUsage.Account(
                data.number("quota") ?: throw ProviderError.InvalidResponse,
                max(data.number("used_quota") ?: 0.0, 0.0),
            )
            // A negative request_count is clamped to 0, and fractional counts are truncated to an
            // Int.
            return GatewayUsage(site, account = account, requestCount = data.number("request_count")?.let { max(it, 0.0).toInt() })
        }
    }

    /**
     * When fixedBase is set, the credential's base URL is ignored; otherwise a URL that fails to
     * normalize yields null, which the callers treat as an invalid base.
     */
    private fun base(credentials: Credentials): String? = fixedBase ?: GatewayUrls.normalize(credentials.baseUrl)
}
