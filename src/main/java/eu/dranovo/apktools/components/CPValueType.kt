/*
 * Serializable value kinds, from text and numbers to booleans and raw bytes.
 */
package eu.dranovo.apktools.components

import kotlinx.serialization.Serializable

@Serializable
enum class CPValueType {
	STRING, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, BYTE_ARRAY
}
