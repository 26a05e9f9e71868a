/*
 * Checks SplashActivity's EULA flow. On first start, a dialog shows the bundled EULA asset text
 * with Agree and Disagree buttons. Agreeing stores the accepted asset's name in main_prefs, starts
 * ApkListActivity and finishes. Disagreeing finishes without storing anything or starting
 * anything. Each test builds the activity through setup, so the dialog fragment is already
 * attached when it is looked up.
 */
package eu.dranovo.apktools

import android.content.Context
import android.widget.Button
import android.widget.TextView
import eu.dranovo.apktools.apklist.ApkListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {

    /**
     * The cast fails when no fragment has this tag, and requireDialog throws when the fragment has
     * no dialog, so a test stops here whenever the EULA is not shown.
     */
    private fun eulaDialog(activity: SplashActivity) =
        (activity.supportFragmentManager.findFragmentByTag(EulaChecker::class.java.name) as EulaChecker).requireDialog()

    @Test
    fun firstStartShowsEulaTextAndButtons() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = eulaDialog(activity)
        val expected = app.assets.open("eula_1.0.txt").bufferedReader().readText()
        assertEquals(expected, dialog.findViewById<TextView>(R.id.tv_eula).text.toString())
        assertEquals("Agree", dialog.findViewById<Button>(R.id.but_agree).text)
        assertEquals("Disagree", dialog.findViewById<Button>(R.id.but_disagree).text)
    }

    @Test
    fun agreeStoresAcceptanceAndOpensListThenNextStartSkipsEula() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eulaDialog(activity).findViewById<Button>(R.id.but_agree).performClick()
        assertEquals(ApkListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // The stored value is the name of the accepted EULA asset, the same file the first test
        // reads, rather than a plain flag.
        assertEquals("eula_1.0.txt", app.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getString("bugjaeger_accepted", null))

        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(ApkListActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        // A second start in the same test reads that stored value, goes straight to the list and
        // adds no EULA fragment.
        assertNull(second.supportFragmentManager.findFragmentByTag(EulaChecker::class.java.name))
    }

    @Test
    fun disagreeFinishesWithoutStoring() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        eulaDialog(activity).findViewById<Button>(R.id.but_disagree).performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(app.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getString("bugjaeger_accepted", null))
    }
}
