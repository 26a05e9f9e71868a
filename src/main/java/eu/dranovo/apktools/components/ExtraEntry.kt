/*
 * Holds one serializable extra as a key, a string-encoded value and an ExtraType, so every type
 * shares one text field.
 */
package eu.dranovo.apktools.components

import kotlinx.serialization.Serializable

@Serializable
data class ExtraEntry(
    val key: String,
    val value: String,
    val type: ExtraType,
)
