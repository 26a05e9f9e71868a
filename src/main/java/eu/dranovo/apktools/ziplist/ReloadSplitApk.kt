package eu.dranovo.apktools.ziplist

import java.io.File

suspend fun ZipFileListActivity.reloadSplitApk(selectedFile: File) {
    // Passes the absolute path, so initData never receives a relative one. apkPath is set as
    // handleStart does for a single APK, so Share and Download of an entry find the chosen file.
    apkPath = selectedFile.absolutePath
    initData(selectedFile.absolutePath)
}
