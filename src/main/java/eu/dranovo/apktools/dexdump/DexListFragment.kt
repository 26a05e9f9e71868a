/*
 * Lists the dex names passed in the KEY_DEX_LIST argument. When one is tapped, it starts
 * DexDumpService with ACTION_GET_DEX_HEADER_SUMMARY, the tapped name and the APK path from the
 * KEY_APK_PATH argument.
 */
package eu.dranovo.apktools.dexdump

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.apktools.Constants.Companion.KEY_APK_PATH
import eu.dranovo.apktools.Constants.Companion.KEY_DEX_NAME
import eu.dranovo.apktools.R

/**
 * Fragment for displaying the dex files contained in an apk
 */
class DexListFragment : Fragment() {

    companion object {
        const val KEY_DEX_LIST = "key.dex.list"
    }

    /**
     * The adapter holds this same list object, so refilling it in place and notifying the adapter
     * updates the rows without a new adapter.
     */
    val data = ArrayList<String>()
    private lateinit var adapter: DexListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.frag_dex_list, container, false)

        // Built here because onViewCreated runs after onCreateView and relies on this lateinit
        // adapter.
        adapter = DexListAdapter(
            data,
            onSelectListener = { name ->
                context?.let {
                    it.startService(Intent(it, DexDumpService::class.java).apply {
                        action = DexDumpService.ACTION_GET_DEX_HEADER_SUMMARY
                        putExtra(KEY_DEX_NAME, name)
                        // The path is read from the arguments at tap time; requireArguments throws
                        // if the fragment has none.
                        putExtra(KEY_APK_PATH, requireArguments().getString(KEY_APK_PATH))
                    })
                }
            })
        view.findViewById<RecyclerView>(R.id.rvDexList).apply {
            adapter = this@DexListFragment.adapter
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@DexListFragment.context)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        data.clear()
        val argList = requireArguments().getStringArrayList(KEY_DEX_LIST)
        // KEY_DEX_LIST must be in the arguments or the !! throws; clearing first keeps names from
        // doubling when the view is recreated.
        data.addAll(argList!!)

        adapter.notifyDataSetChanged()
    }
}
