/*
 * Tests the screen that lists a package's exported activities, services, receivers and providers
 * and starts them with stored launch parameters. installComponents registers a fake package that
 * has one exported and one hidden component of each kind. start opens the screen for a package
 * name and keeps its controller, so a later test can destroy it and open a fresh one. The tests
 * check which components are listed, that a launch carries typed extras and saves its parameters
 * again, that the parameter editor parses flags and resets when its key changes, and that provider
 * operations run against MinimalContentProvider.
 */
package eu.dranovo.apktools.components

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo as PmActivityInfo
import android.content.pm.ProviderInfo as PmProviderInfo
import android.content.pm.ServiceInfo as PmServiceInfo
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import eu.dranovo.apktools.AppTest
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchExportedComponentsActivityTest : AppTest() {
    private val pkg = "com.example.comp"
    /**
     * Set by start, and used to pause, stop and destroy the first activity before the provider
     * test opens it again.
     */
    private var controller: org.robolectric.android.controller.ActivityController<*>? = null

    private fun installComponents() {
        installApp(pkg, "Comp", makeZip(File(tempDir(), "comp.apk"), mapOf("a" to ByteArray(1)))) {
            // Local helper that gives a component the package name, a name qualified by the
            // package, its exported flag, and the applicationInfo of the package being installed.
            fun <T : android.content.pm.ComponentInfo> T.of(name: String, isExported: Boolean) = apply {
                packageName = pkg; this.name = "$pkg.$name"; exported = isExported; applicationInfo = this@installApp.applicationInfo
            }
            activities = arrayOf(PmActivityInfo().of("MainActivity", true), PmActivityInfo().of("HiddenActivity", false))
            services = arrayOf(PmServiceInfo().of("WorkService", true), PmServiceInfo().of("HiddenService", false))
            receivers = arrayOf(PmActivityInfo().of("PingReceiver", true))
            providers = arrayOf(PmProviderInfo().of("DataProvider", true).apply { authority = "$pkg.data" },
                PmProviderInfo().of("HiddenProvider", false).apply { authority = "$pkg.hidden" })
        }
    }

    private fun start(packageName: String): Activity {
        val intent = Intent(app, LaunchExportedComponentsActivity::class.java).putExtra(Intent.EXTRA_PACKAGE_NAME, packageName)
        return Robolectric.buildActivity(LaunchExportedComponentsActivity::class.java, intent).setup().also { controller = it }.get()
    }

    /**
     * True while any Compose node carries progress-bar semantics, so a false value means the
     * loading indicator has gone.
     */
    private fun spinning(activity: Activity) =
        nodes(activity).any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }

    @Test
    fun listsOnlyExportedComponentsAndStopsSpinning() {
        installComponents()
        val activity = start(pkg)
        idleUntil { composeTexts(activity).contains("MainActivity") && !spinning(activity) }
        val texts = composeTexts(activity)
        assertTrue(texts.containsAll(listOf(pkg, "MainActivity", "WorkService", "PingReceiver", "DataProvider")))
        // Components not exported, all named with a Hidden prefix, must not appear.
        assertFalse(texts.any { it.startsWith("Hidden") })
    }

    @Test
    fun launchesWithTypedExtrasAndKeepsParameters() {
        installComponents()
        val activity = start(pkg)
        idleUntil { composeTexts(activity).contains("MainActivity") }
        // Parameter keys take the form "<kind>:<package>/<class>", and this one has to match the
        // key the screen builds for MainActivity, or the saved parameters would not load.
        val key = "activity:$pkg/$pkg.MainActivity"
        kotlinx.coroutines.runBlocking {
            saveLaunchParams(app, key, IntentLaunchParams(key, "com.example.OPEN", "app://item/7", extras = listOf(
                ExtraEntry("count", "42", ExtraType.INTEGER), ExtraEntry("names", "a, b", ExtraType.STRING_ARRAY),
                ExtraEntry("flag", "true", ExtraType.BOOLEAN), ExtraEntry("ids", "1, x, 3", ExtraType.INTEGER_ARRAY))))
        }
        click(activity, "MainActivity")
        idleUntil { composeTexts(activity).containsAll(listOf("Launch MainActivity", "com.example.OPEN", "app://item/7")) }
        // Clearing the stored parameters before Launch means the load below can only find the
        // action again if launching writes the parameters back.
        app.getSharedPreferences("components_launch_params_prefs", 0).edit().clear().commit()
        click(activity, "Launch")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("$pkg.MainActivity", started.component!!.className)
        assertEquals("com.example.OPEN", started.action)
        assertEquals("app://item/7", started.dataString)
        // The INTEGER extra "42" arrives as an int, and the STRING_ARRAY "a, b" is split on commas
        // and trimmed to ["a", "b"].
        assertEquals(42, started.getIntExtra("count", 0))
        assertArrayEquals(arrayOf("a", "b"), started.getStringArrayExtra("names"))
        assertTrue(started.getBooleanExtra("flag", false))
        // Entries that do not parse are dropped, so "1, x, 3" becomes [1, 3] rather than failing
        // the launch.
        assertArrayEquals(intArrayOf(1, 3), started.getIntArrayExtra("ids"))

        // Saving happens asynchronously, so this waits until the stored action returns.
        idleUntil { kotlinx.coroutines.runBlocking { loadLaunchParams(app, key) }?.action == "com.example.OPEN" }

        click(activity, "WorkService")
        idleUntil { composeTexts(activity).contains("Launch WorkService") }
        click(activity, "Launch")
        assertEquals("$pkg.WorkService", shadowOf(activity).nextStartedService.component!!.className)

        click(activity, "PingReceiver")
        idleUntil { composeTexts(activity).contains("Launch PingReceiver") }
        click(activity, "Launch")
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == "$pkg.PingReceiver" })
    }

    @Test
    fun editorReadsHexFlagsAndFollowsAnotherComponent() {
        // A bare ComponentActivity hosts the editor on its own, and every parameter set it reports
        // is collected in reported.
        val activity = Robolectric.buildActivity(androidx.activity.ComponentActivity::class.java).setup().get()
        val key = androidx.compose.runtime.mutableStateOf("a")
        val reported = ArrayList<IntentLaunchParams>()
        activity.setContent {
            LaunchParameterEditor(key.value, IntentLaunchParams(key.value, action = "open.${key.value}"),
                { reported.add(it) }, pkg, "$pkg.${key.value}")
        }
        idleUntil { reported.isNotEmpty() }
        // The hex entry 0x10000000 equals FLAG_ACTIVITY_NEW_TASK, and the decimal 1 is kept,
        // giving [NEW_TASK, 1].
        type(activity, "Flags (comma separated)", "0x10000000, 1")
        idleUntil { reported.last().flags == listOf(Intent.FLAG_ACTIVITY_NEW_TASK, 1) }

        key.value = "b"
        idleUntil { reported.last().componentKey == "b" }
        // After the key changes, the editor reports the new initial parameters ("open.b", no
        // flags), and the flags typed under key "a" are not carried over.
        assertEquals(IntentLaunchParams("b", action = "open.b"), reported.last())
    }

    /**
     * Opens an operation from the provider dialog, waits for a result containing the expected
     * text, then dismisses it with OK.
     */
    private fun run(activity: Activity, operation: ProviderOperation, expected: String) {
        click(activity, operation.name)
        idleUntil { composeTexts(activity).any { it.contains(expected) } }
        click(activity, "OK")
    }

    @Test
    fun providerDialogRunsEveryOperationAndKeepsParameters() {
        val authority = MinimalContentProvider.AUTHORITY
        // The provider key follows the same "<kind>:<package>/<class>" form, here for this app's
        // own MinimalContentProvider.
        val key = "provider:${app.packageName}/${MinimalContentProvider::class.java.name}"
        kotlinx.coroutines.runBlocking {
            saveCpQueryParams(app, ContentProviderQueryParams(key, "content://$authority/integer"))
            saveCpContentValues(app, key, listOf(ContentValueEntry("value", "7", CPValueType.INTEGER)))
        }
        val activity = start(app.packageName)
        idleUntil { composeTexts(activity).contains("MinimalContentProvider") }
        click(activity, "MinimalContentProvider")
        idleUntil { composeTexts(activity).contains("content://$authority/integer") }
        // The query result lists the row count, the column name, a dashed line, then each value.
        run(activity, ProviderOperation.QUERY, "Result Count: 1\nvalue\n-----\n42")
        // The operation menu is a popup that Robolectric cannot settle, so the other operations run
        // through the same functions that the dialog's buttons call.
        val uri = "content://$authority/integer"
        val values = listOf(ContentValueEntry("value", "7", CPValueType.INTEGER))
        kotlinx.coroutines.runBlocking {
            assertTrue(onInsert(app, uri, values).endsWith("Insert successful. New URI: $uri/1"))
            assertTrue(onUpdate(app, uri, values, "", "").endsWith("Update executed. Rows affected: 1"))
            assertTrue(onDelete(app, uri, "", "").endsWith("Delete executed. Rows affected: 1"))
            assertTrue(onGetType(app, uri).endsWith("MIME type: vnd.android.cursor.item/vnd.$authority.integer"))
        }

        // Saves a URI with an unknown path and reopens the screen, which checks that the dialog
        // loads the stored URI again and reports a null cursor for it.
        kotlinx.coroutines.runBlocking { saveCpQueryParams(app, ContentProviderQueryParams(key, "content://$authority/unknown")) }
        controller!!.pause().stop().destroy()
        val again = start(app.packageName)
        idleUntil { composeTexts(again).contains("MinimalContentProvider") }
        click(again, "MinimalContentProvider")
        idleUntil { composeTexts(again).contains("content://$authority/unknown") }
        run(again, ProviderOperation.QUERY, "Query returned null cursor.")
    }
}
