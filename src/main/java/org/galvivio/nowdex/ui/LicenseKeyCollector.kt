package org.galvivio.nowdex.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.galvivio.nowdex.data.LicenseLinks

// A license key delivered via LicenseLinks is consumed once, reflected in the state and activated.
internal class LicenseKeyCollector(private val model: NowdexViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null means no pending key; nothing is changed.
        val key = value ?: return
        // Cleared before activation so the same key is not consumed twice if the flow re-emits.
        LicenseLinks.key.value = null
        model._pro.update { it.copy(key = key, linkKey = key) }
        model.activateKey(key)
    }
}
