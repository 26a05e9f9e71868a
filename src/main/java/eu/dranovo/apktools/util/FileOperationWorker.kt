package eu.dranovo.apktools.util

import android.content.Context
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.UUID

/**
 * Queues a one-time copy job and returns its id so the caller can observe or cancel it.
 */
fun enqueueFileCopyWork(
    context: Context,
    sourceFilePath: String,
    targetUriString: String,
    outputFilenameForLogging: String
): UUID {
    val workManager = WorkManager.getInstance(context.applicationContext)

    // These keys and the "copy_file" operation_type form the whole input the worker receives.
    val workData = workDataOf(
        "operation_type" to "copy_file",
        "source_file_path" to sourceFilePath,
        "target_uri_string" to targetUriString,
        "output_filename_logging" to outputFilenameForLogging
    )

    // The shared tag lets all copy jobs be queried or cancelled together.
    val workRequest = OneTimeWorkRequestBuilder<FileOperationWorker>()
        .setInputData(workData)
        .addTag("file_copy_work")
        .build()

    workManager.enqueue(workRequest)
    Log.d("FileOperationWorker", "Enqueued file copy work for '$outputFilenameForLogging' to $targetUriString. Work ID: ${workRequest.id}")
    return workRequest.id
}

/**
 * Same as the copy job, but it adds zip_entry_name, uses operation_type "extract_zip_entry", and
 * has its own tag so extraction jobs can be tracked separately.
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

    val workRequest = OneTimeWorkRequestBuilder<FileOperationWorker>()
        .setInputData(workData)
        .addTag("zip_extraction_work")
        .build()

    workManager.enqueue(workRequest)
    Log.d("FileOperationWorker", "Enqueued ZIP entry extraction for '$zipEntryName' from '$zipFilePath' to $targetUriString. Work ID: ${workRequest.id}")
    return workRequest.id
}
