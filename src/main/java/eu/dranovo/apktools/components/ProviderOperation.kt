/*
 * Enumerates the kinds of call that can be made against a content provider.
 */
package eu.dranovo.apktools.components

enum class ProviderOperation {
    QUERY,
    INSERT,
    UPDATE,
    DELETE,
    QUERY_TYPE,
}
