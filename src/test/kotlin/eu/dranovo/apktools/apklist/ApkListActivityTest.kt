/*
 * Drives the installed-apps list with two packages, one of them with a split APK. It covers rows
 * and search, the per-row popup actions (launch, share, export, icon) and premium gating through
 * the checkout screen. It also covers the action counter behind ads and what a purchase does to
 * shown ads. Each test waits until both packages are loaded and adapted. Rows are read after
 * laying out the RecyclerView by hand, because no frame is drawn. TestMediaStore is registered
 * under the MediaStore authority, so exported files can be inspected.
 */
package eu.dranovo.apktools.apklist

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuItemImpl
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.nativead.NativeAd
import eu.dranovo.apktools.AppTest
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import eu.dranovo.apktools.TestMediaStore
import eu.dranovo.apktools.bytesToHumanReadable
import eu.dranovo.apktools.billing.CheckoutActivity
import eu.dranovo.apktools.details.ApkDetailsActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ApkListActivityTest : AppTest() {
    private lateinit var media: TestMediaStore
    private lateinit var base: File

    @Before
    fun install() {
        // Registering under MediaStore's authority routes the app's media inserts and file writes
        // to this provider.
        media = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        // The zero-filled entry only gives the base APK some size, and only its length is compared
        // below.
        base = makeZip(File(tempDir(), "alpha.apk"), mapOf("classes.dex" to ByteArray(2048)))
        val split = makeZip(File(tempDir(), "split_config.apk"), mapOf("lib/x86/libx.so" to ByteArray(10)))
        installApp("com.example.alpha", "Alpha Notes", base, listOf(split))
        // Beta has no split, so it takes the single-file paths.
        installApp("org.sample.beta", "Beta Player", makeZip(File(tempDir(), "beta.apk"), mapOf("a" to ByteArray(1))))
    }

    private fun start(): ApkListActivity {
        val activity = Robolectric.buildActivity(ApkListActivity::class.java).setup().get()
        // The wait covers both the loaded list and the adapter, so rows exist before the tests
        // read them.
        idleUntil { activity.unfilteredListItems.size >= 2 && activity.adapter.itemCount >= 2 }
        return activity
    }

    private fun rows(activity: ApkListActivity): List<List<String>> {
        val rv = activity.findViewById<RecyclerView>(R.id.rvApkList)
        // With zero measure specs and a fixed 1080 by 4000 layout, the RecyclerView binds rows for
        // both apps and an ad.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { i ->
            val v = rv.getChildAt(i)
            // Each row gives name, package and size, in that order, so index 1 is the package
            // name.
            listOf(R.id.tvName, R.id.tvPackage, R.id.tvSize).map { v.findViewById<TextView>(it).text.toString() }
        }
    }

    private fun rowMenu(activity: ApkListActivity, packageName: String, itemId: Int) {
        val rv = activity.findViewById<RecyclerView>(R.id.rvApkList)
        // This is called for its layout pass, so the row views exist before they are searched.
        rows(activity)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvPackage).text == packageName }
        row.findViewById<android.view.View>(R.id.but3dot).performClick()
        // The popup's content is either the ListView itself or a wrapper whose first child is that
        // ListView.
        val list = shadowOf(app).latestPopupWindow.contentView.let {
            it as? ListView ?: (it as android.view.ViewGroup).getChildAt(0) as ListView
        }
        // Menu entries are found by item id rather than by position, so their order does not
        // matter.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItemImpl).itemId == itemId }
        // A null view is passed, and the click goes through the list's item click listener.
        list.performItemClick(null, position, 0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsAppsAndSearchNarrowsByLabelOrPackage() {
        val activity = start()
        val alpha = rows(activity).first { it[1] == "com.example.alpha" }
        // The size column shows the base APK's length only, formatted by bytesToHumanReadable.
        assertEquals(listOf("Alpha Notes", "com.example.alpha", bytesToHumanReadable(base.length())), alpha)

        activity.searchView.setQuery("beta", false)
        assertEquals(listOf("org.sample.beta"), rows(activity).map { it[1] })
        // Matching ignores case, since EXAMPLE still finds com.example.alpha, and an empty query
        // brings back all rows.
        activity.searchView.setQuery("EXAMPLE", false)
        assertEquals(listOf("com.example.alpha"), rows(activity).map { it[1] })
        activity.searchView.setQuery("", false)
        assertTrue(rows(activity).map { it[1] }.containsAll(listOf("com.example.alpha", "org.sample.beta")))

        activity.searchView.setQuery("alpha", false)
        assertEquals(1, rows(activity).size)
        // A long click turns on selection mode, and the plain click after it still opens details
        // for that row.
        activity.findViewById<RecyclerView>(R.id.rvApkList).getChildAt(0).performLongClick()
        assertTrue(activity.adapter.selectionModeEnabled)
        activity.findViewById<RecyclerView>(R.id.rvApkList).getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ApkDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("com.example.alpha", next.getParcelableExtra<android.content.pm.PackageInfo>(Constants.KEY_PACKAGE)!!.packageName)
    }

    @Test
    fun launchAppStartsLauncherActivityOrToastsWithoutOne() {
        val main = ComponentName("com.example.alpha", "com.example.alpha.MainActivity")
        // Only alpha gets a launcher activity, so beta takes the toast path.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main.packageName),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = main.packageName; name = main.className } })
        val activity = start()

        rowMenu(activity, "com.example.alpha", R.id.action_launch_app)
        assertEquals(main, shadowOf(activity).nextStartedActivity.component)

        rowMenu(activity, "org.sample.beta", R.id.action_launch_app)
        assertEquals(activity.getString(R.string.err_cannot_start_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareCopiesApkIntoCacheAndOffersFileProviderUri() {
        val activity = start()
        rowMenu(activity, "com.example.alpha", R.id.action_share)
        runStartedServices()
        // The copy happens in a started service, and the chooser only starts after that.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The apk path segment maps to cacheDir/apk, and the copy there is checked by length
        // below.
        assertEquals("content://eu.dranovo.apktools.SharedFileProvider/apk/alpha.apk", stream.toString())
        assertEquals(base.length(), File(activity.cacheDir, "apk/alpha.apk").length())
    }

    @Test
    fun premiumActionsOpenCheckoutForUnpaidUser() {
        val activity = start()
        // Each of these items must open checkout for an unpaid user; nextStartedActivity removes
        // the start, so the next round waits for a new one.
        for (item in listOf(R.id.action_download_apk, R.id.action_save_icon, R.id.action_dalvik_bytecode)) {
            rowMenu(activity, "com.example.alpha", item)
            idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
            assertEquals(CheckoutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun paidUserExportsBaseAndSplitApksAndSavesIcon() {
        // A lifetime in-app purchase in BillingStandIn makes this user a paid user.
        BillingStandIn.addPurchase(BillingClient.ProductType.INAPP, Purchase(listOf("lifetime"), "token"))
        val activity = start()
        // The purchase lookup runs off the main thread, so the test waits for the flag.
        idleUntil { activity.purchasedPremium }

        rowMenu(activity, "com.example.alpha", R.id.action_download_apk)
        // One media row per APK file: the base first, then the split.
        idleUntil { media.rows.size == 2 }
        val names = media.rows.values.map { it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }
        // Each name starts with the label (spaces turned into underscores), then the file name
        // without extension; the rest of the name is not checked.
        assertTrue(names.toString(), names[0].startsWith("Alpha_Notes_alpha_") && names[1].startsWith("Alpha_Notes_split_config_"))
        assertEquals(base.length().toInt(), media.bytesOf(media.rows.keys.first()).size)

        rowMenu(activity, "com.example.alpha", R.id.action_save_icon)
        // The icon counts as written only once its IS_PENDING value is back to 0, which arrives
        // through update.
        idleUntil { media.rows.size == 3 && media.rows.values.last().getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0 }
        val icon = media.rows.entries.last()
        assertEquals("com.example.alpha.png", icon.value.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertTrue(media.bytesOf(icon.key).size.toString(), media.bytesOf(icon.key).isNotEmpty())
    }

    @Test
    fun actionPastTheSixthResetsTheCount() {
        val activity = start()
        // Six share actions bring the count to the point where ads may be shown.
        repeat(6) { activity.shareListener.onAction(activity.packageManager.getPackageInfo("org.sample.beta", 0)) }
        assertEquals(6, activity.getActionCount())
        assertTrue(activity.canShowAds())
        // The seventh action resets the count to 0 and still opens details.
        activity.onDetails(activity.packageManager.getPackageInfo("org.sample.beta", 0))
        // No interstitial has loaded, so the interrupted action runs at once.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(0, activity.getActionCount())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ApkDetailsActivity::class.java.name, next.component!!.className)
        assertEquals("org.sample.beta", next.getParcelableExtra<android.content.pm.PackageInfo>(Constants.KEY_PACKAGE)!!.packageName)
    }

    @Test
    fun purchaseRemovesShownAdsAndStopsTheAdRefresh() {
        val activity = start()
        // The ad refresh loop runs once the native ad loader is set up.
        val adLoader = ApkListActivity::class.java.getDeclaredField("adLoader").apply { isAccessible = true }
        // adLoader is private, so it is read by reflection, and a non-null value marks the ad
        // refresh as running.
        idleUntil { adLoader.get(activity) != null }
        val ad = object : NativeAd() {
            var destroyed = false
            override fun destroy() { destroyed = true }
        }
        // A native ad is put in front of the data and the adapter is told about it, so the list
        // shows one extra row.
        activity.data.add(0, ad)
        activity.adapter.notifyItemInserted(0)
        val rv = activity.findViewById<RecyclerView>(R.id.rvApkList)
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        assertEquals(activity.unfilteredListItems.size + 1, rv.childCount)
        var notified = false
        activity.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { notified = true }
        })

        // Turning premium on must destroy the ad, report a full data change and leave only app
        // rows.
        activity.updatePurchasedPremium(true)
        idleMain()
        assertTrue(ad.destroyed && notified)
        assertEquals(activity.unfilteredListItems.size, rows(activity).size)
        // Thirty seconds of looper time pass, and afterwards nothing is scheduled, so no ad
        // refresh is left pending.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).nextScheduledTaskTime)
    }
}
