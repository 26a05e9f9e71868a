/*
 * The four component kinds; their lowercased names start each component key.
 */
package eu.dranovo.apktools.components

enum class ComponentType {
    ACTIVITY,
    SERVICE,
    RECEIVER,
    PROVIDER
}
