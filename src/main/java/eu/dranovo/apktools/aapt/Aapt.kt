package eu.dranovo.apktools.aapt

class Aapt {

    companion object {
        /**
         * The companion init runs once, on first use of Aapt, so "native-lib" is loaded before any
         * external function below can be called.
         */
        init {
            System.loadLibrary("native-lib")
        }
    }

    /**
     * Every query takes a filesystem path to an APK and is answered by the native library.
     */
    external fun  getPackageName(apkPath: String): String

    external fun  getManifest(apkPath: String): String

    external fun  getVersionName(apkPath: String): String

    external fun  getVersionCode(apkPath: String): Int

    external fun  getSupportedAbis(apkPath: String): String

    external fun  getAppIcon(apkPath: String): ByteArray

    external fun  getProviders(apkPath: String): String

    external fun  getReceivers(apkPath: String): String

    external fun  getServices(apkPath: String): String

    external fun  getActivities(apkPath: String): String

    external fun  getRequestedPermissions(apkPath: String): String

    external fun  getNativeLibs(apkPath: String): String

    external fun  getUsedTechnologies(apkPath: String): String

    external fun  getMinSdkVersion(apkPath: String): Int

    external fun  getAppLabel(apkPath: String): String

    external fun getAndroidVersionFromApi(apiLevel: Int): String
}
