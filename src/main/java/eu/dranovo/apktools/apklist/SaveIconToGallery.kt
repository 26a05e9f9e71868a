/*
 * Saves an app icon to the gallery under a .png file name, then confirms it with a long snackbar
 * on the main thread.
 */
package eu.dranovo.apktools.apklist

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import com.google.android.material.snackbar.Snackbar
import eu.dranovo.apktools.R
import eu.dranovo.apktools.saveBitmapToGallery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @brief Save application icon to user's phone
 */
internal suspend fun ApkListActivity.saveIconToGallery(icon: Bitmap, packageInfo: PackageInfo) {
    val packageName: String = packageInfo.packageName
    // Package com.example.app yields com.example.app.png.
    val fileName = "$packageName.png"
    saveBitmapToGallery(this, icon, fileName)

    // The snackbar touches views, so it runs on the main dispatcher.
    withContext(Dispatchers.Main) {
        Snackbar.make(rootLayout, getString(R.string.icon_saved),
                Snackbar.LENGTH_LONG).show()
    }
}
