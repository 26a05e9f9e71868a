/*
 * Runs file copy work in the background through WorkManager. The two top-level functions pack
 * their arguments into input Data under string keys matching the worker's companion constants,
 * enqueue a one-time FileOperationWorker with a tag, and return the request id for observing it.
 * FileOperationWorker.doWork validates the input, then dispatches on the operation type to copy a
 * local file to a content URI, extract one ZIP entry to a content URI, or export a package's base
 * and split APKs into a Storage Access Framework tree directory. Every path streams bytes through
 * performStreamCopy, reports progress with setProgress, and ends in a Result whose output Data
 * carries either counts and URIs or an error message.
 */
package eu.dranovo.apktools.util

import android.content.Context
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.UUID
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.zip.ZipFile

/**
 * The literal keys here must stay equal to FileOperationWorker's KEY_* and OP_TYPE_COPY_FILE
 * constants, because the worker reads its input only through those constants.
 */
fun enqueueFileCopyWork(
    context: Context,
    sourceFilePath: String,
    targetUriString: String,
    outputFilenameForLogging: String
): UUID {
    // The application context is used so the WorkManager lookup does not hold an Activity or other
    // short-lived context.
    val workManager = WorkManager.getInstance(context.applicationContext)

    val workData = workDataOf(
        "operation_type" to "copy_file",
        "source_file_path" to sourceFilePath,
        "target_uri_string" to targetUriString,
        "output_filename_logging" to outputFilenameForLogging
    )

    // Tagged so callers can observe or cancel all copy jobs together; no constraints are set on
    // the request.
    val workRequest = OneTimeWorkRequestBuilder<FileOperationWorker>()
        .setInputData(workData)
        .addTag("file_copy_work")
        .build()

    workManager.enqueue(workRequest)
    Log.d("FileOperationWorker", "Enqueued file copy work for '$outputFilenameForLogging' to $targetUriString. Work ID: ${workRequest.id}")
    // Callers use this id, e.g. with getWorkInfoById, to read the progress and output keys defined
    // in the worker's companion object.
    return workRequest.id
}

/**
 * Same pattern as enqueueFileCopyWork plus the entry name; the ZIP path travels under
 * source_file_path, which the worker opens as the archive.
 */
fun enqueueZipEntryExtractionWork(
    context: Context,
    zipFilePath: String,
    zipEntryName: String,
    targetUriString: String,
    outputFilenameForLogging: String
): UUID {
    val workManager = WorkManager.getInstance(context.applicationContext)

    val workData = workDataOf(
        "operation_type" to "extract_zip_entry",
        "source_file_path" to zipFilePath,
        "zip_entry_name" to zipEntryName,
        "target_uri_string" to targetUriString,
        "output_filename_logging" to outputFilenameForLogging
    )

    // A separate tag keeps extraction jobs distinguishable from plain copies in WorkManager
    // queries.
    val workRequest = OneTimeWorkRequestBuilder<FileOperationWorker>()
        .setInputData(workData)
        .addTag("zip_extraction_work")
        .build()

    workManager.enqueue(workRequest)
    Log.d("FileOperationWorker", "Enqueued ZIP entry extraction for '$zipEntryName' from '$zipFilePath' to $targetUriString. Work ID: ${workRequest.id}")
    return workRequest.id
}

/**
 * Input depends on the operation: copy and extract need source_file_path and target_uri_string,
 * extract also zip_entry_name, while the directory export reads package_name_to_export and
 * target_directory_uri_string instead.
 */
class FileOperationWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * KEY_RESULT_URI and KEY_DESTINATION_DIRECTORY_URI appear only in success output and
     * KEY_ERROR_MESSAGE only in failure output; KEY_BYTES_COPIED goes into both the final progress
     * and the success output.
     */
    companion object {
        const val KEY_OPERATION_TYPE = "operation_type"
        const val KEY_SOURCE_FILE_PATH = "source_file_path"
        const val KEY_TARGET_URI_STRING = "target_uri_string"
        const val KEY_OUTPUT_FILENAME_FOR_LOGGING = "output_filename_logging"
        const val KEY_ZIP_ENTRY_NAME = "zip_entry_name"
        const val KEY_PACKAGE_NAME_TO_EXPORT = "package_name_to_export" // For exporting full package
        const val KEY_TARGET_DIRECTORY_URI_STRING = "target_directory_uri_string" // For exporting package to directory

        const val OP_TYPE_COPY_FILE = "copy_file"
        const val OP_TYPE_EXTRACT_ZIP_ENTRY = "extract_zip_entry"
        const val OP_TYPE_EXPORT_PACKAGE_TO_DIRECTORY = "export_package_to_directory"

        const val KEY_PROGRESS = "progress"
        const val KEY_PROGRESS_MESSAGE = "progress_message" // For more detailed progress
        const val KEY_ERROR_MESSAGE = "error_message"
        const val KEY_RESULT_URI = "result_uri"
        const val KEY_BYTES_COPIED = "bytes_copied"
        const val KEY_FILES_SAVED_COUNT = "files_saved_count" // For package export
        const val KEY_DESTINATION_DIRECTORY_URI = "destination_directory_uri" // For package export
        const val TAG = "FileOperationWorker"
    }

    /**
     * Reads 8 KB chunks until read returns -1, writes each one, flushes and returns the byte
     * total; closing both streams is left to the callers' use blocks.
     */
    private fun performStreamCopy(inputStream: InputStream, outputStream: OutputStream): Long {
        val buffer = ByteArray(8192)
        var bytesRead: Int
        var totalBytesCopied: Long = 0
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
            totalBytesCopied += bytesRead
        }
        outputStream.flush()
        return totalBytesCopied
    }

    override suspend fun doWork(): Result {
        val operationType = inputData.getString(KEY_OPERATION_TYPE)
        val sourceFilePathString = inputData.getString(KEY_SOURCE_FILE_PATH)
        val targetUriString = inputData.getString(KEY_TARGET_URI_STRING)
        // Used only in log and error text, so a missing value just falls back to "file".
        val outputFilenameForLogging = inputData.getString(KEY_OUTPUT_FILENAME_FOR_LOGGING) ?: "file"
        // zipEntryName is fetched per operation type that needs it.

        if (operationType == null) { // SourceFilePath is checked per op type
            // Without an operation type nothing can be dispatched, so the job fails at once with a
            // generic message.
            Log.e(TAG, "Missing critical parameters: operationType or targetUriString for $outputFilenameForLogging.")
            return Result.failure(Data.Builder().putString(KEY_ERROR_MESSAGE, "Missing critical parameters.").build())
        }

        // For operations requiring a single source file, check it here.
        if (sourceFilePathString == null && (operationType == OP_TYPE_COPY_FILE || operationType == OP_TYPE_EXTRACT_ZIP_ENTRY)) {
             Log.e(TAG, "Missing sourceFilePath for $operationType of $outputFilenameForLogging.")
            return Result.failure(Data.Builder().putString(KEY_ERROR_MESSAGE, "Missing source file path for $operationType.").build())
        }


        Log.d(TAG, "Starting operation '$operationType' for '$outputFilenameForLogging'. Target: $targetUriString")
        // Observers see 0 before any I/O; the single-file operations publish no intermediate
        // value, only 0 and then 100.
        setProgress(Data.Builder().putInt(KEY_PROGRESS, 0).build())

        var bytesCopied: Long = 0
        // If parsing throws, targetUri is null and the !! in the copy or extract branch raises an
        // exception that the outer catch turns into a failure result.
        val targetUri = try { Uri.parse(targetUriString) } catch (e: Exception) { null }

        try {
            when (operationType) {
                OP_TYPE_COPY_FILE -> {
                    // use accepts a nullable stream, which is why the null check sits inside the
                    // block; the target stream is closed only after the copy below finishes.
                    appContext.contentResolver.openOutputStream(targetUri!!).use { outputStream ->
                        if (outputStream == null) {
                            throw IOException("Failed to open OutputStream for target URI: $targetUri for $outputFilenameForLogging")
                        }
                        val sourceFile = File(sourceFilePathString!!)
                        // Fails with a descriptive message before any byte is written when the
                        // source is missing or unreadable.
                        if (!sourceFile.exists() || !sourceFile.canRead()) {
                            throw IOException("Source file does not exist or cannot be read: $sourceFilePathString")
                        }
                        FileInputStream(sourceFile).use { inputStream ->
                            Log.d(TAG, "Operation: COPY. Source: $sourceFilePathString for $outputFilenameForLogging")
                            // bytesCopied is kept for the log, final progress and success output
                            // after the when.
                            bytesCopied = performStreamCopy(inputStream, outputStream)
                        }
                    }
                }
                OP_TYPE_EXTRACT_ZIP_ENTRY -> {
                     appContext.contentResolver.openOutputStream(targetUri!!).use { outputStream ->
                        if (outputStream == null) {
                            throw IOException("Failed to open OutputStream for target URI: $targetUri for $outputFilenameForLogging")
                        }
                        val actualZipFile = File(sourceFilePathString!!)
                        // The entry name is read only for this operation; a missing one fails the
                        // job through the outer catch.
                        val actualZipEntryName = inputData.getString(KEY_ZIP_ENTRY_NAME) ?: throw IOException("Missing ZIP entry name for extraction of $outputFilenameForLogging.")
                        ZipFile(actualZipFile).use { zipFile ->
                            // ZIP entries are stored without a leading slash,
                            // e.g. "resources.arsc" rather than "/resources.arsc"
                            val entry = zipFile.getEntry(actualZipEntryName.removePrefix("/"))
                            // The message lists every entry name in the archive and ends up in
                            // KEY_ERROR_MESSAGE, which helps spot a misspelled or wrongly prefixed
                            // name.
                            if (entry == null) {
                                throw IOException("ZIP entry '$actualZipEntryName' not found in '$sourceFilePathString' for $outputFilenameForLogging. Available entries: ${Collections.list(zipFile.entries()).joinToString { it.name }}")
                            }
                            zipFile.getInputStream(entry).use { inputStream ->
                                Log.d(TAG, "Operation: EXTRACT. ZIP: $sourceFilePathString, Entry: $actualZipEntryName for $outputFilenameForLogging")
                                bytesCopied = performStreamCopy(inputStream, outputStream)
                            }
                        }
                    }
                }
                // This branch returns its own Result on every path, never reaches the shared
                // success code after the when, and ignores target_uri_string.
                OP_TYPE_EXPORT_PACKAGE_TO_DIRECTORY -> {
                    val packageNameToExport = inputData.getString(KEY_PACKAGE_NAME_TO_EXPORT)
                    val targetDirectoryUriStr = inputData.getString(KEY_TARGET_DIRECTORY_URI_STRING)

                    if (packageNameToExport == null || targetDirectoryUriStr == null) {
                        Log.e(TAG, "Missing package name or directory URI for package export.")
                        return Result.failure(Data.Builder().putString(KEY_ERROR_MESSAGE, "Missing package name or directory URI.").build())
                    }

                    // fromTreeUri expects a tree URI such as one from the document-tree picker; it
                    // must resolve to a writable directory or the job fails before any
                    // PackageManager lookup.
                    val targetDocumentDir = DocumentFile.fromTreeUri(appContext, Uri.parse(targetDirectoryUriStr))
                    if (targetDocumentDir == null || !targetDocumentDir.isDirectory || !targetDocumentDir.canWrite()) {
                        Log.e(TAG, "Invalid or non-writable directory URI: $targetDirectoryUriStr")
                        return Result.failure(Data.Builder().putString(KEY_ERROR_MESSAGE, "Invalid or non-writable destination directory.").build())
                    }

                    var packageInfo: PackageInfo? = null
                    val apkPathsToSave = mutableListOf<String>()

                    try {
                        // An unknown package throws NameNotFoundException, which the catch below
                        // turns into a failure; the base path is added before the splits, so the
                        // base counts as part 1 when it exists.
                        packageInfo = appContext.packageManager.getPackageInfo(packageNameToExport, 0)
                        packageInfo.applicationInfo?.sourceDir?.let { apkPathsToSave.add(it) } // Base APK
                        packageInfo.applicationInfo?.splitSourceDirs?.forEach { apkPathsToSave.add(it) } // Split APKs
                        if (apkPathsToSave.isEmpty()) throw IOException("No APK paths found for package: $packageNameToExport")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error getting package info for $packageNameToExport", e)
                        return Result.failure(Data.Builder().putString(KEY_ERROR_MESSAGE, "Error getting package info: ${e.localizedMessage}").build())
                    }

                    // packageInfo is non-null here because the try above returns on any error; the
                    // label falls back to the package name when none is available.
                    val appLabel = packageInfo?.applicationInfo?.loadLabel(appContext.packageManager)?.toString() ?: packageNameToExport
                    // Every character other than ASCII letters, digits, dot and hyphen becomes an
                    // underscore, e.g. "Café Pro" gives "Caf__Pro".
                    val sanitizedAppLabel = appLabel.replace(Regex("[^a-zA-Z0-9.-]"), "_")
                    var successfullySavedFilesCount = 0
                    val totalApksToSave = apkPathsToSave.size

                    apkPathsToSave.forEachIndexed { index, apkSourcePath ->
                        val sourceFile = File(apkSourcePath)
                        if (!sourceFile.exists()) {
                            Log.w(TAG, "Source APK path does not exist, skipping: $apkSourcePath")
                            // Acts as continue: the missing file is skipped but still counts in
                            // totalApksToSave.
                            return@forEachIndexed
                        }

                        val currentProgressMessage = "Saving ${index + 1} of $totalApksToSave: ${sourceFile.name}"
                        Log.d(TAG, currentProgressMessage)
                        // Percentage from the 1-based position, published before that part is
                        // copied, e.g. with 2 parts the values are 50 then 100.
                        setProgress(Data.Builder()
                            .putInt(KEY_PROGRESS, (index + 1) * 100 / totalApksToSave)
                            .putString(KEY_PROGRESS_MESSAGE, currentProgressMessage)
                            .build())

                        // Naming: AppName_OriginalFileName_timestamp.extension
                        val timestamp = (System.currentTimeMillis() / 1000).toInt() // seconds from epoch
                        val baseFileName = "${sanitizedAppLabel}_${sourceFile.nameWithoutExtension}"
                        // Ensure filename isn't excessively long.
                        val maxBaseFileNameLength = 100
                        // Only label plus original name is truncated, so the timestamp and
                        // extension always survive.
                        val finalBaseFileName = baseFileName.take(maxBaseFileNameLength)
                        // For example base.apk of "Caf__Pro" becomes
                        // "Caf__Pro_base_<seconds>.apk"; parts saved in the same second share the
                        // timestamp but differ by original name.
                        val finalFileName = "${finalBaseFileName}_${timestamp}.${sourceFile.extension}"

                        // Declared outside the try so the catch can log which document, if any,
                        // was created before the failure.
                        var createdDocumentUri: Uri? = null
                        try {
                            createdDocumentUri = DocumentsContract.createDocument(
                                appContext.contentResolver,
                                targetDocumentDir.uri,
                                "application/vnd.android.package-archive",
                                finalFileName
                            )
                            // A null return becomes an exception so this part is logged and
                            // skipped like any other copy failure.
                            if (createdDocumentUri == null) {
                                throw IOException("Failed to create document '${finalFileName}' in directory.")
                            }

                            appContext.contentResolver.openOutputStream(createdDocumentUri).use { outputStream ->
                                if (outputStream == null) {
                                    throw IOException("Failed to open output stream for new file URI: $createdDocumentUri")
                                }
                                FileInputStream(sourceFile).use { inputStream ->
                                    performStreamCopy(inputStream, outputStream)
                                }
                            }
                            // Counted only after the stream was closed without an exception.
                            successfullySavedFilesCount++
                            Log.i(TAG, "Successfully saved ${sourceFile.name} to $createdDocumentUri")
                        } catch (e: Exception) {
                            Log.e(TAG, "Error saving APK part ${sourceFile.name} to $createdDocumentUri (or during creation)", e)
                            // Continue with the remaining files
                        }
                    }

                    // One saved part is enough for success; the output gives the count and the
                    // directory URI, not the individual document URIs.
                    if (successfullySavedFilesCount > 0) {
                        val finalMessage = "Saved $successfullySavedFilesCount of $totalApksToSave APK parts for $appLabel."
                        Log.i(TAG, finalMessage)
                        // Final progress of 100 with the summary, e.g. "Saved 2 of 3 APK parts for
                        // Café Pro."
                        setProgress(Data.Builder().putInt(KEY_PROGRESS, 100).putString(KEY_PROGRESS_MESSAGE, finalMessage).build())
                        return Result.success(
                            Data.Builder()
                                .putInt(KEY_FILES_SAVED_COUNT, successfullySavedFilesCount)
                                .putString(KEY_DESTINATION_DIRECTORY_URI, targetDirectoryUriStr)
                                .build()
                        )
                    } else {
                        // Reached when every part was missing or failed to save.
                        val failMessage = "Failed to save any APK parts for $appLabel."
                        Log.e(TAG, failMessage)
                        return Result.failure(Data.Builder().putString(KEY_ERROR_MESSAGE, failMessage).build())
                    }
                }
                else -> {
                    // Caught by the outer catch, so an unknown type becomes a failure Result
                    // carrying this message.
                    throw IllegalArgumentException("Unknown operation type: $operationType for $outputFilenameForLogging")
                }
            }

            // Only the copy and extract branches reach this point; both set bytesCopied and write
            // to the single URI from target_uri_string.
            Log.i(TAG, "Successfully processed $outputFilenameForLogging. Bytes copied: $bytesCopied. Target: $targetUri")
            setProgress(Data.Builder().putInt(KEY_PROGRESS, 100).putLong(KEY_BYTES_COPIED, bytesCopied).build())
            // The result URI is the input target string returned unchanged.
            return Result.success(
                Data.Builder()
                    .putString(KEY_RESULT_URI, targetUriString)
                    .putLong(KEY_BYTES_COPIED, bytesCopied)
                    .build()
            )

        } catch (e: Exception) {
            // Catches every exception from the single-file branches, including the !! assertions,
            // and falls back to a generic message when the exception has no localized message.
            Log.e(TAG, "File operation failed for $outputFilenameForLogging. Target URI: $targetUri", e)
            return Result.failure(
                Data.Builder().putString(KEY_ERROR_MESSAGE, e.localizedMessage ?: "Unknown error during file operation.").build()
            )
        }
    }
}
