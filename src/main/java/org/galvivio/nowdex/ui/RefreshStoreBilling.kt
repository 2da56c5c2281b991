package org.galvivio.nowdex.ui

import org.galvivio.nowdex.data.StoreBilling

// Store billing: re-query the store's owned purchases.
internal suspend fun NowdexViewModel.refreshStoreBilling() {
    // Entitlement changes arrive through the isPro flow, not this call's result.
    StoreBilling.refresh()
}
