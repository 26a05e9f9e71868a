/*
 * Builds a styled text report about one installed app and broadcasts it back to this app's own
 * package. onHandleIntent takes a package name from the intent. prepareResult queries
 * PackageManager and adds one titled section per fact through appendLine. sendResult then
 * broadcasts the finished CharSequence under ACTION_DETAILS_EXTRACTED. The companion object opens
 * the apk as a zip and guesses frameworks from entry names, and from the content of a few entries
 * read through zipEntryContains and getEntryContent.
 */
package eu.dranovo.apktools.details

import android.app.IntentService
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import eu.dranovo.apktools.bytesToHumanReadable
import eu.dranovo.apktools.getAndroidVersionFrom
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * IntentService handles queued intents one at a time on a worker thread, so the zip scanning and
 * PackageManager calls below stay off the main thread; TAG doubles as that thread's name.
 */
class ApkDetailsService : IntentService(TAG) {

    companion object {

        @JvmStatic
        val TAG = "ApkDetailsService"
        @JvmStatic
        val ACTION_DETAILS_EXTRACTED = "apktools.action.details.extracted"

        // Detects frameworks by looking for characteristic files and content inside the apk
        fun getUsedTechnologies(apkPath: String?) : String{
            // Stays empty when apkPath is null or no marker matches, and prepareResult relies on
            // that emptiness to decide whether to scan split apks.
            var result = ""
            if (apkPath != null) {

                // Opening an unreadable path throws out of this method, up to onHandleIntent,
                // which then broadcasts a null result.
                val file = ZipFile(File(apkPath), ZipFile.OPEN_READ)

                // Entry names are collected once so each check is an in-memory search; most checks
                // use a substring match, so lib/arm64-v8a/libunity.so or any other ABI folder
                // counts.
                val paths  = HashSet<String>()
                file.entries().iterator().forEach {
                    paths.add(it.name)
                }

                if(paths.any {  it.contains("libunity.so") }) {
                    result = concat(result, "Unity 3D")
                }

                if(paths.any {  it.contains("libmono.so") }) {
                    result = concat(result, "Mono")
                }

                if(paths.any {  it.contains("libil2cpp.so") }) {
                    result = concat(result, "Mono (IL2CPP)")
                }

                if(paths.any {  it.contains("libgodot_android.so") }) {
                    result = concat(result, "Godot")
                }

                if(paths.any {  it.contains("libreactnativejni.so") }) {
                    result = concat(result, "React Native")
                }

                // Unlike the library checks, Cordova needs this exact path.
                if(paths.contains("assets/www/cordova.js")) {
                    result = concat(result, "Apache Cordova")
                }

                // getEntry returns null when index.html is absent; getEntryContent then finds no
                // match and zipEntryContains returns false.
                if(zipEntryContains(file.getEntry("assets/www/index.html"),file , "<ion-")){
                    result = concat(result, "Ionic")
                }

                // Matches either the full or the minified script name anywhere in the archive.
                if(paths.any {  it.contains("angular.js") } || paths.any {  it.contains("angular.min.js") }){
                    result = concat(result, "AngularJS")
                }

                if(paths.any {  it.contains("libLame.so") }) {
                    result = concat(result, "LAME mp3 encoder")
                }

                if(paths.any {  it.contains("libgdx.so") }) {
                    result = concat(result, "libGDX")
                }

                // Dex files store class names as plain ASCII, so decoding them as US_ASCII text
                // lets a substring search find the package path; only the first two dex files are
                // checked.
                val cocosInFirstDex = zipEntryContains(file.getEntry("classes.dex"),file , "org/cocos2dx", charset = Charsets.US_ASCII)
                val cocosInSecondDex = zipEntryContains(file.getEntry("classes2.dex"),file , "org/cocos2dx", charset = Charsets.US_ASCII)
                if(cocosInFirstDex || cocosInSecondDex){
                    result = concat(result, "Cocos2dx")
                }

                if(paths.any {  it.contains("libflutter.so") }){
                    result = concat(result, "Flutter")
                }

                if(paths.any { it.contains("composeResources")}){
                    result = concat(result, "KMM")
                }

                file.close()

            }
            // Labels appear in check order, e.g. an apk with libunity.so and libil2cpp.so gives
            // "Unity 3D, Mono (IL2CPP)".
            return result;
        }


        /**
         * Joins with a comma only after the first label: concat("", "Flutter") gives "Flutter",
         * then concat("Flutter", "KMM") gives "Flutter, KMM".
         */
        fun concat(prevString: String, newString: String) : String{
            return if(prevString.isNotEmpty()){
                "$prevString, $newString"
            } else {
                newString
            }

        }

        /**
         * Returns false when the zip, the entry content or the search text is null, or when
         * reading throws; the whole entry is loaded into memory as one string before searching.
         */
        fun zipEntryContains(entry: ZipEntry?, file: ZipFile?, what: String?, ignoreCase: Boolean = false, charset: Charset = Charsets.UTF_8 ): Boolean{
            var result: String? = null
            try {
                Log.d(TAG, "zipEntryContains")
                result = file?.getEntryContent(entry, charset)
                Log.d(TAG, "Got content of size: " + result?.length)
                if(result!=null && what!= null){
                    return result.contains(what, ignoreCase)
                }
            } catch (e: Exception){
                e.printStackTrace()
            }


            return false
        }


        /**
         * Finds the entry by comparing names while iterating, not by using searchedEntry directly;
         * a null searchedEntry matches nothing, and both a miss and an exception give null.
         */
        fun ZipFile.getEntryContent(searchedEntry: ZipEntry?, charset: Charset = Charsets.UTF_8): String? {
            try {
                this.entries().iterator().forEach {
                    if (it.name == searchedEntry?.name) {
                        val stream = getInputStream(it)
                        Log.d(TAG, "got stream")
                        return stream!!.readTextAndClose(charset)
                    }
                }
            } catch (e: Exception){
                e.printStackTrace()
            }
            return null
        }

        fun InputStream.readTextAndClose(charset: Charset = Charsets.UTF_8): String {
            // use closes the reader, and with it the stream, even when readText throws.
            return this.bufferedReader(charset).use { it.readText() }
        }

    }

    /**
     * A null package name means no broadcast is sent. An exception while preparing the result is
     * sent as a result without details.
     */
    override fun onHandleIntent(intent: Intent?) {
        val packageName = intent?.getStringExtra(Constants.KEY_PACKAGE)

        Log.d(TAG, "Details requested for $packageName")

        if(packageName==null)
            return;

        try {
            sendResult(prepareResult(packageName))
        } catch (e: Exception) {
            Log.e(TAG, "Cannot prepare details for $packageName", e)
            sendResult(null)
        }
    }

    /**
     * Without these flags PackageManager leaves the component, signature and permission arrays
     * null, and their sections below would be silently skipped; an unknown package makes
     * getPackageInfo throw, which onHandleIntent turns into a null result.
     */
    fun prepareResult(packageName: String): CharSequence {
        val packageInfo = packageManager.getPackageInfo(
            packageName,
            PackageManager.GET_ACTIVITIES
                    or PackageManager.GET_RECEIVERS
                    or PackageManager.GET_SERVICES
                    or PackageManager.GET_PROVIDERS
                    or PackageManager.GET_SIGNATURES
                    or PackageManager.GET_PERMISSIONS
        )

        // An empty string is returned here, so the caller receives an empty report rather than
        // null.
        if(packageInfo == null) {
            Log.e(TAG, "could not load package info for packageName=${packageName}")
            return ""
        }

        val result = SpannableStringBuilder()

        appendLine(result, "Package name", packageInfo.packageName)
        // File.length() reports 0 when the path does not exist, so a missing apk shows a zero size
        // instead of failing.
        val file = File(packageInfo.applicationInfo?.sourceDir)
        appendLine(result, "Apk file", "${file.name} (${bytesToHumanReadable(file.length())})")
        appendLine(result, "versionCode", "${packageInfo.versionCode}")
        appendLine(result, "versionName", packageInfo.versionName)
        // Both timestamps are milliseconds since the epoch, shown month first.
        appendLine(result, "Installed on", SimpleDateFormat("MM/dd/yyyy").format(Date(packageInfo.firstInstallTime)))
        appendLine(result, "Last update", SimpleDateFormat("MM/dd/yyyy").format(Date(packageInfo.lastUpdateTime)))
        // When the installer is unknown this returns null and the section is left out.
        packageManager.getInstallerPackageName(packageInfo.packageName)?.let {
            appendLine(result, "Installed by", it + if(it == "com.android.vending"){
                " (Google Play)"
            } else {""})
        }

        var technologies = getUsedTechnologies(packageInfo.applicationInfo?.sourceDir)

        // Split apks are only scanned when the base apk shows nothing, and the first split with a
        // non-blank result wins, so frameworks spread over several splits report only that split's
        // labels.
        if(technologies.isEmpty() ) {
            packageInfo.applicationInfo?.splitSourceDirs?.let { splitDirs ->
               for (splitDir in splitDirs) {
                   technologies = getUsedTechnologies(splitDir)
                   if (!technologies.isBlank()) {
                        break;
                   }
                }
            }
        }

        if(technologies.isNotEmpty()){
            appendLine(result, "Technologies & Frameworks", technologies)
        }

        // This key alone carries a trailing ": ", which shows up in the title.
        appendLine(result, "UID: ", packageInfo.applicationInfo?.uid?.toString())
        packageInfo.sharedUserId?.let {
            appendLine(result, "Shared user ID", it)
        }
        // ApplicationInfo.minSdkVersion exists only from API 24, so older devices omit this
        // section.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            val minSdk = packageInfo.applicationInfo?.minSdkVersion
            appendLine(result, "Minimal supported Android version", "${getAndroidVersionFrom(minSdk)} - API level $minSdk")
        }
        appendLine(result, "Process name", packageInfo.applicationInfo?.processName)

        packageInfo.activities?.let {
            // The inner it shadows the outer array; names are joined with the default ", "
            // separator.
            appendLine(result, "Activities", it.joinToString { it.name })
        }
        packageInfo.services?.let {
            appendLine(result, "Services", it.joinToString { it.name })
        }
        packageInfo.receivers?.let {
            appendLine(result, "Receivers", it.joinToString { it.name })
        }
        packageInfo.providers?.let {
            appendLine(result, "Providers", it.joinToString { it.name })
        }

        packageInfo.requestedPermissions?.let {
            appendLine(result, "Requested permissions", it.joinToString { it!! })
        }
        packageInfo.signatures?.let {
            // Each signature block already ends in a newline, so the ", " separators land at the
            // start of the next block.
            appendLine(result, "Signatures", it.joinToString { sig -> getSigInfo(sig!!) })
        }

        return result
    }


    /**
     * Returns an empty string when the bytes are not a parsable certificate; otherwise it returns
     * six lines, each ending in "\n", with dates formatted in the device's default locale.
     */
    fun getSigInfo(sig : Signature) : String {
        var result = ""
        try{
            val rawCert = sig.toByteArray()
            val inStream = ByteArrayInputStream(rawCert)
            val certFactory = CertificateFactory.getInstance("X509")
            val cert = certFactory.generateCertificate(inStream) as X509Certificate

            result += "Certificate issuer: ${cert.issuerX500Principal}\n"
            result += "Certificate subject: ${cert.subjectX500Principal}\n"
            result += "Certificate serial number: ${cert.serialNumber}\n"
            result += "Valid from: ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(cert.notBefore)}\n"
            result += "Valid until: ${DateFormat.getDateInstance(DateFormat.MEDIUM).format(cert.notAfter)}\n"
            result += "Algorithm: ${cert.sigAlgName}\n"

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }



    fun sendResult(result: CharSequence?) {
        // Create a new Intent with our result and set it on the package
        // so only we can read the result
        val intent = Intent(ACTION_DETAILS_EXTRACTED)
        // The extra is stored as a CharSequence and may be null when preparation failed.
        intent.putExtra(Constants.KEY_RESULT, result)
        // Here packageName is this service's own package from Context, not the requested package,
        // so the broadcast stays within this app.
        intent.`package` = packageName
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Appends the key in black at 1.2x size, then a newline and the value in darkerGrey, then a
     * blank line; for example ("versionCode", "42") adds "versionCode\n42\n\n", and a null value
     * leaves only the title and the blank line.
     */
    fun appendLine(builder: SpannableStringBuilder, key : String, value : String? = null){
        val title = SpannableString(key)
        title.setSpan(RelativeSizeSpan(1.2f), 0, title.length, 0)
        title.setSpan(ForegroundColorSpan(Color.BLACK), 0, title.length, 0)
        builder.append(title)
        value?.let {
            val v = SpannableString(value)
            val darkerGrey = resources.getColor(R.color.darkerGrey)
            v.setSpan(ForegroundColorSpan(darkerGrey), 0, v.length, 0)
            builder.append(TextUtils.concat("\n", v ))
        }

        builder.append("\n\n")
    }
}
