/*
 * Serves as the media content provider in tests. Inserts keep their values in memory under
 * numbered row URIs, and writes through openFile land in flat files under the cache folder, where
 * a test reads them back with bytesOf.
 */
package eu.dranovo.apktools

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** A media provider for tests: each inserted row gets a file that the app writes through openFile. */
class TestMediaStore : ContentProvider() {
    val rows = LinkedHashMap<Uri, ContentValues>()
    /**
     * The row URI's path, with slashes turned into underscores, becomes a single file name under
     * cacheDir/media.
     */
    private fun fileOf(uri: Uri) = File(context!!.cacheDir, "media/" + uri.path!!.replace('/', '_'))
    fun bytesOf(uri: Uri): ByteArray = fileOf(uri).readBytes()

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids come from the total row count, so they run 1, 2, 3 across all tables together, and
        // since rows are never removed, no id repeats.
        val row = ContentUris.withAppendedId(uri, rows.size + 1L)
        rows[row] = ContentValues(values)
        return row
    }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        // When the URI has no row, nothing changes, but the method still returns 1.
        rows[uri]?.putAll(values); return 1
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
