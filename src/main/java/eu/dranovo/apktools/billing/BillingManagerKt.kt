package eu.dranovo.apktools.billing

import android.util.Log
import com.android.billingclient.api.ProductDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the load on the IO dispatcher. Failures are reported through onError rather than thrown, so
 * callers always get a map back, possibly empty.
 */
suspend fun loadPurchaseOptionsForCheckout(
    billingManager: BillingManager,
    onError: (String) -> Unit
): Map<String, ProductDetails> {
    val skuDetails = withContext(Dispatchers.IO) {
        try {
            billingManager.getPurchaseOptions()
        } catch (e: Exception) {
            Log.e("BillingManager", "could not load purchase options: $e")
            // onError is invoked here on an IO thread, not the caller's.
            onError(e.toString())
            emptyMap()
        }
    }

    Log.d(BillingManager.TAG, "Loaded purchases: ${skuDetails.size}: \n " + skuDetails)

    // Checkout expects at least two purchase options
    if (skuDetails.size < 2) {
        Log.e(BillingManager.TAG, "Could not load purchase optoins ")
        onError("Could not load purchases")
    }

    val formattedSkuDetails = skuDetails

    Log.d(BillingManager.TAG, "Loaded formatted purchases: ${formattedSkuDetails.size}: \n" + formattedSkuDetails)

    return formattedSkuDetails
}

/**
 * Option keys as getPurchaseOptions names them; a one-time product is keyed "One-time purchase".
 */
const val BILLING_PRODUCT_ID_LIFETIME = "One-time purchase"
const val BILLING_PRODUCT_ID_LIFETIME_DISCOUNT = "One-time purchase (discount)"

/**
 * The purchase options offered at checkout.
 */
suspend fun retrieveProducts(billingManager: BillingManager): Map<String, ProductDetails> =
    loadPurchaseOptionsForCheckout(billingManager) {}

/**
 * Whether loading the purchase options reports an error.
 */
suspend fun productsError(billingManager: BillingManager): Boolean {
    var error = false
    loadPurchaseOptionsForCheckout(billingManager) { error = true }
    return error
}
