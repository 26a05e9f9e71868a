/*
 * Returns the billing manager's userPaid result, as userPaidForPremiumCheck also does.
 */
package eu.dranovo.apktools.ziplist

suspend fun ZipFileListActivity.userPaidForPurchaseCheck(): Boolean {
    return billingManager.userPaid()
}
