/*
 * Shows the err_cannot_get_apk_path string resource as a long toast.
 */
package eu.dranovo.apktools.ziplist

import eu.dranovo.apktools.R
import eu.dranovo.apktools.showLongToast

suspend fun ZipFileListActivity.showCannotGetApkPathToast() {
    showLongToast(this, getString(R.string.err_cannot_get_apk_path))
}
