/*
 * Copies every APK file of an installed package, the base APK plus any split APKs, into the shared
 * Downloads folder as a WorkManager job. doWork reads the package name, resolves the APK paths
 * through PackageManager, then copies each file with performStreamCopy. On Android 10 and later it
 * writes through a MediaStore Downloads entry, and on older versions it writes a file in the
 * public Downloads directory. Progress is published per file, and the job succeeds if at least one
 * file was written, reporting counts and the app label through the buildData overloads.
 */
package eu.dranovo.apktools.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class FileExportToDownloadsWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * KEY_PACKAGE_NAME is the only input key; the other keys name values in progress or result
     * Data, so observers must read them under these same strings.
     */
    companion object {
        const val KEY_PACKAGE_NAME = "package_name"
        const val KEY_PROGRESS_PERCENT = "progress_percent"
        const val KEY_PROGRESS_MESSAGE = "progress_message"
        const val KEY_FILES_SAVED_COUNT = "files_saved_count"
        const val KEY_TOTAL_FILES_ATTEMPTED = "total_files_attempted"
        const val KEY_ERROR_MESSAGE = "error_message"
        const val KEY_APP_LABEL = "app_label"
        const val TAG = "FileExportWorker"
    }

    // Helper to stream data
    private fun performStreamCopy(inputStream: InputStream, outputStream: OutputStream): Long {
        // Copies in 8 KB chunks until read returns -1 and returns the byte total; neither stream
        // is closed here, callers wrap both in use blocks.
        var bytesCopied: Long = 0
        val buffer = ByteArray(8192) // 8KB buffer
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
            bytesCopied += bytesRead
        }
        outputStream.flush() // Ensure all data is written
        return bytesCopied
    }

    override suspend fun doWork(): Result {
        // A missing package name ends the job at once with only an error message in the output.
        val packageName = inputData.getString(KEY_PACKAGE_NAME)
        if (packageName == null) {
            Log.e(TAG, "Package name is null.")
            return Result.failure(buildData("Package name not provided."))
        }

        val packageManager = appContext.packageManager
        val appInfoSourceDirs = mutableListOf<String>()
        var appLabelString: String

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // Falls back to the package name when there is no ApplicationInfo or label.
            appLabelString = packageInfo.applicationInfo?.loadLabel(packageManager)?.toString() ?: packageName
            // The base APK path goes first and split paths follow, so index 0 in the loop below is
            // the base APK when it exists.
            packageInfo.applicationInfo?.sourceDir?.let {
                appInfoSourceDirs.add(it)
            }
            packageInfo.applicationInfo?.splitSourceDirs?.let {
                appInfoSourceDirs.addAll(it)
            }

            // Thrown inside the try so the catch below turns it into the same failure result as a
            // PackageManager error.
            if (appInfoSourceDirs.isEmpty()) {
                throw IOException("No APK paths found for package: $packageName")
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error getting package info for $packageName", e)
            return Result.failure(buildData("Error getting package info: ${e.localizedMessage}"))
        }

        // Every character outside ASCII letters, digits, dot and hyphen becomes an underscore,
        // e.g. "Café Pro" becomes "Caf__Pro".
        val sanitizedAppLabel =
            appLabelString.replace("[^a-zA-Z0-9.-]".toRegex(), "_") // Basic sanitization
        var filesSavedCount = 0
        // Counts every path, including ones skipped below because the file is missing.
        val totalFilesAttempted = appInfoSourceDirs.size

        for ((index, sourceFilePath) in appInfoSourceDirs.withIndex()) {
            val sourceFile = File(sourceFilePath)
            if (!sourceFile.exists()) {
                Log.w(TAG, "Source APK file does not exist, skipping: $sourceFilePath")
                continue // Skip to next file if this one doesn't exist
            }

            // Computed before the copy from the 1-based position, e.g. with 3 files the values are
            // 33, 66 and 100; a skipped file publishes no progress.
            val progressPercent = ((index + 1) * 100) / totalFilesAttempted
            setProgress(buildData(progressPercent, "Saving ${sourceFile.name} (${index + 1} of $totalFilesAttempted)"))

            // Only label plus original name is cut to 100 characters, then the seconds timestamp
            // and extension are appended, e.g. "Caf__Pro_base_<seconds>.apk".
            val currentApkNameForDownload =
                "${"${sanitizedAppLabel}_${sourceFile.nameWithoutExtension}".take(100)}_${System.currentTimeMillis() / 1000}.${sourceFile.extension}"

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
                    val resolver = appContext.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, currentApkNameForDownload)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    // A null URI from insert becomes an exception so the outer catch logs it and
                    // this file is not counted.
                    val downloadsUri =
                        resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: throw IOException("MediaStore.insert failed for $currentApkNameForDownload")

                    try {
                        val outputStream = resolver.openOutputStream(downloadsUri)
                            ?: throw IOException("Failed to open output stream via MediaStore for $currentApkNameForDownload")

                        outputStream.use { os ->
                            FileInputStream(sourceFile).use { fis ->
                                performStreamCopy(fis, os) // Use helper
                            }
                        }
                    } catch (e: Exception) {
                        // The entry is removed, so no empty or partial APK is left in Downloads.
                        resolver.delete(downloadsUri, null, null)
                        // Rethrown after cleanup so the outer catch still logs the error and
                        // filesSavedCount is not incremented.
                        throw e
                    }
                    Log.i(TAG, "Saved via MediaStore: $currentApkNameForDownload to $downloadsUri")
                } else { // Android 9 (API 28) and below
                    val downloadsDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!downloadsDir.exists()) downloadsDir.mkdirs()
                    val destFile = File(downloadsDir, currentApkNameForDownload)
                    FileOutputStream(destFile).use { os ->
                        FileInputStream(sourceFile).use { fis ->
                            performStreamCopy(fis, os) // Use helper
                        }
                    }
                    Log.i(TAG, "Saved via legacy path: ${destFile.absolutePath}")
                }
                // Reached only when the copy for this file threw nothing, on either branch.
                filesSavedCount++
            } catch (e: Exception) {
                Log.e(TAG, "Error saving ${sourceFile.name}: ${e.localizedMessage}", e)
                // Continue to next file, but log this error. We will determine overall success based on filesSavedCount.
            }
        }

        // Check if any files were saved successfully
        if (filesSavedCount > 0) {
            // One saved file is enough for success, e.g. 2 of 3 saved reports files_saved_count 2
            // and total_files_attempted 3, so callers compare the two to detect partial exports.
            return Result.success(
                buildData(
                    mapOf(
                        KEY_FILES_SAVED_COUNT to filesSavedCount,
                        KEY_TOTAL_FILES_ATTEMPTED to totalFilesAttempted,
                        KEY_APP_LABEL to appLabelString
                    )
                )
            )
        } else {
            // Reached when every path was missing or every copy failed; the label is still
            // returned for user messages.
            return Result.failure(
                buildData(
                    mapOf(
                        KEY_ERROR_MESSAGE to "Failed to save any APK parts for $appLabelString.",
                        KEY_APP_LABEL to appLabelString
                    )
                )
            )
        }
    }

    private fun buildData(errorMessage: String): Data {
        return workDataOf(KEY_ERROR_MESSAGE to errorMessage)
    }
    /**
     * Spreads the map into workDataOf pairs; values must be types Data accepts, here Int and
     * String.
     */
    private fun buildData(dataMap: Map<String, Any?>): Data {
        return workDataOf(*dataMap.map { it.key to it.value }.toTypedArray())
    }
    /**
     * Progress payload: the percentage computed in doWork and a human-readable status line.
     */
    private fun buildData(progressPercent: Int, progressMessage: String): Data {
        return workDataOf(
            KEY_PROGRESS_PERCENT to progressPercent,
            KEY_PROGRESS_MESSAGE to progressMessage
        )
    }
}
