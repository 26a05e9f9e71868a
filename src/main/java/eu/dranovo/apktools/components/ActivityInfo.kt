/*
 * Describes one activity by its name and package. Type and icon are fixed, so data-class equality
 * compares only the name and package.
 */
package eu.dranovo.apktools.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

data class ActivityInfo(
    override val name: String,
    override val packageName: String,
) : AppComponentInfo {
    override val type: ComponentType = ComponentType.ACTIVITY
    override val icon: ImageVector = Icons.Filled.Settings
}
