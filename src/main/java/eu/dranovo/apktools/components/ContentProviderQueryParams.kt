/*
 * Holds the inputs for one content provider query as a kotlinx-serializable data class.
 */
package eu.dranovo.apktools.components

import kotlinx.serialization.Serializable

/**
 * componentKey is fixed once built; the query parts stay mutable, and optional ones default to
 * null.
 */
@Serializable
data class ContentProviderQueryParams(
    val componentKey: String,
    var queryUri: String,
    var projection: String? = null,
    var selection: String? = null,
    var selectionArgs: String? = null,
    var sortOrder: String? = null
)
