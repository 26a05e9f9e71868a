/*
 * Stores per-component content-provider query parameters and content values as JSON in a private
 * SharedPreferences file, offers Compose editors for both, and runs a chosen provider operation
 * through the ContentResolver, reporting the outcome as text. The dialog host loads the saved
 * parameters and values on the IO dispatcher and hands them to ContentProviderInteractionView.
 * When the view asks to save, the host writes both back through saveCpData, updates its state and
 * derives the current operation from the suffix of the saved component key. When the view asks to
 * execute, the host shows a blocking progress dialog and runs onQuery, onInsert, onUpdate,
 * onDelete or onGetType, which all funnel into executeProviderOperationInternal. The host then
 * passes the resulting text to onShowResult.
 */
package eu.dranovo.apktools.components

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import kotlin.collections.emptyList
import kotlin.text.substringAfterLast
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Button

/**
 * Name of the one prefs file shared by all four save and load functions. Renaming it leaves
 * earlier saved entries unread.
 */
private val CP_INTERACTION_PREFS = "PowerApk_CP_InteractionPrefs"

/**
 * One Json instance serves every encode and decode here, so saved and loaded data always use the
 * same settings.
 */
private val jsonSerializer = Json {
    // Stored JSON with keys the class no longer has still decodes instead of throwing.
    ignoreUnknownKeys = true
    // Fields left at their default values are still written, so saved JSON lists every field.
    encodeDefaults = true
    // Compact output keeps each stored string on one line with no extra whitespace.
    prettyPrint = false
}

/**
 * Writes params under a key derived from params.componentKey, replacing any earlier entry for that
 * key. Errors are only logged, so the caller cannot tell whether the save happened.
 */
suspend fun saveCpQueryParams(context: Context, params: ContentProviderQueryParams) {
    // Moves the prefs access and JSON encoding off the caller's thread; the function suspends
    // until both are done.
    withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            // For a componentKey of "abc" this gives "queryparams_abc". loadCpQueryParams builds
            // the same string, so the two must change together.
            val key = "queryparams_${params.componentKey}"
            // apply() updates memory at once and writes to disk later, so a failed disk write is
            // never caught here.
            prefs.edit().putString(key, jsonSerializer.encodeToString(ContentProviderQueryParams.serializer(), params)).apply()
            // A debug log only; it runs after apply() has been queued, not after the disk write.
            Log.d("CP_Interaction", "Saved QueryParams for ${params.componentKey}")
        } catch (e: Exception) {
            Log.e("CP_Interaction", "Error saving CP Query Params for ${params.componentKey}: ${e.message}", e)
        }
    }
}

/**
 * Never throws. defaultUri matters only when nothing is stored or the stored JSON cannot be
 * decoded.
 */
suspend fun loadCpQueryParams(context: Context, componentKey: String, defaultUri: String): ContentProviderQueryParams {
    return withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            // Same key format as in saveCpQueryParams, so a save and a load with the same
            // component key meet.
            val key = "queryparams_$componentKey"
            val json = prefs.getString(key, null)
            // No saved JSON yields fresh params built from defaultUri; JSON that fails to decode
            // reaches the catch below and yields the same defaults.
            json?.let { jsonSerializer.decodeFromString(ContentProviderQueryParams.serializer(), it) } ?: ContentProviderQueryParams(componentKey, defaultUri)
        } catch (e: Exception) {
            // The unreadable entry stays in prefs until a later save for the same key overwrites
            // it.
            Log.e("CP_Interaction", "Error loading CP Query Params for $componentKey: ${e.message}", e)
            // Falls back to the same defaults as the no-data path, so callers see one shape of
            // result on every path.
            ContentProviderQueryParams(componentKey, defaultUri)
        }
    }
}

/**
 * The list is wrapped in an object so it serializes as one JSON value. The stored componentKey is
 * written but never read back by loadCpContentValues.
 */
@Serializable
data class ContentValueEntriesListWrapper(val componentKey: String, val entries: List<ContentValueEntry>?) // For storing the whole list for a component

/**
 * Replaces the whole stored list for componentKey. Saving an empty list stores a wrapper with no
 * entries, and a later load then returns an empty list.
 */
suspend fun saveCpContentValues(context: Context, componentKey: String, entries: List<ContentValueEntry>) {
    withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            // The prefix differs from the query-params key, so both entries for one component
            // share the prefs file without colliding.
            val key = "contentvalues_$componentKey"
            // Encodes through the wrapper's serializer, which is the same shape
            // loadCpContentValues decodes.
            prefs.edit().putString(key, jsonSerializer.encodeToString(ContentValueEntriesListWrapper.serializer(), ContentValueEntriesListWrapper(componentKey, entries))).apply()
            // Logged after apply() is queued, so the message does not prove the disk write
            // finished.
            Log.d("CP_Interaction", "Saved ContentValues for $componentKey")
        } catch (e: Exception) {
            Log.e("CP_Interaction", "Error saving ContentValues for $componentKey: ${e.message}", e)
        }
    }
}

/**
 * Never throws and never returns null. Missing, undecodable or null-entry data all yield an empty
 * list.
 */
suspend fun loadCpContentValues(context: Context, componentKey: String): List<ContentValueEntry> {
    return withContext(Dispatchers.IO) {
        try {
            val prefs = context.getSharedPreferences(CP_INTERACTION_PREFS, Context.MODE_PRIVATE)
            // Must match the key built in saveCpContentValues.
            val key = "contentvalues_$componentKey"
            val json = prefs.getString(key, null)
            // A stored wrapper whose entries are null makes let yield null, so the caller still
            // gets an empty list rather than null.
            json?.let { jsonSerializer.decodeFromString(ContentValueEntriesListWrapper.serializer(), it).entries } ?: emptyList()
        } catch (e: Exception) {
            // Failures are logged, and the bad JSON is left in place.
            Log.e("CP_Interaction", "Error loading ContentValues for $componentKey: ${e.message}", e)
            emptyList()
        }
    }
}

/**
 * An editor for a list of typed key/value entries. It keeps its own copy of the list, builds one
 * new entry at a time from the key, type and value fields, and reports the whole list to
 * onValuesChanged after every add or remove. Keys are not checked for duplicates, so the same key
 * can be added twice and both entries are kept.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ContentValuesEditor(
    modifier: Modifier = Modifier,
    initialValues: List<ContentValueEntry>,
    onValuesChanged: (List<ContentValueEntry>) -> Unit
) {
    // Local editable copy of the entries. remember has no key, so initialValues is read only on
    // first composition, and the effect below keeps it in sync afterwards.
    var contentValues by remember { mutableStateOf(initialValues.toMutableList()) }

    // LaunchedEffect to update contentValues if initialValues prop changes
    LaunchedEffect(initialValues) {
        // Lists compare by elements, so an equal list from the caller does not replace the state
        // with a new instance.
        if (contentValues != initialValues) { // Avoid re-setting if it's already the same
            // Replaces the local copy with the caller's list, which drops any local edits the
            // caller had not reflected back.
            contentValues = initialValues.toMutableList()
        }
    }

    // Text of the key for the entry being built; it is not part of the list until "+" is pressed.
    var newValueKey by remember { mutableStateOf("") }
    // Raw text of the new value, stored as typed whatever the type is.
    var newValueString by remember { mutableStateOf("") }
    // STRING is the starting type, and the chosen type survives each add.
    var newValueType by remember { mutableStateOf(CPValueType.STRING) }
    // Whether the type menu is open. Picking an item or dismissing the menu sets this back to
    // false.
    var expandedTypeDropdown by remember { mutableStateOf(false) }

    // Lays out a title, the new-entry form, then the current entries.
    Column(modifier = modifier) {
        Text("Content Values", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))

        // Row for key and type of a new value
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Any text is accepted here, but a blank key makes the "+" button do nothing.
            OutlinedTextField(
                value = newValueKey,
                onValueChange = { newValueKey = it },
                modifier = Modifier.weight(1f),
                label = { Text("Key") }
            )
            Spacer(Modifier.width(8.dp))

            // Type Dropdown
            ExposedDropdownMenuBox(
                expanded = expandedTypeDropdown,
                onExpandedChange = { expandedTypeDropdown = !expandedTypeDropdown },
                modifier = Modifier.weight(1f)
            ) {
                // Read-only, so the type can only change through the menu. menuAnchor positions
                // the menu under this field.
                OutlinedTextField(
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    readOnly = true,
                    value = newValueType.name,
                    onValueChange = {},
                    label = { Text("Type") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedTypeDropdown) },
                )
                // Closes the menu on an outside tap without changing the selected type.
                ExposedDropdownMenu(
                    expanded = expandedTypeDropdown,
                    onDismissRequest = { expandedTypeDropdown = false },
                ) {
                    // Menu items follow the enum's declaration order.
                    CPValueType.values().forEach { type ->
                        DropdownMenuItem(
                            text = { Text(type.name) },
                            onClick = {
                                newValueType = type
                                expandedTypeDropdown = false
                            }
                        )
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))

        // Row for the value and the add button
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The text is parsed only when an operation runs. There, for example, "abc" for
            // INTEGER becomes null, and bad Base64 for BYTE_ARRAY drops the key.
            OutlinedTextField(
                value = newValueString,
                onValueChange = { newValueString = it },
                modifier = Modifier.weight(1f),
                label = { Text("Value") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = when(newValueType){
                        // Only the keyboard changes with the type. The entry always stores the raw
                        // text as typed.
                        CPValueType.INTEGER,
                        CPValueType.LONG -> KeyboardType.NumberPassword
                        // Floating types get a keyboard that offers a decimal point.
                        CPValueType.FLOAT,
                        CPValueType.DOUBLE -> KeyboardType.Decimal
                        // BOOLEAN gets a plain ASCII keyboard. STRING and BYTE_ARRAY fall to the
                        // else branch and use the general text keyboard.
                        CPValueType.BOOLEAN -> KeyboardType.Ascii
                        else -> KeyboardType.Text
                    }
                )
            )

            // With a blank key (empty or only spaces) nothing happens and nothing is shown; the
            // typed value is kept.
            IconButton(onClick = {
                if (newValueKey.isNotBlank()) {
                    // Copy before adding so the state receives a new list. Adding in place and
                    // reassigning the same instance would compare equal and not trigger
                    // recomposition.
                    val updated = contentValues.toMutableList()
                    updated.add(ContentValueEntry(newValueKey, newValueString, newValueType))
                    contentValues = updated
                    // The caller gets a read-only copy, not the list held in state.
                    onValuesChanged(updated.toList())
                    // Key and value are cleared, but the type is kept so several entries of one
                    // type can be added in a row.
                    newValueKey = ""
                    newValueString = ""
                }
            }) {
                // A plain "+" label serves as the button's content.
                Text("+")
            }
        }
        Spacer(modifier = Modifier.height(10.dp))

        // Display current values
        if (contentValues.isNotEmpty()) {
            // This heading and the list are shown only when at least one entry exists.
            Text("Current Values:", style = MaterialTheme.typography.labelMedium)
            // Rows are stacked in list order, which is the order the entries were added.
            Column {
                // The index ties each row's remove button to its position in the list as it stood
                // when this row was composed.
                contentValues.forEachIndexed { index, entry ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        // Shows the raw text as stored, e.g. "age (INTEGER): 42", wrapped to at
                        // most three lines.
                        Text("${entry.key} (${entry.type.name}): ${entry.value}", modifier = Modifier.weight(1f), maxLines = 3, style = MaterialTheme.typography.bodySmall)
                        // Removes by the position captured for this row, then hands a fresh copy
                        // to the state and the caller as above.
                        IconButton(onClick = {
                            val updated = contentValues.toMutableList()
                            updated.removeAt(index)
                            contentValues = updated
                            onValuesChanged(updated.toList())
                        }) {
                            // A plain "x" label serves as the remove button's content.
                            Text("x")
                        }
                    }
                    // Dividers go only between rows, never after the last one.
                    if (index < contentValues.size - 1) Divider(modifier = Modifier.padding(vertical = 2.dp))
                }
            }
        }
    }
}

/**
 * Edits the optional query fields of params and reports every change through onParamsChanged.
 */
@Composable
internal fun QueryParametersEditor(
    modifier: Modifier = Modifier,
    params: ContentProviderQueryParams,
    onParamsChanged: (ContentProviderQueryParams) -> Unit
) {
    // No field edits queryUri; it is kept only so the reported copy carries the value from the
    // latest params.
    val queryUri = remember { mutableStateOf(params.queryUri) }
    // remember without keys captures params only once, so later params reach these fields through
    // the reload effect below.
    val projection = remember { mutableStateOf(params.projection ?: "") }
    // A null selection shows as an empty field, and an empty field is reported back as null, so
    // the two round-trip.
    val selection = remember { mutableStateOf(params.selection ?: "") }
    // Held as one comma-separated string here; splitting into separate arguments happens only at
    // execution.
    val selectionArgs = remember { mutableStateOf(params.selectionArgs ?: "") }
    // A null sort order becomes empty text for the field.
    val sortOrder = remember { mutableStateOf(params.sortOrder ?: "") }

    // Reload the fields whenever new params come in
    LaunchedEffect(params) {
        // All five fields are overwritten, so text typed but not yet reported could be replaced by
        // incoming params.
        queryUri.value = params.queryUri
        // Writing a value equal to the current one leaves the state unchanged, so an unchanged
        // field does not restart the reporting effect.
        projection.value = params.projection ?: ""
        selection.value = params.selection ?: ""
        selectionArgs.value = params.selectionArgs ?: ""
        sortOrder.value = params.sortOrder ?: ""
    }

    // Report edits back; blank fields are passed on as null
    LaunchedEffect(queryUri.value, projection.value, selection.value, selectionArgs.value, sortOrder.value) {
        // This also runs once on first composition, so the caller gets params back at once, with
        // blank optional fields reported as null. For example, a sort order of "  " is sent as
        // null. Fields not listed here keep their values from params.
        onParamsChanged(
            params.copy(
                queryUri = queryUri.value,
                projection = projection.value.takeIf { it.isNotBlank() },
                selection = selection.value.takeIf { it.isNotBlank() },
                selectionArgs = selectionArgs.value.takeIf { it.isNotBlank() },
                sortOrder = sortOrder.value.takeIf { it.isNotBlank() }
            )
        )
    }

    // Four editable fields. Each edit changes one state value, which restarts the reporting effect
    // and sends a full updated copy to the caller.
    Column(modifier = modifier) {
        Text("Query Parameters", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))

        // maxLines limits only how many lines are visible; the text length itself is not limited.
        OutlinedTextField(
            value = projection.value,
            onValueChange = { projection.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Projection") },
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Free text for the provider's selection clause; blank text is reported as null.
        OutlinedTextField(
            value = selection.value,
            onValueChange = { selection.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Selection") },
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Argument text for the selection; blank text is reported as null.
        OutlinedTextField(
            value = selectionArgs.value,
            onValueChange = { selectionArgs.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Selection Args") },
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(8.dp))

        // Free text for the sort order; blank text is reported as null.
        OutlinedTextField(
            value = sortOrder.value,
            onValueChange = { sortOrder.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Sort Order") },
            maxLines = 2
        )
    }
}

/**
 * Shows a dialog for one provider. It first loads the stored parameters and values for the current
 * operation, then hosts ContentProviderInteractionView. Execute and save requests from the view
 * run in a coroutine scope tied to this host, and a non-dismissable progress dialog is shown while
 * an operation runs.
 */
@Composable
fun StandaloneProviderInteractionDialogHost(
    providerInfo: SimpleProviderInfo,
    show: Boolean,
    onDismiss: () -> Unit,
    onShowResult: (String) -> Unit
) {
    // Returning before any remember call drops all dialog state while hidden, so each reopening
    // starts again at QUERY and reloads its parameters.
    if (!show) return

    // Used for both the prefs loads and saves and the ContentResolver calls.
    val context = LocalContext.current
    // This scope is cancelled when the host leaves the composition, which also cancels any running
    // operation or save.
    val dialogScope = rememberCoroutineScope()

    // The save callback resets this from the text after the last "_" in the saved component key,
    // or "QUERY" when there is none. valueOf throws if that text names no ProviderOperation. Each
    // change restarts the load below.
    var currentOp by remember { mutableStateOf(ProviderOperation.QUERY) }
    // Starts true, so the first frame shows the loading dialog rather than the view with
    // placeholder params.
    var isLoadingDialogParams by remember { mutableStateOf(true) }
    var dialogQueryParams by remember { mutableStateOf(ContentProviderQueryParams(providerInfo.componentKey, "content://${providerInfo.authority}/")) }
    // Starts empty and is refilled by the load effect.
    var dialogContentValues by remember { mutableStateOf<List<ContentValueEntry>>(emptyList()) }

    // When dialog is shown, load params for the currentOp
    LaunchedEffect(providerInfo.componentKey, currentOp) { // Re-trigger if currentOp changes by ContentProviderInteractionView
        // Set again on every rerun so the view is hidden while the params for a new operation
        // load.
        isLoadingDialogParams = true
        // Debug log of which component and operation are being loaded.
        Log.d("DialogHost", "Loading params for ${providerInfo.componentKey}, Op: $currentOp")
        // Reads the entry stored under providerInfo.componentKey. Saved params are stored under
        // their own componentKey, so they come back here only when the two keys match.
        dialogQueryParams = loadCpQueryParams(context, providerInfo.componentKey, "content://${providerInfo.authority}/") // Load base, view will adjust uri
        // Only INSERT and UPDATE use content values; other operations get an empty list so values
        // from an earlier operation do not carry over.
        if (currentOp == ProviderOperation.INSERT || currentOp == ProviderOperation.UPDATE) {
            // Content values are stored per component, not per operation, so INSERT and UPDATE
            // load the same list.
            dialogContentValues = loadCpContentValues(context, providerInfo.componentKey)
        } else {
            dialogContentValues = emptyList()
        }
        // Cleared only after both loads, so the view always opens with params and values from the
        // same load.
        isLoadingDialogParams = false
        // Debug log of the loaded state.
        Log.d("DialogHost", "Finished loading. QP: $dialogQueryParams, CV: $dialogContentValues")
    }

    // True from the view's execute request until the result is ready. It drives the progress
    // dialog below.
    var executing by remember { mutableStateOf(false) }

    // The loading dialog's Close button and outside tap both call onDismiss, so the user can leave
    // before loading ends.
    if (isLoadingDialogParams) {
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
            title = { Text("Loading") },
            text = { Text("Loading parameters...") }
        )
    } else {
        // Takes 90% of the available height and 95% of the width.
        val modifier = Modifier
            .fillMaxHeight(0.9f)
            .fillMaxWidth(0.95f)
        // Both buttons are empty, so the dialog closes only through onDismissRequest, which calls
        // onDismiss.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            modifier = modifier,
            dismissButton = {},
            title = { Text(providerInfo.simpleName) },
            text = {
                ContentProviderInteractionView(
                    providerInfo = providerInfo,
                    initialOperation = currentOp, // Pass the current op
                    initialQueryParams = dialogQueryParams,
                    initialContentValues = dialogContentValues,
                    onExecute = { operation, uri, contentValues, projection, selection, selectionArgs, sortOrder ->
                        executing = true
                        dialogScope.launch {
                            // Ensure this uses the operation type selected in the View
                            val result = when (operation) {
                                // The strings come straight from the view; onQuery turns blank
                                // projection and argument text into null.
                                ProviderOperation.QUERY -> onQuery(context, uri, projection, selection, selectionArgs, sortOrder)
                                // Inserts use only the URI and the content values; no selection is
                                // passed.
                                ProviderOperation.INSERT -> onInsert(context, uri, contentValues)
                                // Update needs both the values and the selection to pick rows.
                                ProviderOperation.UPDATE -> onUpdate(context, uri, contentValues, selection, selectionArgs)
                                // Delete takes no content values, only the URI and selection.
                                ProviderOperation.DELETE -> onDelete(context, uri, selection, selectionArgs)
                                // Asks the provider for the URI's MIME type; no other fields are
                                // used.
                                ProviderOperation.QUERY_TYPE -> onGetType(context, uri)
                                else -> null
                            }
                            // This is cleared before the result is shown. A null result, from the
                            // else branch, shows nothing.
                            executing = false
                            result?.let { onShowResult(it) }
                        }
                    },
                    onParamsChangedForSaving = { newParams, newCVs ->
                        dialogScope.launch { saveCpData(context, newParams, providerInfo, newCVs) }
                        // Update local state after saving so UI reflects saved state
                        dialogQueryParams = newParams
                        dialogContentValues = newCVs
                        currentOp = ProviderOperation.valueOf(newParams.componentKey.substringAfterLast("_", "QUERY")) // Update op based on saved data
                    }
                )
            }
        )
    }

    // Drawn over the main dialog, so the view behind it cannot be used until the operation ends.
    if (executing) {
        // The empty dismiss handler keeps this dialog from being closed by back or an outside tap;
        // it stays until executing is false.
        Dialog(
            onDismissRequest = {},
        ) {
            // The height is a fifth of the width, so a 300dp width gives 60dp.
            Box(
                modifier = Modifier.fillMaxWidth(0.9f).padding(16.dp).aspectRatio(5f),
                contentAlignment = Alignment.Center
            ) {
                // Fixed text; no progress amount or operation name is shown.
                Text("Operation in progress...")
            }
        }
    }

}

// Small state accessors used by the standalone provider dialog, and the coroutine that runs
// a provider operation (query, insert, update or delete) and reports its outcome as text.

private fun readCurrentOp(state: MutableState<ProviderOperation>): ProviderOperation = state.value

/**
 * Reads the loading flag held in state.
 */
private fun readIsLoadingDialogParams(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing through the state notifies any composition that reads it.
 */
private fun writeIsLoadingDialogParams(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the params currently held in state.
 */
private fun readDialogQueryParams(state: MutableState<ContentProviderQueryParams>): ContentProviderQueryParams = state.value

/**
 * Returns the list as held in state, not a copy.
 */
private fun readDialogContentValues(state: MutableState<List<ContentValueEntry>>): List<ContentValueEntry> = state.value

/**
 * Reads the flag that controls the progress dialog.
 */
private fun readExecuting(state: MutableState<Boolean>): Boolean = state.value

/**
 * Sets the flag that controls the progress dialog.
 */
private fun writeExecuting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Runs the chosen provider operation on the IO dispatcher, since resolver calls block, and returns
 * a text report; provider errors are caught and reported in the text.
 */
suspend private fun executeProviderOperationInternal(
    context: Context,
    operation: ProviderOperation,
    uriString: String,
    contentValueEntries: List<ContentValueEntry>?,
    projectionString: String?, selectionString: String?,
    selectionArgsString: String?, sortOrderString: String?
): String = withContext(Dispatchers.IO) {
    // Assigned inside the try so the code after it sees a definitely initialized uri.
    val uri: Uri
    // Any exception from parsing ends the operation before the resolver is touched.
    try {
        uri = Uri.parse(uriString)
    } catch (e: Exception) {
        // On failure only the error is returned, without the operation header.
        return@withContext "Invalid URI: $uriString\n" + e.message
    }

    // Every provider call below goes through this resolver, in the app's own context.
    val resolver = context.contentResolver
    val resultBuilder = StringBuilder()
    resultBuilder.append("Operation: ${operation.name}\n")
    resultBuilder.append("URI: $uriString\n\n")

    // Exceptions in any branch land in the catches below, and the text built before the failure is
    // kept ahead of the error message.
    try {
        when (operation) {
            // Builds the query arguments from the comma-separated text, runs the query and prints
            // it as a table.
            ProviderOperation.QUERY -> {
                // Names are trimmed after splitting, so " _id, name " gives ["_id", "name"]; a
                // null string passes a null projection.
                val projection = projectionString?.split(',')?.map { it.trim() }?.toTypedArray()
                // A blank selection is sent as null, so no filter text reaches the provider.
                val selection = selectionString?.takeIf { it.isNotBlank() }
                // Arguments are split on every comma, so a single argument cannot contain one; "a,
                // b" gives ["a", "b"].
                val selectionArgs = selectionArgsString?.split(',')?.map { it.trim() }?.toTypedArray()
                // A blank sort order becomes null, leaving the order to the provider.
                val sortOrder = sortOrderString?.takeIf { it.isNotBlank() }

                // Declared outside the try so the finally block can reach it.
                var cursor: Cursor? = null
                try {
                    // If this throws, cursor is still null, the finally block has nothing to
                    // close, and the outer catch reports the error.
                    cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder)
                    if (cursor == null) {
                        // The header is already in the builder, so the result still names the
                        // operation and URI.
                        resultBuilder.append("Query returned null cursor.")
                        // Return early to avoid appending more stuff later
                        return@withContext resultBuilder.toString()
                    }
                    // With no rows the header and rule are not printed.
                    if (cursor.count == 0) {
                        // Returned together with the header, like the null-cursor case.
                        resultBuilder.append("Query returned 0 rows.")
                        return@withContext resultBuilder.toString()
                    }
                    // The row count comes first, before the column header.
                    resultBuilder.append("Result Count: ${cursor.count}\n")
                    // Column order here sets the order of cells in every row below.
                    val columns = cursor.columnNames
                    // Header example: columns "_id" and "name" give "_id | name".
                    resultBuilder.append(columns.joinToString(" | ")).append("\n")
                    // The rule matches the header's width: columns "_id" and "name" give "_id |
                    // name", 10 characters, so 10 dashes.
                    resultBuilder.append("-".repeat(columns.joinToString(" | ").length)).append("\n")

                    // The cursor starts before the first row, so this loop visits every row once.
                    while (cursor.moveToNext()) {
                        // Sized to the column count, since each row gets exactly one cell per
                        // column.
                        val rowValues = ArrayList<String>(columns.size)
                        for (i in columns.indices) {
                            // Starts as "NULL", which is what the row shows for a null field.
                            var cellValue = "NULL"
                            try {
                                // The type is read per cell, so one column can print different
                                // kinds of values in different rows.
                                when (cursor.getType(i)) {
                                    Cursor.FIELD_TYPE_NULL -> cellValue = "NULL"
                                    // Integers are always read as Long, so values beyond the Int
                                    // range print whole.
                                    Cursor.FIELD_TYPE_INTEGER -> cellValue = cursor.getLong(i).toString()
                                    // Floating values are read as Double and printed with Kotlin's
                                    // toString.
                                    Cursor.FIELD_TYPE_FLOAT -> cellValue = cursor.getDouble(i).toString()
                                    // getString can still return null here, which is shown as
                                    // "NULL".
                                    Cursor.FIELD_TYPE_STRING -> cellValue = cursor.getString(i) ?: "NULL"
                                    // Blobs are summarized by size rather than printed in full.
                                    Cursor.FIELD_TYPE_BLOB -> {
                                        // A null blob falls through to size 0 with no preview.
                                        val blob = cursor.getBlob(i);
                                        // A null blob reports size 0.
                                        val blobSize = blob?.size ?: 0;
                                        // Show a Base64 preview only for small blobs
                                        val preview = if (blob != null && blob.size < 50) {
                                            ", Base64: ${
                                                Base64.encodeToString(
                                                    blob,
                                                    Base64.NO_WRAP
                                                )
                                            }"
                                        } else ""
                                        // A 3-byte blob {1, 2, 3} shows as "BLOB (size: 3),
                                        // Base64: AQID"; blobs of 50 bytes or more show the size
                                        // only.
                                        cellValue = "BLOB (size: $blobSize)$preview"
                                    }

                                    else -> cellValue = "[T:${cursor.getType(i)}]"
                                }
                            } catch (e: Exception) {
                                // A failed read marks only this cell, so the rest of the row and
                                // later rows are still printed.
                                cellValue = "ERR_READ"
                            }
                            // One cell per column, so every row lines up with the header.
                            rowValues.add(cellValue)
                        }
                        // Row example: a row with 1 and "Alice" prints "1 | Alice".
                        resultBuilder.append(rowValues.joinToString(" | ")).append("\n")
                    }
                } finally {
                    // Runs on the early returns inside the try as well, so the cursor is closed on
                    // every path.
                    cursor?.close()
                }
            }

            // Converts each typed entry into ContentValues, then inserts if at least one key
            // survived.
            ProviderOperation.INSERT -> {
                // Starts empty. An entry with a repeated key overwrites the earlier value.
                val values = ContentValues()
                // A null list adds nothing and leads to the "No values provided" message.
                contentValueEntries?.forEach { cvEntry ->
                    try {
                        // The when covers every CPValueType, so each entry goes through exactly
                        // one branch.
                        when (cvEntry.type) {
                            // STRING values are put as raw text, so a blank string is stored as
                            // given.
                            CPValueType.STRING -> values.put(cvEntry.key, cvEntry.value)
                            // A value that fails to parse (e.g. "abc" as INTEGER) is still put as
                            // null, so the key stays and the column is written as NULL rather than
                            // skipped.
                            CPValueType.INTEGER -> values.put(
                                cvEntry.key,
                                cvEntry.value.toIntOrNull()
                            )

                            // A value outside the Long range also parses to null.
                            CPValueType.LONG -> values.put(
                                cvEntry.key,
                                cvEntry.value.toLongOrNull()
                            )

                            // Parsed text that fails becomes a null value, as with INTEGER.
                            CPValueType.FLOAT -> values.put(
                                cvEntry.key,
                                cvEntry.value.toFloatOrNull()
                            )

                            // Same null-on-failure rule as the other numeric types.
                            CPValueType.DOUBLE -> values.put(
                                cvEntry.key,
                                cvEntry.value.toDoubleOrNull()
                            )

                            // Only "true", in any letter case, gives true; every other text gives
                            // false.
                            CPValueType.BOOLEAN -> values.put(cvEntry.key, cvEntry.value.toBoolean())
                            // Bad Base64 is logged and that key is left out of the values.
                            CPValueType.BYTE_ARRAY -> try {
                                // Base64.DEFAULT accepts line breaks and padding in the text.
                                values.put(
                                    cvEntry.key,
                                    Base64.decode(cvEntry.value, Base64.DEFAULT)
                                )
                            } catch (e: IllegalArgumentException) {
                                // The error goes only to the log; the result text does not mention
                                // the dropped key.
                                Log.e(
                                    "CP_Execute",
                                    "Invalid Base64 for BYTE_ARRAY key ${cvEntry.key}",
                                    e
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Catches anything else thrown while putting a value; the entry is skipped
                        // and the loop goes on.
                        Log.e(
                            "CP_Execute",
                            "Error parsing value for insert key ${cvEntry.key}: ${cvEntry.value}",
                            e
                        )
                    }
                }
                // size() counts keys put with null values too, so this branch is skipped only when
                // every entry was dropped by a Base64 or parse error, or none were given.
                if (values.size() > 0) {
                    // The provider returns the new row's URI, or null when it did not insert.
                    val newUri = resolver.insert(uri, values)
                    // The returned URI is printed as the provider gave it.
                    resultBuilder.append(
                        if (newUri != null) "Insert successful. New URI: $newUri"
                        else "Insert failed (null URI returned)."
                    )
                } else {
                    // Tells an empty or null entry list apart from entries that were all rejected.
                    resultBuilder.append(
                        if (contentValueEntries.isNullOrEmpty()) "No values provided for insert."
                        else "No valid values could be prepared for insert."
                    )
                }
            }

            // Builds the values with the same conversions as INSERT, so the same text gives the
            // same stored types.
            ProviderOperation.UPDATE -> {
                // Starts empty for each call, so values never carry over between operations.
                val values = ContentValues()
                contentValueEntries?.forEach { cvEntry ->
                    try {
                        when (cvEntry.type) {
                            CPValueType.STRING -> values.put(cvEntry.key, cvEntry.value)
                            CPValueType.INTEGER -> values.put(cvEntry.key, cvEntry.value.toIntOrNull())
                            CPValueType.LONG -> values.put(cvEntry.key, cvEntry.value.toLongOrNull())
                            CPValueType.FLOAT -> values.put(cvEntry.key, cvEntry.value.toFloatOrNull())
                            CPValueType.DOUBLE -> values.put(cvEntry.key, cvEntry.value.toDoubleOrNull())
                            CPValueType.BOOLEAN -> values.put(cvEntry.key, cvEntry.value.toBoolean())
                            CPValueType.BYTE_ARRAY -> try {
                                values.put(cvEntry.key, Base64.decode(cvEntry.value, Base64.DEFAULT))
                            } catch (e: IllegalArgumentException) {
                                Log.e("CP_Execute", "Invalid Base64 for BYTE_ARRAY key ${cvEntry.key}", e)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("CP_Execute", "Error parsing value for update key ${cvEntry.key}: ${cvEntry.value}", e)
                    }
                }
                // No update runs when no keys survived, so the selection alone never reaches the
                // provider.
                if (values.size() > 0) {
                    // Blank selection text is sent as null.
                    val selection = selectionString?.takeIf { it.isNotBlank() }
                    // Selection and arguments are parsed exactly as in QUERY.
                    val selectionArgs = selectionArgsString?.split(',')?.map { it.trim() }?.toTypedArray()
                    // The count is whatever the provider reports.
                    val count = resolver.update(uri, values, selection, selectionArgs)
                    // The row count is printed even when it is 0.
                    resultBuilder.append("Update executed. Rows affected: $count")
                } else {
                    // Same two-way message as INSERT, telling no input apart from input that was
                    // all rejected.
                    resultBuilder.append(
                        if (contentValueEntries.isNullOrEmpty()) "No values provided for update."
                        else "No valid values could be prepared for update."
                    )
                }
            }

            // Needs no content values; only the selection and its arguments narrow the rows.
            ProviderOperation.DELETE -> {
                val selection = selectionString?.takeIf { it.isNotBlank() }
                // Same comma split as QUERY, so arguments cannot contain commas.
                val selectionArgs = selectionArgsString?.split(',')?.map { it.trim() }?.toTypedArray()
                // Runs with whatever selection is given, including none.
                val count = resolver.delete(uri, selection, selectionArgs)
                // The row count comes from the provider, as for update.
                resultBuilder.append("Delete executed. Rows affected: $count")
            }

            // getType can return null, which prints as "MIME type: null".
            ProviderOperation.QUERY_TYPE -> {
                // The header lines come before this single line.
                resultBuilder.append("MIME type: ${resolver.getType(uri)}")
            }
        }
    } catch (e: SecurityException) {
        // SecurityException and IllegalArgumentException are caught before the general Exception
        // so they get their own messages.
        resultBuilder.append("SecurityException: Permission Denied.\n" + e.message)
    } catch (e: IllegalArgumentException) { // For malformed URI or parameters
        // Also covers an IllegalArgumentException thrown by the provider for its own reasons.
        resultBuilder.append("IllegalArgumentException: Invalid URI or parameters.\n" + e.message)
    } catch (e: Exception) {
        // Any other exception is reported with its message after whatever text was built so far.
        resultBuilder.append("Error during ${operation.name}: " + e.message)
    }

    // The finished report. Rows printed before an error stay in front of the error text.
    resultBuilder.toString()
}

// The view sends unset fields as "", which the operation would split into an empty column or
// argument, so blank text is passed on as null.
suspend fun onQuery(context: Context, uri: String, projection: String, selection: String, selectionArgs: String, sortOrder: String) =
    executeProviderOperationInternal(context, ProviderOperation.QUERY, uri, null, projection.ifBlank { null }, selection, selectionArgs.ifBlank { null }, sortOrder)

/**
 * Only the URI and content values are used; the query fields are passed as null.
 */
suspend fun onInsert(context: Context, uri: String, contentValues: List<ContentValueEntry>) =
    executeProviderOperationInternal(context, ProviderOperation.INSERT, uri, contentValues, null, null, null, null)

/**
 * Selection is passed as given, and blank text becomes null inside the executor. Blank argument
 * text becomes null here.
 */
suspend fun onUpdate(context: Context, uri: String, contentValues: List<ContentValueEntry>, selection: String, selectionArgs: String) =
    executeProviderOperationInternal(context, ProviderOperation.UPDATE, uri, contentValues, null, selection, selectionArgs.ifBlank { null }, null)

/**
 * No content values are passed; the same blank-to-null rules as onUpdate apply.
 */
suspend fun onDelete(context: Context, uri: String, selection: String, selectionArgs: String) =
    executeProviderOperationInternal(context, ProviderOperation.DELETE, uri, null, null, selection, selectionArgs.ifBlank { null }, null)

/**
 * Only the URI is needed to ask for the MIME type.
 */
suspend fun onGetType(context: Context, uri: String) =
    executeProviderOperationInternal(context, ProviderOperation.QUERY_TYPE, uri, null, null, null, null, null)

/**
 * Saves the query parameters and the content values kept for the provider.
 */
suspend fun saveCpData(context: Context, params: ContentProviderQueryParams, providerInfo: SimpleProviderInfo, values: List<ContentValueEntry>) {
    // Runs first and finishes before the values save starts. Params are keyed by
    // params.componentKey.
    saveCpQueryParams(context, params)
    // Values are keyed by providerInfo.componentKey, which can differ from the params' own key.
    saveCpContentValues(context, providerInfo.componentKey, values)
}

/**
 * Renders only a themed placeholder button; the dialog host is not composed here.
 */
@Composable
fun PreviewProviderInteractionDialogHost_Query() {
    // Wraps the button in the default MaterialTheme so it uses theme colors.
    MaterialTheme() {
        // The click handler is empty, so pressing does nothing.
        Button(onClick = {}) {
            // Fixed placeholder label.
            Text("Dummy")
        }
    }
}
