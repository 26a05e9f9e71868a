/*
 * Shows a form for running one content provider operation. A dropdown picks the operation, a text
 * field holds the target URI, per-operation editors change query parameters or content values, and
 * an Execute button passes everything to onExecute. Four pieces of Compose state hold the form:
 * selectedOperation, uriState, queryParamsState and contentValuesState. Three LaunchedEffects
 * reset them from the initial* arguments and keep the two copies of the URI in step, and a fourth
 * reports every change of parameters or values through onParamsChangedForSaving. The private
 * helpers at the end read and write MutableState values and build a callback call with only the
 * arguments each operation uses.
 */
package eu.dranovo.apktools.components

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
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
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContentProviderInteractionView(
    modifier: Modifier = Modifier,
    providerInfo: SimpleProviderInfo,
    initialOperation: ProviderOperation,
    initialQueryParams: ContentProviderQueryParams,
    initialContentValues: List<ContentValueEntry>,
    onExecute: (
        operation: ProviderOperation,
        uri: String,
        contentValues: List<ContentValueEntry>,
        projection: String,
        selection: String,
        selectionArgs: String,
        sortOrder: String
    ) -> Unit,
    onParamsChangedForSaving: (params: ContentProviderQueryParams, values: List<ContentValueEntry>) -> Unit
) {
    // Not keyed, so a different provider or a new initialOperation keeps the current selection.
    var selectedOperation by remember { mutableStateOf(initialOperation) }
    // componentKey keys the remembered states below, so showing another provider starts them again
    // from the initial* arguments.
    val componentKey = providerInfo.componentKey

    // Internal states for active execution, persisted across recompositions for the same provider
    // uriState is for the main Execute URI, initialized from queryParams.queryUri.
    var uriState by remember(componentKey, selectedOperation) { mutableStateOf(initialQueryParams.queryUri) }
    // Keyed only by componentKey, so changing the operation does not reset these here; effect 1
    // does that.
    var queryParamsState by remember(componentKey) { mutableStateOf(initialQueryParams) }
    // This has the same key as queryParamsState, so content values typed for one provider survive
    // an operation change until effect 1 resets them.
    var contentValuesState by remember(componentKey) { mutableStateOf(initialContentValues) }

    // 1. When the operation or the initial* params change, reset the states
    LaunchedEffect(selectedOperation, initialQueryParams, initialContentValues) {
        // This also runs on the first composition and whenever the caller passes initial params or
        // values that differ by equality, so edits are replaced. For example, a selection typed
        // under UPDATE is gone after switching to DELETE and becomes initialQueryParams.selection
        // again.
        uriState = initialQueryParams.queryUri
        // Uses the URI just assigned, so uriState and queryParamsState.queryUri agree before
        // effects 2 and 3 observe them.
        queryParamsState = initialQueryParams.copy(queryUri = uriState)
        contentValuesState = initialContentValues
        // Logs the state after the reset; it has no effect on the UI.
        Log.d("CP_InteractionView", "Op changed to $selectedOperation. URI: $uriState, QP: $queryParamsState, CV: $contentValuesState")
    }

    // 2. When the URI in queryParamsState (the main state for Query/Update/Delete)
    // changed, we synchronize only the URI with uriState
        LaunchedEffect(queryParamsState.queryUri) {
            // For INSERT, a URI change in queryParamsState is not copied into uriState, so the URI
            // field keeps whatever the user typed.
            if (uriState != queryParamsState.queryUri && (selectedOperation == ProviderOperation.QUERY || selectedOperation == ProviderOperation.UPDATE || selectedOperation == ProviderOperation.DELETE)) {
                // Reached when an editor writes a queryParamsState with a new URI, for example
                // through QueryParametersEditor's onParamsChanged, so the URI field shows that URI
                // too.
                uriState = queryParamsState.queryUri
            }
        }
        // 3. When uriState (Execute URI) changes, update queryParamsState.queryUri
        LaunchedEffect(uriState) {
            // The inequality check stops effects 2 and 3 from writing each other's value back in a
            // loop; once both hold the same URI, neither writes again.
            if (queryParamsState.queryUri != uriState) {
                 // copy changes only queryUri, so the projection, selection, selectionArgs and
                 // sortOrder typed by the user are kept.
                 queryParamsState = queryParamsState.copy(queryUri = uriState)
            }
        }


    // Notify ViewModel about parameter changes for saving
    LaunchedEffect(queryParamsState, contentValuesState) {
        // Fires on the first composition and after every edit or reset, so the caller receives
        // each intermediate state, not only the final one.
        onParamsChangedForSaving(queryParamsState, contentValuesState)
    }

    // The outer column splits the screen into the scrolling form above and the fixed Execute row
    // below.
    Column(modifier = modifier.fillMaxSize()) {
        // weight(1f) lets only this column scroll, so the Execute button below stays visible
        // however long the editors grow.
        Column(
            modifier = Modifier
                .weight(1f) // Allow this column to take available space and enable scroll
                .verticalScroll(rememberScrollState())
        ) {
            // Operation Selector
            var opDropdownExpanded by remember { mutableStateOf(false) }
            // The expanded flag is remembered locally and starts closed; picking an item or
            // dismissing the menu closes it.
            ExposedDropdownMenuBox(
                expanded = opDropdownExpanded,
                onExpandedChange = { opDropdownExpanded = it }
            ) {
                // Read-only with a no-op onValueChange, so only the dropdown can change the
                // operation. menuAnchor ties the menu's position to this field.
                OutlinedTextField(
                    value = selectedOperation.name,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Operation") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = opDropdownExpanded)
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth()
                )
                // Choosing an item sets selectedOperation. That re-creates uriState through its
                // remember key and triggers effect 1, so the form goes back to the initial values
                // for the new operation.
                ExposedDropdownMenu(
                    expanded = opDropdownExpanded,
                    onDismissRequest = { opDropdownExpanded = false }
                ) {
                    // The menu lists operations in the enum's declaration order.
                    ProviderOperation.entries.forEach { operation ->
                        DropdownMenuItem(
                            text = { Text(operation.name) },
                            onClick = {
                                selectedOperation = operation
                                opDropdownExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // URI Input
            // For INSERT, the URI is the collection URI.
            OutlinedTextField(
                value = uriState,
                onValueChange = { uriState = it },
                label = { Text(if(selectedOperation == ProviderOperation.INSERT) "Insert URI (Collection Path)" else "Target Content URI") },
                placeholder = { Text("content://authority/path") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 3
            )
            Spacer(modifier = Modifier.height(16.dp))

            // Params / Values Editor
            when (selectedOperation) {
                // Only QUERY edits the whole ContentProviderQueryParams. Every change replaces
                // queryParamsState, which fires the saving effect and, when queryUri differs,
                // effect 2.
                ProviderOperation.QUERY -> {
                    QueryParametersEditor(
                        params = queryParamsState,
                        onParamsChanged = { queryParamsState = it }
                    )
                }
                // INSERT shows no selection fields, but executeOperation still passes the
                // selection and sort order held in queryParamsState.
                ProviderOperation.INSERT -> {
                    // Each edit replaces contentValuesState, and the Execute button stays disabled
                    // for INSERT while that list is empty.
                    ContentValuesEditor(initialValues = contentValuesState, onValuesChanged = { contentValuesState = it })
                }
                ProviderOperation.UPDATE -> {
                    ContentValuesEditor(initialValues = contentValuesState, onValuesChanged = { contentValuesState = it })
                    Spacer(modifier = Modifier.height(16.dp))
                    // Selection for Update/Delete - now takes from queryParamsState.selection and selectionArgs
                    Text("WHERE Clause (for Update)", style = MaterialTheme.typography.titleMedium)
                    // ifBlank stores blank input as null, which displays as "" again, so typing
                    // only spaces clears the field; for example "  " becomes null and is sent as
                    // "" at execution.
                    OutlinedTextField(
                        value = queryParamsState.selection ?: "",
                        onValueChange = { queryParamsState = queryParamsState.copy(selection = it.ifBlank { null }) },
                        label = { Text("Selection") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The arguments stay one comma-separated string here; executeOperation passes
                    // it unsplit to onExecute.
                    OutlinedTextField(
                        value = queryParamsState.selectionArgs ?: "",
                        onValueChange = { queryParamsState = queryParamsState.copy(selectionArgs = it.ifBlank { null }) },
                        label = { Text("Selection Args (comma-sep)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // DELETE has the same WHERE fields as UPDATE but no content values editor, so its
                // button needs only a non-blank URI.
                ProviderOperation.DELETE -> {
                    Text("WHERE Clause (for Delete)", style = MaterialTheme.typography.titleMedium)
                     OutlinedTextField(
                        value = queryParamsState.selection ?: "",
                        onValueChange = { queryParamsState = queryParamsState.copy(selection = it.ifBlank { null }) },
                        label = { Text("Selection") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(
                        value = queryParamsState.selectionArgs ?: "",
                        onValueChange = { queryParamsState = queryParamsState.copy(selectionArgs = it.ifBlank { null }) },
                        label = { Text("Selection Args (comma-sep)") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // QUERY_TYPE has no editor; only the URI above is used, and the button enables as
                // soon as it is non-blank.
                ProviderOperation.QUERY_TYPE -> {}
            }
            Spacer(modifier = Modifier.height(16.dp))
        } // End of scrollable Column

        // Execute Button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp), // Add some padding above the button
            contentAlignment = Alignment.CenterEnd // Align button to the end
        ) {
            // The enabled rule needs a non-blank URI and, for INSERT and UPDATE, at least one
            // content value. For example, INSERT with a URI and no values is disabled, while
            // DELETE with a URI and no values is enabled.
            Button(
                onClick = {
                    executeOperation(onExecute, selectedOperation, uriState, contentValuesState, queryParamsState)
                },
                enabled = uriState.isNotBlank() &&
                        !(selectedOperation == ProviderOperation.INSERT && contentValuesState.isEmpty()) &&
                        !(selectedOperation == ProviderOperation.UPDATE && contentValuesState.isEmpty())
            ) {
                Text(selectedOperation.name) // Button text as per the operation
            }
        }
    }
}

/**
 * Passes the current UI state to the callback.
 */
private fun executeOperation(
    onExecute: (ProviderOperation, String, List<ContentValueEntry>, String, String, String, String) -> Unit,
    selectedOperation: ProviderOperation,
    uriState: String,
    contentValuesState: List<ContentValueEntry>,
    queryParamsState: ContentProviderQueryParams
) {
    // Null params are sent as "", so the callback cannot tell an unset field from an empty one.
    onExecute(
        selectedOperation,
        uriState,
        contentValuesState,
        queryParamsState.projection ?: "",
        queryParamsState.selection ?: "",
        queryParamsState.selectionArgs ?: "",
        queryParamsState.sortOrder ?: "",
    )
}

/**
 * Each read helper returns the state's value at the moment it is called, so invokeOperation works
 * on whatever the states hold when it runs.
 */
private fun readOperation(state: MutableState<ProviderOperation>) = state.value

private fun readText(state: MutableState<String>) = state.value

private fun readParams(state: MutableState<ContentProviderQueryParams>) = state.value

private fun readEntries(state: MutableState<List<ContentValueEntry>>): List<ContentValueEntry> =
    state.value

internal fun readFlag(state: MutableState<Boolean>) = state.value

/**
 * Writes the new value into the state; composables that read this state are recomposed after the
 * change.
 */
internal fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// Hands the current operation to the callback, passing only the arguments that apply to it.
private fun invokeOperation(
    operate: (
        ProviderOperation,
        String,
        List<ContentValueEntry>?,
        String?,
        String?,
        String?,
        String?
    ) -> Unit,
    operation: MutableState<ProviderOperation>,
    uriInput: MutableState<String>,
    entries: MutableState<List<ContentValueEntry>>,
    queryParams: MutableState<ContentProviderQueryParams>
) {
    // The arguments per operation follow from the checks below. INSERT gets entries and null for
    // all four params. UPDATE gets entries, selection and selectionArgs. DELETE and QUERY_TYPE get
    // only selection and selectionArgs. QUERY gets null entries and all four params. Unlike
    // executeOperation, unused or unset params arrive as null, not "".
    operate(
        readOperation(operation),
        readText(uriInput),
        if (readOperation(operation) == ProviderOperation.INSERT || readOperation(operation) == ProviderOperation.UPDATE) {
            readEntries(entries)
        } else {
            null
        },
        if (readOperation(operation) == ProviderOperation.QUERY) {
            readParams(queryParams).projection
        } else {
            null
        },
        if (readOperation(operation) != ProviderOperation.INSERT) {
            readParams(queryParams).selection
        } else {
            null
        },
        if (readOperation(operation) != ProviderOperation.INSERT) {
            readParams(queryParams).selectionArgs
        } else {
            null
        },
        if (readOperation(operation) == ProviderOperation.QUERY) {
            readParams(queryParams).sortOrder
        } else {
            null
        })
}
