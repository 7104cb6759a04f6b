// Stand-in for Google Play Billing (it talks only to the Play Store app, which these machines lack).
// The catalogue starts empty: the run fills BillingClient.catalogue as the Play Console would
// (ProductDetails.subscription). BillingClient.purchases holds the purchases; only a test's own
// call adds one. A billing flow is kept in BillingClient.lastFlow and answers as a user who
// cancels: it never creates a purchase. BillingClient.reset() empties all three. Answers come on
// the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

class PendingPurchasesParams {
    class Builder { fun enableOneTimeProducts() = this; fun build() = PendingPurchasesParams() }
    companion object { fun newBuilder() = Builder() }
}

class AccountIdentifiers(val obfuscatedAccountId: String?)

class Purchase(val products: List<String>, accountId: String?, val purchaseToken: String, val purchaseState: Int = PurchaseState.PURCHASED) {
    val accountIdentifiers = accountId?.let { AccountIdentifiers(it) }
    var isAcknowledged = false
    object PurchaseState { const val PURCHASED = 1; const val PENDING = 2 }
}

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerToken: String, val pricingPhases: PricingPhases)
    class PricingPhases(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase(val billingPeriod: String, val formattedPrice: String)
    companion object {
        /** A subscription with one offer per plan, e.g. "P1M" to "4,99 €"; offer token "id:P1M". */
        fun subscription(id: String, vararg plans: Pair<String, String>) = ProductDetails(id, "subs", plans.map {
            SubscriptionOfferDetails("$id:${it.first}", PricingPhases(listOf(PricingPhase(it.first, it.second))))
        })
    }
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(value: String) = apply { id = value }
            fun setProductType(value: String) = apply { type = value }
            fun build() = Product(id, type)
        }
        companion object { fun newBuilder() = Builder() }
    }
    class Builder {
        private var list = listOf<Product>()
        fun setProductList(value: List<Product>) = apply { list = value }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { fun newBuilder() = Builder() }
}

class QueryPurchasesParams {
    /**
     * The product type is dropped, so queryPurchasesAsync returns every held purchase, unlike Play
     * Billing, which returns only purchases of the type asked for.
     */
    class Builder { fun setProductType(value: String) = this; fun build() = QueryPurchasesParams() }
    companion object { fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(value: String) = apply { token = value }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>, val obfuscatedAccountId: String?) {
    class ProductDetailsParams(val offerToken: String?) {
        class Builder {
            private var token: String? = null
            /**
             * The ProductDetails is ignored and only the offer token is kept, unlike Play Billing,
             * whose params carry the product details.
             */
            fun setProductDetails(value: ProductDetails) = this
            fun setOfferToken(value: String) = apply { token = value }
            fun build() = ProductDetailsParams(token)
        }
        companion object { fun newBuilder() = Builder() }
    }
    class Builder {
        private var list = listOf<ProductDetailsParams>()
        private var account: String? = null
        fun setProductDetailsParamsList(value: List<ProductDetailsParams>) = apply { list = value }
        fun setObfuscatedAccountId(value: String) = apply { account = value }
        fun build() = BillingFlowParams(list, account)
    }
    companion object { fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode { const val SERVICE_DISCONNECTED = -1; const val OK = 0; const val USER_CANCELED = 1 }
    object ProductType { const val SUBS = "subs" }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(value: PurchasesUpdatedListener) = apply { listener = value }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        fun enableAutoServiceReconnection() = this
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    /** Answers on the main looper; SERVICE_DISCONNECTED once the connection has ended. */
    private fun reply(code: Int, answer: (BillingResult) -> Unit) {
        Handler(Looper.getMainLooper()).post { answer(BillingResult(if (isReady) code else BillingResponseCode.SERVICE_DISCONNECTED)) }
    }

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        reply(BillingResponseCode.OK, listener::onBillingSetupFinished)
    }

    fun endConnection() { isReady = false }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: (BillingResult, QueryProductDetailsResult) -> Unit) {
        val found = catalogue.filter { d -> params.productList.any { it.productId == d.productId && it.productType == d.productType } }
        reply(BillingResponseCode.OK) { listener(it, QueryProductDetailsResult(found)) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
        val held = purchases.toList()
        reply(BillingResponseCode.OK) { listener(it, held) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: (BillingResult) -> Unit) {
        if (isReady) purchases.find { it.purchaseToken == params.purchaseToken }?.isAcknowledged = true
        reply(BillingResponseCode.OK, listener)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        lastFlow = params
        reply(BillingResponseCode.USER_CANCELED) { listener.onPurchasesUpdated(it, null) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        val catalogue = mutableListOf<ProductDetails>()
        val purchases = mutableListOf<Purchase>()
        var lastFlow: BillingFlowParams? = null
        fun reset() { catalogue.clear(); purchases.clear(); lastFlow = null }
        fun newBuilder(context: Context) = Builder()
    }
}
