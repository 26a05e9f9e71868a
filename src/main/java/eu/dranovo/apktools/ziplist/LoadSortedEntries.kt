package eu.dranovo.apktools.ziplist

import java.io.File
import java.util.zip.ZipFile

suspend fun ZipFileListActivity.loadSortedEntries(apkPath: String): ArrayList<FileEntry> {
    val entriesList = ArrayList<FileEntry>()
    // Throws if the file is unreadable or not a zip.
    val zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
    // Cleared first so no earlier entries remain.
    allZipEntries.clear()
    allZipEntries.addAll(getAllZipEntries(zipFile))
    entriesList.addAll(getSorted(getZipEntries("/")))
    return entriesList
}
