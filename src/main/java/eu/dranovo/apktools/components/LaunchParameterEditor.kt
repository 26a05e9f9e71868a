/*
 * Edits the launch parameters of one app component (action, data URI, MIME type, typed extras and
 * flags) and turns them into IntentLaunchParams and intent URI strings. LaunchParameterEditor
 * keeps each field in Compose state keyed by the component. A LaunchedEffect rebuilds the params
 * after every change, passes them to onParametersChanged and writes a readable preview string
 * built by hand. generatePreciseIntentUriString takes such params, builds a real Intent off the
 * main thread and serializes it with Intent.toUri, converting each extra's text to its declared
 * type. The three previews render the editor with sample params.
 */
package eu.dranovo.apktools.components

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "LaunchParameterEditor"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LaunchParameterEditor(
    componentKeyForParameters: String,
    params: IntentLaunchParams?,
    onParametersChanged: (IntentLaunchParams) -> Unit,
    componentPackageName: String?,
    componentClassName: String?,
    modifier: Modifier = Modifier
) {
    // Logs on every recomposition, not only when params change.
    Log.d(TAG, "Loading Parameter Editor with params: $params")

    // Internal state for the editor UI; another component starts again from its own params
    var action by remember(componentKeyForParameters) { mutableStateOf(params?.action ?: "") }
    var dataUri by remember(componentKeyForParameters) { mutableStateOf(params?.dataUri ?: "") }
    var mimeType by remember(componentKeyForParameters) { mutableStateOf(params?.mimeType ?: "") }
    // The extras are copied into a fresh list, so later replacements of extrasList never touch the
    // caller's list.
    var extrasList by remember(componentKeyForParameters) { mutableStateOf(params?.extras?.toMutableList() ?: mutableListOf<ExtraEntry>()) }
    // Flags become decimal text: [0x10000000, 4] gives "268435456,4", which parseFlagsString reads
    // back to the same numbers.
    var flagsInput by remember(componentKeyForParameters) { mutableStateOf(params?.flags?.joinToString(",") ?: "") }
    // These four states are not keyed, so a half-typed extra and the chosen type survive a switch
    // to another component.
    var newExtraKey by remember { mutableStateOf("") }
    var newExtraValue by remember { mutableStateOf("") }
    var currentExtraType by remember { mutableStateOf(ExtraType.STRING) }
    var showExtraTypeDropdown by remember { mutableStateOf(false) } // For extra type selection
    // This text is shown until the LaunchedEffect below first runs updateAndNotify.
    var intentUriPreview by remember { mutableStateOf("No parameters set.") }

    // Helper to parse flags string to List<Int>
    fun parseFlagsString(flagsStr: String): List<Int> {
        // Each piece is tried as decimal first, then as hex without a "0x" prefix, and pieces
        // failing both are dropped. For example, "268435456, 0x4, zz" gives [268435456, 4], "ff"
        // gives 255, and "10" stays decimal 10. "0x80000000" is dropped because it exceeds Int's
        // range, and an empty string gives an empty list.
        return flagsStr.split(',')
            .mapNotNull { s ->
                s.trim().toIntOrNull() ?: s.trim().removePrefix("0x").toIntOrNull(16)
            }
    }

    // Helper function to update local state and notify the caller
    fun updateAndNotify() {
        val currentFlags = parseFlagsString(flagsInput)
        // Blank fields become null and extrasList is snapshotted with toList, so the callback gets
        // a value that later edits do not change.
        val currentParams = IntentLaunchParams(
            componentKey = componentKeyForParameters,
            dataUri = dataUri.takeIf { it.isNotBlank() },
            mimeType = mimeType.takeIf { it.isNotBlank() },
            action = action.takeIf { it.isNotBlank() },
            extras = extrasList.toList(),
            flags = currentFlags
        )
        // The caller is notified before the preview is built, and on every run including the
        // first, so it receives params even when nothing was edited.
        onParametersChanged(currentParams)

        // Build Human-Readable Intent URI for the preview part
        val intentUriBuilder = StringBuilder("#Intent")
        val pkg = componentPackageName // Use passed componentPackageName
        val cls = componentClassName   // Use passed componentClassName

        // The component part needs both names; with either missing or blank it is left out.
        if (!pkg.isNullOrBlank() && !cls.isNullOrBlank()) {
            // Ensure the class name is relative to the package if it starts with it
            val relativeCls = if (cls.startsWith(pkg)) cls.removePrefix(pkg).trimStart(*charArrayOf()) else cls
            intentUriBuilder.append(";component=$pkg/$relativeCls")
        }
        // Uri.encode percent-escapes characters such as spaces and ';', so a value cannot break
        // the ';'-separated form; "a b" is written "a%20b".
        currentParams.action?.let { intentUriBuilder.append(";action=${Uri.encode(it)}") }
        currentParams.dataUri?.let { intentUriBuilder.append(";data=${Uri.encode(it)}") }
        currentParams.mimeType?.let { intentUriBuilder.append(";type=${Uri.encode(it)}") }
        currentParams.extras.forEach { extra ->
            val encodedKey = Uri.encode(extra.key)
            val encodedValue = Uri.encode(extra.value)
            val typePrefix = when (extra.type) {
                ExtraType.INTEGER -> ""
                ExtraType.LONG -> ""
                ExtraType.FLOAT -> ""
                ExtraType.DOUBLE -> ""
                ExtraType.BOOLEAN -> ""
                ExtraType.STRING_ARRAY -> ""
                else -> ""
            }
            // Array types are recognised by the "_ARRAY" suffix of the enum name. Each
            // comma-separated element is trimmed and encoded on its own, so "x, y" is written
            // "x,y".
            if (extra.type.name.endsWith("_ARRAY")) {
                intentUriBuilder.append(";$typePrefix$encodedKey=${extra.value.split(',').joinToString(",") { Uri.encode(it.trim()) }}")
            } else {
                intentUriBuilder.append(";$typePrefix$encodedKey=$encodedValue")
            }
        }

        // The flags are ORed into one hex value: [0x10000000, 4] gives ";flags=0x10000004".
        var flagsIntValue = 0
        if (currentParams.flags.isNotEmpty()) {
            currentParams.flags.forEach { flag -> flagsIntValue = flagsIntValue or flag }
            intentUriBuilder.append(";flags=0x${flagsIntValue.toString(16)}")
        }
        intentUriBuilder.append(";end")

        var result = intentUriBuilder.toString()
        // The fallback text applies only when nothing was appended, that is, when the builder
        // still holds just "#Intent;end".
        if (result == "#Intent;end" && (pkg.isNullOrBlank() || cls.isNullOrBlank()) && currentParams.action.isNullOrBlank() && currentParams.dataUri.isNullOrBlank() && currentParams.extras.isEmpty() && currentParams.flags.isEmpty()) {
            result = "No parameters set."
        }
        intentUriPreview = result // Update preview
    }

    // Re-run when the inputs change
    LaunchedEffect(componentKeyForParameters, action, dataUri, mimeType, extrasList, flagsInput) {
        // Typing in the new-extra fields does not rerun this effect; only adding or removing an
        // extra does, because that replaces extrasList.
        updateAndNotify()
    }

    Column(
        modifier = modifier
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Clears every field. The state changes rerun the effect, so the caller is sent params
        // holding only componentKey, with empty extras and flags.
        OutlinedButton(
            onClick = {
                action = ""
                dataUri = ""
                mimeType = ""
                extrasList = mutableListOf()
                flagsInput = ""
                newExtraKey = ""
                newExtraValue = ""
                currentExtraType = ExtraType.STRING
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Reset")
        }


        Spacer(Modifier.height(16.dp))
        Text("Basic Intent Info", style = MaterialTheme.typography.titleMedium)

        // Action
        OutlinedTextField(
            value = action,
            onValueChange = { action = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Action") },
            placeholder = { Text("e.g. android.intent.action.VIEW") }
        )
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = dataUri,
            onValueChange = { dataUri = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Data URI") },
            placeholder = { Text("e.g. app://path") }
        )
        Spacer(Modifier.height(8.dp))

        OutlinedTextField(
            value = mimeType,
            onValueChange = { mimeType = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("MIME type") },
            placeholder = { Text("e.g. text/plain") }
        )
        Spacer(Modifier.height(16.dp))

        // Extras Management
        Text("Add New Extra", style = MaterialTheme.typography.titleMedium)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newExtraKey,
                onValueChange = { newExtraKey = it },
                modifier = Modifier.weight(1f),
                label = { Text("Key") }
            )
            Spacer(Modifier.width(8.dp))
            // The box toggles its own flag on each expand request instead of using the value
            // passed in.
            ExposedDropdownMenuBox(
                expanded = showExtraTypeDropdown,
                onExpandedChange = { showExtraTypeDropdown = !showExtraTypeDropdown },
                modifier = Modifier.weight(1f)
            ) {
                OutlinedTextField(
                    value = currentExtraType.name,
                    onValueChange = {},
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    readOnly = true,
                    label = { Text("Type") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = showExtraTypeDropdown) },
                    singleLine = true,
                    maxLines = 1
                )
                ExposedDropdownMenu(
                    expanded = showExtraTypeDropdown,
                    onDismissRequest = { showExtraTypeDropdown = false }
                ) {
                    // Types are listed in the enum's declaration order.
                    ExtraType.values().forEach { type ->
                        DropdownMenuItem(
                            text = { Text(type.name) },
                            onClick = {
                                currentExtraType = type
                                showExtraTypeDropdown = false
                            }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newExtraValue,
                onValueChange = { newExtraValue = it },
                modifier = Modifier.weight(1f),
                label = { Text("Value") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (currentExtraType) {
                        ExtraType.INTEGER, ExtraType.LONG -> KeyboardType.Number
                        ExtraType.FLOAT, ExtraType.DOUBLE -> KeyboardType.Decimal
                        ExtraType.BOOLEAN -> KeyboardType.Ascii
                        else -> KeyboardType.Text // For STRING and array types
                    }
                )
            )
            IconButton(
                onClick = {
                    if (newExtraKey.isNotBlank()) {
                        // A new list is built instead of adding in place, because a mutated list
                        // assigned back is the same instance, so neither the state nor the effect
                        // would see a change. Keys may repeat, and the chosen type stays selected
                        // for the next extra.
                        extrasList = (extrasList.toMutableList().apply { add(ExtraEntry(newExtraKey, newExtraValue, currentExtraType)) })
                        newExtraKey = ""
                        newExtraValue = ""
                    }
                }
            ) {
                Text("+")
            }
        }
        Spacer(Modifier.height(16.dp))

        // Display current extras
        if (extrasList.isNotEmpty()) {
            Text("Current Extras", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Column {
                extrasList.forEachIndexed { index, extra ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "${extra.key} (${extra.type.name}):",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(0.4f),
                            maxLines = 2
                        )
                        Text(
                            extra.value,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(0.5f).padding(horizontal = 4.dp),
                            maxLines = 3
                        )
                        // Removal uses the index from this composition and also builds a new list,
                        // for the same reason as adding.
                        IconButton(
                            onClick = {
                                extrasList = extrasList.toMutableList().apply { removeAt(index) }
                            }
                        ) {
                            Text("x")
                        }
                    }
                    // A divider separates rows, but none follows the last one.
                    if (index < extrasList.size - 1) Divider()
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Flags Input
        Text("Flags", style = MaterialTheme.typography.titleMedium)
        // A text keyboard is used so hex values with "0x" can be typed.
        OutlinedTextField(
            value = flagsInput,
            onValueChange = { flagsInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Flags (comma separated)") },
            placeholder = { Text("e.g. 268435456") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
        )
        Spacer(Modifier.height(16.dp))

        // Display Generated Intent URI (Human-Readable)
        Text("Generated Intent URI (Preview)", style = MaterialTheme.typography.titleMedium)
        Card(
            Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            // Long previews are cut after five lines.
            Text(
                text = intentUriPreview,
                modifier = Modifier.padding(12.dp).fillMaxWidth(),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 5
            )
        }
    }
}

// Generates the precise Intent URI string for actual launching
suspend fun generatePreciseIntentUriString(
    packageName: String?,
    className: String?,
    params: IntentLaunchParams
): String {
    // Building and serializing the Intent runs on Dispatchers.Default, so the caller's coroutine
    // may be on the main thread.
    return withContext(Dispatchers.Default) {
        val intent = Intent()
        // Here an empty name skips the component but a name made of spaces does not, since
        // isNullOrEmpty is used; the prefix stripping matches the preview's.
        if (!packageName.isNullOrEmpty() && !className.isNullOrEmpty()) {
            // Ensure className is correctly formatted if it starts with packageName
            val finalClassName = if (className.startsWith(packageName)) {
                className.removePrefix(packageName).trimStart(*charArrayOf())
            } else className
            intent.setClassName(packageName, finalClassName)
        }

        params.action?.takeIf { it.isNotBlank() }?.let { intent.action = it }

        val dataUri = params.dataUri?.takeIf { it.isNotBlank() }
        val mimeType = params.mimeType?.takeIf { it.isNotBlank() }

        // Intent.setData clears a type set earlier and setType clears the data, so both are set
        // together when both are present.
        if (dataUri != null && mimeType != null) {
            intent.setDataAndType(Uri.parse(dataUri), mimeType)
        } else if (dataUri != null) {
            intent.data = Uri.parse(dataUri)
        } else if (mimeType != null) {
            intent.type = mimeType
        }

        // Extras are put in list order; a repeated key keeps the last value, since Bundle entries
        // are replaced.
        params.extras.forEach { extra ->
            try {
                when (extra.type) {
                    ExtraType.STRING -> intent.putExtra(extra.key, extra.value)
                    // Text that does not parse becomes 0 for the number types: INTEGER "abc" gives
                    // 0, and FLOAT "1,5" gives 0.0f.
                    ExtraType.INTEGER -> intent.putExtra(extra.key, extra.value.toIntOrNull() ?: 0)
                    ExtraType.LONG -> intent.putExtra(extra.key, extra.value.toLongOrNull() ?: 0L)
                    ExtraType.FLOAT -> intent.putExtra(extra.key, extra.value.toFloatOrNull() ?: 0.0f)
                    ExtraType.DOUBLE -> intent.putExtra(extra.key, extra.value.toDoubleOrNull() ?: 0.0)
                    // Only "true" in any letter case gives true; "yes" or "1" give false.
                    ExtraType.BOOLEAN -> intent.putExtra(extra.key, extra.value.equals("true", ignoreCase = true))
                    // "a, b" gives ["a", "b"]; an empty value gives one empty string.
                    ExtraType.STRING_ARRAY -> intent.putExtra(extra.key, extra.value.split(',').map { it.trim() }.toTypedArray())
                    // Elements that do not parse are dropped, so "1, x, 3" gives [1, 3] and ""
                    // gives an empty array.
                    ExtraType.INTEGER_ARRAY -> intent.putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toIntOrNull() }.toTypedArray())
                    ExtraType.LONG_ARRAY -> intent.putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toLongOrNull() }.toTypedArray())
                    ExtraType.FLOAT_ARRAY -> intent.putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toFloatOrNull() }.toTypedArray())
                    ExtraType.DOUBLE_ARRAY -> intent.putExtra(extra.key, extra.value.split(',').mapNotNull { it.trim().toDoubleOrNull() }.toTypedArray())
                    // Each element is true only for "true", so "true,no" gives [true, false].
                    ExtraType.BOOLEAN_ARRAY -> intent.putExtra(extra.key, extra.value.split(',').map { it.trim().equals("true", ignoreCase = true) }.toBooleanArray())
                }
            } catch (e: Exception) {
                // Extras that cannot be added are skipped
            }
        }

        // All flags are ORed; a result of 0 leaves the Intent's flags untouched.
        val flagsValue = params.flags.fold(0) { acc, i -> acc or i }
        if (flagsValue != 0) {
            intent.flags = flagsValue
        }
        // Failures come back as a message string instead of an exception, so callers always get a
        // String.
        try {
            // Use toUri to generate the parseable Intent URI string
            intent.toUri(Intent.URI_INTENT_SCHEME)
        } catch (e: Exception) {
            "Error generating precise URI: ${e.message}"
        }
    }
}

// Preview for Extra Types
@Preview(showBackground = true, name = "With Array Extra")
@Composable
fun LaunchParameterEditorPreview_WithArrayExtra() {
    // Empty package and class names keep the component out of the preview, and the empty
    // INTEGER_ARRAY value appears as ";recipient_ids=".
    val sampleParams = IntentLaunchParams(
        componentKey = "preview:com.example.App/com.example.App.ShareActivity",
        action = "android.intent.action.SEND_MULTIPLE",
        extras = listOf(ExtraEntry("image_uris", "uri1,uri2,uri3", ExtraType.STRING_ARRAY),
            ExtraEntry("recipient_ids", "", ExtraType.INTEGER_ARRAY))
    )
    MaterialTheme { Surface {
        LaunchParameterEditor(
            componentKeyForParameters = "preview",
            params = sampleParams,
            onParametersChanged = {},
            componentPackageName = "",
            componentClassName = ""
        )
    } }
}

// Preview for Hex Flags
@Preview(showBackground = true, name = "With Hex Flags")
@Composable
fun LaunchParameterEditorPreview_WithHexFlags() {
    // The flags field starts as "268435456,4", and the preview shows ";flags=0x10000004".
    val sampleParams = IntentLaunchParams(
        componentKey = "preview:com.example.App/com.example.App.SpecialActivity",
        action = "com.example.action.DO_SOMETHING",
        flags = listOf(0x10000000, 0x00000004)
    )
    MaterialTheme { Surface {
        LaunchParameterEditor(
            componentKeyForParameters = "preview",
            params = sampleParams,
            onParametersChanged = {},
            componentPackageName = "",
            componentClassName = ""
        )
    } }
}

// Preview for All Fields
@Preview(showBackground = true, name = "All Fields Populated", heightDp = 700)
@Composable
fun LaunchParameterEditorPreview_AllFields() {
    // The flags field starts as "4194304,268435456" and ORs to 0x10400000 in the preview; the
    // message extra is written "message=Hello%20World".
    val sampleParams = IntentLaunchParams(
        componentKey = "preview:com.example.App/com.example.App.FullDemoActivity",
        action = "android.intent.action.MAIN",
        dataUri = "app://custom/path",
        mimeType = "application/vnd.custom-type",
        extras = listOf(
            ExtraEntry("message", "Hello World", ExtraType.STRING),
            ExtraEntry("count", "42", ExtraType.INTEGER),
            ExtraEntry("isEnabled", "false", ExtraType.BOOLEAN),
            ExtraEntry("price", "19.99", ExtraType.FLOAT),
            ExtraEntry("tags", "alpha,beta,gamma", ExtraType.STRING_ARRAY)
        ),
        flags = listOf(0x00400000, 0x10000000)
    )
    MaterialTheme { Surface(Modifier.fillMaxHeight()) {
        LaunchParameterEditor(
            componentKeyForParameters = "preview",
            params = sampleParams,
            onParametersChanged = {},
            componentPackageName = "",
            componentClassName = ""
        )
    } }
}
