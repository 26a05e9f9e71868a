/*
 * Holds a content provider's key and query URI as Compose-stable parameters.
 */
package eu.dranovo.apktools.components

import androidx.compose.runtime.Stable

@Stable
data class ContentProviderParams(
    override val componentKey: String,
    val queryUri: String
) : ComponentParameters
