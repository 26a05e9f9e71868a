/*
 * Runs the billing manager's paid check on the IO dispatcher and returns its result.
 */
package eu.dranovo.apktools.apklist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ApkListActivity.lookupUserPaid(): Boolean =
        withContext(Dispatchers.IO) {
            billingManager.userPaid()
        }
