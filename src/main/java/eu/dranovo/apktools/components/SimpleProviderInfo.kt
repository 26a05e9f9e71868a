/*
 * Plain provider record holding a key, authority and short name, without the AppComponentInfo type
 * or icon.
 */
package eu.dranovo.apktools.components

data class SimpleProviderInfo(
    val componentKey: String,
    val authority: String,
    val simpleName: String
)
