/*
 * Extension on ApkListActivity that forwards to its resetActionCount method.
 */
package eu.dranovo.apktools.apklist

internal fun ApkListActivity.runResetActionCount() {
    resetActionCount()
}
