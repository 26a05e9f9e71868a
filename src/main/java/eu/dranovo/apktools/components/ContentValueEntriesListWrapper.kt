package eu.dranovo.apktools.components

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class ContentValueEntriesListWrapper(
    val componentKey: String,
    val entries: List<ContentValueEntry>
)
