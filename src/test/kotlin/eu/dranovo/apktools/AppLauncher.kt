/*
 * Launches SplashActivity through its full lifecycle under Robolectric and prints the activity
 * title and every non-blank text. The texts come from the activity window and, when present, the
 * EULA dialog window. It then draws the topmost of those windows to a PNG file, and any failure
 * while drawing only prints a note.
 */
package eu.dranovo.apktools

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its launcher does (SplashActivity) under Robolectric, prints the texts on
 * screen and, where Robolectric's native graphics run, writes target/splash.png.
 * Run with: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The dialog is found through the fragment tagged with EulaChecker's class name, and it is
        // null when no such fragment was added.
        val dialog = (activity.supportFragmentManager.findFragmentByTag(EulaChecker::class.java.name) as EulaChecker?)?.dialog
        val screens = listOfNotNull(activity.window.decorView, dialog?.window?.decorView)
        println("== ${activity.title}")
        screens.flatMap { textsOf(it) }.filter { it.isNotBlank() }.forEach { println(it) }
        try {
            // The last screen is the dialog window when one exists, otherwise the activity window.
            val view: View = screens.last()
            // Sizes are raised to at least 1 because createBitmap rejects zero, which a view that
            // was never laid out can report.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/splash.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screen written to target/splash.png")
        } catch (e: Throwable) {
            println("== no screenshot: $e")
        }
    }
}
