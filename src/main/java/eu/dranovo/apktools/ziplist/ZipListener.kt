/*
 * Callback used to report an action taken on a single FileEntry.
 */
package eu.dranovo.apktools.ziplist

interface ZipListener {
    fun onAction(entry : FileEntry)
}
