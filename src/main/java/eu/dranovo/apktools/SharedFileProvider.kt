/*
 * FileProvider subclass with no added behaviour, given its own class name.
 */
package eu.dranovo.apktools

import androidx.core.content.FileProvider

class SharedFileProvider : FileProvider()
