/*
 * Shows the decoded AndroidManifest.xml of a package passed in the launching intent. It asks
 * BinaryApkItemsService for a manifest dump through startService and gets the text back through a
 * broadcast receiver that is registered only between onResume and onPause, so results sent while
 * the activity is paused are not received. A BillingManager checks the premium purchase when it
 * connects and on every purchase update, and each check requests the manifest again. Without
 * premium, the receiver cuts the shown text to about half. The share menu item writes the title
 * and the shown text to a cache file and passes it to shareFile.
 */
package eu.dranovo.apktools.aapt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.analytics.FirebaseAnalytics

import eu.dranovo.apktools.Analytics
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import eu.dranovo.apktools.shareFile
import eu.dranovo.apktools.apklist.ApkListActivity
import eu.dranovo.apktools.billing.BillingManager
import eu.dranovo.apktools.billing.CheckoutActivity

import java.io.File

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManifestViewActivity : AppCompatActivity() {
    companion object {
        val TAG = "ManifestViewActivity"
    }

    private lateinit var tvManifest: TextView
    private lateinit var tvTitle: TextView
    private lateinit var ivIcon: ImageView
    lateinit var firebaseAnalytics: FirebaseAnalytics

    private lateinit var swiperefresh: SwipeRefreshLayout
    private lateinit var butShowAll: Button

    /**
     * Set from the intent extra in initView; if the extra is missing it stays null, and each
     * manifest request then sends a null APK path.
     */
    var pi: PackageInfo? = null

    lateinit var billingManager: BillingManager
    /**
     * Stays false until a billing check finishes; the receiver reads it when truncating and the
     * show-all button reads it when clicked.
     */
    var purchasedPremium = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manifest_view)

        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            // onConnected and onPurchaseUpdated both run userPaid on the IO dispatcher, then store
            // the flag and apply it on the main thread.
            billingManager = BillingManager(this,
                this.lifecycleScope,
                onError = {
                    Log.e(ApkListActivity.TAG, "error setting up billing: $it")
                },
                onConnected = {
                    Log.d(ApkListActivity.TAG, "billing connected")

                    lifecycleScope.launch(Dispatchers.Main) {
                        purchasedPremium = withContext(Dispatchers.IO) {
                            billingManager.userPaid()
                        }

                        Log.d(ApkListActivity.TAG, "Purchased premium: $purchasedPremium")

                        updatePurchasedPremium(purchasedPremium)
                    }
                },
                onPurchaseUpdated = {
                        purchases ->
                    Log.d(ApkListActivity.TAG, "Purchase updated to $purchases")
                    lifecycleScope.launch(Dispatchers.Main) {
                        purchasedPremium = withContext(Dispatchers.IO) {
                            billingManager.userPaid()
                        }
                        updatePurchasedPremium(purchasedPremium)
                    }
                })
            // Dispatchers.Main posts this block instead of running it inline, so start runs after
            // onCreate returns; by then initView has bound the views that updatePurchasedPremium
            // uses.
            lifecycleScope.launch(Dispatchers.Main) {
                billingManager.start()
            }
            initView()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The caller has already stored the flag; re-requesting makes the receiver apply the current
     * truncation rule to fresh output.
     */
    internal fun updatePurchasedPremium(purchasedPremium: Boolean) {
        requestManifest(pi?.applicationInfo?.sourceDir)
    }

    fun initView() {
        swiperefresh = findViewById(R.id.swiperefresh)
        tvManifest = findViewById(R.id.tvManifest)
        tvTitle = findViewById(R.id.tvTitle)
        ivIcon = findViewById(R.id.ivIcon)

        butShowAll = findViewById(R.id.butShowAll)

        supportActionBar!!.setBackgroundDrawable(resources.getDrawable(R.color.bgGreen, null))

        swiperefresh.setOnRefreshListener {
            requestManifest(pi?.applicationInfo?.sourceDir)
        }

        // When premium is bought the receiver hides this button, so the click only leads to
        // checkout while the text is truncated.
        butShowAll.setOnClickListener {
            if (!purchasedPremium) {
                val intent = Intent(this, CheckoutActivity::class.java)
                startActivity(intent)
            }
        }

        val packageInfo = intent?.getParcelableExtra<PackageInfo>(Constants.KEY_PACKAGE)

        pi = packageInfo
        packageInfo?.let {
            val appName = it.applicationInfo?.loadLabel(packageManager)
            // Falls back to the package name when there is no application label.
            val title = "AndroidManifest.xml for ${appName ?: it.packageName}"
            tvTitle.text = title

            getIcon(it)?.let { ivIcon.setImageDrawable(it) }
        } ?: run {
            Log.e(TAG, "Could not get PackageInfo")
        }
    }

    /**
     * Returns null when pi or its applicationInfo is null, or when loading the icon throws.
     */
    fun getIcon(pi: PackageInfo?): Drawable? {
        var result: Drawable? = null
        try {
            result = pi?.applicationInfo?.loadIcon(packageManager)
        } catch (e: Exception) {
            Log.d(TAG, "Could not get icon for ${pi?.packageName}")
        }
        return result
    }

    /**
     * Handles only the parsed-manifest action: it stops the refresh spinner and shows either the
     * result or an error message.
     */
    val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BinaryApkItemsService.ACTION_PARSED_MANIFEST) {
                swiperefresh.isRefreshing = false

                var manifest: CharSequence? = intent?.getCharSequenceExtra(Constants.KEY_RESULT)
                if (manifest != null) {
                   // Without premium only the first half of the manifest is shown
                   if (!purchasedPremium) {
                       // dropLast removes the rounded half, so a 101-character result drops 51
                       // characters (50.5 rounds up), keeps 50 and then gets a newline and an
                       // ellipsis.
                       manifest = SpannableStringBuilder(manifest.dropLast((0.5 * manifest.length).roundToInt())).apply { append("\n...") }
                   }

                    // The show-all button is visible only when the text was truncated.
                    butShowAll.visibility = if (purchasedPremium) View.INVISIBLE else View.VISIBLE
                } else {
                    // A missing result extra shows the error string and keeps the button hidden.
                    manifest = getString(R.string.err_cannot_extract_details)
                    butShowAll.visibility = View.INVISIBLE
                }
                tvManifest.text = manifest
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter(BinaryApkItemsService.ACTION_PARSED_MANIFEST)
        ContextCompat.registerReceiver(
            this,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Requests only when the text is null or empty, so coming back to an already filled screen
        // does not dump the manifest again.
        if (tvManifest.text?.isEmpty() != false) {
            requestManifest(pi?.applicationInfo?.sourceDir)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        unregisterReceiver(receiver)
    }

    /**
     * Uses the text as shown, so a non-premium share contains the truncated manifest.
     */
    fun getShareText() : String {
        return "${tvTitle.text}\n\n${tvManifest.text}"
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manifest_view_activity, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.action_share) {
            Analytics.logAnalyticsEvent(firebaseAnalytics, this, "share_details")
            // Uses a fixed name in cacheDir, so each share overwrites the previous file.
            val tmpFile = File(cacheDir.absolutePath + "/AndroidManifest.xml")
            tmpFile.writeText(getShareText())
            shareFile(
                this,
                "AndroidManifest.xml - " + pi?.packageName,
                getString(R.string.share_footer),
                tmpFile.absolutePath
            )
        }
        // Falls through to super even after handling share.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Turns the spinner on and hides the button until the receiver gets the result broadcast.
     */
    fun requestManifest(apkPath: String?) {
        swiperefresh.isRefreshing = true
        butShowAll.visibility = View.INVISIBLE
        val intent = Intent(this, BinaryApkItemsService::class.java).apply {
            action = BinaryApkItemsService.ACTION_DUMP_MANIFEST
            putExtra(Constants.KEY_APK_PATH, apkPath)
        }
        // If startService throws, it retries once after 500 ms on the main looper; a second
        // failure is only printed.
        try {
            startService(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Handler(mainLooper).postDelayed({
                try {
                    startService(intent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }, 500)
        }
    }
}
