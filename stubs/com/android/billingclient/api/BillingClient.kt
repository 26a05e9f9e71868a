// Stand-in for the Play Billing library (its service is not reachable here). The connection
// succeeds asynchronously on the main thread; no product is offered and nothing is owned, so every
// user is unpaid. Only a test's own call on BillingStandIn adds products or a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult($responseCode, $debugMessage)"
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int = PurchaseState.PURCHASED) {
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    override fun toString() = "Purchase($products, state=$purchaseState)"
}

/** Product details read from the product's JSON, as the real library does. */
class ProductDetails private constructor(json: String) {
    private val obj = JSONObject(json)
    val productId: String = obj.getString("productId")
    val productType: String = obj.getString("type")
    val title: String = obj.optString("title")
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        obj.optJSONArray("subscriptionOfferDetails")?.let { arr -> List(arr.length()) { SubscriptionOfferDetails(arr.getJSONObject(it)) } }
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        obj.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it.getString("formattedPrice")) }

    class SubscriptionOfferDetails internal constructor(obj: JSONObject) {
        val offerToken: String = obj.getString("offerIdToken")
        val pricingPhases = PricingPhases(obj.getJSONArray("pricingPhases").let { arr ->
            List(arr.length()) { PricingPhase(arr.getJSONObject(it).getString("formattedPrice")) }
        })
    }

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)
    class PricingPhase internal constructor(val formattedPrice: String)
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String)

    override fun toString() = "ProductDetails($productId)"
}

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PendingPurchasesParams private constructor() {
    class Builder {
        fun enablePrepaidPlans() = this
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = BillingClient.ProductType.SUBS
        fun setProductType(type: String) = apply { this.type = type }
        /**
         * An unset type falls back to subscriptions here, while the library's build throws when no
         * product type was set.
         */
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = BillingClient.ProductType.SUBS
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            /**
             * An unset id or type is accepted here (an empty id, a subscription type), while the
             * library's build throws when either is missing.
             */
            fun build() = Product(id, type)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        /**
         * An empty or mixed-type product list is accepted here, while the library's build throws
         * for either; an empty list simply yields no details.
         */
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        /**
         * An unset token stays empty here instead of making build throw as in the library.
         */
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var details: ProductDetails? = null
            private var token: String? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            fun setOfferToken(token: String) = apply { this.token = token }
            fun build() = ProductDetailsParams(details!!, token)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list: List<ProductDetailsParams> = emptyList()
        fun setIsOfferPersonalized(personalized: Boolean) = this
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val OK = 0
        const val ERROR = 6
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        Handler(Looper.getMainLooper()).post {
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) {
        // The listener runs on the caller's thread before this returns, whereas the library
        // answers asynchronously; the result holds only the purchases recorded for the requested
        // product type.
        val owned = synchronized(BillingStandIn) {
            BillingStandIn.purchases.filter { it.first == params.productType }.map { it.second }
        }
        responseListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned.toMutableList())
    }

    /** Records the request; no purchase is completed. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        synchronized(BillingStandIn) { BillingStandIn.launchedFlows.add(params) }
        return BillingResult(BillingResponseCode.OK)
    }

    internal fun queryProducts(params: QueryProductDetailsParams): List<ProductDetails> = synchronized(BillingStandIn) {
        BillingStandIn.products.filter { product ->
            params.productList.any { it.productId == product.productId && it.productType == product.productType }
        }
    }

    internal fun notifyPurchase(purchase: Purchase) {
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        /**
         * Build never throws here, while the library's build rejects a client that has no
         * purchases listener or has not enabled pending purchases.
         */
        fun build() = BillingClient(listener).also { synchronized(BillingStandIn) { BillingStandIn.clients.add(it) } }
    }

    companion object {
        fun newBuilder(context: Context) = Builder()
    }
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(BillingResult(BillingClient.BillingResponseCode.OK), queryProducts(params))

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    synchronized(BillingStandIn) {
        BillingStandIn.purchases.map { it.second }.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
    }
    return BillingResult(BillingClient.BillingResponseCode.OK)
}

/** The stand-in's store: empty unless a test's own call fills it. */
object BillingStandIn {
    internal val products = mutableListOf<ProductDetails>()
    internal val purchases = mutableListOf<Pair<String, Purchase>>()
    internal val clients = mutableListOf<BillingClient>()
    val launchedFlows = mutableListOf<BillingFlowParams>()

    /** Offers a product described by the library's product JSON. */
    fun addProduct(productJson: String) = synchronized(this) {
        val constructor = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        constructor.isAccessible = true
        products.add(constructor.newInstance(productJson))
    }

    /** Owns a purchase; the purchases listener of every client hears of it on the main thread. */
    fun addPurchase(productType: String, purchase: Purchase) {
        val listeners = synchronized(this) {
            purchases.add(productType to purchase)
            clients.toList()
        }
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.notifyPurchase(purchase) } }
    }

    fun reset() = synchronized(this) {
        products.clear(); purchases.clear(); clients.clear(); launchedFlows.clear()
    }
}
