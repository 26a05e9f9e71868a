package eu.dranovo.apktools.components

import androidx.compose.runtime.MutableState

private fun readOperation(state: MutableState<ProviderOperation>) = state.value

private fun readText(state: MutableState<String>) = state.value

private fun readParams(state: MutableState<ContentProviderQueryParams>) = state.value

private fun readEntries(state: MutableState<List<ContentValueEntry>>): List<ContentValueEntry> =
    state.value

internal fun readFlag(state: MutableState<Boolean>) = state.value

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
