/*
 * Shows the entries of an APK, which is a ZIP archive, as a browsable folder tree, and lets
 * premium users share or save a single entry. handleStart finds the APK paths for the package
 * named in the launch intent. It either asks the user to pick a split APK or loads the entries off
 * the main thread through initData. changeDir turns the flat allZipEntries list into the listing
 * for currentDir in unfilteredData, and the search box narrows that into data, which the adapter
 * shows. Sharing goes through ExtractionService and comes back as a broadcast. Saving to Downloads
 * runs as a WorkManager job whose ID is kept across recreation so its progress can be followed
 * again.
 */
package eu.dranovo.apktools.ziplist

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SearchView
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics

import eu.dranovo.apktools.Analytics
import eu.dranovo.apktools.ExtractionService
import eu.dranovo.apktools.ProgressDialog
import eu.dranovo.apktools.R
import eu.dranovo.apktools.apklist.ApkListActivity
import eu.dranovo.apktools.billing.BillingManager
import eu.dranovo.apktools.billing.CheckoutActivity
import eu.dranovo.apktools.getApkList
import eu.dranovo.apktools.killServiceIfRunning
import eu.dranovo.apktools.shareFile

import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Also acts as the ProgressDialog cancel listener, so that cancelling the extraction dialog stops
 * ExtractionService.
 */
class ZipFileListActivity : AppCompatActivity(), ProgressDialog.CancelListener {

    companion object {
        val TAG = "ZipFileListActivity"
        val KEY_APK_PATH = "key.apk.path"
    }

    /**
     * Its connect and purchase-update callbacks, set in onCreate, refresh the premium state.
     */
    internal lateinit var billingManager: BillingManager
    lateinit var firebaseAnalytics: FirebaseAnalytics
    internal lateinit var progress: ProgressBar
    /**
     * Read by the share and download listeners; while false, both open CheckoutActivity instead of
     * acting.
     */
    internal var purchasedPremium = false
    lateinit var searchView: SearchView
    /**
     * Each path starts with "/" and has no trailing slash, and the root itself is not included;
     * dirExists and getZipEntries search this list.
     */
    val allZipEntries = ArrayList<FileEntry>() // store all zip entries, used for quick access
    /**
     * The adapter holds this exact list, so it is cleared and refilled in place and never
     * reassigned, followed by notifyDataSetChanged.
     */
    val data = ArrayList<FileEntry>()
    /**
     * Holds the full listing of currentDir; each filter pass rebuilds data from it, so no entry is
     * lost by narrowing the search.
     */
    val unfilteredData = ArrayList<FileEntry>()
    var filterStr = ""
    /**
     * "/" is the archive root; this value is saved in the instance state and restored in onCreate.
     */
    var currentDir = "/"

    // UI elements
    private lateinit var tvCurrentDir: TextView
    private lateinit var butDirUp: AppCompatImageButton
    private lateinit var rootLayout: ConstraintLayout

    private lateinit var workManager: WorkManager
    /**
     * Identifies the one export being tracked, or null when there is none; the observer ignores
     * updates for any other ID.
     */
    private var currentZipEntryExportWorkId: UUID? = null

    private lateinit var requestLegacyStoragePermissionLauncherForZip: ActivityResultLauncher<String>
    /**
     * Holds the apk path, entry path and file name while the storage permission dialog is open;
     * the permission callback uses it and then clears it.
     */
    private var pendingZipEntryExportParams: Triple<String, String, String>? = null
    /**
     * Set only for an indefinite progress snackbar, so that the next message or a finished export
     * can dismiss it.
     */
    private var currentSnackbar: Snackbar? = null

    private lateinit var rvZipFileList: RecyclerView

    var apkPath: String? = null

    /**
     * Lazy because the listener properties are initialised after this line; building the adapter
     * eagerly would capture them before they are set. It is first touched in initView during
     * onCreate, when all three already exist.
     */
    val adapter: ZipFileAdapter
            by lazy {
                ZipFileAdapter(
                    applicationContext,
                    data,
                    shareListener,
                    downloadListener,
                    clickListener
                )
            }

    /**
     * The result of the extraction arrives later in extractionReceiver, which shares the extracted
     * file.
     */
    val shareListener = object : ZipListener {
        override fun onAction(zipEntry: FileEntry) {
            if (!purchasedPremium) {
                startActivity(Intent(this@ZipFileListActivity, CheckoutActivity::class.java))
            } else {
                Analytics.logAnalyticsEvent(firebaseAnalytics, this@ZipFileListActivity, "share_file_inside")
                requestExtraction(zipEntry)
            }
        }
    }

    /**
     * changeDir ignores paths that are not known directories, so tapping a file row changes
     * nothing.
     */
    val clickListener = object : ZipListener {
        override fun onAction(entry: FileEntry) {
            Log.d(TAG, "Tapped $entry")
            changeDir(entry.path)
        }
    }

    /**
     * The suggested name is the last path segment: "/res/raw/a.png" gives "a.png".
     */
    val downloadListener = object : ZipListener {
        override fun onAction(entry: FileEntry) {
            if (!purchasedPremium) {
                startActivity(Intent(this@ZipFileListActivity, CheckoutActivity::class.java))
            } else {
                Log.d(TAG, "Download action triggered for ZIP entry: ${entry.path}")
                val currentApkPath = apkPath
                if (currentApkPath == null) {
                    showSnackbar("APK/ZIP file path not available. Cannot extract.", Snackbar.LENGTH_SHORT)
                    return
                }
                if (entry.isDir) {
                    showSnackbar("Cannot download a directory from ZIP.", Snackbar.LENGTH_SHORT)
                    return
                }
                val suggestedFilename = File(entry.path).name
                enqueueZipEntryExportToDownloads(currentApkPath, entry.path, suggestedFilename)
            }
        }
    }

    /**
     * Registered only between onResume and onPause, with a filter for ACTION_EXTRACTED only; the
     * progress dialog is hidden before the action is checked.
     */
    val extractionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, i: Intent?) {
            ProgressDialog.hide(this@ZipFileListActivity)
            if (i?.action == ExtractionService.ACTION_EXTRACTED) {
                val destPath: String? = i?.getStringExtra(ExtractionService.KEY_DEST)
                // A missing extra and a destination file that does not exist on disk are both
                // reported as an extraction failure.
                if (destPath == null || !File(destPath).exists()) {
                    Snackbar.make(
                        rootLayout,
                        getString(R.string.err_cannot_extract_file_from_apk),
                        Snackbar.LENGTH_LONG
                    )
                        .show()
                } else {
                    val shareTitleFormat = getString(R.string.share_subject)
                    val shareFooter = getString(R.string.share_footer)
                    shareFile(this@ZipFileListActivity, shareTitleFormat, shareFooter, destPath)
                }
            }
        }
    }

    /**
     * Billing starts and the views are built before the saved state is read. The launcher is
     * registered here because the ActivityResult API requires registration before the activity is
     * started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_zip_file_list)

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The three callbacks are, in order, a setup error, a connected service and an updated
        // purchase; the last two reload the premium state on the main thread.
        billingManager = BillingManager(this, lifecycleScope, {
            //onError
            Log.e(ApkListActivity.TAG, "error setting up billing: $it")
        }, {
            Log.d(ApkListActivity.TAG, "billing connected")
            lifecycleScope.launch(Dispatchers.Main) { loadPremiumStatus() }
        }, {
            Log.d(ApkListActivity.TAG, "Purchase updated to $it")
            lifecycleScope.launch(Dispatchers.Main) { loadPurchaseStatus() }
        })

        lifecycleScope.launch(Dispatchers.Main) { billingManager.start() }

        initView()

        workManager = WorkManager.getInstance(applicationContext)

        if (savedInstanceState != null) {
            try {
                // loadSortedEntries lists this directory again once the entries are loaded.
                currentDir = savedInstanceState.getString("currentDir", "/")

                // A missing key leaves apkPath null; handleStart sets it again once the APK list
                // is read.
                savedInstanceState.getString("apkPath", null)?.let { apkPath = it }

                // Observing the saved ID again lets export progress and results keep appearing
                // after a rotation; a malformed ID throws and is caught below, and the steps after
                // it are then skipped.
                savedInstanceState.getString("CURRENT_ZIP_ENTRY_EXPORT_WORK_ID")?.let { wId ->
                    val parsedId = UUID.fromString(wId)
                    currentZipEntryExportWorkId = parsedId
                    observeZipEntryExportWork(parsedId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        lifecycleScope.launch { handleStart() }

        // When permission is granted, the stashed request goes back through
        // enqueueZipEntryExportToDownloads, so the in-progress check runs again; on a grant or a
        // denial, the pending request is dropped.
        requestLegacyStoragePermissionLauncherForZip = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                pendingZipEntryExportParams?.let { (apkPath, zipEntryPath, suggestedFilename) ->
                    Log.d(TAG, "Legacy storage permission granted. Proceeding with ZIP entry export.")
                    enqueueZipEntryExportToDownloads(apkPath, zipEntryPath, suggestedFilename)
                }
            } else {
                Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission denied for legacy ZIP entry export.")
                showSnackbar("Storage permission is required to save files on this Android version.", Snackbar.LENGTH_LONG)
            }
            pendingZipEntryExportParams = null // Clear pending params
        }
    }

    /**
     * These keys must match the ones read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentDir", currentDir)
        apkPath?.let { outState.putString("apkPath", it) }
        currentZipEntryExportWorkId?.let {
            outState.putString("CURRENT_ZIP_ENTRY_EXPORT_WORK_ID", it.toString())
        }
    }

    /**
     * The current directory label is set again here because currentDir may have changed while the
     * activity was not showing.
     */
    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(ExtractionService.ACTION_EXTRACTED)
        ContextCompat.registerReceiver(this, extractionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        tvCurrentDir.text = currentDir
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(extractionReceiver)
    }

    /**
     * A missing EXTRA_PACKAGE_NAME is passed as an empty string. With no APK it shows an error,
     * with more than one it asks the user which split APK to open, and with exactly one it loads
     * that file's entries.
     */
    suspend fun handleStart() {

        // show progress
        withContext(Dispatchers.Main) {
            progress.visibility = View.VISIBLE
        }

        val apkList = getApkList(
            packageManager,
            intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME) ?: ""
        )

        withContext(Dispatchers.Main) {
            showProgress()
        }

        if (apkList.isEmpty()) {
            withContext(Dispatchers.Main) {
                showCannotGetApkPathToast()
            }
        } else if (apkList.size > 1) {
            showSplitApkDialog(apkList)
        } else {
            apkPath = apkList.first().absolutePath
            apkPath?.let {
                initData(it)
            }
        }
    }

    /**
     * The dialog cannot be dismissed by a back press or an outside tap, so the user has to pick an
     * APK in the Compose content or close, which finishes the activity.
     */
    private fun showSplitApkDialog(apks: List<File>) {
        val containerView = ComposeView(this)

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.available_split_apks)
            .setView(containerView)
            .setNegativeButton(getString(R.string.but_close)) { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            .create()

        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        containerView.setContent {
            // The content receives the APK list, this activity and the dialog, so it can act on
            // the choice.
            SplitApkDialogContent(apks, this@ZipFileListActivity, dialog)()
        }

        dialog.show()
    }

    /**
     * The archive is read on the IO dispatcher, and the results are applied to the lists and views
     * back on the main thread.
     */
    suspend fun initData(apkPath: String) {
        withContext(Dispatchers.Main) {
            progress.visibility = View.VISIBLE
        }

        Log.d(TAG, "tst couritine..before IO")
        val files = withContext(Dispatchers.IO) {
            loadSortedEntries(apkPath)
        }
        withContext(Dispatchers.Main) {
            applySortedData(files)
            tvCurrentDir.text = currentDir
        }
    }

    /**
     * Must run before anything touches the views or the adapter; assigning rvZipFileList.adapter
     * is the first access that creates the lazy adapter.
     */
    fun initView() {
        rootLayout = findViewById(R.id.rootLayout)
        rvZipFileList = findViewById(R.id.rvZipFileList)
        tvCurrentDir = findViewById(R.id.tvCurrentDir)
        butDirUp = findViewById(R.id.butDirUp)
        progress = findViewById(R.id.progress)

        // Set the action bar background
        val ab = supportActionBar!!
        ab.setBackgroundDrawable(resources?.getDrawable(R.color.bgGreen, null))

        rvZipFileList.layoutManager = LinearLayoutManager(this)
        rvZipFileList.adapter = adapter
        rvZipFileList.setHasFixedSize(true)

        // File("/res").parent is "/", and File("/").parent is null, so at the root the button does
        // nothing.
        butDirUp.setOnClickListener {
            val d = File(currentDir).parent
            if (d != null) {
                changeDir(d)
            }
        }
    }

    // Suspend function to get all ZIP entries, including directories
    internal suspend fun getAllZipEntries(zipFile: ZipFile): List<FileEntry> {
        val directories = mutableListOf<FileEntry>()

        // Get all entries in the ZIP
        val entries = zipFile.entries().toList()

        entries.forEach { zipEntry ->
            // An explicit directory entry ends with "/"; without it, it matches its implied twin.
            val entryPath =
                (if (zipEntry.name.startsWith("/")) zipEntry.name else "/" + zipEntry.name).removeSuffix("/")
            val isDir = zipEntry.isDirectory
            directories.add(FileEntry(entryPath, isDir))
        }

        // Sometimes, directories are implied and might not have explicit entries
        val additionalDirs = mutableListOf<FileEntry>()
        directories.forEach { entry ->
            val parentPath = File(entry.path).parent
            if (parentPath != null) {
                additionalDirs.add(FileEntry(parentPath, true))
                var currentParent = File(parentPath).parent
                while (currentParent != null) {
                    additionalDirs.add(FileEntry(currentParent, true))
                    currentParent = File(currentParent).parent
                }
            }
        }

        // Add unique additional directories
        additionalDirs.forEach { dirEntry ->
            if (!directories.contains(dirEntry)) {
                if (dirEntry.path != "/") { // Exclude the root directory
                    directories.add(dirEntry)
                }
            }
        }

        return directories
    }

    // Suspend function to get ZIP entries for a specific directory
    internal suspend fun getZipEntries(parentDir: String): List<FileEntry> {
        val children = mutableListOf<FileEntry>()

        // Find all entries that are direct children of the parentDir
        allZipEntries.forEach { entry ->
            val entryParentPath = File("/${entry.path}").parent
            if (entryParentPath == parentDir) {
                children.add(entry)
            }
        }

        // Sort the directories and files
        return getSorted(children)
    }

    /**
     * An unknown path is ignored. Otherwise the listing is rebuilt from allZipEntries, and an
     * active search text is applied again to the new listing.
     */
    private fun changeDir(newDir: String) {
        if (dirExists(newDir)) {
            Log.d(TAG, "Chagning to directory $newDir")
            currentDir = newDir
            tvCurrentDir.text = currentDir

            // Launch a coroutine to load the ZIP entries of the new directory
            GlobalScope.launch(Dispatchers.Main) {
                val entries = getZipEntries(newDir)
                unfilteredData.clear()
                unfilteredData.addAll(entries)
                data.clear()
                data.addAll(entries)
                if (!filterStr.isBlank()) {
                    applyFilter(data, filterStr)
                }
                // The selected row belonged to the old listing.
                adapter.selectedPos = RecyclerView.NO_POSITION
                adapter.notifyDataSetChanged()
            }
        }
    }

    // Helper function to check if a directory exists
    internal fun dirExists(path: String): Boolean {
        if (path == "/") {
            return true
        }
        return allZipEntries.any { it.path == path && it.isDir }
    }

    // Sorts the list of directories and files where directories come first
    internal fun getSorted(entries: List<FileEntry>): List<FileEntry> {
        // Sort directories first, then by name
        return entries.sortedWith(compareBy({ !it.isDir }, { File(it.path).name }))
    }

    /**
     * When the menu is rebuilt with a filter already active, the search view opens and setQuery
     * submits the old text, which runs performFiltering again.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Log.d(ApkListActivity.TAG, "onCreate() called")

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.apk_list_ativity_menu, menu)

        val searchItem = menu?.findItem(R.id.action_search)
        searchView = searchItem?.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                performFiltering(query)
                searchView.clearFocus()
                return true
            }

            override fun onQueryTextChange(newFilterStr: String): Boolean {
                performFiltering(newFilterStr)
                return true
            }
        })
        searchView.setIconifiedByDefault(true)

        if (filterStr.isNotEmpty()) {
            searchView.isIconified = false
            searchView.setQuery(filterStr, true)
        }

        return true
    }

    /**
     * An empty filter restores the full listing. Otherwise a copy of unfilteredData is filtered,
     * so the unfiltered listing stays intact.
     */
    fun performFiltering(filter: String) {
        filterStr = filter

        data.clear()
        if (filterStr != "") {
            val extractedList = ArrayList(unfilteredData)
            applyFilter(extractedList, filterStr)
            data.addAll(extractedList)
        } else {
            data.addAll(unfilteredData)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * The match is a case-insensitive substring test on the whole path, not just the name: inside
     * "/res/raw", the filter "RES" matches every entry. A null or empty filter leaves the list
     * unchanged.
     */
    fun applyFilter(extractedList: ArrayList<FileEntry>, filterStr: String?) {
        if (!filterStr.isNullOrEmpty()) {
            val filteredList = ArrayList<FileEntry>(extractedList.size)
            extractedList.forEach {
                if (it.path.lowercase(Locale.ROOT).contains(filterStr.lowercase(Locale.ROOT))) {
                    filteredList.add(it)
                }
            }
            extractedList.clear()
            extractedList.addAll(filteredList)
        }
    }

    /**
     * The leading "/" added by getAllZipEntries is removed, so the service gets the entry name in
     * its original archive form.
     */
    fun requestExtraction(src: FileEntry) {
        val intent = Intent(this, ExtractionService::class.java).apply {
            action = ExtractionService.ACTION_EXTRACT
            putExtra(ExtractionService.KEY_APK_SRC, apkPath)
            putExtra(ExtractionService.KEY_ZIP_ENTRY_PATH, src.path.removePrefix("/"))
        }
        startService(intent)
        ProgressDialog.show(this, "Extracting...", 666)
    }

    override fun onCancel(cancelCode: Int) {
        killServiceIfRunning(this, ExtractionService::class.java)
    }

    /**
     * Any tracked snackbar that is still shown is dismissed first. The new one is tracked only
     * when it is an indefinite progress message; otherwise tracking is cleared.
     */
    private fun showSnackbar(
        message: String,
        duration: Int = Snackbar.LENGTH_LONG,
        isProgress: Boolean = false,
        actionText: String? = null,
        actionListener: View.OnClickListener? = null
    ) {
        currentSnackbar?.let { if (it.isShownOrQueued) it.dismiss() }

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

    private fun enqueueZipEntryExportToDownloads(
        apkFilePath: String,
        zipEntryPathToExtract: String,
        outputSuggestedFilename: String
    ) {
        // A new export is refused only while the tracked work is unfinished; work that WorkManager
        // no longer knows lets the request go ahead.
        currentZipEntryExportWorkId?.let { existingWorkId ->
            val existingWorkInfo = workManager.getWorkInfoById(existingWorkId).get()
            if (existingWorkInfo != null && !existingWorkInfo.state.isFinished) {
                showSnackbar("Another file export is already in progress.", Snackbar.LENGTH_SHORT)
                return
            }
        }

        // Before Android 10, writing to Downloads needs WRITE_EXTERNAL_STORAGE. The request is
        // stashed and retried from the permission callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "Requesting WRITE_EXTERNAL_STORAGE for legacy ZIP entry export.")
            pendingZipEntryExportParams = Triple(apkFilePath, zipEntryPathToExtract, outputSuggestedFilename)
            requestLegacyStoragePermissionLauncherForZip.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }

        Log.d(TAG, "Proceeding to enqueue ZIP entry export for '$outputSuggestedFilename'")

        // The worker receives these three values as its input data under these string keys.
        val inputData = workDataOf(
            "apk_file_path" to apkFilePath,
            "zip_entry_path_to_extract" to zipEntryPathToExtract,
            "output_suggested_filename" to outputSuggestedFilename
        )

        val zipEntryExportWorkRequest = OneTimeWorkRequestBuilder<ZipEntryExportWorker>()
            .setInputData(inputData)
            .addTag("zip_entry_export_single")
            .build()

        workManager.enqueue(zipEntryExportWorkRequest)
        // The ID is stored before observing starts, because the observer ignores any ID other than
        // currentZipEntryExportWorkId.
        currentZipEntryExportWorkId = zipEntryExportWorkRequest.id
        observeZipEntryExportWork(zipEntryExportWorkRequest.id)

        showSnackbar("Starting export of '$outputSuggestedFilename' to Downloads...", Snackbar.LENGTH_INDEFINITE, isProgress = true)
    }

    /**
     * The observer is bound to this activity's lifecycle. SUCCEEDED, FAILED and CANCELLED clear
     * the tracked ID, which lets a new export start; ENQUEUED and BLOCKED only show a short note.
     */
    private fun observeZipEntryExportWork(workId: UUID) {
        workManager.getWorkInfoByIdLiveData(workId)
            .observe(this) { workInfo ->
                if (workInfo == null || workId != currentZipEntryExportWorkId) return@observe

                when (workInfo.state) {
                    WorkInfo.State.ENQUEUED -> showSnackbar("Export task enqueued...", Snackbar.LENGTH_SHORT)
                    WorkInfo.State.RUNNING -> {
                        // Reads progress_percent from the worker's progress data and shows 0%
                        // until the worker reports a value.
                        val progress = workInfo.progress.getInt("progress_percent", 0)
                        showSnackbar("Exporting: $progress%", Snackbar.LENGTH_INDEFINITE, isProgress = true)
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        currentSnackbar?.dismiss(); currentSnackbar = null
                        // Falls back to "File" when the worker gives no final name; the saved file
                        // identifier is only logged.
                        val finalFilename = workInfo.outputData.getString("final_filename") ?: "File"
                        val fileIdentifier = workInfo.outputData.getString("saved_file_identifier")
                        val message = "$finalFilename saved to Downloads."
                        showSnackbar(message, Snackbar.LENGTH_LONG)
                        Log.i(TAG, "Work $workId SUCCEEDED: $message (Identifier: $fileIdentifier)")
                        currentZipEntryExportWorkId = null
                    }
                    WorkInfo.State.FAILED -> {
                        currentSnackbar?.dismiss(); currentSnackbar = null
                        val errorMessage = workInfo.outputData.getString("error_message") ?: "Unknown export error."
                        showSnackbar("Export failed: $errorMessage", Snackbar.LENGTH_LONG)
                        Log.e(TAG, "Work $workId FAILED: $errorMessage")
                        currentZipEntryExportWorkId = null
                    }
                    WorkInfo.State.BLOCKED -> showSnackbar("Export blocked, waiting for conditions.", Snackbar.LENGTH_SHORT)
                    WorkInfo.State.CANCELLED -> {
                        currentSnackbar?.dismiss(); currentSnackbar = null
                        showSnackbar("Export cancelled.", Snackbar.LENGTH_LONG)
                        Log.w(TAG, "Work $workId CANCELLED.")
                        currentZipEntryExportWorkId = null
                    }
                }
            }
    }

}
