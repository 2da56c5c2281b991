package org.galvivio.nowdex.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.galvivio.nowdex.data.ProStatus
import org.galvivio.nowdex.data.StoreBilling

// Fold ProStatus emissions with update/compareAndSet so concurrent emissions from the
// other collectors (billing, key) can't lose these fields.
internal class ProStatusCollector(private val model: NowdexViewModel) : FlowCollector<ProStatus> {
    override suspend fun emit(value: ProStatus) {
        // Each emission overwrites cachedEmail and cachedKey together, so a status without a key
        // clears the cached key; a store purchase keeps isPro.
        model._pro.update { it.copy(isPro = value.isPro || StoreBilling.isPro().value, cachedEmail = value.email, cachedKey = value.licenseKey) }
    }
}
