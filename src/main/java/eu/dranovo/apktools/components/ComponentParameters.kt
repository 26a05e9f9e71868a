/*
 * Marks a parameter set that is tied to a component by a key string.
 */
package eu.dranovo.apktools.components

interface ComponentParameters {
	val componentKey: String
}
