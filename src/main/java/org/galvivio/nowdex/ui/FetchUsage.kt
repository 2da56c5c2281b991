/*
 * Delegates the fetch to the provider's service, passing the credentials unchanged.
 */
package org.galvivio.nowdex.ui

import org.galvivio.nowdex.data.Credentials
import org.galvivio.nowdex.data.Fetched
import org.galvivio.nowdex.data.Provider

internal suspend fun fetchUsage(provider: Provider, credentials: Credentials): Fetched =
    provider.service.connect(credentials)
