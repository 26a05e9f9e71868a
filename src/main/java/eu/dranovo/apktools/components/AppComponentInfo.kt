/*
 * Common shape for app components, with a derived key and a short name.
 */
package eu.dranovo.apktools.components

import androidx.compose.ui.graphics.vector.ImageVector

interface AppComponentInfo {
	val name: String
	val packageName: String
	val type: ComponentType
	val icon: ImageVector

	/**
	 * For example, ACTIVITY with package "a.b" and name "a.b.Main" gives "activity:a.b/a.b.Main".
	 */
	val componentKey get() = "${type.name.lowercase()}:$packageName/$name"
	/**
	 * A name with no dot is returned whole.
	 */
	val simpleName get() = name.substringAfterLast('.')
}
