package eu.dranovo.apktools.components

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private val CP_INTERACTION_PREFS = "PowerApk_CP_InteractionPrefs"

private val jsonSerializer = Json {
    // Stored JSON with keys the class no longer has still decodes instead of throwing.
    ignoreUnknownKeys = true
    // Fields left at their default values are still written, so saved JSON lists every field.
    encodeDefaults = true
    prettyPrint = false
}

suspend fun saveCpQueryParams(context: Context, params: ContentProviderQueryParams) {
    withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            val key = "queryparams_${params.componentKey}"
            // apply() updates memory at once and writes to disk later, so a failed disk write is
            // never caught here.
            prefs.edit().putString(key, jsonSerializer.encodeToString(ContentProviderQueryParams.serializer(), params)).apply()
            Log.d("CP_Interaction", "Saved QueryParams for ${params.componentKey}")
        } catch (e: Exception) {
            Log.e("CP_Interaction", "Error saving CP Query Params for ${params.componentKey}: ${e.message}", e)
        }
    }
}

suspend fun loadCpQueryParams(context: Context, componentKey: String, defaultUri: String): ContentProviderQueryParams {
    return withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            val key = "queryparams_$componentKey"
            val json = prefs.getString(key, null)
            // No saved JSON yields fresh params built from defaultUri; JSON that fails to decode
            // reaches the catch below and yields the same defaults.
            json?.let { jsonSerializer.decodeFromString(ContentProviderQueryParams.serializer(), it) } ?: ContentProviderQueryParams(componentKey, defaultUri)
        } catch (e: Exception) {
            Log.e("CP_Interaction", "Error loading CP Query Params for $componentKey: ${e.message}", e)
            ContentProviderQueryParams(componentKey, defaultUri)
        }
    }
}

@Serializable
data class ContentValueEntriesListWrapper(val componentKey: String, val entries: List<ContentValueEntry>?) // For storing the whole list for a component

suspend fun saveCpContentValues(context: Context, componentKey: String, entries: List<ContentValueEntry>) {
    withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            // The prefix differs from the query-params key, so both entries for one component
            // share the prefs file without colliding.
            val key = "contentvalues_$componentKey"
            prefs.edit().putString(key, jsonSerializer.encodeToString(ContentValueEntriesListWrapper.serializer(), ContentValueEntriesListWrapper(componentKey, entries))).apply()
            Log.d("CP_Interaction", "Saved ContentValues for $componentKey")
        } catch (e: Exception) {
            Log.e("CP_Interaction", "Error saving ContentValues for $componentKey: ${e.message}", e)
        }
    }
}

suspend fun loadCpContentValues(context: Context, componentKey: String): List<ContentValueEntry> {
    return withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            val key = "contentvalues_$componentKey"
            val json = prefs.getString(key, null)
            // A stored wrapper whose entries are null makes let yield null, so the caller still
            // gets an empty list rather than null.
            json?.let { jsonSerializer.decodeFromString(ContentValueEntriesListWrapper.serializer(), it).entries } ?: emptyList()
        } catch (e: Exception) {
            Log.e("CP_Interaction", "Error loading ContentValues for $componentKey: ${e.message}", e)
            emptyList()
        }
    }
}
