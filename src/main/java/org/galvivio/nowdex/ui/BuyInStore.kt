package org.galvivio.nowdex.ui

import android.app.Activity
import kotlinx.coroutines.flow.update
import org.galvivio.nowdex.data.LicenseException
import org.galvivio.nowdex.data.StoreBilling
import org.galvivio.nowdex.data.StorePurchase

// Store: run the purchase flow and record whether it is pending, or the error.
internal suspend fun NowdexViewModel.buyInStore(activity: Activity) {
    try {
        // Pending purchases are not entitled yet; isPro is expected to change via the billing flow
        // once the store confirms.
        val purchase = StoreBilling.purchase(activity)
        _pro.update { it.copy(purchasing = false, purchasePending = purchase == StorePurchase.Pending) }
    } catch (e: LicenseException) {
        // Only LicenseException is caught here; other exceptions propagate and leave purchasing
        // set.
        _pro.update { it.copy(purchasing = false, purchaseError = e.error) }
    }
}
