/*
 * Looks up on the IO dispatcher whether the user has paid, using the activity's billing manager,
 * then stores the answer on the activity and passes it to updatePurchasedPremium. A purchase
 * update runs this same lookup again.
 */
package eu.dranovo.apktools.details

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns the billing result without storing it.
 */
internal suspend fun checkPaid(activity: ApkDetailsActivity): Boolean =
    activity.billingManager.userPaid()

/**
 * Stores the purchase state looked up on the IO dispatcher, then requests the details again so
 * they are cut or shown whole by it.
 */
internal suspend fun onBillingConnected(activity: ApkDetailsActivity) {
    activity.purchasedPremium = withContext(Dispatchers.IO) { checkPaid(activity) }
    // The field is assigned before this call, so code run by updatePurchasedPremium already reads
    // the new value.
    activity.updatePurchasedPremium(activity.purchasedPremium)
}

internal suspend fun onPurchaseUpdated(activity: ApkDetailsActivity) = onBillingConnected(activity)
