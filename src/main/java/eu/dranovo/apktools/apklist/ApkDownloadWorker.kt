/*
 * Copies an installed app's base APK and any split APKs into a destination directory as a
 * WorkManager job. doWork rebuilds the PackageInfo from the Base64 Parcel bytes that
 * ApkDownloadModel puts in inputData. It names each copy after the app label and picks
 * non-clashing names through tryGetUniqueFile. Any exception becomes a failure result with its
 * message under KEY_ERROR. Success carries a short message under KEY_RESULT.
 */
package eu.dranovo.apktools.apklist

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Parcel
import android.util.Log

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.io.File

import kotlin.io.encoding.Base64

class ApkDownloadWorker(val context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            val bytes = Base64.decode(inputData.getString(KEY_PACKAGE_INFO).toString())
            Log.d(TAG, "Decoded bytes=${bytes.size}")

            val parcel = Parcel.obtain()
            val packageInfo = try {
                parcel.unmarshall(bytes, 0, bytes.size)
                // unmarshall leaves the read position at the end, so the parcel must be rewound
                // before CREATOR reads from it.
                parcel.setDataPosition(0)

                PackageInfo.CREATOR.createFromParcel(parcel)
            } finally {
                // The parcel is recycled even if createFromParcel throws, and that exception still
                // reaches the outer catch.
                parcel.recycle()
            }

            val destination = inputData.getString(KEY_DESTINATION)
            Log.d(TAG, "Got package info in worker: $packageInfo - save package to $destination")

            val apkPath = packageInfo!!.applicationInfo?.sourceDir
            val apk = File(apkPath!!)
            // The label falls back to the package name, so the copy is named like "Maps_base.apk".
            // Path separators in the label become underscores, so the copy stays in destination.
            val label = (packageInfo.applicationInfo?.loadLabel(context.packageManager)?.toString()
                ?: packageInfo.packageName).replace(File.separatorChar, '_')

            val newName = "${label}_${apk.name}"

            // The name is picked before mkdirs runs, so in a directory that does not exist yet the
            // first candidate is always free.
            val saved = tryGetUniqueFile(destination!!, newName)
            File(destination).mkdirs()
            // Overwriting only matters if a file with the chosen name appears between the name
            // check and the copy.
            apk.copyTo(saved, true)

            Log.d(TAG, "Copied base.apk")

            val splitApks = packageInfo.applicationInfo?.splitSourceDirs
            splitApks?.forEach {
                Log.d(TAG, "Saving split apk: $it")
                val splitApk = File(it)
                // Split copies get unique names too, but the result message names only the base
                // copy.
                val splitSaved = tryGetUniqueFile(destination, "${label}_${splitApk.name}")

                splitApk.copyTo(splitSaved, true)

                Log.d(TAG, "Copied to $splitSaved")
            }

            val result = Data.Builder().putString(KEY_RESULT, "Saved to ${saved.name}").build()

            Result.success(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error saving apk:", e)
            Result.failure(Data.Builder().putString(KEY_ERROR, e.message).build())
        }
    }

    companion object {

        val TAG = "ApkDownloadWorker"

        val KEY_ERROR = "key_error"
        val KEY_RESULT = "key_result"
        val KEY_PACKAGE_INFO = "key_package_info"
        val KEY_DESTINATION = "key_destination"

        /**
         * Tries the name as given, then Maps_base_<seconds>.apk, then Maps_base_<seconds>_0.apk
         * and so on, where <seconds> is the current epoch second. The clock is read again for
         * every candidate, so the seconds can differ from one try to the next.
         */
        fun tryGetUniqueFile(parentDir: String, name: String): File {
            val file = File(parentDir, name)
            if (!file.exists())
                return file

            val withTimestampedName = File(
                parentDir,
                "${File(name).nameWithoutExtension}_${System.currentTimeMillis() / 1000}.${File(name).extension}"
            )

            if (!withTimestampedName.exists())
                return withTimestampedName

            // The range 0..1000 is inclusive, giving 1001 numbered tries before the exception
            // below.
            for (i in 0..1000) {
                val withLetterIncludedName = File(
                    parentDir,
                    "${File(name).nameWithoutExtension}_${System.currentTimeMillis() / 1000}_${i}.${File(
                        name
                    ).extension}"
                )

                if (!withLetterIncludedName.exists())
                    return withLetterIncludedName
            }

            throw RuntimeException("Cannot generate unused file name for download")
        }
    }
}
