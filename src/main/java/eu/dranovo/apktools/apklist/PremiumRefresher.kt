package eu.dranovo.apktools.apklist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @brief Refreshes the user's premium status
 */
internal suspend fun ApkListActivity.refreshPremium() {
    //refresh the ui with the currently known state first
    updatePurchasedPremium(purchasedPremium)

    val userPaid = withContext(Dispatchers.IO) {
        billingManager.userPaid()
    }

    // Only stored here; the UI was refreshed with the previous value before the lookup.
    purchasedPremium = userPaid
}
