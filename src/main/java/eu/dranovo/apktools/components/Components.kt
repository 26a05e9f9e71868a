/*
 * Stores and reads launch parameters for each component as JSON strings in one private
 * SharedPreferences file keyed by component key, and lists the exported components of an installed
 * package. The two storage functions run on the IO dispatcher and swallow failures, so a failed
 * save is lost silently and a failed load returns null, just like a missing entry. The listing
 * function makes one PackageManager request for all four component kinds and keeps only the
 * exported ones, in the order activities, services, receivers, providers.
 */
package eu.dranovo.apktools.components

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val PREFS_NAME = "components_launch_params_prefs"

/**
 * Saving under an existing componentKey replaces the earlier entry, since each key holds one JSON
 * string.
 */
suspend fun saveLaunchParams(context: Context, componentKey: String, params: IntentLaunchParams) {
    withContext(Dispatchers.IO) {
        try {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonString = Json.encodeToString(params)
            sharedPreferences.edit().putString(componentKey, jsonString).apply() // async
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

suspend fun loadLaunchParams(context: Context, componentKey: String): IntentLaunchParams? =
    withContext(Dispatchers.IO) {
        try {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val jsonString = sharedPreferences.getString(componentKey, null)
            // A missing key yields null without parsing, while malformed JSON throws and is caught
            // below, also yielding null.
            jsonString?.let { Json.decodeFromString<IntentLaunchParams>(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

suspend fun getExportedPackageComponents(context: Context, packageName: String): List<AppComponentInfo> {
    return withContext(Dispatchers.Default) {
        val pm: PackageManager = context.packageManager
        val exportedComponents: MutableList<AppComponentInfo> = mutableListOf()

        try {
            val packageInfo = pm.getPackageInfo(packageName,
                PackageManager.GET_ACTIVITIES or
                        PackageManager.GET_SERVICES or
                        PackageManager.GET_RECEIVERS or
                        PackageManager.GET_PROVIDERS or
                        PackageManager.GET_META_DATA
            )

            // Each component array can be null when the package declares none of that kind, which
            // is why every loop uses a safe call.
            packageInfo.activities?.forEach { activityInfo ->
                if (activityInfo.exported) {
                    exportedComponents.add(ActivityInfo(activityInfo.name, activityInfo.packageName))
                }
            }

            packageInfo.services?.forEach { serviceInfo  ->
                if (serviceInfo.exported) {
                    exportedComponents.add(ServiceInfo(serviceInfo.name, serviceInfo.packageName))
                }
            }

            packageInfo.receivers?.forEach { receiverInfo ->
                if (receiverInfo.exported) {
                    exportedComponents.add(ReceiverInfo(receiverInfo.name, receiverInfo.packageName))
                }
            }

            packageInfo.providers?.forEach { providerInfo  ->
                if (providerInfo.exported) {
                    // Only providers record an authority in addition to name and package.
                    exportedComponents.add(ProviderInfo(providerInfo.name, providerInfo.packageName, providerInfo.authority))
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Package with the given name could not be found.
            e.printStackTrace()
        } catch (e: Exception) {
            // Other exceptions...
            e.printStackTrace()
        }

        // If the lookup fails, whatever was collected before the exception is returned, which is
        // usually an empty list.
        exportedComponents
    }
}
