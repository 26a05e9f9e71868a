/*
 * Tests DexDumpActivity using real dex files built with dexlib2 and packed into an APK zip.
 * dexBytes writes classes that each have one void method, so the class and method counts in the
 * header are known in advance. start passes the APK path to the activity, and each test runs the
 * started services in its wait until the result appears. With one dex the header summary shows at
 * once. With several, a list appears first and tapping an entry summarises that file. Viewing or
 * sharing bytecode writes a smali text file to the cache and sends a content URI for it.
 */
package eu.dranovo.apktools.dexdump

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.tools.smali.dexlib2.AccessFlags
import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.immutable.ImmutableClassDef
import com.android.tools.smali.dexlib2.immutable.ImmutableDexFile
import com.android.tools.smali.dexlib2.immutable.ImmutableMethod
import com.android.tools.smali.dexlib2.immutable.ImmutableMethodImplementation
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction10x
import com.android.tools.smali.dexlib2.writer.io.FileDataStore
import com.android.tools.smali.dexlib2.writer.pool.DexPool
import eu.dranovo.apktools.AppTest
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DexDumpActivityTest : AppTest() {

    /** A real dex file with the given classes, each holding one method that returns. */
    private fun dexBytes(vararg classes: Pair<String, String>): ByteArray {
        // Each pair is a type descriptor and a method name, so "Lb/Two;" to "two" adds one class
        // and one method.
        val defs = classes.map { (type, method) ->
            val impl = ImmutableMethodImplementation(1, listOf(ImmutableInstruction10x(Opcode.RETURN_VOID)), null, null)
            ImmutableClassDef(type, AccessFlags.PUBLIC.value, "Ljava/lang/Object;", null, null, null, null,
                listOf(ImmutableMethod(type, method, null, "V", AccessFlags.PUBLIC.value, null, null, impl)))
        }
        // dexlib2 writes to a file store, so the bytes go through a temporary file and are read
        // back.
        val file = File.createTempFile("classes", ".dex")
        DexPool.writeTo(FileDataStore(file), ImmutableDexFile(Opcodes.getDefault(), defs))
        return file.readBytes()
    }

    private fun start(entries: Map<String, ByteArray>): DexDumpActivity {
        val apk = makeZip(File(tempDir(), "dex.apk"), entries)
        val intent = Intent(app, DexDumpActivity::class.java).putExtra(Constants.KEY_APK_PATH, apk.path)
        return Robolectric.buildActivity(DexDumpActivity::class.java, intent).setup().get()
    }

    /**
     * Returns null while the details view or its text is missing, which happens while loading or
     * while the dex list is shown.
     */
    private fun details(activity: DexDumpActivity) = activity.findViewById<TextView?>(R.id.tvDetails)?.text?.toString()

    @Test
    fun singleDexShowsHeaderSummary() {
        val activity = start(mapOf("classes.dex" to dexBytes("Lcom/example/Hello;" to "greet")))
        idleUntil { runStartedServices(); details(activity) != null }
        val summary = details(activity)!!
        // The summary prints the magic with its newline and NUL escaped, so the Kotlin "\\n" and
        // "\\0" match a backslash followed by a letter or digit.
        assertTrue(summary, summary.startsWith("magic: dex\\n035\\0\n"))
        assertTrue(summary.contains("class_defs_size: 1,"))
        assertTrue(summary.contains("method_ids_size: 1,"))
    }

    @Test
    fun severalDexFilesAreListedAndTappedOneIsSummarised() {
        val activity = start(mapOf(
            "classes.dex" to dexBytes("La/One;" to "one"),
            "classes2.dex" to dexBytes("Lb/Two;" to "two", "Lb/Three;" to "three")))
        // An adapter with two items shows that the file list was chosen over a direct summary.
        idleUntil { runStartedServices(); activity.findViewById<RecyclerView?>(R.id.rvDexList)?.adapter?.itemCount == 2 }
        val rv = activity.findViewById<RecyclerView>(R.id.rvDexList)
        // Without a measure and layout pass the RecyclerView creates no child views, and
        // getChildAt would return null.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 2000)
        val second = rv.getChildAt(1).findViewById<TextView>(R.id.tv_dex_name)
        assertEquals("classes2.dex", second.text.toString())
        second.performClick()
        idleUntil { runStartedServices(); details(activity) != null }
        // The second file has two classes, so its summary reports class_defs_size 2.
        assertTrue(details(activity)!!.contains("class_defs_size: 2,"))
    }

    @Test
    fun viewAndShareBytecode() {
        val activity = start(mapOf("classes.dex" to dexBytes("Lcom/example/Hello;" to "greet")))
        idleUntil { runStartedServices(); details(activity) != null }

        activity.findViewById<Button>(R.id.butViewBytecode).performClick()
        idleUntil { runStartedServices(); shadowOf(activity).peekNextStartedActivity() != null }
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("text/plain", view.type)
        // The content URI path tmp_dex refers to the tmpDex folder in the cache, where the dump
        // file is read below.
        assertEquals("content://eu.dranovo.apktools.SharedFileProvider/tmp_dex/classes.dex.txt", view.data.toString())
        val dump = File(activity.cacheDir, "tmpDex/classes.dex.txt").readText()
        assertTrue(dump, dump.contains(".class public Lcom/example/Hello;") && dump.contains(".method public greet()V"))

        activity.findViewById<Button>(R.id.butShareBytecode).performClick()
        idleUntil { runStartedServices(); shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an inner intent whose EXTRA_STREAM is the same dump URI used for
        // viewing.
        assertEquals("content://eu.dranovo.apktools.SharedFileProvider/tmp_dex/classes.dex.txt",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }
}
