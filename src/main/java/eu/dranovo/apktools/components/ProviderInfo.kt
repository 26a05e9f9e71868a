/*
 * Models one content provider of a package as an AppComponentInfo, adding its authority string.
 */
package eu.dranovo.apktools.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.ui.graphics.vector.ImageVector

data class ProviderInfo(
    override val name: String,
    override val packageName: String,
    val authority: String
) : AppComponentInfo {
    /**
     * These body properties are not constructor parameters, so equals, hashCode and copy ignore
     * type and icon.
     */
    override val type = ComponentType.PROVIDER
    override val icon: ImageVector = Icons.Filled.Dns
}
