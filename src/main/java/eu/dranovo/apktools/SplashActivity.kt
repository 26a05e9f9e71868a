/*
 * Start screen that forwards to ApkListActivity if an earlier EULA acceptance is stored in private
 * preferences. Otherwise it shows the EulaChecker dialog and waits. On accept it stores the
 * acceptance and opens the list, and on decline it finishes.
 */
package eu.dranovo.apktools

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import eu.dranovo.apktools.apklist.ApkListActivity

class SplashActivity : AppCompatActivity(), EulaChecker.OnEulaCheckedListener {

    companion object {
        private val MAIN_PREFS: String = "main_prefs"
        private val EULA_ACCEPTED_KEY: String = "bugjaeger_accepted"
        private val EULA_VERSION_KEY: String = "bugjaeger_version"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        initView()
        startMainIfEulaConfirmed()
    }

    private fun initView() {
        val res = resources
        // The !! throws if the theme gives this activity no action bar.
        supportActionBar!!.setBackgroundDrawable(res?.getDrawable(R.color.bgGreen, null))

        val textTypeface = Typeface.createFromAsset(assets, "fonts/Orbitron-Regular.ttf")
        findViewById<TextView>(R.id.tvLoading).setTypeface(textTypeface)
    }

    private fun startMainIfEulaConfirmed() {
        // Starts empty, so a preferences failure or a missing key counts as not accepted.
        var accepted: String? = ""
        try {
            accepted = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE).getString(EULA_ACCEPTED_KEY, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Acceptance holds only when the stored value equals EulaChecker.LICENSE_FILE_NAME; any
        // other value shows the dialog again.
        if (accepted == EulaChecker.LICENSE_FILE_NAME) {
            startActivity(Intent(applicationContext, ApkListActivity::class.java))
            finish()
        } else {
            val dlg = EulaChecker.create()
            if (!dlg.isAdded && !dlg.isVisible) {
                dlg.show(supportFragmentManager)
            }
        }
    }

    override fun onAccept() {
        val editor = getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE).edit()
        // The stored value is the one startMainIfEulaConfirmed compares against; apply writes it
        // in the background.
        editor.putString(EULA_ACCEPTED_KEY, EulaChecker.LICENSE_FILE_NAME).apply()

        val intent = Intent(applicationContext, ApkListActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // start main activity
        startActivity(intent)
        // Finishing removes the splash from the back stack, so back from the list does not return
        // here.
        finish()
    }

    override fun onDecline() {
        finish()
    }
}
