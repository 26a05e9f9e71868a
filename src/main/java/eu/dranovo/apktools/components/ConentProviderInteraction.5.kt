package eu.dranovo.apktools.components

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Small state accessors used by the standalone provider dialog, and the coroutine that runs
// a provider operation (query, insert, update or delete) and reports its outcome as text.

private fun standaloneProviderInteractionDialogHostLambda116(state: MutableState<ProviderOperation>): ProviderOperation = state.value

private fun standaloneProviderInteractionDialogHostLambda119(state: MutableState<Boolean>): Boolean = state.value

private fun standaloneProviderInteractionDialogHostLambda120(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun standaloneProviderInteractionDialogHostLambda122(state: MutableState<ContentProviderQueryParams>): ContentProviderQueryParams = state.value

private fun standaloneProviderInteractionDialogHostLambda125(state: MutableState<List<ContentValueEntry>>): List<ContentValueEntry> = state.value

private fun standaloneProviderInteractionDialogHostLambda129(state: MutableState<Boolean>): Boolean = state.value

private fun standaloneProviderInteractionDialogHostLambda130(state: MutableState<Boolean>, value: Boolean) {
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
    try {
        uri = Uri.parse(uriString)
    } catch (e: Exception) {
        // On failure only the error is returned, without the operation header.
        return@withContext "Invalid URI: $uriString\n" + e.message
    }

    val resolver = context.contentResolver
    val resultBuilder = StringBuilder()
    resultBuilder.append("Operation: ${operation.name}\n")
    resultBuilder.append("URI: $uriString\n\n")

    try {
        when (operation) {
            ProviderOperation.QUERY -> {
                // Names are trimmed after splitting, so " _id, name " gives ["_id", "name"]; a
                // null string passes a null projection.
                val projection = projectionString?.split(',')?.map { it.trim() }?.toTypedArray()
                // A blank selection is sent as null, so no filter text reaches the provider.
                val selection = selectionString?.takeIf { it.isNotBlank() }
                // Arguments are split on every comma, so a single argument cannot contain one; "a,
                // b" gives ["a", "b"].
                val selectionArgs = selectionArgsString?.split(',')?.map { it.trim() }?.toTypedArray()
                val sortOrder = sortOrderString?.takeIf { it.isNotBlank() }

                var cursor: Cursor? = null
                try {
                    cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder)
                    if (cursor == null) {
                        resultBuilder.append("Query returned null cursor.")
                        // Return early to avoid appending more stuff later
                        return@withContext resultBuilder.toString()
                    }
                    // With no rows the header and rule are not printed.
                    if (cursor.count == 0) {
                        resultBuilder.append("Query returned 0 rows.")
                        return@withContext resultBuilder.toString()
                    }
                    resultBuilder.append("Result Count: ${cursor.count}\n")
                    val columns = cursor.columnNames
                    resultBuilder.append(columns.joinToString(" | ")).append("\n")
                    // The rule matches the header's width: columns "_id" and "name" give "_id |
                    // name", 10 characters, so 10 dashes.
                    resultBuilder.append("-".repeat(columns.joinToString(" | ").length)).append("\n")

                    while (cursor.moveToNext()) {
                        val rowValues = ArrayList<String>(columns.size)
                        for (i in columns.indices) {
                            var cellValue = "NULL"
                            try {
                                when (cursor.getType(i)) {
                                    Cursor.FIELD_TYPE_NULL -> cellValue = "NULL"
                                    Cursor.FIELD_TYPE_INTEGER -> cellValue = cursor.getLong(i).toString()
                                    Cursor.FIELD_TYPE_FLOAT -> cellValue = cursor.getDouble(i).toString()
                                    // getString can still return null here, which is shown as
                                    // "NULL".
                                    Cursor.FIELD_TYPE_STRING -> cellValue = cursor.getString(i) ?: "NULL"
                                    Cursor.FIELD_TYPE_BLOB -> {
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
                            rowValues.add(cellValue)
                        }
                        resultBuilder.append(rowValues.joinToString(" | ")).append("\n")
                    }
                } finally {
                    // Runs on the early returns inside the try as well, so the cursor is closed on
                    // every path.
                    cursor?.close()
                }
            }

            ProviderOperation.INSERT -> {
                val values = ContentValues()
                contentValueEntries?.forEach { cvEntry ->
                    try {
                        when (cvEntry.type) {
                            CPValueType.STRING -> values.put(cvEntry.key, cvEntry.value)
                            // A value that fails to parse (e.g. "abc" as INTEGER) is still put as
                            // null, so the key stays and the column is written as NULL rather than
                            // skipped.
                            CPValueType.INTEGER -> values.put(
                                cvEntry.key,
                                cvEntry.value.toIntOrNull()
                            )

                            CPValueType.LONG -> values.put(
                                cvEntry.key,
                                cvEntry.value.toLongOrNull()
                            )

                            CPValueType.FLOAT -> values.put(
                                cvEntry.key,
                                cvEntry.value.toFloatOrNull()
                            )

                            CPValueType.DOUBLE -> values.put(
                                cvEntry.key,
                                cvEntry.value.toDoubleOrNull()
                            )

                            // Only "true", in any letter case, gives true; every other text gives
                            // false.
                            CPValueType.BOOLEAN -> values.put(cvEntry.key, cvEntry.value.toBoolean())
                            // Bad Base64 is logged and that key is left out of the values.
                            CPValueType.BYTE_ARRAY -> try {
                                values.put(
                                    cvEntry.key,
                                    Base64.decode(cvEntry.value, Base64.DEFAULT)
                                )
                            } catch (e: IllegalArgumentException) {
                                Log.e(
                                    "CP_Execute",
                                    "Invalid Base64 for BYTE_ARRAY key ${cvEntry.key}",
                                    e
                                )
                            }
                        }
                    } catch (e: Exception) {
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
                    val newUri = resolver.insert(uri, values)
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

            ProviderOperation.UPDATE -> {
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
                if (values.size() > 0) {
                    val selection = selectionString?.takeIf { it.isNotBlank() }
                    // Selection and arguments are parsed exactly as in QUERY.
                    val selectionArgs = selectionArgsString?.split(',')?.map { it.trim() }?.toTypedArray()
                    val count = resolver.update(uri, values, selection, selectionArgs)
                    resultBuilder.append("Update executed. Rows affected: $count")
                } else {
                    resultBuilder.append(
                        if (contentValueEntries.isNullOrEmpty()) "No values provided for update."
                        else "No valid values could be prepared for update."
                    )
                }
            }

            ProviderOperation.DELETE -> {
                val selection = selectionString?.takeIf { it.isNotBlank() }
                // Same comma split as QUERY, so arguments cannot contain commas.
                val selectionArgs = selectionArgsString?.split(',')?.map { it.trim() }?.toTypedArray()
                val count = resolver.delete(uri, selection, selectionArgs)
                resultBuilder.append("Delete executed. Rows affected: $count")
            }
        }
    } catch (e: SecurityException) {
        // SecurityException and IllegalArgumentException are caught before the general Exception
        // so they get their own messages.
        resultBuilder.append("SecurityException: Permission Denied.\n" + e.message)
    } catch (e: IllegalArgumentException) { // For malformed URI or parameters
        resultBuilder.append("IllegalArgumentException: Invalid URI or parameters.\n" + e.message)
    } catch (e: Exception) {
        resultBuilder.append("Error during ${operation.name}: " + e.message)
    }

    resultBuilder.toString()
}
