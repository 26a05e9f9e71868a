/*
 * Checks that the APK details report is cut off for unpaid users and shown in full for paid ones.
 * start installs a package whose APK holds a dex file and a Flutter native library, then opens
 * ApkDetailsActivity with that PackageInfo. The report is built by work the test runs through
 * runStartedServices inside the wait, and it is read from the tvDetails view. fullReport builds
 * the opening lines that both versions share, using the real file size. The unpaid test also
 * checks that the show-all button opens CheckoutActivity.
 */
package eu.dranovo.apktools.details

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingStandIn
import com.android.billingclient.api.Purchase
import eu.dranovo.apktools.AppTest
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import eu.dranovo.apktools.billing.CheckoutActivity
import eu.dranovo.apktools.bytesToHumanReadable
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkDetailsActivityTest : AppTest() {

    /**
     * Writes the APK again on every call, so fullReport measures the same file the activity reads.
     */
    private fun start(): ApkDetailsActivity {
        val apk = makeZip(File(tempDir(), "flutter.apk"), mapOf(
            "classes.dex" to ByteArray(100), "lib/arm64-v8a/libflutter.so" to ByteArray(300)))
        val pi = installApp("com.example.flutter", "Flutter Demo", apk)
        val intent = Intent(app, ApkDetailsActivity::class.java).putExtra(Constants.KEY_PACKAGE, pi)
        return Robolectric.buildActivity(ApkDetailsActivity::class.java, intent).setup().get()
    }

    private fun details(activity: ApkDetailsActivity) = activity.findViewById<TextView>(R.id.tvDetails).text.toString()

    private fun fullReport(): String {
        val apk = File(tempDir(), "flutter.apk")
        // The size comes from the zip file's actual length, which includes zip headers, not just
        // the 400 bytes of entries.
        return "Package name\ncom.example.flutter\n\nApk file\nflutter.apk (${bytesToHumanReadable(apk.length())})"
    }

    @Test
    fun unpaidUserSeesCutReportAndShowAllOpensCheckout() {
        val activity = start()
        // Started services are run on each check, because the report appears only once that work
        // has finished.
        idleUntil { runStartedServices(); details(activity).isNotEmpty() }
        val text = details(activity)
        assertTrue(text, text.startsWith(fullReport()))
        // A cut report ends with a line holding "...", and the Flutter technology entry is one of
        // the parts left out.
        assertTrue(text.endsWith("\n..."))
        assertFalse(text.contains("Flutter\n"))
        val showAll = activity.findViewById<Button>(R.id.butShowAll)
        assertEquals(View.VISIBLE, showAll.visibility)
        showAll.performClick()
        assertEquals(CheckoutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun paidUserSeesWholeReport() {
        BillingStandIn.addPurchase(BillingClient.ProductType.SUBS, Purchase(listOf("yearly_sub"), "t"))
        val activity = start()
        // Waits for the premium state as well, since a report built before the purchase is known
        // would still be cut.
        idleUntil { runStartedServices(); activity.purchasedPremium && !details(activity).endsWith("...") && details(activity).isNotEmpty() }
        val text = details(activity)
        assertTrue(text, text.startsWith(fullReport() + "\n\nversionCode\n0\n\nversionName\n1.2.3"))
        assertTrue(text.contains("Technologies & Frameworks\nFlutter\n"))
        // The button is hidden with INVISIBLE, not GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById<Button>(R.id.butShowAll).visibility)
    }
}
