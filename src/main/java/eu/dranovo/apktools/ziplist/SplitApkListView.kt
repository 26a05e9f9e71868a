/*
 * Shows APK files as a scrolling list of rows, each with an icon, a 12 dp gap and the file name,
 * and reports the tapped file back to the caller.
 */
package eu.dranovo.apktools.ziplist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * One row per APK file; tapping a row hands that file to onSelect.
 */
@Composable
fun SplitApkListView(apks: List<File>, onSelect: (File) -> Unit) {
    LazyColumn {
        // No key is given, so rows are keyed by position, and each row's click lambda captures its
        // own file.
        items(apks) { file ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(file) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SplitApkFileIcon()
                Spacer(Modifier.width(12.dp))
                Text(file.name)
            }
        }
    }
}
