package org.galvivio.nowdex.data

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

enum class StorePurchase { Purchased, Pending }

/**
 * The Pro purchase in Google Play, through its billing library. Each call connects the client when
 * it is not connected; where the store cannot be reached, nothing is owned and a purchase is
 * unavailable.
 */
object StoreBilling : PurchasesUpdatedListener {
    /** The Pro product's id in the store. */
    private const val PRO = "pro"

    private val owned = MutableStateFlow(false)
    private var client: BillingClient? = null
    private var update: CompletableDeferred<StorePurchase>? = null

    /** Builds the billing client on the application context; the view model calls it as it starts. */
    fun start(context: Context) {
        client?.endConnection()
        client = BillingClient.newBuilder(context.applicationContext)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    /** Whether the store reports Pro as owned. */
    fun isPro(): StateFlow<Boolean> = owned.asStateFlow()

    /** Re-query the store's owned purchases; when the store cannot be reached there are none. */
    suspend fun refresh() {
        val purchases = connected()?.let { billing ->
            suspendCancellableCoroutine { done ->
                billing.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()) { result, list ->
                    done.resume(list.takeIf { result.responseCode == BillingResponseCode.OK })
                }
            }
        }
        owned.value = purchases.orEmpty().any { record(it) == StorePurchase.Purchased }
    }

    /** Shows the store's purchase of Pro; answers once the store reports it bought or pending. */
    suspend fun purchase(activity: Activity): StorePurchase {
        val billing = connected() ?: throw LicenseException(LicenseError.Unavailable)
        val product = QueryProductDetailsParams.Product.newBuilder().setProductId(PRO).setProductType(ProductType.INAPP).build()
        val details = suspendCancellableCoroutine<ProductDetails?> { done ->
            billing.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, list ->
                done.resume(list.firstOrNull())
            }
        } ?: throw LicenseException(LicenseError.Unavailable)
        val waiting = CompletableDeferred<StorePurchase>().also { update = it }
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
            .build()
        if (billing.launchBillingFlow(activity, flow).responseCode != BillingResponseCode.OK) {
            update = null
            throw LicenseException(LicenseError.Unavailable)
        }
        return waiting.await()
    }

    /** The store's purchases update: a bought Pro is owned, and a purchase waiting for it is answered. */
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val pro = purchases.orEmpty().firstNotNullOfOrNull { record(it) }
        if (pro == StorePurchase.Purchased) owned.value = true
        val waiting = update ?: return
        update = null
        if (result.responseCode == BillingResponseCode.OK && pro != null) waiting.complete(pro)
        else waiting.completeExceptionally(LicenseException(LicenseError.Unexpected))
    }

    /** Pro's state in [purchase] (null for another product); a bought Pro not yet acknowledged is acknowledged. */
    private fun record(purchase: Purchase): StorePurchase? {
        if (PRO !in purchase.products) return null
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return StorePurchase.Pending
        if (!purchase.isAcknowledged) {
            client?.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {}
        }
        return StorePurchase.Purchased
    }

    /** The client, connected; null when the store cannot be reached. */
    private suspend fun connected(): BillingClient? {
        val billing = client ?: return null
        if (billing.isReady) return billing
        return suspendCancellableCoroutine { done ->
            billing.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (done.isActive) done.resume(billing.takeIf { result.responseCode == BillingResponseCode.OK })
                }

                override fun onBillingServiceDisconnected() {
                    if (done.isActive) done.resume(null)
                }
            })
        }
    }
}
