package org.galvivio.nowdex.ui

import kotlinx.coroutines.flow.update
import org.galvivio.nowdex.data.StoreBilling

// Collect the store billing entitlement. State is folded with update/compareAndSet so concurrent
// emissions from this collector and the others cannot lose each other's fields (see
// LicenseKeyCollector / ProStatusCollector).
internal suspend fun NowdexViewModel.collectProState() {
    // A purchase confirmed by the store clears any pending flag; a false emission leaves the
    // pending flag as it was.
    StoreBilling.isPro().collect { purchased ->
        _pro.update { it.copy(isPro = purchased || license.status.value.isPro, purchasePending = it.purchasePending && !purchased) }
    }
}
