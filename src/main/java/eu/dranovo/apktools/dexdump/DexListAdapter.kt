/*
 * Shows dex names as a single-selection list. Tapping a name moves the highlight to that row and
 * passes the name to onSelectListener. The selection lives in selectedPos and is applied to each
 * row's isSelected when it binds.
 */
package eu.dranovo.apktools.dexdump

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import eu.dranovo.apktools.R

/**
 * Adapter for the dex file list
 */
class DexListAdapter(
    private val data: List<String>,
    private val onSelectListener: (name: String) -> Unit
)
    : RecyclerView.Adapter<DexListAdapter.ViewHolder>() {

    companion object {
        private const val TAG = "PackageAdapter"
    }

    /**
     * -1 means nothing is selected yet; only onClick changes it.
     */
    var selectedPos: Int = -1
        private set

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_dex, parent, false)
        val dexTv: TextView = view.findViewById(R.id.tv_dex_name)
        return ViewHolder(view, dexTv)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dex = data[position]
        holder.currentPosition = position
        holder.dexTv.text = dex
        holder.itemView.isSelected = selectedPos == position
    }

    override fun getItemCount(): Int = data.size

    inner class ViewHolder(v: View, val dexTv: TextView) : RecyclerView.ViewHolder(v), View.OnClickListener {

        var currentPosition = -1

        init {
            dexTv.setOnClickListener(this)
        }

        /**
         * Uses adapterPosition, which is NO_POSITION while a row is being removed or not yet laid
         * out, so such taps are ignored. Notifying both the old and the new position rebinds them
         * so their highlight flips.
         */
        override fun onClick(view: View) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) return

            notifyItemChanged(selectedPos)
            selectedPos = position
            notifyItemChanged(selectedPos)

            val dex: String = data[selectedPos]
            onSelectListener(dex)
        }
    }
}
