/*
 * Asks the license service for a checkout URL and hands it to openUrl; success and every failure
 * clear purchasing, and failures also store an error in _pro.
 */
package org.galvivio.nowdex.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import org.galvivio.nowdex.data.LicenseError
import org.galvivio.nowdex.data.LicenseException

// Direct: start a checkout, open the returned URL and mark the checkout as running.
internal suspend fun NowdexViewModel.buyPro(
    openUrl: (String) -> Unit, language: String, darkMode: Boolean,
) {
    try {
        val url = license.checkout(language, darkMode)
        openUrl(url)
        _pro.update { it.copy(purchasing = false, checkingOut = true) }
    } catch (e: LicenseException) {
        _pro.update { it.copy(purchasing = false, purchaseError = e.error) }
    } catch (e: CancellationException) {
        // Caught before the generic Exception branch so that coroutine cancellation propagates
        // instead of being reported as a network error.
        throw e
    } catch (e: Exception) {
        _pro.update { it.copy(purchasing = false, purchaseError = LicenseError.Network) }
    }
}
