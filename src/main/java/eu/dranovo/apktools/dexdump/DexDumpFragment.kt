/*
 * Shows the header summary of one dex entry and offers two buttons that request its bytecode from
 * DexDumpService, tagged to be shared or viewed. All its input comes from the arguments set by
 * DexDumpActivity.loadDexDumpFragment. The service's answer is handled by the activity's receiver,
 * not here.
 */
package eu.dranovo.apktools.dexdump

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R

class DexDumpFragment : Fragment() {

    /**
     * Sent as a serializable extra with the bytecode request. The activity checks only for SHARE
     * and treats anything else as VIEW.
     */
    enum class RequestedAction {
        SHARE, VIEW
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.frag_dex_dump, container, false)

        // requireArguments throws if no arguments were set. Without an APK path the fragment
        // returns no view, and nothing is shown.
        val apkPath = requireArguments().getString(Constants.KEY_APK_PATH)
        if (apkPath == null) {
            Log.e("DexDumpFragment", "Could not get KEY_APK_PATH")
            return null
        }
        val dexName = requireArguments().getString(Constants.KEY_DEX_NAME)
        val result = requireArguments().getString(Constants.KEY_RESULT)

        // Starts with " - " so the title reads as the dex name, a dash, and then the app label. If
        // the label cannot be loaded, the dex name is followed by a bare " - ".
        var apkName = " - "
        try {
            val packageInfo = context?.packageManager?.getPackageArchiveInfo(apkPath, 0)
            // A null package info or application info throws here and is caught below, leaving the
            // title without a label.
            val appInfo = packageInfo!!.applicationInfo
            apkName += appInfo!!.loadLabel(requireContext().packageManager)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        v.findViewById<TextView>(R.id.tvTitle).text = "$dexName$apkName"
        v.findViewById<TextView>(R.id.tvDetails).text = result

        v.findViewById<Button>(R.id.butShareBytecode).also {

            it.setOnClickListener {
                // Both buttons send the same request and differ only in the RequestedAction extra,
                // so each click starts a new service call.
                val i = Intent(context, DexDumpService::class.java)
                i.action = "eu.dranovo.apktools.dexdump.ACTION_GET_BYTECODE"

                i.putExtra(Constants.KEY_APK_PATH, apkPath)
                i.putExtra(Constants.KEY_DEX_NAME, dexName)
                i.putExtra(Constants.KEY_ARGUMENT, RequestedAction.SHARE)

                // requireContext throws if the fragment is detached when the click arrives.
                requireContext().startService(i)
            }
        }

        v.findViewById<Button>(R.id.butViewBytecode).also {

            it.setOnClickListener {
                val i = Intent(context, DexDumpService::class.java)
                i.action = "eu.dranovo.apktools.dexdump.ACTION_GET_BYTECODE"

                i.putExtra(Constants.KEY_APK_PATH, apkPath)
                i.putExtra(Constants.KEY_DEX_NAME, dexName)
                i.putExtra(Constants.KEY_ARGUMENT, RequestedAction.VIEW)

                requireContext().startService(i)
            }
        }

        return v
    }

}
