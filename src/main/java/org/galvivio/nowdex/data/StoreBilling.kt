package org.galvivio.nowdex.data

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class StorePurchase { Purchased, Pending }

/**
 * The app store's Pro purchase. This build carries no store billing library (none is served from
 * a public registry), so no store answers: nothing is owned, and a purchase is unavailable.
 */
object StoreBilling {
    private val owned = MutableStateFlow(false)

    /** Whether the store reports Pro as owned. */
    fun isPro(): StateFlow<Boolean> = owned.asStateFlow()

    /** Re-query the store's owned purchases; without a store there are none. */
    suspend fun refresh() {
        owned.value = false
    }

    suspend fun purchase(activity: Activity): StorePurchase = throw LicenseException(LicenseError.Unavailable)
}
