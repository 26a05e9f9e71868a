/*
 * Holds serializable launch parameters: a required component key plus optional action, data URI,
 * MIME type, extras and integer flags.
 */
package eu.dranovo.apktools.components

import kotlinx.serialization.Serializable

/**
 * Only componentKey must be given; the other fields default to null or an empty list.
 */
@Serializable
data class IntentLaunchParams(
    override val componentKey: String,
    val action: String? = null,
    val dataUri: String? = null,
    val mimeType: String? = null,
    val extras: List<ExtraEntry> = emptyList(),
    val flags: List<Int> = emptyList(),
) : ComponentParameters
