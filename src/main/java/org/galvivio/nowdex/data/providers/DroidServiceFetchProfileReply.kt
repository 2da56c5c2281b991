package org.galvivio.nowdex.data.providers

import org.galvivio.nowdex.data.Credentials

/**
 * Any failure fetching or parsing the profile yields null, so the profile stays optional extra
 * data.
 */
internal suspend fun fetchProfileReply(credentials: Credentials): DroidService.Profile? = runCatching {
    DroidService.parseProfile(DroidService.get("/api/app/auth/me", credentials.key))
}.getOrNull()
