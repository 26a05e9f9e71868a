package eu.dranovo.apktools.components

import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContentUris
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

class MinimalContentProvider : ContentProvider() {

    companion object {
        private const val TAG = "MinimalContentProvider"

        // Authority for the ContentProvider.
        const val AUTHORITY = "com.example.minimalcontentprovider.provider"

        // URIs for the different "paths" within the provider.
        val CONTENT_URI_INTEGER: Uri = Uri.parse("content://$AUTHORITY/integer")
        val CONTENT_URI_STRING: Uri = Uri.parse("content://$AUTHORITY/string")
        val CONTENT_URI_LONG: Uri = Uri.parse("content://$AUTHORITY/long")

        // UriMatcher constants to identify the requested URI
        private const val CODE_INTEGER = 1
        private const val CODE_STRING = 2
        private const val CODE_LONG = 3

        /**
         * This is the only column, so clients can read index 0 whatever projection they pass.
         */
        const val COLUMN_VALUE = "value" // Name of the column in the cursor
        private const val PATH_INTEGER = "integer"
        private const val PATH_STRING = "string"
        private const val PATH_LONG = "long"


        // The UriMatcher is used to match incoming URIs to a specific code.
        // This helps in routing different URI requests to the appropriate logic.
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            // Add URIs to be matched. The code is returned if the URI matches.
            // addURI(authority, path, code)
            addURI(AUTHORITY, PATH_INTEGER, CODE_INTEGER)
            addURI(AUTHORITY, PATH_STRING, CODE_STRING)
            addURI(AUTHORITY, PATH_LONG, CODE_LONG)
        }

        // Constant values returned by the provider
        private const val CONSTANT_INTEGER_VALUE = 42
        private const val CONSTANT_STRING_VALUE = "Hello from Provider"
        private const val CONSTANT_LONG_VALUE = 1234567890L
    }

    /**
     * This method is called once the content provider is created.
     */
    override fun onCreate(): Boolean {
        Log.d(TAG, "onCreate called")
        // Nothing needs initializing, so creation always reports success.
        return true // Return true if the provider was created successfully.
    }

    /**
     * This method is called by the ContentResolver when a client application requests data.
     * Returns a cursor with a single constant value for the matched path.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?, // The list of columns to return
        selection: String?,             // The WHERE clause
        selectionArgs: Array<out String>?,// Parameters for the WHERE clause
        sortOrder: String?              // The ORDER BY clause
    ): Cursor? {
        Log.d(TAG, "query called with URI: $uri")
        Log.d(TAG, "projection: ${projection?.joinToString()}")
        Log.d(TAG, "selection: $selection")
        Log.d(TAG, "selectionArgs: ${selectionArgs?.joinToString()}")
        Log.d(TAG, "sortOrder: $sortOrder")


        // The match code alone picks the row. Projection, selection, selectionArgs and sortOrder
        // are logged but never applied, so the cursor always has the single column COLUMN_VALUE
        // and exactly one row.
        val matrixCursor = when (uriMatcher.match(uri)) {
            CODE_INTEGER -> {
                val cursor = MatrixCursor(arrayOf(COLUMN_VALUE))
                cursor.addRow(arrayOf<Any>(CONSTANT_INTEGER_VALUE))
                Log.d(TAG, "Returning Integer: $CONSTANT_INTEGER_VALUE")
                cursor
            }
            CODE_STRING -> {
                val cursor = MatrixCursor(arrayOf(COLUMN_VALUE))
                cursor.addRow(arrayOf<Any>(CONSTANT_STRING_VALUE))
                Log.d(TAG, "Returning String: $CONSTANT_STRING_VALUE")
                cursor
            }
            CODE_LONG -> {
                val cursor = MatrixCursor(arrayOf(COLUMN_VALUE))
                cursor.addRow(arrayOf<Any>(CONSTANT_LONG_VALUE))
                Log.d(TAG, "Returning Long: $CONSTANT_LONG_VALUE")
                cursor
            }
            else -> {
                Log.e(TAG, "Unknown URI: $uri")
                // This returns from query directly instead of yielding a cursor, so the caller
                // receives null for an unknown URI.
                return null
            }
        }
        return matrixCursor
    }

    /**
     * This method is called by the ContentResolver when a client application wants to insert new data.
     * Nothing is stored; a dummy item URI is returned and observers are notified.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Log.d(TAG, "insert called with URI: $uri")
        Log.d(TAG, "ContentValues: $values")
        return when (uriMatcher.match(uri)) {
            CODE_INTEGER, CODE_STRING, CODE_LONG -> {
                val newItemUri = ContentUris.withAppendedId(uri, 1L) // This is a dummy ID.
                // The child URI is notified, so an observer on the base path sees this only if it
                // was registered with notifyForDescendants set to true.
                context?.contentResolver?.notifyChange(newItemUri, null) // Notify observers
                newItemUri
            }
            else -> {
                Log.e(TAG, "Cannot insert into URI: $uri")
                null
            }
        }.also {
            if (it != null) {
                 Log.d(TAG, "Dummy insert successful, returning URI: $it")
            }
        }
    }

    /**
     * This method is called by the ContentResolver when a client application wants to update existing data.
     * No data is changed; one row is reported as updated for known URIs.
     */
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        Log.d(TAG, "update called with URI: $uri")
        Log.d(TAG, "ContentValues: $values")
        Log.d(TAG, "selection: $selection")
        Log.d(TAG, "selectionArgs: ${selectionArgs?.joinToString()}")

        val rowsUpdated = when (uriMatcher.match(uri)) {
            CODE_INTEGER, CODE_STRING, CODE_LONG -> {
                Log.d(TAG, "Dummy update successful for URI: $uri")
                // One row is reported whatever the selection, even though nothing is stored.
                1
            }
            else -> {
                Log.e(TAG, "Cannot update URI: $uri")
                0
            }
        }
        // If rowsUpdated > 0, notify observers (though nothing really changed of importance)
        if (rowsUpdated > 0) {
            context?.contentResolver?.notifyChange(uri, null)
        }
        return rowsUpdated
    }

    /**
     * This method is called by the ContentResolver when a client application wants to delete data.
     * No data is deleted; one row is reported as deleted for known URIs.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        Log.d(TAG, "delete called with URI: $uri")
        Log.d(TAG, "selection: $selection")
        Log.d(TAG, "selectionArgs: ${selectionArgs?.joinToString()}")

        val rowsDeleted = when (uriMatcher.match(uri)) {
            CODE_INTEGER, CODE_STRING, CODE_LONG -> {
                Log.d(TAG, "Dummy delete successful for URI: $uri")
                1
            }
            else -> {
                Log.e(TAG, "Cannot delete from URI: $uri")
                0
            }
        }
        if (rowsDeleted > 0) {
            context?.contentResolver?.notifyChange(uri, null)
        }
        return rowsDeleted
    }

    /**
     * This method is called by the ContentResolver to get the MIME type of the data
     * at the given URI. This is useful for clients to know how to handle the data.
     */
    override fun getType(uri: Uri): String? {
        Log.d(TAG, "getType called with URI: $uri")
        return when (uriMatcher.match(uri)) {
            // The item subtype fits because each path yields exactly one row, e.g.
            // vnd.android.cursor.item/vnd.com.example.minimalcontentprovider.provider.integer.
            CODE_INTEGER -> "vnd.android.cursor.item/vnd.$AUTHORITY.$PATH_INTEGER"
            CODE_STRING -> "vnd.android.cursor.item/vnd.$AUTHORITY.$PATH_STRING"
            CODE_LONG -> "vnd.android.cursor.item/vnd.$AUTHORITY.$PATH_LONG"
            else -> {
                Log.e(TAG, "Unknown URI for getType: $uri")
                null
            }
        }
    }
}
