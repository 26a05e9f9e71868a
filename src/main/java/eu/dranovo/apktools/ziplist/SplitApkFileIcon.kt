/*
 * Draws the filled Android vector icon, tinted with the theme's primary color and labelled for
 * accessibility as an APK file icon.
 */
package eu.dranovo.apktools.ziplist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun SplitApkFileIcon() {
    Icon(
        imageVector = Icons.Filled.Android,
        contentDescription = "APK File Icon",
        tint = MaterialTheme.colorScheme.primary
    )
}
