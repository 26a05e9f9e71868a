package eu.dranovo.apktools.components

import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PreviewProviderInteractionDialogHost_Query() {
    MaterialTheme() {
        // The click handler is empty, so pressing does nothing.
        Button(onClick = {}) {
            Text("Dummy")
        }
    }
}
