/*
 * Lists installed packages in a searchable, pull-to-refresh RecyclerView and sends each row's
 * action (details, launch, manifest, files, bytecode, icon save, components, share, export) to
 * other screens or to background work. Packages load on the IO dispatcher into
 * unfilteredListItems. performFiltering then copies a filtered view of that list into data, which
 * the adapter shows and which can also hold native ads. An action counter in SharedPreferences
 * decides when an interstitial appears before details, launch or share, and the chosen action
 * waits in interruptedAction and interruptedPackageInfo until the ad closes. Premium state gates
 * several actions and removes ads. Exports to Downloads run as WorkManager jobs, and the job id is
 * kept across activity recreation.
 */
package eu.dranovo.apktools.apklist

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.material.snackbar.Snackbar
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentInformation.PrivacyOptionsRequirementStatus
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import eu.dranovo.apktools.Analytics
import eu.dranovo.apktools.ApkItemLoaderService
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.ProgressDialog
import eu.dranovo.apktools.R
import eu.dranovo.apktools.SyncService
import eu.dranovo.apktools.bytesToHumanReadable
import eu.dranovo.apktools.billing.BillingManager
import eu.dranovo.apktools.billing.CheckoutActivity
import eu.dranovo.apktools.aapt.ManifestViewActivity
import eu.dranovo.apktools.components.LaunchExportedComponentsActivity
import eu.dranovo.apktools.details.ApkDetailsActivity
import eu.dranovo.apktools.dexdump.DexDumpActivity
import eu.dranovo.apktools.util.FileExportToDownloadsWorker
import eu.dranovo.apktools.ziplist.ZipFileListActivity
import eu.dranovo.apktools.getPackageInfoFromApk
import eu.dranovo.apktools.killServiceIfRunning
import eu.dranovo.apktools.shareFile
import eu.dranovo.apktools.showLongToast
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements ProgressDialog.CancelListener so that cancelling the sync progress dialog opened by
 * share stops SyncService through onCancel.
 */
class ApkListActivity : AppCompatActivity(), ProgressDialog.CancelListener {

    companion object {
        val TAG = "ApkListActivity"
        val APK_CACHE_DIR = "apk"
        /**
         * Passed to ProgressDialog.show when a share sync starts. onCancel ignores the code it
         * receives and stops SyncService for any code.
         */
        val PROGRESS_CODE = 6699
        val KEY_ACTION_COUNT = "key.action.count"
        /**
         * canShowAds needs a count strictly greater than this value. Starting from 0, actions one
         * to six only increment the counter, and the seventh takes the ad path, which resets it to
         * 0.
         */
        val NUM_ACTIONS_TILL_AD = 5
        /**
         * Bundle key for unfilteredListItems. A recreated activity gets its list back from the
         * bundle, so onResume finds the list non-empty and does not reload packages.
         */
        val KEY_APK_LIST_ITEMS = "key.apk.list.items"
    }

    private lateinit var unlockMenuItem: MenuItem
    private var adLoader: AdLoader? = null
    private lateinit var viewModel: ApkDownloadModel
    /**
     * Holds ApkDetailsActivity.ACTION_SHOW_APK_DETAILS, Intent.ACTION_MAIN or Intent.ACTION_SEND,
     * together with interruptedPackageInfo. showAdResetActionCount sets both, runInterruptedAction
     * consumes them, and both are written to the saved instance state.
     */
    var interruptedAction: String? = null
    var interruptedPackageInfo: PackageInfo? = null
    /**
     * Ads delivered by the AdLoader that are not yet placed in the list. insertAdsInMenuItems
     * moves them into data and then empties this list.
     */
    private val mNativeAds = ArrayList<NativeAd>()
    private val AD_REFRESH_SECONDS = 300
    private val NUMBER_OF_ADS = 5
    /**
     * Ads currently placed in the list. performFiltering uses them to put ads back when a search
     * is cleared, and removeShownAds and disableAds destroy them.
     */
    private val nativeAds = ArrayList<NativeAd>()
    /**
     * Changed through updatePurchasedPremium. It blocks onDownload, onDalvikCode and onSaveIcon
     * for free users and stops canShowAds from returning true.
     */
    var purchasedPremium = false
    /**
     * Only one package load runs at a time. loadPackagesDebounced checks whether this job is still
     * active.
     */
    private var currentLoadPackagesJob: Job? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var currentSnackbar: Snackbar? = null
    private lateinit var workManager: WorkManager
    private lateinit var requestLegacyStoragePermissionLauncher: ActivityResultLauncher<String>
    /**
     * The package whose export is waiting for the legacy storage permission. The permission
     * callback in onCreate retries it and then clears it.
     */
    private var pendingPackageInfoForLegacyExport: PackageInfo? = null
    private var currentProgressSnackbar: Snackbar? = null
    /**
     * Id of the export job being watched. A null value or a finished job allows a new export, and
     * the observer ignores updates for any other id.
     */
    private var currentExportWorkId: UUID? = null
    /**
     * Created on the main looper in onCreate. It carries the self-reposting refresh of loadAds,
     * and onDestroy and disableAds clear it.
     */
    private var adRefreshHandler: Handler? = null
    /**
     * Called only when the permission is granted. On denial it stays set and the user gets a toast
     * instead.
     */
    private var pendingPermissionAction: (() -> Unit)? = null

    /**
     * Registered as a property initializer, so it runs before onCreate. The Activity Result API
     * requires registration before the activity is started.
     */
    private val requestStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            pendingPermissionAction?.invoke()
            return@registerForActivityResult
        }
        Log.d("Permission", "WRITE_EXTERNAL_STORAGE denied")
        showLongToast(this, getString(R.string.warn_no_storage_permission))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending ad refresh so the loadAds chain does not keep running after the
        // activity is gone.
        adRefreshHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Saves the pending interstitial action, the full unfiltered list (ApkListItem only, never ads
     * or the filtered view) and the export job id as a string. Any exception while writing is
     * printed and otherwise ignored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        try {
            outState.putString("interruptedAction", interruptedAction)
            outState.putParcelable("interruptedPackageInfo", interruptedPackageInfo)
            outState.putParcelableArrayList(KEY_APK_LIST_ITEMS, unfilteredListItems)
            currentExportWorkId?.let {
                outState.putString("CURRENT_EXPORT_WORK_ID", it.toString())
            }
            Log.d(TAG, "Saved instance state")
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * With a null bundle, both fields become null, so no interrupted action survives a fresh
     * start.
     */
    fun restoreVars(savedInstance: Bundle?) {
        interruptedAction = savedInstance?.getString("interruptedAction")
        interruptedPackageInfo = savedInstance?.getParcelable("interruptedPackageInfo")
    }

    /**
     * Assigns rootLayout. onCreate calls this before initView, which attaches the refresh listener
     * to rootLayout. Restored items go into both data and unfilteredListItems.
     */
    fun restoreInstanceDataIfAvailable(savedInstance: Bundle?) {
        rootLayout = findViewById(R.id.rootLayout)
        savedInstance?.getParcelableArrayList<ApkListItem>(KEY_APK_LIST_ITEMS)?.let {
            data.addAll(it)
            unfilteredListItems.addAll(it)
            Log.d(TAG, "Restored data from instance state")
        }
    }

    /**
     * Connects the RecyclerView to an ApkListAdapter built on data. Later code changes data in
     * place and then notifies the adapter, so data must stay the same list instance.
     */
    fun initView() {
        rvApkList = findViewById(R.id.rvApkList)
        // The !! throws when the theme provides no action bar. onCreate catches that along with
        // any other setup failure.
        supportActionBar!!.setBackgroundDrawable(resources?.getDrawable(R.color.bgGreen, null))

        val layoutManager = LinearLayoutManager(this)
        this.layoutManager = layoutManager

        rvApkList.layoutManager = layoutManager

        val appContext = applicationContext
        // Maps each row menu id to a handler. Icon saving is started in lifecycleScope because
        // onSaveIcon suspends. Share goes through shareListener so it follows the same ad counting
        // as details and launch.
        adapter = ApkListAdapter(appContext, data) { pi: PackageInfo, actionId: Int ->
            when (actionId) {
                R.id.action_download_apk -> onDownload(pi)
                R.id.action_launch_app -> onLaunch(pi)
                R.id.action_show_details -> onDetails(pi)
                R.id.action_show_manifest -> onManifest(pi)
                R.id.action_show_files -> onFiles(pi)
                R.id.action_dalvik_bytecode -> onDalvikCode(pi)
                R.id.action_save_icon -> lifecycleScope.launch { onSaveIcon(pi)}
                R.id.action_launch_components -> onLaunchComponents(pi)
                R.id.action_share -> shareListener.onAction(pi)
            }
        }

        rvApkList.adapter = adapter
        rvApkList.setHasFixedSize(true)
        // A pull-to-refresh during a load that is still active is ignored by loadPackagesDebounced
        // rather than queued.
        rootLayout.setOnRefreshListener { loadPackagesDebounced() }
    }

    /**
     * Free users are sent to checkout, and the action does not count toward the interstitial.
     * Premium users go straight to the WorkManager export.
     */
    private fun onDownload(pi: PackageInfo) {
        if (!purchasedPremium) {
            startActivity(Intent(this, CheckoutActivity::class.java))
            return
        }
        Log.d(TAG, "Downloading package: ${pi.packageName}")
        enqueuePackageExportToDownloads(pi)
    }

    /**
     * Logs an analytics event. It then either takes the ad path, which resets the counter, or
     * increments the counter and opens details at once.
     */
    fun onDetails(info: PackageInfo) {
        Analytics.logAnalyticsEvent(firebaseAnalytics, this, "show_details")
        if (canShowAds()) {
            showAdResetActionCount(ApkDetailsActivity.ACTION_SHOW_APK_DETAILS, info)
        } else {
            incrementActionCount()
            startDetailsActivity(info)
        }
    }

    private fun onLaunch(pi: PackageInfo) {
        Analytics.logAnalyticsEvent(firebaseAnalytics, this, "launch_app")
        if (canShowAds()) {
            showAdResetActionCount(Intent.ACTION_MAIN, pi)
        } else {
            incrementActionCount()
            launchApp(pi)
        }
    }

    /**
     * Any exception from starting the package's launch intent, for example when no activity
     * matches, is caught and shown as a long toast.
     */
    private fun launchApp(pi: PackageInfo) {
        try {
            startActivity(packageManager.getLaunchIntentForPackage(pi.packageName))
        } catch (ex: Exception) {
            ex.printStackTrace()
            Toast.makeText(applicationContext, getString(R.string.err_cannot_start_app), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Passes the whole PackageInfo as a parcelable extra under Constants.KEY_PACKAGE.
     */
    private fun onManifest(pi: PackageInfo) {
        val intent = Intent(this, ManifestViewActivity::class.java)
        intent.putExtra(Constants.KEY_PACKAGE, pi)
        startActivity(intent)
    }

    /**
     * Premium only. The DexDump screen receives only the APK path, which is null when the package
     * has no applicationInfo.
     */
    private fun onDalvikCode(pi: PackageInfo) {
        if (!purchasedPremium) {
            startActivity(Intent(this, CheckoutActivity::class.java))
            return
        }
        val intent = Intent(this, DexDumpActivity::class.java)
        intent.putExtra(Constants.KEY_APK_PATH, pi.applicationInfo?.sourceDir)
        startActivityForResult(intent, ApkDetailsActivity.CODE_DEX_DUMP)
    }

    fun startDetailsActivity(pi: PackageInfo?) {
        val intent = Intent(this, ApkDetailsActivity::class.java)
        intent.action = ApkDetailsActivity.ACTION_SHOW_APK_DETAILS
        intent.putExtra(Constants.KEY_PACKAGE, pi)
        startActivity(intent)
    }

    /**
     * Shares a copy of the installed APK. A copy already in the app cache is reused. Otherwise
     * SyncService copies the APK into the cache, and syncReceiver shares it when the sync
     * broadcast arrives.
     */
    fun share(info: PackageInfo?) {
        if (info?.applicationInfo?.packageName != null) {
            val apkFile = File(info.applicationInfo?.sourceDir)
            val cacheDir = File(getCacheApkDirPath())
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // Look for an already synced copy of the same package in the cache
            var cachedPath: String? = null
            try {
                // A cached file counts as a match only if its size equals the installed APK's size
                // and its parsed package name is the same. The last match in directory order wins.
                // If listFiles returns null, the loop throws, the catch takes it, and the sync
                // path runs.
                for (file in cacheDir.listFiles()) {
                    if (apkFile.length() == file.length()) {
                        val cachedInfo = getPackageInfoFromApk(this, file.absolutePath)
                        if (cachedInfo?.packageName == info.packageName) {
                            cachedPath = file.absolutePath
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            if (cachedPath != null) {
                Log.d(TAG, "found cached file $cachedPath(${File(cachedPath).length()}")
                shareFile(
                    this, getString(R.string.share_subject) + info.packageName,
                    getString(R.string.share_footer), cachedPath
                )
            } else {
                Log.d(TAG, "found cached file: none..starting sync")
                val cacheApkDirPath = getCacheApkDirPath()
                // The cache directory is deleted completely before the new sync, so copies of
                // other packages are removed too.
                File(cacheApkDirPath).deleteRecursively()
                val intent = Intent(this, SyncService::class.java)
                // Stops any sync already running before a new one starts, so only one copy goes to
                // the cache directory at a time.
                killServiceIfRunning(this, SyncService::class.java)
                intent.action = SyncService.ACTION_SYNC
                intent.putExtra(SyncService.KEY_PATH_SRC, info.applicationInfo?.sourceDir)
                intent.putExtra(SyncService.KEY_PATH_DEST, cacheApkDirPath)
                startService(intent)
                // syncReceiver hides this dialog when any broadcast reaches it. Cancelling the
                // dialog calls onCancel, which stops the service.
                ProgressDialog.show(this, getString(R.string.progress_sync), PROGRESS_CODE)
            }
            return
        }
        // Reached only when the PackageInfo, its applicationInfo, or that object's packageName is
        // null.
        Snackbar.make(rootLayout, getString(R.string.err_cannot_share_invalid_pck), Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Resolves to an "apk" folder under the app's cache directory. Both the cache lookup and the
     * sync destination in share use this path.
     */
    fun getCacheApkDirPath(): String {
        return "${cacheDir.absolutePath}/$APK_CACHE_DIR"
    }

    override fun onResume() {
        super.onResume()

        // Both receivers are registered here and removed in onPause. Unregistering a receiver that
        // was never registered throws, so the two methods must stay paired.
        registerCacheReceiver()
        registerSyncReceiver()
        // The non-null default means a missing key gives an empty filter, not null.
        filterStr = getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE)
            .getString("filterStr", "")!!

        // If a list already exists, from the saved state or an earlier load, data is rebuilt from
        // it through the current filter without querying the PackageManager again. Only an empty
        // list triggers a reload.
        data.clear()
        if (unfilteredListItems.isNotEmpty()) {
            // load packages only if necessary
            if (!filterStr.isBlank()) {
                val filteredList = ArrayList(unfilteredListItems)
                applyFilter(filteredList, filterStr)
                data.addAll(filteredList)
            } else {
                data.addAll(unfilteredListItems)
            }
            adapter.notifyDataSetChanged()
            rootLayout.isRefreshing = false
        } else {
            loadPackagesDebounced()
        }
    }

    fun registerCacheReceiver() {
        val filter = IntentFilter(ApkItemLoaderService.ACTION_PACKAGE_INFO_LOADED)
        LocalBroadcastManager.getInstance(this).registerReceiver(apkItemsReceiver, filter)
    }

    fun registerSyncReceiver() {
        val filter = IntentFilter(SyncService.ACTION_SYNCED)
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching syncReceiver.
        ContextCompat.registerReceiver(this, syncReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(syncReceiver)
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(apkItemsReceiver)
        // commit writes the filter synchronously, so onResume of the next instance reads the
        // latest query.
        getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("filterStr", filterStr)
            .commit()
    }

    fun requestPackageInfo() {
        val intent = Intent(this, ApkItemLoaderService::class.java)
        intent.action = ApkItemLoaderService.ACTION_LOAD_PACKAGE_INFO
        startService(intent)
    }

    lateinit var searchView: SearchView
    internal lateinit var rootLayout: SwipeRefreshLayout


    /**
     * Returns without doing anything while a load is active. For example, two quick swipes start
     * one load, not two.
     */
    fun loadPackagesDebounced() {
        if (currentLoadPackagesJob?.isActive == true) {
            return
        }
        currentLoadPackagesJob = lifecycleScope.launch {
            loadPackages()
        }
    }

    /**
     * The lists are cleared and the spinner shown on the main thread first. Only then does the
     * package query run on IO, so the adapter never sees the lists change off the main thread.
     */
    suspend fun loadPackages() {
        withContext(Dispatchers.Main) {
            rootLayout.isRefreshing = true
            unfilteredListItems.clear()
            data.clear()
            adapter.notifyDataSetChanged()
        }

        withContext(Dispatchers.IO) {
            loadPackagesIo()
        }
    }

    private suspend fun loadPackagesIo() {
        val items = withContext(Dispatchers.IO) {
            // Queries installed packages with no extra flags. Each package becomes an ApkListItem
            // holding its package name, its label or the package name when no label loads, and the
            // APK size in readable form.
            packageManager.getInstalledPackages(0).mapNotNull { packInfo ->
                try {
                    val file = File(packInfo.applicationInfo?.sourceDir)
                    ApkListItem(packInfo.packageName, packInfo.applicationInfo
                        ?.loadLabel(packageManager)?.toString() ?: packInfo.packageName, bytesToHumanReadable(file.length()))
                } catch (e: Exception) {
                    Log.e(TAG, "Could not load application info for: $packInfo")
                    null
                }
            }
        }
        // Back on the main thread, because the adapter is notified inside performFiltering.
        withContext(Dispatchers.Main) {
            unfilteredListItems.addAll(items)
            // Fills data through the current filter, or with the loaded ads when there is none.
            performFiltering(filterStr)
            rootLayout.isRefreshing = false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Log.d(TAG, "onCreateOptionsMenu() called")
        menuInflater.inflate(R.menu.apk_list_ativity_menu , menu)
        // The privacy options item shows only when UMP reports that privacy options are required.
        // The consent flow calls invalidateOptionsMenu so this check runs again.
        menu?.findItem(R.id.action_privacy_options)?.isVisible =
            consentInformation.privacyOptionsRequirementStatus ==
                    PrivacyOptionsRequirementStatus.REQUIRED
        unlockMenuItem = menu?.findItem(R.id.action_unlock_premium)!!
        unlockMenuItem.isVisible = !purchasedPremium

        searchView = menu?.findItem(R.id.action_search)?.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // A submitted query is applied and the keyboard closes. Every text change is applied
            // at once too, so the list follows each keystroke.
            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                performFiltering(newText)
                return true
            }
        })

        searchView.setIconifiedByDefault(true)
        // Restores a saved query. Passing true to setQuery submits it, which runs
        // onQueryTextSubmit and so performFiltering.
        if (filterStr.isNotEmpty()) {
            searchView.isIconified = false
            searchView.setQuery(filterStr, true)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_privacy_options -> {
                // A form error is logged and shown as a toast. The form result does not change
                // anything else here.
                UserMessagingPlatform.showPrivacyOptionsForm(this) { formError ->
                    if (formError != null) {
                        Log.e(TAG, "Error showing privacy options: " +
                                "${formError.message}: ${formError.errorCode}")
                        showLongToast(this, "Error showing google's")
                    }
                }
            }
            R.id.action_unlock_premium -> {
                startActivity(Intent(this, CheckoutActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stores the query, then rebuilds data. A non-blank query gives matching items only, with no
     * ads. A blank query gives all items with the placed ads put back, so ads disappear during a
     * search and come back when it is cleared.
     */
    fun performFiltering(query: String) {

        filterStr = query
        data.clear()

        if (!filterStr.isBlank()) {
            val filteredList = ArrayList(unfilteredListItems)
            applyFilter(filteredList, filterStr)
            data.addAll(filteredList)
        } else {
            data.addAll(unfilteredListItems)
            insertAdsInDataItems()
        }
        adapter.notifyDataSetChanged();
    }

    private fun dataContainsAds(): Boolean {
        return data.any{it is NativeAd}
    }

    /**
     * Edits the given list in place, keeping items whose label or package name contains the
     * filter, ignoring case with Locale.ROOT. For example, "NOTE" keeps com.example.notes. A null
     * or empty filter leaves the list unchanged.
     */
    fun applyFilter(list: ArrayList<ApkListItem>, filterStr: String?) {
        if (!filterStr.isNullOrEmpty()) {
            val dataFiltered = ArrayList<ApkListItem>(list.size)
            for (item in list) {
                val nameMatches = item.name?.lowercase(Locale.ROOT)
                    ?.contains(filterStr.lowercase(Locale.ROOT)) ?: false
                val packageNameMatches = item.packageName.lowercase(Locale.ROOT)
                    .contains((filterStr.lowercase(Locale.ROOT)))
                if (packageNameMatches || nameMatches) {
                    dataFiltered.add(item)
                }
            }
            list.clear()
            list.addAll(dataFiltered)
        }
    }

    /**
     * Checks on IO whether the user has paid. Only unpaid users get MobileAds initialized, the
     * request configuration set, an interstitial loaded and native ad loading started.
     */
    private fun initAds() {
        lifecycleScope.launch(Dispatchers.Main) {
            val userHasPaid  = withContext(Dispatchers.IO) {
                lookupUserPaid()
            }

            if (userHasPaid){
                Log.d(TAG, "user paid. no ads.")
                return@launch
            }

            // init ads only if the user has NOT paid
            MobileAds.initialize(this@ApkListActivity) { initializationStatus ->
                Log.d(TAG, "Ads init status = $initializationStatus")
                initializationStatus.adapterStatusMap.entries.forEach {
                    Log.d(TAG, "ads init status ${it.key}: ${it.value}")
                }
            }

            // setTestDeviceIds marks the listed device ids so that those devices receive test ads.
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(
                    arrayListOf(
                        "1C09350F860199A810288BEE11855A5D",
                        "7B27A4A46E8EB58B4EE6F65D08A54877",
                        "79D16010181FBF6B37BC1569FF1E2ED6",
                        "7FC99B76D2E8A76616C108F42797A81A",
                        "D9CD1CC3A8C7F71CCF29AEBDCE5D2FD9",
                        "730056C88F4BB7EA4F4A7204D97AB88C",
                        "080AC2E13B0DA2B9D7A8CD3E0E4A4F1C",
                    )
                ).build()
            MobileAds.setRequestConfiguration(configuration)

            loadInterstitialAd()
            initNativeAds()
        }
    }

    private fun loadInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        // Loads in the background. Success stores the ad in interstitialAd, and failure clears it,
        // so showAdResetActionCount finds either a ready ad or null.
        InterstitialAd.load(
            this@ApkListActivity, getString(R.string.magic_i_id), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, loadAdError.message)
                    interstitialAd = null
                }
            }
        )
    }

    private fun initNativeAds() {
        try {
            val adUnitId = getString(R.string.native_ad_unit_id)
            // The forNativeAd callback runs once for each delivered ad and adds it to mNativeAds.
            adLoader = AdLoader.Builder(this, adUnitId).forNativeAd {
                    ad : NativeAd ->
                    try {
                        // An ad that arrives after the activity is destroyed, or after the user
                        // paid, is released and never added.
                        if(isDestroyed || purchasedPremium) {
                            ad.destroy()
                            return@forNativeAd
                        }
                    }catch (ex : Exception) {
                        ex.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(ex)
                    }
                    Log.d(TAG, "native ads..Add loaded success")
                    Log.d(TAG, "tst adding ad ${Thread.currentThread().id}")
                    mNativeAds.add(ad)
                    // isLoading stays true while the current multi-ad request is still delivering,
                    // so the ads are placed together after the last one of the batch arrives.
                    if (adLoader?.isLoading == false) {
                        insertAdsInMenuItems()
                    }
                }.withAdListener(object : AdListener() {
                    // Failures are only logged. The next attempt comes from the periodic refresh
                    // in loadAds.
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.w(TAG, "The previous native ad failed to load. Attempting to"
                                + " load another.")
                    }
                }).withNativeAdOptions(NativeAdOptions.Builder().build())
                .build()


            loadAds()

            Log.d(TAG, "native ads...loading")
        } catch (ex : Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Requests NUMBER_OF_ADS native ads, then reposts itself every 300 * 1000 = 300000 ms. Each
     * round drops pending and shown ads before the next request. The chain only ends when
     * onDestroy or disableAds clears the handler.
     */
    private fun loadAds() {
        // If adRefreshHandler is null, the request is still sent but no refresh is scheduled.
        adLoader?.loadAds(AdRequest.Builder().build(), NUMBER_OF_ADS)
        adRefreshHandler?.postDelayed( {
            Log.d(TAG, "tst looper refreshing ads")
            mNativeAds.clear()
            removeShownAds()
            Log.d(TAG, "loading ad ${Thread.currentThread().id} " +
                    "after clearing ${adapter.itemCount} vs mNativeAds=${mNativeAds.size}")
            loadAds()


         },  AD_REFRESH_SECONDS * 1000L)
    }

    /**
     * Clears every placed ad from the list, notifying each removal, and destroys the placed batch.
     * insertAdsInMenuItems calls it before placing a new batch, and the refresh in loadAds calls
     * it too.
     */
    private fun removeShownAds() {
        // iterate backwards so removals don't shift the indices still to visit
        for (i in (data.size -1) downTo 0) {
            if (data[i] is NativeAd ) {
                Log.d(TAG, "tst looper removing ad")
                data.removeAt(i)
                adapter.notifyItemRemoved(i)
            }
        }
        // nativeAds holds the shown batch, also the ads that a search took out of data, so all of
        // them are released here.
        nativeAds.forEach { it.destroy() }
        nativeAds.clear()
    }

    /**
     * Places the pending ads evenly through data. The gap is data.size / ads + 1, with a minimum
     * of 2 so two ads are never adjacent. For example, 40 rows and 5 ads give a gap of 9, so ads
     * land at 0, 9, 18, 27 and 36 in the growing list.
     */
    internal fun insertAdsInMenuItems() {
        // With no pending ads or an empty list nothing happens, and pending ads wait in mNativeAds
        // for the next call or the refresh.
        if (mNativeAds.isEmpty() || data.isEmpty()) {
            return
        }
        removeShownAds()
        var offset = (data.size / mNativeAds.size + 1)
        if (offset <=1) offset=2
        var i = 0
        for (ad in mNativeAds) {
            // With 3 rows and 5 ads, the gap of 1 is raised to 2, and ads go to 0, 2 and 4. The
            // next index, 6, is not below the size of 6, so the loop stops, and the final clear
            // drops the other two from mNativeAds.
            if(i < data.size) {
                data.add(i, ad)
                // Kept so that clearing a search can put the ad back in the list.
                nativeAds.add(ad)
                adapter.notifyItemInserted(i)
                i += offset
            } else {
                break
            }
        }
        mNativeAds.clear()
    }

    /**
     * Puts already placed ads back after performFiltering has refilled data. It uses the same gap
     * without the minimum of 2 and sends no notifications of its own, since performFiltering calls
     * notifyDataSetChanged afterwards. For example, 20 rows and 2 ads give a gap of 11, so ads
     * land at 0 and 11.
     */
    private fun insertAdsInDataItems() {
        if (data.isNotEmpty() && nativeAds.isNotEmpty()) {
            Log.d(TAG, "inserting ads...count=${nativeAds.size}")
            val offset = data.size / nativeAds.size + 1
            var i = 0
            for (ad in nativeAds) {
                data.add(i, ad)
                i += offset
            }
        }
    }

    /**
     * Reads the stored count and writes it back plus one with a synchronous commit. The first call
     * on a fresh install stores 1.
     */
    fun incrementActionCount() {
        getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ACTION_COUNT, getActionCount() + 1)
            .commit()
    }

    fun getActionCount() : Int {
        return getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_ACTION_COUNT, 0)
    }

    fun resetActionCount() {
        getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_ACTION_COUNT, 0)
            .commit()
    }

    /**
     * Runs the action at once on Android Q and later, or when the permission is already held, and
     * returns true. Otherwise it parks the action for the permission launcher and returns false.
     */
    private fun requestWriteStoragePermissionIfNeeded(action: () -> Unit): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            pendingPermissionAction = action
            requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            false
        } else {
            action()
            true
        }
    }

    /**
     * On the ad path the action is recorded in interruptedAction and interruptedPackageInfo and run
     * once the interstitial closes, or right away when none has loaded.
     */
    fun showAdResetActionCount(action: String, pi: PackageInfo) {
        lifecycleScope.launch(Dispatchers.Main) {
            val userHasPaid = withContext(Dispatchers.IO) {
                purchasedPremium
            }

            if (userHasPaid) {
                return@launch
            }

            // Stored before the ad is shown so that both full-screen callbacks can find what to
            // run.
            interruptedAction = action
            interruptedPackageInfo = pi
            val ad = interstitialAd
            // Dismissal and a failure to show both run the waiting action, so the user's action
            // still happens after the ad.
            ad?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() = runInterruptedAction()
                override fun onAdFailedToShowFullScreenContent(adError: AdError) = runInterruptedAction()
            }
            ad?.show(this@ApkListActivity)
            // A shown interstitial is used up, so the next one is loaded.
            if (ad != null) {
                interstitialAd = null
                loadInterstitialAd()
            }

            withContext(Dispatchers.IO) {
                resetActionCount()
            }
            // Without a loaded interstitial the action runs at once, but the counter was still
            // reset above, so the next ad chance again comes seven counted actions later.
            if (ad == null) runInterruptedAction()
        }
    }

    /**
     * Runs the waiting action once, then clears both fields so a second callback does nothing. If
     * the package is missing, it returns without clearing the action. An action string not listed
     * here is only cleared.
     */
    private fun runInterruptedAction() {
        val pi = interruptedPackageInfo ?: return
        when (interruptedAction) {
            ApkDetailsActivity.ACTION_SHOW_APK_DETAILS -> startDetailsActivity(pi)
            Intent.ACTION_MAIN -> launchApp(pi)
            Intent.ACTION_SEND -> share(pi)
        }
        interruptedAction = null
        interruptedPackageInfo = null
    }

    fun canShowAds() : Boolean {
        // True only when more than NUM_ACTIONS_TILL_AD actions have been counted and the user is
        // not premium.
        return getActionCount() > NUM_ACTIONS_TILL_AD && !purchasedPremium
    }

    override fun onCancel(cancelCode: Int) {
        // The cancel code is ignored. Any cancelled ProgressDialog stops the sync service.
        killServiceIfRunning(this, SyncService::class.java)
    }

    /**
     * Updates the flag and the unlock menu item. When premium becomes true, disableAds is posted
     * to the main looper so the list changes on the UI thread.
     */
    internal fun updatePurchasedPremium(purchasedPremium: Boolean) {
        this.purchasedPremium = purchasedPremium
        unlockMenuItem.isVisible = !purchasedPremium
        if (purchasedPremium) {
            Handler(mainLooper).post { disableAds() }
        }
    }

    /**
     * Drops the interstitial, stops the refresh chain, discards pending ads, and removes and
     * destroys every ad in data. It then destroys the placed batch. Each destroy is wrapped so one
     * failing ad does not stop the rest.
     */
    private fun disableAds() {
        interstitialAd = null
        // Stops the ad refresh loop that loadAds started.
        adRefreshHandler?.removeCallbacksAndMessages(null)
        mNativeAds.clear()

        try {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from data inside a for-each loop would cause.
            val iterator = data.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                if (item is NativeAd) {
                    try {
                        item.destroy()
                    } catch (ex:Exception) {
                        ex.printStackTrace()
                    }
                    iterator.remove()
                }
            }
        } catch (ex:Exception) {
            ex.printStackTrace()
        }
        adapter.notifyDataSetChanged()

        nativeAds.forEach {
            try {
               it.destroy()
            } catch (ex:Exception) {
                ex.printStackTrace()
            }
        }
        nativeAds.clear()
    }

    /**
     * Replaces the tracked snackbar before showing a new one. Only an indefinite progress snackbar
     * is tracked, so each export progress update replaces the previous one, for example
     * "Exporting: 40%" then "Exporting: 60%". Short and long messages are left to time out.
     */
    private fun showSnackbar(
        message: String,
        duration: Int = Snackbar.LENGTH_SHORT,
        isProgress: Boolean = false,
        actionText: String? = null,
        actionListener: View.OnClickListener? = null
    ) {
        currentSnackbar?.dismiss() // Dismiss previous one if any

        val snackbar = Snackbar.make(rootLayout, message, duration)
        if (actionText != null && actionListener != null) {
            snackbar.setAction(actionText, actionListener)
        }
        if (isProgress && duration == Snackbar.LENGTH_INDEFINITE) {
            currentSnackbar = snackbar
        } else {
            currentSnackbar = null
        }
        snackbar.show()
    }

    private fun enqueuePackageExportToDownloads(packageInfo: PackageInfo) {
        // Only a known, unfinished state blocks a new export. Work that WorkManager no longer
        // knows lets the new export go ahead.
        currentExportWorkId?.let { existingWorkId ->
            val existingWorkInfo = workManager.getWorkInfoById(existingWorkId).get()
            if (existingWorkInfo != null && !existingWorkInfo.state.isFinished) {
                showSnackbar("An export operation is already in progress.", Snackbar.LENGTH_SHORT)
                return
            }
        }

        // Below Android Q, the export needs WRITE_EXTERNAL_STORAGE. Without it, the package is
        // parked, the permission is requested, and the callback in onCreate calls this method
        // again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "Requesting WRITE_EXTERNAL_STORAGE for legacy export.")
                pendingPackageInfoForLegacyExport = packageInfo
                requestLegacyStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                return
            }
        }
        Log.d(TAG, "Proceeding to enqueue export worker for ${packageInfo.packageName}")

        // The worker receives only the package name, and the job carries a tag shared by all
        // exports to Downloads.
        val inputData = workDataOf("package_name" to packageInfo.packageName)

        val exportFileRequest = OneTimeWorkRequestBuilder<FileExportToDownloadsWorker>()
            .setInputData(inputData)
            .addTag("apk_export_to_downloads")
            .build()

        workManager.enqueue(exportFileRequest)
        // The id is stored before the observer is attached, so the observer's check against
        // currentExportWorkId passes for this job.
        currentExportWorkId = exportFileRequest.id
        observePackageExportWork(exportFileRequest.id)

        val appName = packageInfo.applicationInfo?.loadLabel(packageManager)?.toString() ?: packageInfo.packageName
        showSnackbar("Starting export of $appName to Downloads...", Snackbar.LENGTH_INDEFINITE, isProgress = true)
    }

    private fun observePackageExportWork(workId: UUID) {
        // Observes through the activity's lifecycle, so the observer goes away with the activity.
        // onCreate attaches a new one from the saved id. Updates for any id other than
        // currentExportWorkId are ignored, so only one export drives the snackbar.
        workManager.getWorkInfoByIdLiveData(workId).observe(this) { workInfo ->
            workInfo ?: return@observe
            if (workId != currentExportWorkId) return@observe

            when (workInfo.state) {
                WorkInfo.State.ENQUEUED -> { }
                WorkInfo.State.RUNNING -> {
                    // Reads the worker's progress. The message wins when there is one, otherwise
                    // the percent is used, for example 40 gives "Exporting: 40%".
                    val progressPercent = workInfo.progress.getInt("progress_percent", 0)
                    val progressMessage = workInfo.progress.getString("progress_message")
                    showSnackbar(progressMessage ?: "Exporting: $progressPercent%", Snackbar.LENGTH_INDEFINITE, isProgress = true)
                }
                WorkInfo.State.SUCCEEDED -> {
                    currentProgressSnackbar?.dismiss()
                    currentProgressSnackbar = null
                    // On success the worker's output counts give, for example, "2 of 3 parts saved
                    // to Downloads". Each terminal state clears currentExportWorkId so a new
                    // export is allowed.
                    val filesSaved = workInfo.outputData.getInt("files_saved_count", 0)
                    val totalFiles = workInfo.outputData.getInt("total_files_attempted", 0)
                    val appLabel = workInfo.outputData.getString("app_label") ?: "App"
                    val message = "Export complete for $appLabel: $filesSaved of $totalFiles parts saved to Downloads."
                    showSnackbar(message, Snackbar.LENGTH_LONG)
                    Log.i(TAG, "Work $workId SUCCEEDED: $message")
                    onApkDownloadFinished(workInfo)
                    currentExportWorkId = null
                }
                WorkInfo.State.FAILED -> {
                    currentProgressSnackbar?.dismiss()
                    currentProgressSnackbar = null
                    val errorMessage = workInfo.outputData.getString("error_message") ?: "Unknown export error."
                    val appLabel = workInfo.outputData.getString("app_label") ?: "App"
                    showSnackbar("Export failed for $appLabel: $errorMessage", Snackbar.LENGTH_LONG)
                    Log.e(TAG, "Work $workId FAILED: $errorMessage")
                    onApkDownloadFinished(workInfo)
                    currentExportWorkId = null
                }
                WorkInfo.State.BLOCKED -> {
                    showSnackbar("Export blocked, waiting for conditions.", Snackbar.LENGTH_SHORT)
                }
                WorkInfo.State.CANCELLED -> {
                    currentProgressSnackbar?.dismiss()
                    currentProgressSnackbar = null
                    showSnackbar("Export cancelled.", Snackbar.LENGTH_LONG)
                    Log.w(TAG, "Work $workId CANCELLED.")
                    onApkDownloadFinished(workInfo)
                    currentExportWorkId = null
                }
            }
        }
    }

    /**
     * Builds a result text from the job's state and output and only writes it to the log. A null
     * WorkInfo takes the error branch, giving "The app" and "Unknown error".
     */
    private fun onApkDownloadFinished(workInfo: WorkInfo?) {
        val state = workInfo?.state
        val outputData = workInfo?.outputData
        var finalMessageForUser: String
        val appLabel = outputData?.getString("app_label") ?: "The app"

        if (state == WorkInfo.State.SUCCEEDED) {
            val filesSaved = outputData?.getInt("files_saved_count", 0)
            val totalFiles = outputData?.getInt("total_files_attempted", 0)
            finalMessageForUser = "${getString(R.string.result_apk_download)} $filesSaved of $totalFiles parts for $appLabel saved to Downloads."
        } else {
            val errorMessage = outputData?.getString("error_message") ?: "Unknown error"
            finalMessageForUser = "${getString(R.string.error_apk_download)} for $appLabel: $errorMessage"
        }
        Log.d(TAG, "onApkDownloadFinished (from WorkInfo): State: $state, Final Message for logs: $finalMessageForUser")
    }

    private fun onLaunchComponents(pi: PackageInfo?) {
        val intent = Intent(this, LaunchExportedComponentsActivity::class.java)
        // The components screen receives only the package name, which is null when no PackageInfo
        // is given.
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, pi?.packageName)
        startActivity(intent)
    }

    private fun onFiles(pi: PackageInfo?) {
        val intent = Intent(this, ZipFileListActivity::class.java)
        intent.putExtra(Intent.EXTRA_PACKAGE_NAME, pi?.packageName)
        startActivity(intent)
    }

    /**
     * Runs on the main thread. Free users go to checkout. For premium users, loading the icon and
     * saving it both run on IO, and a null bitmap ends with a "no icon" snackbar.
     */
    internal suspend fun onSaveIcon(pi: PackageInfo) {
        withContext(Dispatchers.Main) {
            if (!purchasedPremium) {
                startActivity(Intent(this@ApkListActivity, CheckoutActivity::class.java))
                return@withContext
            }

            Snackbar.make(rootLayout, getString(R.string.saving_icon), Snackbar.LENGTH_SHORT).show()
            val bmp = withContext(Dispatchers.IO) {loadAppIcon(pi)}
            if (bmp == null) {
                Snackbar.make(rootLayout, getString(R.string.no_icon), Snackbar.LENGTH_SHORT).show()
                return@withContext
            }

            withContext(Dispatchers.IO) {
                saveIconToGallery(bmp, pi)
            }
        }
    }

    lateinit var adapter: ApkListAdapter
    val syncReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Hides the sync progress dialog for any broadcast that arrives, before the action
                // is checked.
                ProgressDialog.hide(this@ApkListActivity)
                Log.d(TAG, "received ${intent?.action}")
                if (intent?.action == SyncService.ACTION_SYNCED) {
                    // SyncService reports the copied file under KEY_PATH_DEST. A missing path is
                    // logged and nothing is shared.
                    val filePath = intent.getStringExtra(SyncService.KEY_PATH_DEST)
                    if (filePath == null) {
                        Log.e(TAG, "Could not get KEY_PATH_DEST")
                        return
                    }

                    try
                    {
                        shareFile(
                            this@ApkListActivity, getString(R.string.share_subject),
                            getString(R.string.share_footer), filePath
                        )
                    } catch (ex : Exception) {
                        ex.printStackTrace()
                        Snackbar.make(
                            rootLayout, getString(R.string.err_cannot_share_invalid_pck),
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

    /**
     * Shares with the same counting rule as onDetails. The ad path stores Intent.ACTION_SEND,
     * which runInterruptedAction maps back to share.
     */
    val shareListener: ApkListener = object: ApkListener {
        override fun onAction(info: PackageInfo) {
            Analytics.logAnalyticsEvent(firebaseAnalytics, this@ApkListActivity, "share_apk_file")
            if(canShowAds()) {
                showAdResetActionCount(Intent.ACTION_SEND, info)
            } else {
                incrementActionCount()
                share(info)
            }
        }
    }

    val apkItemsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only logs the broadcast action. onResume registers it with LocalBroadcastManager and
            // onPause removes it.
            Log.d(TAG, "received ${intent?.action}")
        }
    }


    /**
     * The adapter's rows. It is typed Any because it mixes ApkListItem rows with NativeAd entries.
     */
    val data = ArrayList<Any>()
    /**
     * The full package list with no ads. It is the source for every filter and for the saved
     * instance state.
     */
    val unfilteredListItems = ArrayList<ApkListItem>()
    /**
     * The current search text. onPause saves it to preferences, onResume reads it back, and
     * onCreateOptionsMenu puts it back into the SearchView.
     */
    var filterStr = ""
    lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var rvApkList: RecyclerView
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    lateinit var billingManager : BillingManager


    /**
     * Created on first use because UMP needs the activity as context.
     */
    private val consentInformation: ConsentInformation by lazy {
        UserMessagingPlatform.getConsentInformation(this)
    }

    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    private fun initEUsBureaucraticOverRegulatedGDPRBS() {
        val params = ConsentRequestParameters
            .Builder()
            .build()

        // Requests a consent status update. When it succeeds, a consent form appears if one is
        // required, and ads are initialized only if UMP then allows ad requests. A failed update
        // is only logged.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { loadAndShowError ->

                    loadAndShowError?.let {

                        Log.w(TAG, String.format("%s: %s",
                            loadAndShowError.errorCode,
                            loadAndShowError.message))
                    }

                    if (consentInformation.canRequestAds()) {
                        initAds()
                    } else {
                        // Without consent the user gets a toast and the privacy options form. An
                        // error showing that form resets consent and closes the activity.
                        Log.e(TAG, "Cannot request ads")
                        val handler = Handler(mainLooper)
                        handler.post {
                            showLongToast(this, getString(R.string.no_consent_for_ads)) }

                        UserMessagingPlatform.showPrivacyOptionsForm(this) { formError ->
                            if (formError != null) {
                                Log.d(TAG, "Error showing privacy form")
                                val handler = Handler(mainLooper)
                                handler.post {
                                    showLongToast(this, getString(R.string.no_consent_for_ads))
                                }
                                // reset returns the stored consent status to its initial state, so
                                // consent is asked again on the next run.
                                consentInformation.reset()
                                finish()
                            }
                        }
                    }
                    if (consentInformation.privacyOptionsRequirementStatus ==
                        PrivacyOptionsRequirementStatus.REQUIRED) {
                        // Rebuilds the options menu so the privacy options item becomes visible.
                        invalidateOptionsMenu()
                    }
                }
            },
            {requestConsentError: FormError ->
                Log.w(TAG, String.format("%s: %s",
                    requestConsentError.errorCode,
                    requestConsentError.message))
            })
    }

    /**
     * Set by loadInterstitialAd. It is cleared after each show, by a failed load, and by
     * disableAds.
     */
    internal var interstitialAd: InterstitialAd? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup order matters. The handler must exist before ads load,
        // restoreInstanceDataIfAvailable assigns rootLayout before initView uses it, and restored
        // data is in place before the first onResume. Any setup failure inside the try is logged,
        // and the activity continues.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apk_list)

        // Initialize the handler
        adRefreshHandler = Handler(Looper.getMainLooper())

        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
            // Analytics collection is switched on only when the device is not a test device.
            if(!Analytics.isTestDevice(this))
                firebaseAnalytics.setAnalyticsCollectionEnabled(true)


            restoreVars(savedInstanceState)
            initEUsBureaucraticOverRegulatedGDPRBS()
            restoreInstanceDataIfAvailable(savedInstanceState)
            initView()

            viewModel = ViewModelProvider(this)[ApkDownloadModel::class.java]
            // Results reported by ApkDownloadModel go to the same logging handler as WorkManager
            // exports.
            viewModel.registerOnResult(this) {
                Log.d(TAG, "Download finished")
                onApkDownloadFinished(it)
            }

            // Billing callbacks come back through lifecycleScope on the main thread. Connecting
            // loads the premium state, and a purchase update refreshes it.
            billingManager = BillingManager(this, lifecycleScope,
                onError = {
                               Log.e(TAG, "error setting up billing: $it")
                               },
                onConnected = { Log.d(TAG, "billing connected")
                    lifecycleScope.launch(Dispatchers.Main) { loadPurchasedPremium() }},
                onPurchaseUpdated = {
                    Log.d(TAG, "Purchase updated to $it")
                    lifecycleScope.launch(Dispatchers.Main) { refreshPremium() } },
                )
            lifecycleScope.launch(Dispatchers.Main) { billingManager.start() }
        } catch (ex:Exception) {
            Log.e(TAG, "Cannot initialize: $ex")
            ex.printStackTrace()
        }

        // Assigned outside the try, so export works even when the setup above failed.
        workManager = WorkManager.getInstance(applicationContext)
        requestLegacyStoragePermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // A granted permission retries the parked export. That retry checks the job status
                // and the permission again before it enqueues.
                pendingPackageInfoForLegacyExport?.let {
                    Log.d(TAG, "Legacy storage permission granted. Proceeding with export for ${it.packageName}")
                    enqueuePackageExportToDownloads(it) // Retry enqueuing
                }
            } else {
                Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission denied for legacy export.")
                showSnackbar(
                    "Storage permission is required to save files on this Android version.",
                    Snackbar.LENGTH_LONG
                )
            }
            // The parked package is always cleared, so a later grant cannot export an old package.
            pendingPackageInfoForLegacyExport = null // Clear pending
        }

        // Puts back the id of an export started before recreation and watches it again, so
        // progress and the result still appear after rotation.
        savedInstanceState?.getString("CURRENT_EXPORT_WORK_ID")?.let { workIdString ->
            val workId = UUID.fromString(workIdString)
            currentExportWorkId = workId
            observePackageExportWork(workId) // Re-attach observer
        }
    }
}
