/*
 * Tests the screen that browses an installed app's APK as a folder tree and exports entries from
 * it. Each test installs "com.example.zip" with a base APK and sometimes a split. start keeps the
 * controller so a test can recreate the activity. names lays out the RecyclerView and reads the
 * row titles. A MediaStore provider registered before each test records exported files. The tests
 * cover folder navigation, search, recreation, choosing a split, the checkout redirect for unpaid
 * users, and sharing or saving entries for paid ones.
 */
package eu.dranovo.apktools.ziplist

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import eu.dranovo.apktools.AppTest
import eu.dranovo.apktools.ExtractionService
import eu.dranovo.apktools.R
import eu.dranovo.apktools.TestMediaStore
import eu.dranovo.apktools.billing.CheckoutActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZipFileListActivityTest : AppTest() {
    /**
     * Registered before each test, then read to see which rows and bytes a download stored.
     */
    private lateinit var media: TestMediaStore
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ZipFileListActivity>
    /**
     * Used as the classes.dex content and the split library, so exported bytes can be matched
     * exactly.
     */
    private val dex = "dex-bytes".toByteArray()

    @Before
    fun setUpMedia() {
        media = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }

    private fun baseApk() = makeZip(File(tempDir(), "base.apk"), mapOf(
        "AndroidManifest.xml" to ByteArray(10), "classes.dex" to dex,
        "res/layout/main.xml" to ByteArray(5), "res/drawable/icon.png" to ByteArray(5),
        "META-INF/MANIFEST.MF" to ByteArray(5)))

    private fun start(): ZipFileListActivity {
        val intent = Intent(app, ZipFileListActivity::class.java).putExtra(Intent.EXTRA_PACKAGE_NAME, "com.example.zip")
        controller = Robolectric.buildActivity(ZipFileListActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun names(activity: ZipFileListActivity): List<String> {
        val rv = activity.findViewById<RecyclerView>(R.id.rvZipFileList)
        // Measured and laid out with a 4000-pixel height so that every row gets a child view
        // before the titles are read.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    /**
     * Lays out the list, then returns the first row with the given title, and throws if no visible
     * row has it.
     */
    private fun row(activity: ZipFileListActivity, name: String) = activity.findViewById<RecyclerView>(R.id.rvZipFileList)
        .let { rv -> names(activity); (0 until rv.childCount).map { rv.getChildAt(it) } }
        .first { it.findViewById<TextView>(R.id.tvName).text == name }

    @Test
    fun browsesFoldersGoesUpAndSearches() {
        installApp("com.example.zip", "Zip", baseApk())
        val activity = start()
        idleUntil { activity.data.isNotEmpty() }
        // Folders are listed before files at the root.
        assertEquals(listOf("META-INF", "res", "AndroidManifest.xml", "classes.dex"), names(activity))

        row(activity, "res").performClick()
        // currentDir holds the path inside the APK, with a leading slash.
        idleUntil { activity.currentDir == "/res" && names(activity) == listOf("drawable", "layout") }
        activity.searchView.setQuery("lay", false)
        // Search filters the current folder by substring, and an empty query brings back the full
        // listing.
        assertEquals(listOf("layout"), names(activity))
        activity.searchView.setQuery("", false)
        assertEquals(listOf("drawable", "layout"), names(activity))

        // Recreated in a folder (a rotation), the screen lists that folder again.
        val again = controller.recreate().get()
        idleUntil { names(again) == listOf("drawable", "layout") }
        assertEquals("/res", again.currentDir)
        again.findViewById<android.view.View>(R.id.butDirUp).performClick()
        // Going up from /res returns to the root and its four entries.
        idleUntil { again.currentDir == "/" && names(again).size == 4 }

        again.searchView.setQuery("dex", false)
        assertEquals(listOf("classes.dex"), names(again))
    }

    @Test
    fun splitApksOpenChooserAndChosenSplitIsListed() {
        val split = makeZip(File(tempDir(), "split_config.arm64.apk"), mapOf("lib/arm64-v8a/libx.so" to dex))
        installApp("com.example.zip", "Zip", baseApk(), listOf(split))
        val activity = start()
        // With a split installed, a Compose chooser first lists the base and split APK file names.
        idleUntil { composeTexts(activity).containsAll(listOf("base.apk", "split_config.arm64.apk")) }
        click(activity, "split_config.arm64.apk")
        idleUntil { names(activity) == listOf("lib") }
        // Choosing a split makes apkPath that split's absolute path, so later exports read from
        // it.
        assertEquals(split.absolutePath, activity.apkPath)
    }

    @Test
    fun unpaidShareAndDownloadOpenCheckout() {
        installApp("com.example.zip", "Zip", baseApk())
        val activity = start()
        idleUntil { activity.data.isNotEmpty() }
        // Both the share button and the download button send an unpaid user to CheckoutActivity.
        for (button in listOf(R.id.but3dot, R.id.butDownload)) {
            row(activity, "classes.dex").findViewById<android.view.View>(button).performClick()
            assertEquals(CheckoutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun paidUserSharesAndExportsEntries() {
        BillingStandIn.addPurchase(BillingClient.ProductType.INAPP, Purchase(listOf("lifetime"), "t"))
        installApp("com.example.zip", "Zip", baseApk())
        val activity = start()
        idleUntil { activity.data.isNotEmpty() && activity.purchasedPremium }

        row(activity, "classes.dex").findViewById<android.view.View>(R.id.but3dot).performClick()
        // Sharing starts exactly one service, ExtractionService, and the chooser opens only after
        // that service has been run.
        assertEquals(ExtractionService::class.java.name, runStartedServices().single().component!!.className)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val uri = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals("content://eu.dranovo.apktools.SharedFileProvider/zip_cache/classes.dex", uri.toString())
        // A request without the APK path leaves the service idle, so its end does not exit.
        val idle = Robolectric.buildIntentService(ExtractionService::class.java, Intent(ExtractionService.ACTION_EXTRACT))
            .create().handleIntent().get()
        assertFalse(idle.processing)

        row(activity, "classes.dex").findViewById<android.view.View>(R.id.butDownload).performClick()
        // Saving writes one MediaStore row named after the entry, and the stored bytes must equal
        // the dex content.
        idleUntil { media.rows.size == 1 }
        assertEquals("classes.dex", media.rows.values.single().getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertTrue(dex.contentEquals(media.bytesOf(media.rows.keys.single())))
    }

    @Test
    fun paidUserExportsEntryOfChosenSplit() {
        BillingStandIn.addPurchase(BillingClient.ProductType.INAPP, Purchase(listOf("lifetime"), "t"))
        val split = makeZip(File(tempDir(), "split_config.arm64.apk"), mapOf("libx.so" to dex))
        installApp("com.example.zip", "Zip", baseApk(), listOf(split))
        val activity = start()
        idleUntil { activity.purchasedPremium && composeTexts(activity).contains("split_config.arm64.apk") }
        click(activity, "split_config.arm64.apk")
        // The split's root holds only libx.so, which shows the listing now comes from the split
        // and not the base APK.
        idleUntil { names(activity) == listOf("libx.so") }
        row(activity, "libx.so").findViewById<android.view.View>(R.id.butDownload).performClick()
        idleUntil { media.rows.size == 1 }
        assertTrue(dex.contentEquals(media.bytesOf(media.rows.keys.single())))
    }
}
