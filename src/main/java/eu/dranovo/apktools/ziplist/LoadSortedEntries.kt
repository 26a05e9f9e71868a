package eu.dranovo.apktools.ziplist

import java.io.File
import java.util.zip.ZipFile

suspend fun ZipFileListActivity.loadSortedEntries(apkPath: String): ArrayList<FileEntry> {
    val entriesList = ArrayList<FileEntry>()
    // Throws if the file is unreadable or not a zip.
    val zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
    // Cleared first so no earlier entries remain.
    allZipEntries.clear()
    allZipEntries.addAll(zipFile.use { getAllZipEntries(it) })
    // A directory restored from saved state is listed again; one not in this archive falls back
    // to root.
    if (!dirExists(currentDir)) {
        currentDir = "/"
    }
    entriesList.addAll(getSorted(getZipEntries(currentDir)))
    return entriesList
}
