/*
 * Top-level Android helpers for an APK tool: copying files, sending files or text through a system
 * chooser, reading package and APK metadata, checking and stopping services, turning app icons
 * into bitmaps, saving bitmaps to the shared pictures collection, and formatting byte sizes and
 * API levels. Most functions stand alone and take the Context or PackageManager they need. A few
 * call each other: killServiceIfRunning builds on isServiceRunning, and saveBitmapToGallery picks
 * its compression format and MIME type through determineFormatFromFileName and
 * determineMimeTypeFromFormat. getApkList is a suspend function that moves its package lookup onto
 * the IO dispatcher.
 */
package eu.dranovo.apktools

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import kotlin.math.ln
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Log tag used by showLongToast, getApkList and saveBitmapToGallery.
 */
private const val TAG = "utils"

/**
 * Linear scan with exact, case-sensitive equality; an empty array gives false.
 */
fun contains(what: String, list: Array<String>): Boolean {
    list.forEach {
        if (it == what)
            return true
    }
    return false
}

/**
 * Any exception is swallowed and turned into an empty string, so callers cannot tell a failure
 * from an empty ID.
 */
fun getAndroidID(context: Context): String {
    return try {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

/**
 * Values below 1024, including negatives, are printed as plain bytes. For example, 1536 gives exp
 * 1, which picks 'K', and 1536 / 1024 = 1.5 prints "1.5 KB".
 */
fun bytesToHumanReadable(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    // The exponent is the integer part of log base 1024, so exp is at least 1 here, and its index
    // into the unit letters is exp - 1.
    val exp = (ln(bytes.toDouble()) / ln(1024.0)).toInt()
    val pre = "" + "KMGTPE"[exp - 1]
    // String.format uses the default locale, so the decimal separator can be a comma.
    return String.format("%.1f %sB", bytes / 1024.0.pow(exp.toDouble()), pre)
}

/**
 * Share file with other applications
 */
fun shareFile(context: Context, subject: String, footer: String, path: String) {
    val newFile = File(path)
    // The authority must match a FileProvider declared for this app; getUriForFile throws if it
    // does not, or if the path lies outside that provider's configured roots.
    val fileUri = FileProvider.getUriForFile(
        context,
        context.packageName + ".SharedFileProvider",
        newFile
    )
    fileUri?.let {
        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_EMAIL, arrayOf<String>())
            // The grant lets the receiving app read the content URI without holding storage
            // permissions of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The MIME type comes from the provider, so the chooser offers only apps that accept
            // that type.
            setDataAndType(it, context.contentResolver.getType(it))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(
                Intent.EXTRA_TEXT,
                footer
            )
            putExtra(Intent.EXTRA_STREAM, fileUri)
            context.startActivity(
                Intent.createChooser(
                    this,
                    context.getString(R.string.send_to)
                )
            )
        }
    }
}

/**
 * Copies the file into destDir under its own name, creating missing parent directories first; an
 * existing file of that name is truncated and overwritten because FileOutputStream opens it in
 * non-append mode.
 */
@Throws(IOException::class)
fun copyFile(sourceFilePath:String, destDir: String) {

    val sourceFile:File = File(sourceFilePath)

    val destFile:File = File(destDir, sourceFile.name)

    if(!destFile.parentFile.exists())
        destFile.parentFile?.mkdirs()

    if (!destFile.exists()) {
        destFile.createNewFile()
    }

    var source: FileChannel? = null
    var destination: FileChannel? = null

    try {
        source = FileInputStream(sourceFile).channel
        destination = FileOutputStream(destFile).channel
        // Transfers from position 0 for the whole source length as measured when the channel
        // opened.
        destination!!.transferFrom(source, 0, source!!.size())
    }
    finally {
        // Both channels are closed in finally, so an exception during the transfer does not leave
        // file handles open.
        if (source != null) {
            source!!.close()
        }
        if (destination != null) {
            destination!!.close()
        }
    }
}

/**
 * Variant of copyFile that takes exact File targets; it does not create directories, so a missing
 * parent makes FileOutputStream throw.
 */
@Throws(IOException::class)
private fun copyFile(source: File, dest: File) {
    var sourceChannel: FileChannel? = null
    var destination: FileChannel? = null

    try {
        sourceChannel = FileInputStream(source).getChannel()
        destination = FileOutputStream(dest).getChannel()
        destination!!.transferFrom(sourceChannel, 0, sourceChannel!!.size())
    } finally {
        if (sourceChannel != null) {
            sourceChannel!!.close()
        }
        if (destination != null) {
            destination!!.close()
        }
    }
}

/**
 * Get package info from apk file
 */
fun getPackageInfoFromApk(context: Context, path: String): PackageInfo? {
    // Flags 0 returns only basic fields and no component lists; the result is null when the
    // archive cannot be parsed.
    return context.packageManager.getPackageArchiveInfo(path, 0)
}

fun isServiceRunning(context: Context, clazz: Class<*>): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Matches on the fully qualified class name. On newer Android versions getRunningServices
    // reports only the caller's own services.
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (clazz.name == service.service.className) return true
    }
    return false
}

fun killServiceIfRunning(context: Context, service: Class<*>) {
    val intent = Intent(context, service)
    // stopService is called only when the service shows up as running.
    if (isServiceRunning(context, service)) context.stopService(intent)
}


/**
 * Share quick msg via chooser
 */
fun share(context: Context, subject: String, footer: String, msg: String) {
    Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_SUBJECT, subject)
        // The footer is appended after a newline to the message body.
        putExtra(Intent.EXTRA_TEXT, msg + "\n" + footer)
        type = "text/plain"
        context.startActivity(
            Intent.createChooser(
                this,
                context.resources.getText(R.string.send_to)
            )
        )
    }
}

fun getAndroidVersionFrom(apiLevel: Int?): String {

    // Nullable keys let apiLevel be looked up directly; null is never a key, so it falls through
    // to the fallback below.
    val apiVersions = hashMapOf<Int?, String>(
            36 to "Android 16",
            35 to "Android 15",
            34 to "Android 14",
            33 to "Android 13",
            32 to "Android 12L",
            31 to "Android 12",
            30 to "Android 11",
            29 to "Android 10",
            28 to "Pie",
            27 to "Oreo (8.1.0)",
            26 to "Oreo (8.0.0)",
            25 to "Nougat (7.1)",
            24 to "Nougat (7)",
            23 to "Marshmallow (6)",
            22 to "Lollipop (5.1)",
            21 to "Lollipop (5)",
            20 to "KitKat (4.4W)",
            19 to "KitKat (4.4 – 4.4.4)",
            18 to "Jelly Bean (4.3.x)",
            17 to "Jelly Bean (4.2.x)",
            16 to "Jelly Bean (4.1.x)",
            15 to "Ice Cream Sandwich (4.0.3 – 4.0.4)",
            14 to "Ice Cream Sandwich (4.0.1 – 4.0.2)",
            13 to "Honeycomb (3.2.x)",
            12 to "Honeycomb (3.1)",
            11 to "Honeycomb (3.0)",
            10 to "Gingerbread (2.3.3 – 2.3.7)",
            9 to "Gingerbread (2.3 – 2.3.2)",
            8 to "Froyo (2.2.x)",
            7 to "Eclair (2.1)",
            6 to "Eclair (2.0.1)",
            5 to "Eclair (2)",
            4 to "Donut (1.6)",
            3 to "Cupcake (1.5)",
            2 to "1.1",
            1 to "1"
    )

    if(apiLevel in apiVersions)
        return apiVersions[apiLevel]!!

    // Unmapped levels above 29 are named by subtracting 20, so 37 gives "Android 17". Null becomes
    // -1, which yields "Unknown", as does any other unmapped level.
    return if((apiLevel ?: -1) > 29) "Android "+ ((apiLevel?:-1)-20) else "Unknown"
}

fun showLongToast(context: Context, txt: String) {
    try {
        // Toast.makeText throws on a thread without a Looper; the catch logs that instead of
        // crashing.
        Toast.makeText(context, txt, Toast.LENGTH_LONG).show()
    } catch (e: Exception){
        Log.e(TAG, "Cannot show toast: $e")
        e.printStackTrace()
    }
}

fun tryForceShowIcon(menu: PopupMenu) {

    try {
        // Reflection finds PopupMenu's private mPopup helper and calls its setForceShowIcon(true),
        // so icons appear in the menu. Any failure is swallowed, and the menu then shows without
        // icons.
        val fields = menu.javaClass.declaredFields
        for (field in fields) {
            if ("mPopup" == field.name) {
                field.isAccessible = true
                val menuPopupHelper = field.get(menu)
                val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
                setForceIcons.invoke(menuPopupHelper, true)
                break
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/** Get all installed APKs of an application **/
suspend fun getApkList(packageManager: PackageManager, packageName: String): List<File> {
    // The lookup runs on the IO dispatcher, so callers can invoke this from the main thread.
    return withContext(Dispatchers.IO) {
        val apkFiles = mutableListOf<File>()
        try {
            val packageInfo: PackageInfo? =
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or
                            PackageManager.GET_SERVICES or PackageManager.GET_PROVIDERS or
                            PackageManager.GET_SIGNATURES or PackageManager.GET_PERMISSIONS
                )

            // Base APK
            val baseApkFile = File(packageInfo?.applicationInfo?.sourceDir.toString())
            // A missing sourceDir becomes the text "null" through toString, and that path is kept
            // only if such a file exists.
            if (baseApkFile.exists()) {
                apkFiles.add(baseApkFile)
            }

            // Split APKs
            packageInfo?.applicationInfo?.splitSourceDirs?.forEach {
                // Split APKs are appended after the base APK, in the order the system reports
                // them.
                val splitApkFile = File(it)
                if (splitApkFile.exists()) {
                    apkFiles.add(splitApkFile)
                }
            }
        } catch (e: Exception) {
            // On failure, such as an unknown package, whatever was collected so far is returned,
            // which may be an empty list.
            e.printStackTrace()
            Log.e(TAG, "Could not get apk list: $e")
        }

        apkFiles
    }
}


/**
 * Returns true only after a MediaStore row was created and the bitmap was written to it.
 */
fun saveBitmapToGallery(
    context: Context,
    bitmap: Bitmap,
    filename: String,
    bitmapFormat: Bitmap.CompressFormat? = null
): Boolean {
    val contentResolver = context.contentResolver
    // An explicit format wins over the file extension.
    val format = bitmapFormat ?: determineFormatFromFileName(filename)
    var mimeType = determineMimeTypeFromFormat(format)

    val contentValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // DATE_ADDED is stored in seconds, while DATE_TAKEN below uses milliseconds.
        put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        // Use the current time for DATE_TAKEN
        put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        if(Build.VERSION.SDK_INT >= 29) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            // IS_PENDING hides the entry from other apps until the write finishes and the flag is
            // cleared.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath + "/$filename"
            // Before API 29 there is no RELATIVE_PATH, so the absolute file path in the public
            // Pictures directory is given instead.
            put(MediaStore.MediaColumns.DATA, path)
        }
    }
    // A null URI means the row could not be created, and the function returns false.
    val uri: Uri? = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

    uri?.let {
        try {
            // A null stream makes !! throw inside the try, which is handled by the same
            // delete-and-return-false path.
            contentResolver.openOutputStream(uri)!!.use { os ->
                bitmap.compress(format, 100, os)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "Could not open stream for saving cropped bitmap:", e)
            // The row is removed, so no pending or empty gallery entry is left behind.
            contentResolver.delete(uri, null, null)
            return false
        }

        if(Build.VERSION.SDK_INT >= 29) {
            // Clear the pending flag
            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(uri, contentValues, null, null)
        }

        return true
    }
    return false
}

/**
 * Matching is case-insensitive, so "icon.PNG" gives PNG; names without .png or .webp fall back to
 * JPEG.
 */
fun determineFormatFromFileName(filename: String): Bitmap.CompressFormat {
    return when {
        filename.lowercase().endsWith(".png") -> Bitmap.CompressFormat.PNG
        filename.lowercase().endsWith(".webp") -> Bitmap.CompressFormat.WEBP
        else -> Bitmap.CompressFormat.JPEG // Default to JPEG for .jpg, .jpeg, or anything else
    }
}

fun determineMimeTypeFromFormat(format: Bitmap.CompressFormat): String {
    return when (format) {
        Bitmap.CompressFormat.PNG -> "image/png"
        Bitmap.CompressFormat.JPEG -> "image/jpeg" // Also applies to .jpg
        // The else branch covers any other format constant, for example the lossy and lossless
        // WebP variants, which also map to image/webp.
        Bitmap.CompressFormat.WEBP -> "image/webp"
        else -> "image/webp" // Fallback for newer formats
    }
}

/** Get the application icon */
fun getAppIcon(pm: PackageManager, packageName: String): Bitmap? {
    // The density override below makes resource lookup prefer the xxxhdpi (640 dpi) icon variant,
    // and the size floor of 1 keeps toBitmap from receiving zero or negative dimensions when a
    // drawable has no intrinsic size.
    return try {
        val appInfo = pm.getApplicationInfo(packageName, 0)

        // If icon resource id missing -> fallback
        if (appInfo.icon == 0) {
            // An icon resource ID of 0 means there is nothing to look up in the app's resources,
            // so the PackageManager's icon is used instead.
            appInfo.loadIcon(pm)?.let { drawable ->
                return drawable.toBitmap(
                    drawable.intrinsicWidth.coerceAtLeast(1),
                    drawable.intrinsicHeight.coerceAtLeast(1)
                )
            }
            return null
        }

        val res = pm.getResourcesForApplication(appInfo)

        // Temporarily force a high-density config so the densest icon variant is chosen if available
        val origConfig = Configuration(res.configuration)
        val newConfig = Configuration(origConfig).apply {
            densityDpi = DisplayMetrics.DENSITY_XXXHIGH
        }
        // This changes the shared Resources object of the target app, so the finally block must
        // restore origConfig even if getDrawable throws.
        res.updateConfiguration(newConfig, res.displayMetrics)

        // Use ResourcesCompat.getDrawable where resourceId valid
        val d = try {
            ResourcesCompat.getDrawable(res, appInfo.icon, null)
        } finally {
            // always restore previous config so we don't leak changes
            res.updateConfiguration(origConfig, res.displayMetrics)
        }

        // The drawable is rendered at its intrinsic size under the forced density.
        if (d != null) {
            return d.toBitmap(
                d.intrinsicWidth.coerceAtLeast(1),
                d.intrinsicHeight.coerceAtLeast(1)
            )
        } else {
            // if ResourcesCompat gives null, fall back to appInfo.loadIcon
            appInfo.loadIcon(pm)?.let { dr ->
                return dr.toBitmap(
                    dr.intrinsicWidth.coerceAtLeast(1),
                    dr.intrinsicHeight.coerceAtLeast(1)
                )
            }
        }
        null
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        null
    } catch (e: Resources.NotFoundException) {
        e.printStackTrace()
        // final fallback: try loading package icon directly
        try {
            // If the resource lookup fails, the icon is loaded a second time through
            // PackageManager, and any error there yields null.
            val appInfo = pm.getApplicationInfo(packageName, 0)
            appInfo.loadIcon(pm)?.let { dr ->
                return dr.toBitmap(
                    dr.intrinsicWidth.coerceAtLeast(1),
                    dr.intrinsicHeight.coerceAtLeast(1)
                )
            }
            null
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
