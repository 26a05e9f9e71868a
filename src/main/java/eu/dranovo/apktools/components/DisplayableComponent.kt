/*
 * Pairs a component's info with optional parameters that start as null and can be replaced later,
 * because the field is mutable.
 */
package eu.dranovo.apktools.components

data class DisplayableComponent<T: AppComponentInfo>(
    val info: T,
    var parameters: ComponentParameters? = null
)
