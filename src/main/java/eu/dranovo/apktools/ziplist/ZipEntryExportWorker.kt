/*
 * Runs as a WorkManager coroutine job that copies one entry out of an APK, read as a zip archive,
 * into the device's public Downloads folder and reports percent progress along the way. doWork
 * reads three input strings, checks that the archive and entry exist, then picks a write path. On
 * Android 10 and later it inserts a MediaStore Downloads row and writes through its URI; on older
 * versions it writes a File directly, renaming on a name collision. Both branches hand their
 * streams to performStreamCopy, and the result carries either the saved identifier and final name
 * or an error message.
 */
package eu.dranovo.apktools.ziplist

import android.content.ContentResolver
import android.content.Context
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile

/**
 * Worker for exporting a single ZipEntry with progress tracking,
 * compatible with API levels for file saving.
 */
class ZipEntryExportWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Input keys must be set by whoever enqueues the work; the output and progress keys are what
     * observers of the work read back.
     */
    companion object {
        const val KEY_APK_FILE_PATH = "apk_file_path"
        const val KEY_ZIP_ENTRY_PATH_TO_EXTRACT = "zip_entry_path_to_extract"
        const val KEY_OUTPUT_SUGGESTED_FILENAME = "output_suggested_filename"

        const val KEY_PROGRESS_PERCENT = "progress_percent"
        const val KEY_FINAL_FILENAME = "final_filename"
        const val KEY_SAVED_FILE_IDENTIFIER = "saved_file_identifier" // URI string for API29+, path string for <29
        const val KEY_ERROR_MESSAGE = "error_message"

        const val TAG = "ZipEntryExportWorker"
        /**
         * Each read fills at most 8 KiB, so a progress update is published roughly once per 8 KiB
         * copied.
         */
        private const val BUFFER_SIZE = 8 * 1024
    }

    override suspend fun doWork(): Result {
        val apkFilePath = inputData.getString(KEY_APK_FILE_PATH)
        val zipEntryPath = inputData.getString(KEY_ZIP_ENTRY_PATH_TO_EXTRACT)
        val suggestedFilename = inputData.getString(KEY_OUTPUT_SUGGESTED_FILENAME)

        // All three inputs are required, and a missing one ends the work as a failure.
        if (apkFilePath == null || zipEntryPath == null || suggestedFilename == null) {
            Log.e(TAG, "Missing input parameters.")
            return Result.failure(
                workDataOf(KEY_ERROR_MESSAGE to "Missing input parameters.")
            )
        }

        // Only the last path segment is kept, so a suggestion such as "lib/arm64/libfoo.so" is
        // saved as "libfoo.so".
        val outputFileNameOnly = File(suggestedFilename).name

        setProgress(workDataOf(KEY_PROGRESS_PERCENT to 0))

        return try {
            val apkFile = File(apkFilePath)
            if (!apkFile.exists()) {
                throw IOException("APK file not found at $apkFilePath")
            }

            var savedFileIdentifier: String? = null
            var finalFilename: String = outputFileNameOnly // Default to suggested, will be updated

            // use closes the archive on every exit, including the IOExceptions thrown inside,
            // which the outer catch then turns into a failure.
            ZipFile(apkFile).use { zipFile: ZipFile ->
                val entryToExport = zipFile.getEntry(zipEntryPath.removePrefix("/"))
                // The leading slash is stripped before lookup because zip entry names are stored
                // without one, so "/AndroidManifest.xml" is looked up as "AndroidManifest.xml".
                if (entryToExport == null) {
                    throw IOException("Entry '$zipEntryPath' not found in '$apkFilePath'.")
                }
                // ZipEntry.size is -1 when the archive does not record it, and performStreamCopy
                // then skips per-chunk progress.
                val totalEntrySize = entryToExport.size

                // Q is API 29; below it, writing needs a direct filesystem path instead of
                // MediaStore.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentResolver: ContentResolver = appContext.contentResolver
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, outputFileNameOnly)
                        put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream")
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    }
                    // The row is placed under Downloads through RELATIVE_PATH, and the returned
                    // URI becomes the saved identifier.
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    if (uri == null) {
                        throw IOException("MediaStore.insert failed for $outputFileNameOnly")
                    }
                    savedFileIdentifier = uri.toString()
                    // Try to get the actual display name if MediaStore modified it
                    contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            finalFilename = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))
                        }
                    }


                    // openOutputStream can return null, and the elvis turns that into an
                    // IOException so it reaches the failure result.
                    contentResolver.openOutputStream(uri)?.use { outputStream ->
                        zipFile.getInputStream(entryToExport).use { inputStream ->
                            performStreamCopy(inputStream, outputStream, totalEntrySize)
                        }
                    } ?: throw IOException("Failed to open output stream via MediaStore for $finalFilename")
                    Log.i(TAG, "Saved via MediaStore: $finalFilename to $uri")

                } else { // APIs < Q
                    @Suppress("DEPRECATION")
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!downloadsDir.exists()) {
                        // If creating the folder does not succeed, FileOutputStream below throws
                        // and the outer catch reports it.
                        downloadsDir.mkdirs()
                    }
                    var destinationFile = File(downloadsDir, outputFileNameOnly)
                    // Handle potential file name collisions for <Q
                    if (destinationFile.exists()) {
                        // With "classes.dex" this yields "classes" and "dex"; a name without a dot
                        // keeps the whole name and an empty extension, so no dot is appended.
                        val nameWithoutExtension = outputFileNameOnly.substringBeforeLast('.', outputFileNameOnly)
                        val extension = outputFileNameOnly.substringAfterLast('.', "")
                        destinationFile = File(downloadsDir, "${nameWithoutExtension}_${(System.currentTimeMillis() / 1000).toInt()}${if (extension.isNotEmpty()) ".$extension" else ""}")
                    }
                    finalFilename = destinationFile.name
                    savedFileIdentifier = destinationFile.absolutePath

                    FileOutputStream(destinationFile).use { outputStream ->
                        zipFile.getInputStream(entryToExport).use { inputStream ->
                            performStreamCopy(inputStream, outputStream, totalEntrySize)
                        }
                    }
                    Log.i(TAG, "Saved via legacy path: ${destinationFile.absolutePath}")
                }
            }

            // Reports completion after the output stream is closed.
            setProgress(workDataOf(KEY_PROGRESS_PERCENT to 100))
            Result.success(
                workDataOf(
                    KEY_SAVED_FILE_IDENTIFIER to savedFileIdentifier,
                    KEY_FINAL_FILENAME to finalFilename
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error exporting '$outputFileNameOnly' from '$apkFilePath': ${e.localizedMessage}", e)
            Result.failure(
                workDataOf(KEY_ERROR_MESSAGE to "Failed to export '$outputFileNameOnly': ${e.localizedMessage}")
            )
        }
    }

    /**
     * Copies until read returns -1, writing exactly the bytes each read returned.
     */
    private suspend fun performStreamCopy(
        inputStream: InputStream,
        outputStream: OutputStream,
        totalSize: Long
    ): Long {
        val buffer = ByteArray(BUFFER_SIZE)
        var bytesCopied: Long = 0
        var bytes = inputStream.read(buffer)
        while (bytes != -1) {
            outputStream.write(buffer, 0, bytes)
            bytesCopied += bytes
            if (totalSize > 0) {
                // Multiplying before dividing keeps integer precision: 4096 bytes of a 10000-byte
                // entry gives 409600 / 10000 = 40 percent.
                val progress = (100 * bytesCopied / totalSize).toInt()
                setProgress(workDataOf(KEY_PROGRESS_PERCENT to progress))
            }
            bytes = inputStream.read(buffer)
        }
        // Flushes buffered bytes before the caller's use block closes the stream.
        outputStream.flush()
        return bytesCopied
    }
}
