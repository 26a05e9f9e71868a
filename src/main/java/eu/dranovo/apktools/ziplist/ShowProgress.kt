/*
 * Makes the progress view visible; applySortedData hides it again.
 */
package eu.dranovo.apktools.ziplist

import android.view.View

suspend fun ZipFileListActivity.showProgress() {
    progress.visibility = View.VISIBLE
}
