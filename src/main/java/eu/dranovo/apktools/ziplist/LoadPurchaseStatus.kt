/*
 * Runs the purchase check on the IO dispatcher and stores it in purchasedPremium.
 */
package eu.dranovo.apktools.ziplist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ZipFileListActivity.loadPurchaseStatus() {
    purchasedPremium = withContext(Dispatchers.IO) { userPaidForPurchaseCheck() }
}
