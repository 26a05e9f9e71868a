/*
 * Shows details of one installed package: initView re-reads its PackageInfo by the package name
 * passed in the intent, and tryRequestDetails asks ApkDetailsService to extract a details text.
 * The result comes back as an ACTION_DETAILS_EXTRACTED broadcast, which detailsReceiver hears only
 * between onResume and onPause. purchasedPremium decides whether that text is cut short and
 * whether the bytecode menu item opens checkout. Billing is set up in onCreate, and a native ad is
 * loaded unless checkPaid reports a purchase.
 */
package eu.dranovo.apktools.details

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import eu.dranovo.apktools.Analytics
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import eu.dranovo.apktools.aapt.ManifestViewActivity
import eu.dranovo.apktools.apklist.ApkListActivity
import eu.dranovo.apktools.billing.BillingManager
import eu.dranovo.apktools.billing.CheckoutActivity
import eu.dranovo.apktools.dexdump.DexDumpActivity
import eu.dranovo.apktools.share
import eu.dranovo.apktools.ziplist.ZipFileListActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import kotlin.text.dropLast

class ApkDetailsActivity : AppCompatActivity() {
    /**
     * Set in initView from the intent extra and then replaced by a fresh query; stays null when
     * the extra is missing, so later requests send a null package name.
     */
    var pi: PackageInfo? = null

    private lateinit var swiperefresh: SwipeRefreshLayout
    private lateinit var butShowAll: Button
    private lateinit var butShareDetails: Button
    private lateinit var tvTitle: TextView
    private lateinit var ivIcon: ImageView
    private lateinit var tvDetails: TextView
    private lateinit var ad_template_view: TemplateView

    lateinit var billingManager: BillingManager
    /**
     * Defaults to false, so details are truncated and the bytecode item leads to checkout until
     * something sets it true.
     */
    var purchasedPremium: Boolean = false
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private var adLoader: AdLoader? = null
    private var nativeAd: NativeAd? = null
    /**
     * Count passed to loadAds in initAds.
     */
    private val NUMBER_OF_ADS = 1

    companion object {
        val TAG = "ApkDetailsActivity"
        val ACTION_SHOW_APK_DETAILS = "action.show.apk.details"
        /**
         * Request code used when DexDumpActivity is started for a result.
         */
        val CODE_DEX_DUMP: Int = 6660
    }

    /**
     * Renders the service's result and clears the refresh spinner either way; a null result shows
     * an error and hides both buttons.
     */
    val detailsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            if (p1?.action == ApkDetailsService.ACTION_DETAILS_EXTRACTED) {
                swiperefresh.isRefreshing = false
                var details = p1?.getCharSequenceExtra(Constants.KEY_RESULT)
                if (details != null) {
                    if (!purchasedPremium) {
                        // Drops 40% of the text, rounded: 1000 chars lose 400 and keep the first
                        // 600 plus "\n...", while a 1-char text loses 0.4 rounded to 0 and keeps
                        // its char.
                        val reducedFactor = (details.length * 0.4).roundToInt()
                        details = SpannableStringBuilder(details.dropLast(reducedFactor))
                        details.append("\n...")
                    }
                    tvDetails.text = details
                    // Show all is offered only when the text was truncated.
                    butShowAll.visibility = if (purchasedPremium) View.INVISIBLE else View.VISIBLE
                    butShareDetails.visibility = View.VISIBLE
                } else {
                    tvDetails.text = getString(R.string.err_cannot_extract_details)
                    butShowAll.visibility = View.INVISIBLE
                    butShareDetails.visibility = View.INVISIBLE
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apk_details)
        // The three callbacks handle a setup error, a connection and a purchase update, in that
        // order.
        billingManager = BillingManager(this@ApkDetailsActivity, lifecycleScope,
            {
                Log.e(ApkListActivity.TAG, "error setting up billing: $it")
            },
            {
                Log.d(ApkListActivity.TAG, "billing connected")
                // Launches on Main so the handler runs on the UI thread, whatever thread the
                // callback arrives on.
                lifecycleScope.launch(Dispatchers.Main) {
                    onBillingConnected(this@ApkDetailsActivity)
                }
            },
            {
                Log.d(ApkListActivity.TAG, "Purchase updated to $it")
                lifecycleScope.launch(Dispatchers.Main) {
                    onPurchaseUpdated(this@ApkDetailsActivity)
                }
            }
        )
        lifecycleScope.launch(Dispatchers.Main) {
            billingManager.start()
        }
        // Any failure here, including NameNotFoundException from initView or a missing action bar,
        // is logged to Crashlytics and the activity stays open; initAds is then skipped if
        // initView threw.
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            initView()
            initAds()
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun initView() {
        // Views are bound before any call that can throw, so onResume can still use them if the
        // package lookup fails.
        swiperefresh = findViewById(R.id.swiperefresh)
        tvDetails = findViewById(R.id.tvDetails)
        butShowAll = findViewById(R.id.butShowAll)
        butShareDetails = findViewById(R.id.butShareDetails)
        tvTitle = findViewById(R.id.tvTitle)
        ivIcon = findViewById(R.id.ivIcon)
        ad_template_view = findViewById(R.id.ad_template_view)

        // Throws if the theme has no action bar; onCreate catches it.
        supportActionBar!!.setBackgroundDrawable(resources?.getDrawable(R.color.bgGreen, null))

        // Pull-to-refresh re-runs the whole extraction for the current package.
        swiperefresh.setOnRefreshListener {
            tryRequestDetails(pi?.packageName)
        }

        butShowAll.setOnClickListener {
            if (!purchasedPremium) {
                startActivity(Intent(this, CheckoutActivity::class.java))
            }
        }
        // Shares exactly what is on screen, so without premium the shared report is the truncated
        // text.
        butShareDetails.setOnClickListener {
            Analytics.logAnalyticsEvent(firebaseAnalytics, this, "share_details")
            val shareSubject = getString(R.string.share_subject_report)
            val shareFooter = getString(R.string.share_footer)
            share(this, shareSubject, shareFooter, getShareText())
        }

        pi = intent?.getParcelableExtra(Constants.KEY_PACKAGE)
        if (pi != null) {
            // The parcelled PackageInfo only supplies the name; this re-query adds signatures,
            // components and permissions, and throws NameNotFoundException if the package is no
            // longer installed.
            pi = packageManager.getPackageInfo(pi!!.packageName, PackageManager.GET_SIGNATURES or PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS or PackageManager.GET_PROVIDERS or PackageManager.GET_SERVICES or PackageManager.GET_PERMISSIONS)

            // Falls back to the package name when there is no applicationInfo.
            tvTitle.text = pi?.applicationInfo?.loadLabel(packageManager) ?: pi?.packageName
            val icon = getIcon(pi)
            icon?.let {
                ivIcon.setImageDrawable(icon)
            }
        } else {
            Log.e(TAG, "Could not get PackageInfo")
        }
    }

    private fun initAds() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The paid check runs on IO; this local value shadows the field, which it does not
            // change.
            val purchasedPremium = withContext(Dispatchers.IO) {
                checkPaid(this@ApkDetailsActivity)
            }
            if (purchasedPremium) {
                Log.d(TAG, "User paid")
                // Paid users get no ad initialization or ad request at all.
                return@launch
            }
            MobileAds.initialize(this@ApkDetailsActivity, {
                Log.d(TAG, "Ads init status = $it")
                val statusMap = it.adapterStatusMap
                for ((key, value) in statusMap) {
                    Log.d(TAG, "ads init status $key: $value")
                }
            })
            val adUnitId = getString(R.string.native_ad_unit_id)
            MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder().setTestDeviceIds(
                    arrayListOf(
                        "1C09350F860199A810288BEE11855A5D",
                        "7B27A4A46E8EB58B4EE6F65D08A54877",
                        "79D16010181FBF6B37BC1569FF1E2ED6",
                        "7FC99B76D2E8A76616C108F42797A81A",
                        "D9CD1CC3A8C7F71CCF29AEBDCE5D2FD9",
                        "730056C88F4BB7EA4F4A7204D97AB88C",
                        "080AC2E13B0DA2B9D7A8CD3E0E4A4F1C"
                    )
                ).build()
            )

            // If building the loader throws, adLoader stays null and the safe call on loadAds
            // skips the request.
            try {
                adLoader = AdLoader.Builder(this@ApkDetailsActivity, adUnitId)
                    .forNativeAd { ad: NativeAd ->
                        // If this callback occurs after the activity is destroyed, you must call
                        // destroy and return or you may get a memory leak.
                        try {
                            if (isDestroyed) {
                                ad.destroy()
                                return@forNativeAd
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Show the ad; it is released in onDestroy.
                        nativeAd = ad
                        // Visibility and content are set together once an ad arrives.
                        ad_template_view.visibility = View.VISIBLE
                        ad_template_view.setNativeAd(ad)
                        Log.d(TAG, "native ads..Add loaded success")
                    }
                    .withAdListener(object : AdListener() {})
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
                Log.d(TAG, "native ads...loading")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            adLoader?.loadAds(AdRequest.Builder().build(), NUMBER_OF_ADS)
        }
    }

    /**
     * Returns null on any load failure, and callers then keep the layout's default image.
     */
    fun getIcon(pi: PackageInfo?) = try {
        pi?.applicationInfo?.loadIcon(packageManager)
    } catch (e: Exception) {
        Log.d(TAG, "Could not get icon for ${pi?.packageName}")
        null
    }

    override fun onDestroy() {
        // Releases the ad kept by the forNativeAd callback before the activity goes away.
        nativeAd?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(ApkDetailsService.ACTION_DETAILS_EXTRACTED)
        // Registered on every resume and removed in onPause, so a result sent while paused is
        // never received.
        ContextCompat.registerReceiver(this, detailsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Requests details only while nothing is shown, which also re-asks when an earlier result
        // was missed during a pause, while returning from another screen with text already shown
        // skips the request.
        if (tvDetails.text == null || tvDetails.text?.isEmpty() == true) {
            tryRequestDetails(pi?.packageName)
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(detailsReceiver)
    }

    /**
     * Title, a blank line, then the details text as currently displayed.
     */
    fun getShareText() = "${tvTitle.text}\n\n${tvDetails.text}"

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.details_aktivity_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        // The branches are separate ifs, not else-ifs; only the checkout path returns early, and
        // the others fall through to super.
        if (id == R.id.action_dalvik_bytecode) {
            if (!purchasedPremium ) {
                startActivity(Intent(this, CheckoutActivity::class.java))
                return true
            } else {
                val intent = Intent(this, DexDumpActivity::class.java)
                // Passes the path of the package's base APK.
                intent.putExtra(Constants.KEY_APK_PATH, pi?.applicationInfo?.sourceDir)
                startActivityForResult(intent, CODE_DEX_DUMP)
            }
        }
        if (id == R.id.action_show_files) {
            val intent = Intent(this, ZipFileListActivity::class.java)
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, pi?.packageName)
            startActivity(intent)
        }
        if (id == R.id.action_show_manifest) {
            val intent = Intent(this, ManifestViewActivity::class.java)
            // Hands over the whole refreshed PackageInfo as a parcel.
            intent.putExtra(Constants.KEY_PACKAGE, pi)
            startActivity(intent)
        }
        if (id == R.id.action_start_app) {
            try {
                // getLaunchIntentForPackage gives null for packages with no launcher activity, and
                // starting a null intent or a null pi throws into the toast path.
                startActivity(packageManager.getLaunchIntentForPackage(pi!!.packageName))
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(applicationContext, getString(R.string.err_cannot_start_app), Toast.LENGTH_LONG).show()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun tryRequestDetails(packageName: String?) {
        Log.d(TAG, "Requesting details for $packageName")
        // Buttons are hidden and the spinner shown until detailsReceiver restores them.
        butShareDetails.visibility = View.INVISIBLE
        butShowAll.visibility = View.INVISIBLE
        swiperefresh.isRefreshing = true
        val intent = Intent(this, ApkDetailsService::class.java)
        intent.putExtra(Constants.KEY_PACKAGE, packageName)
        try {
            startService(intent)
        } catch (e: IllegalStateException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Handler(mainLooper).postDelayed({
                tryRequestDetails(packageName)
            }, 500)
        }
    }

    /**
     * Hides or shows the ad and re-requests details so the receiver re-renders them; it does not
     * write purchasedPremium, so the new text follows that field's value when the result arrives.
     */
    fun updatePurchasedPremium(newPurchased: Boolean) {
        ad_template_view.visibility = if (newPurchased) View.GONE else View.VISIBLE
        tryRequestDetails(pi?.packageName)
    }
}
