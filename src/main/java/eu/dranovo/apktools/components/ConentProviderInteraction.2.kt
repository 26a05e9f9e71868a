package eu.dranovo.apktools.components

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
import androidx.compose.material3.ExposedDropdownMenu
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContentValuesEditor(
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
            contentValues = initialValues.toMutableList()
        }
    }

    var newValueKey by remember { mutableStateOf("") }
    var newValueString by remember { mutableStateOf("") }
    var newValueType by remember { mutableStateOf(CPValueType.STRING) }
    var expandedTypeDropdown by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        Text("Content Values", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))

        // Row for key and type of a new value
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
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
                        CPValueType.FLOAT,
                        CPValueType.DOUBLE -> KeyboardType.Decimal
                        CPValueType.BOOLEAN -> KeyboardType.Ascii
                        else -> KeyboardType.Text
                    }
                )
            )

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
             }
        }
        Spacer(modifier = Modifier.height(10.dp))

        // Display current values
        if (contentValues.isNotEmpty()) {
            Text("Current Values:", style = MaterialTheme.typography.labelMedium)
            Column {
                contentValues.forEachIndexed { index, entry ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        Text("${entry.key} (${entry.type.name}): ${entry.value}", modifier = Modifier.weight(1f), maxLines = 3, style = MaterialTheme.typography.bodySmall)
                        // Removes by the position captured for this row, then hands a fresh copy
                        // to the state and the caller as above.
                        IconButton(onClick = {
                            val updated = contentValues.toMutableList()
                            updated.removeAt(index)
                            contentValues = updated
                            onValuesChanged(updated.toList())
                        }) {
                         }
                    }
                    // Dividers go only between rows, never after the last one.
                    if (index < contentValues.size - 1) Divider(modifier = Modifier.padding(vertical = 2.dp))
                }
            }
        }
    }
}
