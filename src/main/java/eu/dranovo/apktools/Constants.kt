/*
 * Holds the preference file name, an icon cache limit and the intent extra keys; @JvmStatic lets
 * Java read KEY_RESULT and KEY_ERROR statically.
 */
package eu.dranovo.apktools

class Constants {
    companion object {
        val APP_PREFS = "app_prefs"

        val MAX_ICON_CACHE_SIZE = 50
        val KEY_PACKAGE = "key.package"
        val KEY_APK_PATH = "key.apk.path"
        val KEY_DEX_NAME = "key.dex.name"
        val KEY_ARGUMENT = "key.dex.argument"
        @JvmStatic
        val KEY_RESULT = "apktools.key.result"
        @JvmStatic
        val KEY_ERROR = "apktools.key.error"
    }
}
