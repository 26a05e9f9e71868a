/*
 * Appends the sorted entries to the shown list and its unfiltered copy, then refreshes the adapter
 * and hides progress.
 */
package eu.dranovo.apktools.ziplist

import android.util.Log
import android.view.View

suspend fun ZipFileListActivity.applySortedData(sorted: ArrayList<FileEntry>) {
    data.addAll(sorted)
    unfilteredData.addAll(data)

    Log.d(ZipFileListActivity.TAG, "tst couritine..notifying adapter")
    adapter.notifyDataSetChanged()
    progress.visibility = View.GONE
}
