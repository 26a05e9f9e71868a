/*
 * Holds one serializable key and value pair tagged with a CPValueType, with the value kept as a
 * string whatever its type.
 */
package eu.dranovo.apktools.components

import kotlinx.serialization.Serializable

@Serializable
data class ContentValueEntry(
    val key: String,
    val value: String,
    val type: CPValueType,
)
