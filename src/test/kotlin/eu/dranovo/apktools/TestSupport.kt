/*
 * Base class for the Robolectric tests. Before each test it resets BillingStandIn, FileProvider's
 * path cache, frame timing, WorkManager and Compose's main dispatcher. It then offers helpers that
 * drive the main looper, run started IntentServices, build ZIP files, install packages, and read
 * and operate View and Compose screens. The Compose helpers gather every Compose root in the
 * activity window and in other windows, lay them out by hand and walk their semantics trees, so
 * click and type find nodes by their visible text.
 */
package eu.dranovo.apktools

import android.app.Activity
import android.app.IntentService
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.billingclient.api.BillingStandIn
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Common set-up: a synchronous WorkManager and an empty billing stand-in. */
abstract class AppTest {
    /**
     * This is read on every access, so each test gets the application that Robolectric set up for
     * it.
     */
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpApp() {
        BillingStandIn.reset()
        // FileProvider keeps the paths of its first use; each test has a data folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Frames take time, so an animation (a text cursor, a spinner) cannot fill an idle pass.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // A SynchronousExecutor runs enqueued work at once on the calling thread, so the work
        // finishes inside the call that scheduled it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        reviveComposeDispatcher()
    }

    /**
     * Robolectric empties the main looper between tests. Compose's main dispatcher keeps a flag for each
     * callback it posted, so a callback dropped that way would stall every later composition in this JVM;
     * it is posted again here.
     */
    private fun reviveComposeDispatcher() {
        // The same callback object is cast to both Runnable and FrameCallback below, so one
        // reflected field serves both re-posts.
        val callback = composeDispatcher.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(composeDispatcher)
        // Only a dispatch still flagged as scheduled is posted again, which matches the flag to an
        // actually pending callback.
        if (scheduled("scheduledTrampolineDispatch")) android.os.Handler(Looper.getMainLooper()).post(callback as Runnable)
        if (scheduled("scheduledFrameDispatch")) composeDispatcher.choreographer.postFrameCallback(callback as android.view.Choreographer.FrameCallback)
    }

    /**
     * AndroidUiDispatcher.Main is a coroutine context, and its ContinuationInterceptor element is
     * the dispatcher whose private fields are read here.
     */
    private val composeDispatcher get() = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher

    /**
     * This reads a private boolean by reflection and throws if the field does not exist.
     */
    private fun scheduled(name: String) =
        AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(composeDispatcher)

    /** Runs the main looper until [done] holds, letting IO coroutines finish in between. */
    fun idleUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
        // The deadline uses the wall clock rather than the looper's clock, because IO coroutines
        // run on real threads.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idleMain()
            // done is checked only after an idle pass, so even a condition that already holds
            // costs one pass, and the condition always gets one last check before a timeout.
            if (done()) return
            // check throws IllegalStateException once the deadline has passed and done is still
            // false; with the default 8000 ms, that means about 8000 / (20 + pass time) rounds.
            check(System.currentTimeMillis() < end) { "condition not reached in time" }
            // The real sleep gives background threads time to post their results onto the main
            // looper.
            Thread.sleep(20)
        }
    }

    /** Runs what is due on the main looper and lets its clock move on by a few frames. */
    fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the IntentServices that the app started, as the system would, until none is left. */
    fun runStartedServices(): List<Intent> {
        val handled = ArrayList<Intent>()
        val shadowApp = shadowOf(app)
        while (true) {
            // nextStartedService removes the intent it returns, so the loop also handles services
            // started by the ones it runs, and it ends when the queue is empty.
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className)
            // Started services that are not IntentServices are only recorded, not run.
            if (IntentService::class.java.isAssignableFrom(cls)) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildIntentService(cls as Class<IntentService>, intent).create().handleIntent()
            }
            handled.add(intent)
            // A full idle after each service lets the main-thread work it posted run, and that
            // work may start more services.
            shadowOf(Looper.getMainLooper()).idle()
        }
        return handled
    }

    /**
     * This writes one entry per map item, in the map's iteration order, overwriting any existing
     * file.
     */
    fun makeZip(file: File, entries: Map<String, ByteArray>): File {
        file.parentFile?.mkdirs()
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
            }
        }
        return file
    }

    /** Installs a package through Robolectric's package manager with the given APK files. */
    fun installApp(pkg: String, label: String, base: File, splits: List<File> = emptyList(),
                   configure: PackageInfo.() -> Unit = {}): PackageInfo {
        val info = PackageInfo().apply {
            packageName = pkg
            versionName = "1.2.3"
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                sourceDir = base.absolutePath
                publicSourceDir = base.absolutePath
                // Without splits, splitSourceDirs keeps its default value.
                if (splits.isNotEmpty()) splitSourceDirs = splits.map { it.absolutePath }.toTypedArray()
                nonLocalizedLabel = label
                processName = pkg
            }
            // configure runs last, so it can override any field set above.
            configure()
        }
        shadowOf(app.packageManager).installPackage(info)
        // The result is what the package manager reports for pkg, the same view of the package
        // that app code gets.
        return app.packageManager.getPackageInfo(pkg, 0)
    }

    /**
     * This folder sits in the app's data folder next to cache, so it is not inside cacheDir.
     */
    fun tempDir(): File = File(app.cacheDir.parentFile, "test-input").apply { mkdirs() }

    /**
     * Texts are collected depth first, and Buttons count too because they are TextViews; Compose
     * content yields nothing here.
     */
    fun textsOf(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
        else -> emptyList()
    }

    // Compose screens are read and driven through their semantics tree, in the activity's window
    // and in every other window (dialogs).
    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * This reads every window's root view from WindowManagerGlobal by reflection, and any failure
     * gives an empty list, which leaves only the activity window.
     */
    private fun rootViews(): List<View> = try {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>)
    } catch (e: Exception) { emptyList() }

    @OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(activity: Activity): List<SemanticsNode> =
        (composeRoots(activity.window.decorView) + rootViews().flatMap { composeRoots(it) }).distinct()
            .onEach { it.measureAndLayoutForTest() } // no frame is drawn here, so layout is driven by hand
            .flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    /**
     * Depth first, with each parent before its children.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /**
     * Both display texts and the current content of editable fields are returned, in tree order.
     */
    fun composeTexts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        (node.config.getOrNull(SemanticsProperties.Text)?.map(AnnotatedString::text) ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun click(activity: Activity, text: String) {
        // first throws NoSuchElementException when no clickable node has exactly this text, and
        // the test fails there.
        nodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }.config[SemanticsActions.OnClick].action!!.invoke()
        // A full idle runs everything the click posted, with no time limit.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types into the text field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) {
        // The field is matched by a node that has a SetText action and a Text value equal to
        // label.
        nodes(activity).first { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true
        }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        // A timed idle lets the recomposition that follows the new text run, and it moves the
        // clock 50 ms.
        idleMain()
    }
}
