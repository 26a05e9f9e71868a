/*
 * Copies one entry out of an APK zip into a cache folder and broadcasts the destination path to
 * receivers in this app. onHandleIntent clears the folder, extracts, then replies; processing, set
 * and cleared under lock, marks a running extraction so onDestroy can end the process rather than
 * leave it half done.
 */
package eu.dranovo.apktools

import android.app.IntentService
import android.content.Intent
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile

/**
 * The name given to IntentService only names its worker thread.
 */
class ExtractionService : IntentService(SyncService::class.java.name) {

    companion object {
        val TAG = "ExtractionService"

        val ACTION_EXTRACT = "ExtractionService.action.extract"
        val ACTION_EXTRACTED = "ExtractionService.action.extracted"

        val KEY_APK_SRC = "key.apk.path.src"
        val KEY_DEST = "key.path.dest"
        val KEY_DEST_URI = "key.path.dest"
        val KEY_ZIP_ENTRY_PATH = "key.zip.entry"

        val FILE_CACHE_DIR = "zip_cache"
    }

    @Volatile
    var processing = false
    val lock = Object()

    override fun onHandleIntent(intent: Intent?) {

        synchronized(lock) {
            processing = true
        }

        // finally also clears processing on the early returns, so onDestroy does not exit.
        try {
            if(intent?.action == ACTION_EXTRACT) {
                val exctractDir = File(getExctractionDir())
                // The folder is wiped before every extraction, so only the latest extracted file
                // is kept.
                prepareExtractDir(exctractDir)

                val apkPath = intent.getStringExtra(KEY_APK_SRC)
                if (apkPath == null) {
                    Log.e(TAG, "Could not get KEY_APK_SRC from intent");
                    return
                }

                var zipEntryPath = intent.getStringExtra(KEY_ZIP_ENTRY_PATH)
                if (zipEntryPath == null)
                    return

                // Only the entry's file name is kept: entry "res/raw/a.txt" lands at the zip_cache
                // folder as a.txt.
                val dest = exctractDir.absolutePath + "/" + File(zipEntryPath).name

                extractEntry(apkPath, zipEntryPath, dest)
                // This is sent even when extraction failed; a failed extraction leaves no file at
                // dest, which the receiver reports as an error.
                sendResponse(ACTION_EXTRACTED, dest)
            }
        } finally {
            synchronized(lock) {
                processing = false
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Exiting")
        // Kill the process if an extraction is still running
        if(processing) {
            // processing is rechecked under lock so the exit does not fire after onHandleIntent
            // has just cleared it.
            synchronized(lock) {
                if(processing) {
                    Log.d(TAG, "forcing System.exit()")
                    System.exit(0)
                }
            }
        }
    }

    fun prepareExtractDir(extractDir: File) {
        if(extractDir.exists()) {
            extractDir.deleteRecursively()
        }

        extractDir.mkdirs()
    }

    fun extractEntry(apkPath: String, zipEntryName: String, destPath: String) {
        Log.d(TAG, "Extracting " + zipEntryName + " from " +  apkPath)

        var input: InputStream? = null
        var out:OutputStream? = null
        var zip: ZipFile? = null

        try {
            val dest = File(destPath)
            // Parent folders are made first so the file can be created and opened for writing.
            dest.parentFile?.mkdirs()
            if(!dest.exists()) {
                dest.createNewFile()
            }

            // Zip entry names carry no leading slash, so "/classes.dex" is looked up as
            // "classes.dex".
            val entryPath = zipEntryName.removePrefix("/")

            zip = ZipFile(apkPath)
            // A missing entry makes getEntry return null and this call throw. The catch below then
            // deletes the file at dest.
            input = zip.getInputStream(zip.getEntry(entryPath))

            out = FileOutputStream(dest)

            input!!.copyTo(out)
        }
        catch (e: Exception) {
            e.printStackTrace();
            File(destPath).delete()
        }
        finally {
            // Streams are closed before the ZipFile that owns the input; null ones were never
            // opened.
            input?.close()
            out?.close()
            zip?.close()
        }
    }

    fun sendResponse(action: String, destApkPath: String?) {
        val response = Intent(action);
        // setPackage limits delivery to receivers in this app.
        response.setPackage(packageName)
        if (destApkPath != null)
            response.putExtra(KEY_DEST, destApkPath);
        sendBroadcast(response);
    }

    /**
     * Path of the extraction folder under the app's cache dir, the same for every call.
     */
    fun getExctractionDir(): String {
        return cacheDir.absolutePath + "/" + FILE_CACHE_DIR
    }
}
