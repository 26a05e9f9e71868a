/*
 * Lists the kinds an extra value can take: six scalar types, each with a matching array type.
 */
package eu.dranovo.apktools.components

enum class ExtraType {
    STRING, INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN,
    STRING_ARRAY, INTEGER_ARRAY, LONG_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY, BOOLEAN_ARRAY
}
