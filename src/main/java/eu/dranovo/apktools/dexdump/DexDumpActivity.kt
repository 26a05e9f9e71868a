/*
 * Hosts the dex-dump screens and drives them by sending action intents to DexDumpService and
 * reacting to the result broadcasts that reach its receiver. onCreate asks for the dex entries of
 * the APK whose path came with the launching intent. The list result leads either to
 * DexListFragment or straight to a header-summary request. The header result shows
 * DexDumpFragment, and the bytecode result shares text or opens a file. The progress bar is shown
 * while a request is pending, and the receiver is registered only between onResume and onPause, so
 * results broadcast while the activity is paused never arrive here.
 */
package eu.dranovo.apktools.dexdump

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import eu.dranovo.apktools.shareFile
import java.io.File

class DexDumpActivity : AppCompatActivity() {

    companion object {
        const val TAG = "DexDumpActivity"
    }

    /**
     * Assigned in onCreate, which runs before onResume registers the receiver, so the receiver
     * never sees it uninitialised.
     */
    private lateinit var progress: ProgressBar

    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, a missing action, or a registered request action such as
            // ACTION_START_PROGRESS falls to the else branch and only shows the progress bar.
            when(intent?.action) {

                "eu.dranovo.apktools.dexdump.ACTION_LIST_DEX_FILES_RESULT" -> {
                    progress.visibility = View.GONE
                    // A missing result extra counts as an empty list and ends in the toast below.
                    val dexNames = (intent!!.getStringArrayListExtra(Constants.KEY_RESULT) ?: listOf())
                    // With two or more entries the user picks one from the list. With exactly one,
                    // the list is skipped and its header summary is requested directly.
                    if(dexNames.size > 1) {
                        loadDexListFragment(intent)
                    } else if(dexNames.size == 1){
                        progress.visibility = View.VISIBLE // show progress until result
                        val i = Intent(this@DexDumpActivity, DexDumpService::class.java)
                        i.action = "eu.dranovo.apktools.dexdump.ACTION_GET_DEX_HEADER_SUMMARY"

                        i.putExtra(Constants.KEY_DEX_NAME, dexNames.first())

                        // The APK path comes from the intent that launched this activity, not from
                        // the broadcast.
                        val inApk = this@DexDumpActivity.intent.getStringExtra(Constants.KEY_APK_PATH)
                        i.putExtra(Constants.KEY_APK_PATH, inApk)
                        startService(i)
                    } else {
                        Toast.makeText(
                            this@DexDumpActivity, "Could not find dex files in selected apk",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                "eu.dranovo.apktools.dexdump.ACTION_GET_DEX_HEADER_SUMMARY_RESULT" -> {
                    progress.visibility = View.GONE
                    loadDexDumpFragment(intent!!)

                }

                "eu.dranovo.apktools.dexdump.ACTION_GET_BYTECODE_RESULT" -> {
                    progress.visibility = View.GONE
                    // Only SHARE leads to sharing. Any other value, including a missing extra,
                    // opens the viewer.
                    val action = intent!!.getSerializableExtra(Constants.KEY_ARGUMENT)
                    if(action == DexDumpFragment.RequestedAction.SHARE){
                        shareBytecode(intent!!)
                    } else {
                        viewBytecode(intent!!)
                    }
                }

                else -> progress.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dex_dump)
        // supportActionBar!! throws if the activity's theme provides no action bar.
        supportActionBar!!.setBackgroundDrawable(resources.getDrawable(R.color.bgGreen, null))
        progress = findViewById(R.id.progress)


        // Runs only on a fresh start. After recreation the FragmentManager restores the fragments,
        // so the request is not repeated and the progress bar is hidden.
        if(savedInstanceState == null) {
            Log.d(TAG, "loading DexListFragment")

            val i = Intent(this, DexDumpService::class.java)
            i.action = "eu.dranovo.apktools.dexdump.ACTION_LIST_DEX_FILES"

            val inApk = intent.getStringExtra(Constants.KEY_APK_PATH)
            i.putExtra(Constants.KEY_APK_PATH, inApk)

            startService(i)
        } else {
            progress.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver. Each
        // registration here is matched by the unregister in onPause.
        ContextCompat.registerReceiver(this, receiver, IntentFilter().apply {
            addAction("eu.dranovo.apktools.dexdump.ACTION_START_PROGRESS")
            addAction("eu.dranovo.apktools.dexdump.ACTION_LIST_DEX_FILES")
            addAction("eu.dranovo.apktools.dexdump.ACTION_GET_DEX_HEADER_SUMMARY")
            addAction("eu.dranovo.apktools.dexdump.ACTION_GET_DEX_HEADER_SUMMARY_RESULT")
            addAction("eu.dranovo.apktools.dexdump.ACTION_LIST_DEX_FILES_RESULT")
            addAction("eu.dranovo.apktools.dexdump.ACTION_GET_BYTECODE")
            addAction("eu.dranovo.apktools.dexdump.ACTION_GET_BYTECODE_RESULT")
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed count: ${supportFragmentManager.backStackEntryCount}")

        // Pops only when more than one entry exists. With the list and then a dump on the stack (2
        // entries), Back returns to the list. From the first screen (1 entry) the activity
        // finishes instead of leaving an empty container.
        if(supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finish()
        }
    }

    private fun loadDexListFragment(i: Intent) {
        val dexNames = i.getStringArrayListExtra(Constants.KEY_RESULT)
        val fragment = DexListFragment()
        fragment.arguments = Bundle().apply {
            putStringArrayList("key.dex.list", dexNames)
            // The APK path is copied from the launching intent so the list can build its own
            // requests.
            putString(Constants.KEY_APK_PATH, intent.getStringExtra(Constants.KEY_APK_PATH))
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragRoot, fragment)
            .addToBackStack("dexlist")
            .commit()
    }

    private fun loadDexDumpFragment(intent: Intent) {


        val inApk = intent.getStringExtra(Constants.KEY_APK_PATH)
        val dexName = intent.getStringExtra(Constants.KEY_DEX_NAME)
        val details = intent.getStringExtra(Constants.KEY_RESULT)

        val fragment = DexDumpFragment()
        fragment.arguments = Bundle().apply {
            putString(Constants.KEY_APK_PATH, inApk)
            putString(Constants.KEY_DEX_NAME, dexName)
            putString(Constants.KEY_RESULT, details)
        }
        // The back-stack entry is named after the APK path; popping relies only on the entry
        // count.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragRoot, fragment)
            .addToBackStack(inApk)
            .commit()
    }

    private fun shareBytecode(intent: Intent) {

        val inApk = intent.getStringExtra(Constants.KEY_APK_PATH)
        if (inApk == null) {
            Log.e(TAG, "Could not get KEY_APK_PATH")
            return
        }
        val dexName = intent.getStringExtra(Constants.KEY_DEX_NAME)
        val text = intent.getStringExtra(Constants.KEY_RESULT) ?: ""

        // If the archive cannot be parsed, the !! checks throw, the exception is caught, and only
        // the file name goes into the subject line.
        var apkName = File(inApk).name
        try {
            val pm = getPackageManager()
            val packageInfo = pm.getPackageArchiveInfo(inApk, 0)
            val appInfo = packageInfo!!.applicationInfo
            apkName += appInfo!!.name
        } catch (e: Exception) {
            e.printStackTrace()
        }

        shareFile(
            this, "Dalvik bytecode from $apkName($dexName)",
            getString(R.string.share_footer), text
        )
    }

    private fun viewBytecode(intent: Intent) {
        // Here the result extra holds a file path, not the bytecode text used by shareBytecode. A
        // missing path makes File throw, which the catch turns into the toast.
        val file = intent.getStringExtra(Constants.KEY_RESULT)
        try {
            // The authority must match a FileProvider declared for the app, and getUriForFile
            // throws for files outside its configured paths.
            val fileUri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.SharedFileProvider",
                File(file)
            )
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(fileUri, "text/plain")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Toast.makeText(applicationContext,
                "Cannot view file in any installed app: $e",
                Toast.LENGTH_LONG).show()
        }
    }

}
