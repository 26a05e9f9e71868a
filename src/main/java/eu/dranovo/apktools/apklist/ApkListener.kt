/*
 * Callback that receives the PackageInfo of the app an action applies to.
 */
package eu.dranovo.apktools.apklist

import android.content.pm.PackageInfo

interface ApkListener {
    fun onAction(info: PackageInfo)
}
