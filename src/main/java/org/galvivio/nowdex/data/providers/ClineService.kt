package org.galvivio.nowdex.data.providers

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.galvivio.nowdex.R
import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Label
import org.galvivio.nowdex.data.ProviderError
import org.galvivio.nowdex.data.UsageFigure
import org.galvivio.nowdex.data.UsageSnapshot
import org.galvivio.nowdex.data.Value
import org.galvivio.nowdex.data.isPlainKey
import org.galvivio.nowdex.data.label
import org.galvivio.nowdex.data.usd

/**
 * Cline usage from two **independent** endpoints:
 *
 *  - `/plan/usage-limits` → the ClinePass quota limits.
 *  - the credits endpoint → the credit balance and organization.
 *
 * Each runs via `runCatching`, so one failing endpoint never masks the other; only when
 * both fail is the error surfaced.
 */
object ClineService {

    suspend fun fetch(credentials: Credentials): Fetched {
        // The key format is checked before any request is made, so a malformed key fails without
        // touching either endpoint.
        if (!isPlainKey(credentials.key)) throw ProviderError.InvalidKey
        return coroutineScope {
            val limits = async {
                runCatching { parseLimits(send("https://api.cline.bot/api/v1/users/me/plan/usage-limits", credentials.key)) }
            }
            val credits = async { runCatching { fetchCredits(credentials.key) } }
            // Both requests are already running, so awaiting them in turn does not make them
            // sequential.
            val limitsResult = limits.await()
            val creditsResult = credits.await()

            val limitsErr = limitsResult.exceptionOrNull()
            val creditsErr = creditsResult.exceptionOrNull()
            if (limitsErr != null && creditsErr != null) {
                // When both endpoints fail, an authorization failure on either one takes
                // precedence; otherwise the limits error is thrown.
                throw if (limitsErr == ProviderError.Unauthorized || creditsErr == ProviderError.Unauthorized) {
                    ProviderError.Unauthorized
                } else {
                    limitsErr
                }
            }

            // A failed endpoint contributes an empty section here instead of failing the whole
            // snapshot.
            val snapshot = UsageSnapshot(
                limits = limitsResult.getOrNull().orEmpty(),
                balances = listOfNotNull(
                    creditsResult.getOrNull()?.let {
                        UsageFigure(Label.Text("Credits"), usd(it.dollars))
                    }
                ),
                orgMetadata = listOfNotNull(
                    creditsResult.getOrNull()?.organizationName?.let {
                        UsageFigure(label(R.string.organization), Value.Text(Label.Text(it)))
                    }
                ),
                planName = limitsResult.getOrNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { "ClinePass" },
            )
            // The credentials are returned unchanged alongside the snapshot.
            Fetched(snapshot, credentials)
        }
    }
}
