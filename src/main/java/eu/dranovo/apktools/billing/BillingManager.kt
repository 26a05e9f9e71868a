/*
 * Wraps the Play Billing client so the app can keep a connection alive, check what the user
 * already owns, list the two subscription products and start a purchase. The shared flow
 * setupStatus is the hub: the state listener pushes response codes into it, start() collects it to
 * retry the connection, and queries wait on it before touching the client. start() must be running
 * in its own coroutine for any query to succeed. Purchases arrive through the client listener, are
 * acknowledged in the given scope and handed to onPurchaseUpdated. Failures go to onError or
 * become empty or false results rather than exceptions.
 */
package eu.dranovo.apktools.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.firstOrNull

/**
 * The scope only launches purchase acknowledgements. onConnected fires on each OK setup, and
 * onPurchaseUpdated fires once per purchase the listener receives.
 */
class BillingManager(
        val context: Context,
        scope: CoroutineScope,
        val onError: (details: String) -> Unit,
        val onConnected: () -> Unit,
        val onPurchaseUpdated: (purchase: Purchase) -> Unit) {
    val weeklySubId = "weekly_sub"
    val yearlySubId = "yearly_sub"
    /**
     * getPurchaseOptions gives this id sort key 0, so the weekly plan is placed first.
     */
    val defaultId: String? = weeklySubId

    val SIMULATE_PURCHASED_PREMIUM = true

    /**
     * The client calls this on purchase updates, and purchases can be null, in which case nothing
     * happens. Each acknowledgement is launched without waiting, so onPurchaseUpdated runs before
     * that acknowledgement has finished.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener {
            billingResult, purchases ->
        Log.d(TAG, "billingResult=" + billingResult + " vs purchases="  + purchases)
        purchases?.forEach {
            scope.launch {
                acknowledgePurchase(it)
            }
            onPurchaseUpdated(it)
        }
    }

    /**
     * Pending purchases are enabled for prepaid plans and one-time products. This listener is the
     * only route by which new purchases reach the app.
     */
    val billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enablePrepaidPlans().enableOneTimeProducts().build()
        )
    .build()

    /**
     * Holds the latest setup response code, with -1 meaning not connected. Replay 1 lets late
     * collectors such as isBillingConnected see the current state at once. With no extra buffer
     * and DROP_OLDEST, tryEmit never suspends and simply replaces the replayed value.
     */
    val setupStatus = MutableSharedFlow<Int>(
        replay = 1,
        extraBufferCapacity = 0,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val billingClientStateListener = object : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            Log.d(TAG, "billing status changed to " + billingResult.responseCode)
            // The code is emitted before onConnected, so a query started from that callback
            // already sees OK through the replay.
            setupStatus.tryEmit(billingResult.responseCode)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The BillingClient is ready. You can query purchases here.
                onConnected()
            }
        }
        override fun onBillingServiceDisconnected() {
            Log.d(TAG, "billing disconnected")
            // Emitting -1 makes start()'s loop try to connect again.
            setupStatus.tryEmit(-1)
        }
    }

    private suspend fun acknowledgePurchase(purchase: Purchase) {
        try {
            // Only completed purchases that are not yet acknowledged are acknowledged. Pending
            // ones are skipped here.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)

                // The inner catch covers the acknowledge call itself. The outer one covers reading
                // the purchase and building the params.
                withContext(Dispatchers.IO) {
                    try {
                        val acknowledgePurchaseResult =
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                        Log.d(TAG, "purchase acknowledge result=" + acknowledgePurchaseResult)
                    } catch (e: Exception) {
                        Log.e(TAG, "Cannot acknowledge purchase: " + e)
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cannot consume purchase: " + e)
            e.printStackTrace()
        }
    }

    /**
     * Suspends for as long as setupStatus is collected, which lasts until the calling coroutine is
     * cancelled. Launch it separately from the queries that depend on it.
     */
    suspend fun start() {
        Log.d(TAG, "Starting billing")
        // Seeds -1 so that the first collected value triggers a connection attempt.
        setupStatus.emit(-1)

        // Conflation drops statuses that arrive during the delay below and keeps only the newest.
        // For example, if -1 and then OK arrive within one delay, only OK is handled and no
        // reconnect happens.
        setupStatus.conflate().collect { status ->
            if (status != BillingClient.BillingResponseCode.OK) {
                // startConnection is issued from the main dispatcher.
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "Trying to start billing connection: " + status)
                    try {
                        billingClient.startConnection(billingClientStateListener)
                    } catch (e: Exception) {
                        Log.e(TAG, "error starting connection")
                        e.printStackTrace()

                        onError("Cannot start billingClient connection: " + e)
                    }
                }
            }

            // Every status, OK included, is followed by a five-second pause, so connection
            // attempts happen at most once per five seconds.
            val delayTime: Long = 5000
            delay(delayTime)
        }

        Log.d(TAG, "flow conflate")
    }

    // Waits up to one second for the setup status to become OK
    private suspend fun isBillingConnected(): Boolean {
        val ret = withTimeoutOrNull(1000) {
            // Suspends until an OK code appears. An already-OK state returns immediately thanks to
            // the replay.
            setupStatus.firstOrNull { it == BillingClient.BillingResponseCode.OK } ?: return@withTimeoutOrNull false
            true
        }

        // A timeout after one second is reported as not connected.
        return ret ?: run {
            Log.d(TAG, "timed out when checking if isBillingConected")
            false
        }
    }

    /**
     * Returns true if at least one purchase of the given type is in the PURCHASED state, so
     * pending purchases do not count. The query is capped at five seconds, and a timeout gives
     * false.
     */
    private suspend fun userPurchasedAny(productType: String = BillingClient.ProductType.SUBS): Boolean {
        if (!isBillingConnected()) {
            onError("Billing client not connected")
            return false
        }


        return withTimeoutOrNull(5000) {
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation {
                    Log.d(TAG, "Query purchase cancelled: " + it)
                }

                try {
                    val queryPurchasesParam : QueryPurchasesParams =
                        QueryPurchasesParams.newBuilder()
                        .setProductType(productType)
                        .build()
                    // The callback resumes the suspended coroutine with the outcome of the scan
                    // below.
                    billingClient.queryPurchasesAsync(
                        queryPurchasesParam
                    ) { billingResult, listOfPurchases ->
                        var foundPremium = false
                        // The scan stops at the first completed purchase. An empty list yields
                        // false.
                        for (it in listOfPurchases) {
                            val purchaseState = it.purchaseState
                            val token = it.purchaseToken
                            Log.d(TAG, "Checking purchase of " + productType + ": " + it + " - (state=" + purchaseState + " | token=" + token + ")")

                            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                foundPremium = true
                                break
                            }
                        }

                        cont.resume(foundPremium)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()

                    onError(e.toString())
                }
            }
        } ?: return false
    }

    suspend fun purchasedSubscription(): Boolean {
        return userPurchasedAny(BillingClient.ProductType.SUBS)
    }

    suspend fun purchasedOneTime(): Boolean {
        return userPurchasedAny(BillingClient.ProductType.INAPP)
    }

    /**
     * One-time purchases are checked first. Each check can wait up to one second for the
     * connection and five seconds for the query, so a user with no purchases can wait about twelve
     * seconds.
     */
    suspend fun userPaid(): Boolean {
        if (purchasedOneTime()) {
            return true
        }

        if (purchasedSubscription()) {
            return true
        }

        return false
    }

    /**
     * Only the first subscription offer's token is used. One-time products have no subscription
     * offers, so no token is set for them. The outcome arrives later through
     * purchasesUpdatedListener, not as a return value.
     */
    fun startPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val premiumOfferToken : String? = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken

        val productDetailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()
        var paramsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)

        if (premiumOfferToken != null) {
            paramsBuilder = paramsBuilder.setOfferToken(premiumOfferToken)
        }

        productDetailsParamsList.add(paramsBuilder.build())

        val billingFlowParams =
            BillingFlowParams.newBuilder()
                .setIsOfferPersonalized(true)
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

        // Launch the billing flow
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Returns products keyed by a display label, in insertion order. The map is empty if the
     * client is not connected or the query throws, and onError is called in both cases.
     */
    suspend fun getPurchaseOptions(): LinkedHashMap<String, ProductDetails> {
        val products: LinkedHashMap<String, ProductDetails> = linkedMapOf()

        if (!isBillingConnected()) {
            onError("Billing client not connected")
            return products
        }

        try {
            val subsProducts: MutableList<ProductDetails> = ArrayList()
            val productList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()

                productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(weeklySubId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build())

                productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(yearlySubId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build())

            val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
            // The product details query runs on the IO dispatcher.
            val productDetailsResult = withContext(Dispatchers.IO) {
                billingClient.queryProductDetails(params)
            }

            productDetailsResult.productDetailsList?.forEach {
                subsProducts.add(it)
            }
            Log.e(TAG, "got subs: " + productDetailsResult.productDetailsList?.joinToString("; ") { it.title })
            // Process the result
            val sortedSubs = subsProducts.sortedBy {
                when (it.productId) {
                    defaultId -> 0
                    yearlySubId -> 2
                    else -> 3 // other
                }
            }

            sortedSubs.forEach {
                // Every id other than the two subscriptions gets the same label, so several of
                // them would overwrite one another and the last one wins.
                val itemKey = when (it.productId) {
                    weeklySubId -> {
                        "Weekly"
                    }
                    yearlySubId -> {
                        "Yearly"
                    }
                    else -> {
                        "One-time purchase"
                    }
                }

                products[itemKey] = it
            }
        } catch ( e: Exception) {
            Log.e(TAG, "getPurchaseOptiosn(): " + e)
            e.printStackTrace()
            onError(e.toString())
        }

        return products
    }

    companion object {
        val TAG = "BillingManager"

        /**
         * Tries the first pricing phase of the first subscription offer, then the one-time offer
         * price, and otherwise returns null. A null argument also gives null, and exceptions are
         * logged and give null.
         */
        fun getLocalizedPrice(productDetails: ProductDetails?): String? {
            try {
                val detail : ProductDetails.PricingPhase? =
                    productDetails?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
                if (detail != null) {
                    return detail?.formattedPrice
                }

                if (productDetails?.oneTimePurchaseOfferDetails != null) {
                    return productDetails.oneTimePurchaseOfferDetails?.formattedPrice
                }
            } catch (e: Exception) {
                Log.e(TAG, "Cannot get localized price: " + e)
                e.printStackTrace()
            }

            return null
        }
    }
}
