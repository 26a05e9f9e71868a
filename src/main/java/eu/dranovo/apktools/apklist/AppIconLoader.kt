package eu.dranovo.apktools.apklist

import android.content.pm.PackageInfo
import android.graphics.Bitmap
import eu.dranovo.apktools.getAppIcon

/**
 * @brief Get application icon from package name
 */
internal fun ApkListActivity.loadAppIcon(packageInfo: PackageInfo): Bitmap? {
    // Not suspending, so the icon lookup runs on whichever thread calls this.
    return getAppIcon(packageManager, packageInfo.packageName)
}
