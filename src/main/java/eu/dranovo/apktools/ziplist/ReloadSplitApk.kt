package eu.dranovo.apktools.ziplist

import java.io.File

suspend fun ZipFileListActivity.reloadSplitApk(selectedFile: File) {
    // Passes the absolute path, so initData never receives a relative one.
    initData(selectedFile.absolutePath)
}
