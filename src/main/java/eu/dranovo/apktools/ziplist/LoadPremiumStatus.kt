/*
 * Runs the premium check on the IO dispatcher, stores the result in purchasedPremium, then logs
 * it.
 */
package eu.dranovo.apktools.ziplist

import android.util.Log
import eu.dranovo.apktools.apklist.ApkListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ZipFileListActivity.loadPremiumStatus() {
    purchasedPremium = withContext(Dispatchers.IO) { userPaidForPremiumCheck() }
    Log.d(ApkListActivity.TAG, "Purchased premium: $purchasedPremium")
}
