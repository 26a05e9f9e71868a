/*
 * Shows FileEntry paths in a RecyclerView, one item_zip_entry row per entry, with a folder or file
 * icon and the parent path underneath. Each bind fills a recycled row from data and wires its
 * share and download buttons to their optional listeners. Tapping a row moves a single selection
 * highlight and then reports that entry to clickListener. The highlight lives in selectedPos:
 * ViewHolder.onClick writes it and asks for the affected rows to be rebound, and onBindViewHolder
 * reads it to set each row's activated state.
 */
package eu.dranovo.apktools.ziplist

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import eu.dranovo.apktools.R

import java.io.File

class ZipFileAdapter(
    private val context: Context,
    private val data: List<FileEntry>,
    private val shareListener: ZipListener?,
    private val downloadListener: ZipListener?,
    private val clickListener: ZipListener?
) : RecyclerView.Adapter<ZipFileAdapter.ViewHolder>() {


    companion object {
        private val TAG = "ApkListAdapter"
        private val TOO_SMALL_BACKUP_SIZE = 100L
        val APK_SIZE_PREFIX = "apk size: "
    }

    var folderIcon: Drawable? = context.getDrawable(R.mipmap.ic_folder_black_24dp)
    var fileIcon: Drawable? = context.getDrawable(R.mipmap.ic_insert_drive_file_black_24dp)

    /**
     * Index of the highlighted row; it starts at NO_POSITION, so no row is activated until
     * ViewHolder.onClick changes it.
     */
    var selectedPos = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_zip_entry, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val entry = data[position]
        val file = File(entry.path)

        holder.tvName?.text = file.name
        // Example: lib/arm64/libx.so shows libx.so over lib/arm64, while a bare name like
        // classes.dex has no parent, so / is shown.
        holder.tvPackage?.text = file.parent ?: "/"
        holder.itemView.isActivated = position == selectedPos

        // Directories get no share or download actions, and INVISIBLE keeps the buttons' space so
        // rows stay aligned.
        if (entry.isDir) {
            holder.ivIcon?.setImageDrawable(folderIcon)
            holder.butShare?.visibility = View.INVISIBLE
            holder.butDownload?.visibility = View.INVISIBLE
        } else {
            holder.ivIcon?.setImageDrawable(fileIcon)
            holder.butShare?.visibility = View.VISIBLE
            holder.butDownload?.visibility = View.VISIBLE
        }

        // The listeners are set again on every bind because the holder is reused for other
        // positions.
        holder.butShare?.setOnClickListener {
            shareListener?.onAction(data[position])
        }

        holder.butDownload?.setOnClickListener {
            downloadListener?.onAction(data[position])
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        var tvName: TextView? = v.findViewById(R.id.tvName)
        var tvSize: TextView? = v.findViewById(R.id.tvSize)
        var tvPackage: TextView? = v.findViewById(R.id.tvPackage)
        var ivIcon: ImageView? = v.findViewById(R.id.ivIcon)
        var butShare: ImageButton? = v.findViewById(R.id.but3dot)
        var butDownload: ImageButton? = v.findViewById(R.id.butDownload)

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            val position = adapterPosition
            if (position == RecyclerView.NO_POSITION) {
                return
            }

            // The old row is rebound first so it drops its activated state, then the new row so
            // onBindViewHolder marks it.
            notifyItemChanged(selectedPos)
            selectedPos = position
            notifyItemChanged(selectedPos)

            if (position < 0 || position >= data.size) {
                return
            }
            clickListener!!.onAction(data[position])
        }
    }

}
