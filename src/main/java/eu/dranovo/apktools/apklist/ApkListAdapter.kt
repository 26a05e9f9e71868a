/*
 * Shows a mixed list of app entries and native ads in a RecyclerView, choosing each row's layout
 * from the runtime type of its element. App rows show the name, package and size. Their icons load
 * off the main thread through LoadIconTask into an LruCache that all rows share. A row tap or a
 * three-dot menu choice fetches a fresh PackageInfo and passes it, with an action id, to
 * actionListener. If the package was removed after the list was built, the user sees a toast
 * instead.
 */
package eu.dranovo.apktools.apklist

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.Log
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.NativeAd

import eu.dranovo.apktools.Constants
import eu.dranovo.apktools.R
import eu.dranovo.apktools.tryForceShowIcon
import eu.dranovo.apktools.ads.TemplateNativeAdViewholder

import java.lang.ref.WeakReference

/**
 * data holds NativeAd elements for ads, and every other element is bound as an ApkListItem.
 */
class ApkListAdapter(
    private val context: Context,
    private val data: List<Any>,
    private val actionListener: (packageInfo: PackageInfo, actionId: Int) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Turned on by a long press on any app row.
     */
    var selectionModeEnabled = false

    /**
     * Adapter position of the last tapped row, or NO_POSITION before any tap; only the row click
     * handler changes it.
     */
    var selectedPos = RecyclerView.NO_POSITION
        private set

    /**
     * Placeholder icon shown while an app's icon is still loading.
     */
    var defaultDrawable = context.getDrawable(R.mipmap.ic_launcher)

    /**
     * Maps a package name to its loaded icon. Without a sizeOf override, each entry counts as one,
     * so MAX_ICON_CACHE_SIZE caps the number of icons rather than bytes.
     */
    private val cache = LruCache<String, Drawable>(Constants.MAX_ICON_CACHE_SIZE)

    /**
     * Example: data of [item, ad, item] gives view types 0, 1, 0.
     */
    override fun getItemViewType(position: Int): Int =
        if (data[position] is NativeAd)
            UNIFIED_NATIVE_AD_VIEW_TYPE else MENU_ITEM_VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Unknown view types fall back to the app row layout, the same as MENU_ITEM_VIEW_TYPE.
        return when (viewType) {
            UNIFIED_NATIVE_AD_VIEW_TYPE -> {
                val unifiedNativeLayoutView = LayoutInflater.from(
                    parent.context).inflate(
                    R.layout.native_ad_item, parent, false)
                TemplateNativeAdViewholder(unifiedNativeLayoutView)
            }
            MENU_ITEM_VIEW_TYPE ->
                ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_apk, parent, false))
            else ->
                ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_apk, parent, false))
        }
    }

    /**
     * The type is derived again from data, so the holder and the element both come from the same
     * check in getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            UNIFIED_NATIVE_AD_VIEW_TYPE -> {
                val item = data[position] as NativeAd
                Log.d(TAG, "native ads..setting new ad")
                val nativeAdViewHolder = holder as TemplateNativeAdViewholder
                // Show the ad.
                nativeAdViewHolder.adView.setNativeAd(item)
            }
            else -> {
                populateRegularView(holder as ViewHolder, position)
            }
        }
    }

    override fun getItemCount(): Int = data.size

    /**
     * Holder for app rows; the same object handles both tap and long press on the whole row view.
     */
    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener,
        View.OnLongClickListener {
        var tvName: TextView? = null
        var tvSize: TextView? = null
        var tvPackage: TextView? = null
        var ivIcon: ImageView? = null
        var ib3dot: ImageButton? = null

        init {
            v.setOnClickListener(this)
            v.setOnLongClickListener(this)

            // Views are looked up once per holder and reused on every rebind; the safe calls
            // elsewhere allow for a missing id.
            tvName = v.findViewById(R.id.tvName)
            tvSize = v.findViewById(R.id.tvSize)
            tvPackage = v.findViewById(R.id.tvPackage)
            ivIcon = v.findViewById(R.id.ivIcon)
            ib3dot = v.findViewById(R.id.but3dot)
        }

        override fun onClick(view: View) {
            val pos = adapterPosition

            // NO_POSITION means the row no longer maps to an item, so the tap is dropped.
            if (pos == RecyclerView.NO_POSITION) {
                return
            }

            try {
                // Rebinds the previously selected row and then the tapped one, so both are
                // redrawn.
                notifyItemChanged(selectedPos)
                selectedPos = pos
                notifyItemChanged(selectedPos)

                if (pos < 0 || pos >= data.size) return

                if (data[pos] is ApkListItem) {
                    // PackageInfo is fetched with flags 0 at tap time and not kept, so it reflects
                    // the package as currently installed.
                    val packageInfo = context.packageManager.getPackageInfo(
                        (data[pos] as ApkListItem).packageName, 0
                    )

                    actionListener(packageInfo, R.id.action_show_details)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                Toast.makeText(
                    context, "Cannot load package info for "
                            + (data[pos] as ApkListItem).packageName, Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        override fun onLongClick(view: View): Boolean {
            // Returning false leaves the long press unconsumed by this listener.
            selectionModeEnabled = true

            return false
        }

    }

    /**
     * Runs every time a holder is reused, so each listener and image set here replaces the ones
     * from the previous item.
     */
    private fun populateRegularView(
        holder: ViewHolder,
        position: Int
    ) {
        val item = data[position] as ApkListItem

        holder.tvName?.text = item.name
        holder.tvPackage?.text = item.packageName
        holder.tvSize?.text = item.apkSize

        val ib3dot = holder.ib3dot
        // The menu listener captures this item, so each rebind installs a new listener for the
        // current package.
        ib3dot?.setOnClickListener {
            Log.d(TAG, "showing 3 dot menu")
            val popup = PopupMenu(ib3dot.context, ib3dot)
            popup.inflate(R.menu.package_item_3dot)
            tryForceShowIcon(popup)

            popup.setOnMenuItemClickListener {
                try {
                    val packageInfo = context.packageManager.getPackageInfo(
                        item.packageName,
                        0
                    )

                    // The chosen menu item's R.id from package_item_3dot is passed as actionId.
                    actionListener(packageInfo, it.itemId)

                } catch (e: PackageManager.NameNotFoundException) {
                    // A package that is gone since the list was built is reported as in onClick.
                    e.printStackTrace()
                    Toast.makeText(context, "Cannot load package info for " + item.packageName,
                        Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    // Other failures are only logged, and the menu click still counts as handled.
                    e.printStackTrace()
                }
                // Returning true tells PopupMenu that the click was handled.
                true
            }
            popup.show()
        }

        val cachedIcon = cache.get(item.packageName)

        // A cache hit skips loading entirely; a miss starts one task per bind.
        if (cachedIcon != null) {
            holder.ivIcon?.setImageDrawable(cachedIcon)
        } else {
            // The default icon shows until the app's icon is loaded, or if it cannot be loaded.
            holder.ivIcon?.setImageDrawable(defaultDrawable)
            // The application context and weak references keep the task from holding the row or
            // the cache alive.
            LoadIconTask(
                context.applicationContext, item.packageName,
                WeakReference(holder), WeakReference<LruCache<String, Drawable>>(cache)
            ).execute()
        }
    }

    /**
     * Loads one package's icon in doInBackground on a background thread, then applies and caches
     * it in onPostExecute on the main thread.
     */
    class LoadIconTask(
        val context: Context, val packageName: String,
        val holderRef: WeakReference<ViewHolder>,
        val cacheRef: WeakReference<LruCache<String, Drawable>>
    ) :
        AsyncTask<Void, Void, Drawable?>() {
        /**
         * Any failure, or a null applicationInfo, yields null.
         */
        override fun doInBackground(vararg p0: Void?): Drawable? {
            var icon: Drawable? = null
            try {
                icon = context.packageManager.getPackageInfo(
                    packageName,
                    0
                ).applicationInfo?.loadIcon(context.packageManager)

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return icon
        }

        override fun onPostExecute(result: Drawable?) {
            super.onPostExecute(result)

            // holder is null once the row has been garbage collected.
            val holder = holderRef.get()

            // Example: a holder whose task started for package a.b but that was rebound to c.d now
            // has tvPackage c.d, so the a.b icon is not shown, yet it is still cached below.
            if (holder != null) {
                // ensure the holder still shows the same package
                if (holder.tvPackage?.text == packageName && result != null) {
                    holder.ivIcon?.setImageDrawable(result)
                }
            }

            val cache = cacheRef.get()

            // Null results are never cached, so a package whose icon failed to load is retried on
            // every bind.
            if (cache != null && result != null) {
                cache.put(packageName, result)
            }

        }

    }


    companion object {
        private const val MENU_ITEM_VIEW_TYPE = 0
        private const val UNIFIED_NATIVE_AD_VIEW_TYPE = 1
        private const val TAG = "ApkListAdapter"
        val APK_SIZE_PREFIX = "apk size: "
    }
}
