package eu.dranovo.apktools.apklist

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ApkListActivity.loadPurchasedPremium() {
    // The billing lookup runs on the IO dispatcher; the result comes back before the UI update.
    purchasedPremium = withContext(Dispatchers.IO) { billingManager.userPaid() }

    // we know the purchase state now, update UI accordingly
    updatePurchasedPremium(purchasedPremium)

    Log.d(ApkListActivity.TAG, "Purchased premium: $purchasedPremium")
}
