/*
 * Handles ACTION_SYNC intents on the IntentService worker thread, one at a time. It copies the
 * source file into the destination directory through copyFile, then broadcasts ACTION_SYNCED to
 * this package only. The broadcast carries the resulting path, or no path when the copy failed or
 * was skipped. The processing flag, set under lock, marks a job in progress so onDestroy can end
 * the process if it is destroyed mid-job.
 */
package eu.dranovo.apktools

import android.app.IntentService
import android.content.Intent
import android.util.Log
import java.io.File

class SyncService : IntentService(SyncService::class.java.getName()) {

    /**
     * Guards processing between the worker thread in onHandleIntent and onDestroy on the main
     * thread.
     */
    val lock = Any()
    @Volatile
    var processing = false

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        synchronized(lock) {
            processing = true
        }

        // Stays null unless the copy succeeds, and then the response carries no path.
        var dstPath: String? = null

        if (intent != null) {
            if (ACTION_SYNC == intent.action) {
                val src = intent.getStringExtra(KEY_PATH_SRC)
                val dest = intent.getStringExtra(KEY_PATH_DEST)

                if (src != null && dest != null) {
                    val srcFile = File(src)
                    if (srcFile.exists()) {
                        try {
                            copyFile(src, dest)

                            // For example, src "/a/b.apk" and dest "/c" give "/c/b.apk".
                            dstPath = dest + "/" + srcFile.name
                        } catch (e: Exception) {
                            Log.e(TAG, "Could not copy file")
                            e.printStackTrace()
                        }

                    } else {
                        Log.e(TAG, "src file $src doesnt exist")
                    }

                } else {
                    Log.d(TAG, "Didn't receive src/dest path | src=$src | dest=$dest")
                }

                Log.d(TAG, "synced into $dstPath")
                // Sent on success and on failure alike, so the receiver always hears back for each
                // ACTION_SYNC intent.
                sendResponse(ACTION_SYNCED, dstPath)
            }
        }

        synchronized(lock) {
            processing = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "Exiting")

        // The unlocked check skips the lock in the usual idle case, and the check under lock
        // confirms the job is still running before the process exits.
        if (processing) {
            synchronized(lock)
            {
                if (processing) {
                    Log.d(TAG, "forcing System.exit()")
                    System.exit(0)
                }
            }
        }

    }

    fun sendResponse(action: String, destApkPath: String?) {
        val intent = Intent(action)
        if (destApkPath != null) {
            intent.putExtra(KEY_PATH_DEST, destApkPath)
        }

        // Limiting the broadcast to this package keeps other apps from receiving the path.
        intent.`package` = packageName

        sendBroadcast(intent)
    }

    companion object {
        val TAG = "SyncService"
        val ACTION_SYNC = "syncservice.action.sync"
        val ACTION_SYNCED = "syncservice.action.synced"
        val KEY_PATH_SRC = "key.path.src"
        val KEY_PATH_DEST = "key.path.dest"
    }

}
