/*
 * Models one service of a package as an AppComponentInfo with a fixed component type and icon.
 */
package eu.dranovo.apktools.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.ui.graphics.vector.ImageVector

data class ServiceInfo(
    override val name: String,
    override val packageName: String
) : AppComponentInfo {
    /**
     * Declared in the body, so equality and copy compare only name and packageName.
     */
    override val type = ComponentType.SERVICE
    override val icon: ImageVector = Icons.Filled.DirectionsBoat
}
