package eu.dranovo.apktools.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Edits the optional query fields of params and reports every change through onParamsChanged.
 */
@Composable
private fun QueryParametersEditor(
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
    val selection = remember { mutableStateOf(params.selection ?: "") }
    val selectionArgs = remember { mutableStateOf(params.selectionArgs ?: "") }
    val sortOrder = remember { mutableStateOf(params.sortOrder ?: "") }

    // Reload the fields whenever new params come in
    LaunchedEffect(params) {
        queryUri.value = params.queryUri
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

    Column(modifier = modifier) {
        Text("Query Parameters", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = projection.value,
            onValueChange = { projection.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Projection") },
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = selection.value,
            onValueChange = { selection.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Selection") },
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = selectionArgs.value,
            onValueChange = { selectionArgs.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Selection Args") },
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(8.dp))

        OutlinedTextField(
            value = sortOrder.value,
            onValueChange = { sortOrder.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Sort Order") },
            maxLines = 2
        )
    }
}
