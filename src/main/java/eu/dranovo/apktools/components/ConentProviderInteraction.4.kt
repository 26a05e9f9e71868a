package eu.dranovo.apktools.components

import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import kotlin.collections.emptyList
import kotlin.text.substringAfterLast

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

    val context = LocalContext.current
    // This scope is cancelled when the host leaves the composition, which also cancels any running
    // operation or save.
    val dialogScope = rememberCoroutineScope()

    // The save callback resets this from the text after the last "_" in the saved component key,
    // or "QUERY" when there is none. valueOf throws if that text names no ProviderOperation. Each
    // change restarts the load below.
    var currentOp by remember { mutableStateOf(ProviderOperation.QUERY) }
    var isLoadingDialogParams by remember { mutableStateOf(true) }
    var dialogQueryParams by remember { mutableStateOf(ContentProviderQueryParams(providerInfo.componentKey, "content://${providerInfo.authority}/")) }
    var dialogContentValues by remember { mutableStateOf<List<ContentValueEntry>>(emptyList()) }

    // When dialog is shown, load params for the currentOp
    LaunchedEffect(providerInfo.componentKey, currentOp) { // Re-trigger if currentOp changes by ContentProviderInteractionView
        isLoadingDialogParams = true
        Log.d("DialogHost", "Loading params for ${providerInfo.componentKey}, Op: $currentOp")
        dialogQueryParams = loadCpQueryParams(context, providerInfo.componentKey, "content://${providerInfo.authority}/") // Load base, view will adjust uri
        // Only INSERT and UPDATE use content values; other operations get an empty list so values
        // from an earlier operation do not carry over.
        if (currentOp == ProviderOperation.INSERT || currentOp == ProviderOperation.UPDATE) {
            dialogContentValues = loadCpContentValues(context, providerInfo.componentKey)
        } else {
            dialogContentValues = emptyList()
        }
        isLoadingDialogParams = false
        Log.d("DialogHost", "Finished loading. QP: $dialogQueryParams, CV: $dialogContentValues")
    }

    var executing by remember { mutableStateOf(false) }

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
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {},
            modifier = modifier,
            dismissButton = {},
            title = { Text(providerInfo.simpleName) },
            text = {
                ContentProviderInteractionView(
                    selectedProvider = providerInfo,
                    initialOp = currentOp, // Pass the current op
                    queryParams = dialogQueryParams,
                    contentValuesList = dialogContentValues,
                    onOperate = { operation, uri, contentValues, projection, selection, selectionArgs, sortOrder ->
                        executing = true
                        dialogScope.launch {
                            // Ensure this uses the operation type selected in the View
                            val result = when (operation) {
                                ProviderOperation.QUERY -> onQuery(context, uri, projection, selection, selectionArgs, sortOrder)
                                ProviderOperation.INSERT -> onInsert(context, uri, contentValues)
                                ProviderOperation.UPDATE -> onUpdate(context, uri, contentValues, selection, selectionArgs)
                                ProviderOperation.DELETE -> onDelete(context, uri, selection, selectionArgs)
                                ProviderOperation.QUERY_TYPE -> onGetType(context, uri)
                                else -> null
                            }
                            // This is cleared before the result is shown. A null result, from the
                            // else branch, shows nothing.
                            executing = false
                            result?.let { onShowResult(it) }
                        }
                    },
                    onSaveParams = { newParams, newCVs ->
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
                Text("Operation in progress...")
            }
        }
    }

}
