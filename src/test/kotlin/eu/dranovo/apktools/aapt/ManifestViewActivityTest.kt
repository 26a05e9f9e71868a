/*
 * Checks the manifest viewer end to end. It decodes the binary AndroidManifest.xml in the resource
 * package built for the app, then installs a package from that file. Next it starts
 * ManifestViewActivity for that package and compares the shown text with the app's own prepared
 * manifest, cut to half. Finally it shares the manifest and checks the chooser's FileProvider URI
 * and the file written to the cache.
 */
package eu.dranovo.apktools.aapt

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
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
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class ManifestViewActivityTest : AppTest() {

    @Test
    fun showsHalfOfDecodedManifestAndSharesIt() {
        // The resource APK that aapt linked for this app holds a real binary AndroidManifest.xml.
        val apk = File(tempDir(), "app.apk").also { File("target/resources.ap_").copyTo(it, true) }
        val full = Aapt().getManifest(apk.path)
        // The decoded XML puts each attribute on its own line, indented with tabs one level deeper
        // than its element.
        assertTrue(full, full.startsWith("<manifest\n"))
        assertTrue(full.contains("\n\tpackage=\"eu.dranovo.apktools\""))
        assertTrue(full.contains("\n\t\t<activity\n\t\t\tandroid:name=\".SplashActivity\""))

        val pi = installApp("eu.dranovo.apktools.demo", "Demo", apk)
        val intent = Intent(app, ManifestViewActivity::class.java).putExtra(Constants.KEY_PACKAGE, pi)
        val activity = Robolectric.buildActivity(ManifestViewActivity::class.java, intent).setup().get()
        val tv = activity.findViewById<TextView>(R.id.tvManifest)
        // The text is filled in from a started service, so pending services are run on every round
        // until the view has text.
        idleUntil { runStartedServices(); tv.text.isNotEmpty() }
        val shown = tv.text.toString()
        assertTrue(shown.endsWith("\n..."))
        val fullShown = BinaryApkItemsService().prepareManifest(apk.path).toString()
        // Half the characters are dropped, rounded: for 1001 characters, Math.round(500.5) is 501,
        // which leaves 500 characters followed by a line of three dots.
        assertEquals(fullShown.dropLast(Math.round(fullShown.length * 0.5).toInt()) + "\n...", shown)

        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_share))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // The cache path segment maps to the activity's cacheDir, which is where the next check
        // reads the shared file.
        assertEquals("content://eu.dranovo.apktools.SharedFileProvider/cache/AndroidManifest.xml", uri.toString())
        assertEquals(activity.getShareText(), File(activity.cacheDir, "AndroidManifest.xml").readText())
    }
}
