/*
 * Runs the background file workers through WorkManager and checks both the files they write and
 * their output data. info waits for a work request to reach a finished state and then returns its
 * WorkInfo. The first test copies a file, extracts a zip entry and fails on an entry that is not
 * there. The second saves an installed app's base and split APKs through ApkDownloadModel under
 * names made from the app label, checks the numbered name offered when a file already exists, and
 * checks that a label with a slash still saves.
 */
package eu.dranovo.apktools.util

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import eu.dranovo.apktools.AppTest
import eu.dranovo.apktools.apklist.ApkDownloadModel
import eu.dranovo.apktools.apklist.ApkDownloadWorker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkersTest : AppTest() {

    /**
     * Waits until the work is SUCCEEDED, FAILED or CANCELLED, then reads the info once more so the
     * returned state is final.
     */
    private fun info(id: java.util.UUID): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        idleUntil { workManager.getWorkInfoById(id).get()!!.state.isFinished }
        return workManager.getWorkInfoById(id).get()!!
    }

    @Test
    fun copiesFileAndExtractsZipEntry() {
        // 5000 bytes counting 0..255 over and over, so a truncated or shifted copy would not
        // match.
        val source = File(tempDir(), "source.bin").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val target = File(tempDir(), "copy.bin")
        val copy = info(enqueueFileCopyWork(app, source.path, Uri.fromFile(target).toString(), "copy.bin"))
        assertEquals(copy.outputData.toString(), WorkInfo.State.SUCCEEDED, copy.state)
        // KEY_BYTES_COPIED must equal the full source length of 5000.
        assertEquals(5000L, copy.outputData.getLong(FileOperationWorker.KEY_BYTES_COPIED, 0))
        assertTrue(source.readBytes().contentEquals(target.readBytes()))

        val zip = makeZip(File(tempDir(), "in.zip"), mapOf("a.txt" to "alpha".toByteArray(), "dir/b.bin" to ByteArray(3)))
        val entryTarget = File(tempDir(), "a.txt")
        // The entry is named with a leading slash, "/a.txt", yet the zip entry "a.txt" is still
        // found.
        val extract = info(enqueueZipEntryExtractionWork(app, zip.path, "/a.txt", Uri.fromFile(entryTarget).toString(), "a.txt"))
        assertEquals(WorkInfo.State.SUCCEEDED, extract.state)
        assertEquals("alpha", entryTarget.readText())

        val missing = info(enqueueZipEntryExtractionWork(app, zip.path, "nope.txt", Uri.fromFile(File(tempDir(), "n")).toString(), "n"))
        assertEquals(WorkInfo.State.FAILED, missing.state)
        // For a missing entry the error message ends by listing every entry in the zip, in zip
        // order.
        assertTrue(missing.outputData.getString(FileOperationWorker.KEY_ERROR_MESSAGE)!!.endsWith("Available entries: a.txt, dir/b.bin"))
    }

    @Test
    fun savesBaseAndSplitApksUnderUniqueNames() {
        val base = makeZip(File(tempDir(), "base.apk"), mapOf("classes.dex" to ByteArray(10)))
        val split = makeZip(File(tempDir(), "split_config.xx.apk"), mapOf("lib" to ByteArray(4)))
        val pi = installApp("com.example.save", "Saver", base, listOf(split))
        val destination = File(tempDir(), "saved")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val results = ArrayList<WorkInfo>()
        // The callback may receive null, and only non-null WorkInfo updates are kept.
        ApkDownloadModel().startDownload(activity, destination.path, pi) { it?.let(results::add) }
        idleUntil { results.any { it.state.isFinished } }
        val done = results.last()
        assertEquals(WorkInfo.State.SUCCEEDED, done.state)
        // The result message names only the base file, though the split is saved too.
        assertEquals("Saved to Saver_base.apk", done.outputData.getString(ApkDownloadWorker.KEY_RESULT))
        assertTrue(base.readBytes().contentEquals(File(destination, "Saver_base.apk").readBytes()))
        assertTrue(split.readBytes().contentEquals(File(destination, "Saver_split_config.xx.apk").readBytes()))

        // Since Saver_base.apk already exists, the helper adds a numeric suffix before the
        // extension, for example Saver_base_1.apk.
        val second = ApkDownloadWorker.tryGetUniqueFile(destination.path, "Saver_base.apk")
        assertTrue(second.name, Regex("Saver_base_\\d+\\.apk").matches(second.name))

        // A path separator in the label stays inside the destination folder.
        val slashed = installApp("com.example.acdc", "AC/DC", base)
        ApkDownloadModel().startDownload(activity, destination.path, slashed) { it?.let(results::add) }
        // results keeps the updates from both downloads, so two finished entries mean the second
        // download has ended.
        idleUntil { results.count { it.state.isFinished } == 2 }
        assertTrue(base.readBytes().contentEquals(File(destination, "AC_DC_base.apk").readBytes()))
    }
}
