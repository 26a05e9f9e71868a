/*
 * One list item: a path plus a flag that marks it as a directory.
 */
package eu.dranovo.apktools.ziplist

data class FileEntry(val path: String, val isDir: Boolean)
