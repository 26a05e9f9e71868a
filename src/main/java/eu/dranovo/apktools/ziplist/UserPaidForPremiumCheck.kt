/*
 * Returns whether the billing manager reports that the user has paid.
 */
package eu.dranovo.apktools.ziplist

suspend fun ZipFileListActivity.userPaidForPremiumCheck(): Boolean {
    return billingManager.userPaid()
}
