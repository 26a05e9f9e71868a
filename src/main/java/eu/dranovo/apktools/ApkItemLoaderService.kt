/*
 * On the load action, builds a list of installed packages with each one's label and APK file size,
 * then hands it back in one local broadcast. IntentService runs this on its worker thread, one
 * intent at a time.
 */
package eu.dranovo.apktools

import android.app.IntentService
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import eu.dranovo.apktools.apklist.ApkListItem

import java.io.File

class ApkItemLoaderService : IntentService("ApkItemLoaderService") {

    companion object {
        val TAG = "ApkItemLoaderService"
        val ACTION_LOAD_PACKAGE_INFO = "ApkItemLoaderService.action.load.icons"
        val ACTION_PACKAGE_INFO_LOADED = "ApkItemLoaderService.action.icons.loaded"
        val KEY_PACKAGES = "key.packages"
        val KEY_APK_ITEMS = "key.apk.items"
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (ACTION_LOAD_PACKAGE_INFO == action) {
                loadApkInfo(intent)
            }
        }
    }

    fun loadApkInfo(intent: Intent) {
        val apkList = ArrayList<ApkListItem>()

        val pm = packageManager

        val packages = pm.getInstalledPackages(0)
        for (packInfo in packages) {
            try {
                // A null sourceDir makes the File constructor throw; the catch below logs it and
                // skips only that package, so the list can be shorter than packages.
                val file = File(packInfo.applicationInfo?.sourceDir)
                // The label falls back to the package name when it cannot be loaded.
                apkList.add(ApkListItem(packInfo.packageName, packInfo.applicationInfo
                    ?.loadLabel(pm)?.toString() ?: packInfo.packageName, bytesToHumanReadable(file.length())))

            } catch(e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "Could not load application info for: $packInfo")
            }
        }

        val data = Intent(ACTION_PACKAGE_INFO_LOADED)
        data.putExtra(KEY_APK_ITEMS, apkList)
        LocalBroadcastManager.getInstance(this).sendBroadcast(data)
    }
}
