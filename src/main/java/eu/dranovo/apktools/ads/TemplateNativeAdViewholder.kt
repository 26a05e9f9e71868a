/*
 * Holds a RecyclerView row that shows a native ad in a TemplateView from the native templates
 * library, styled with a white main background.
 */
package eu.dranovo.apktools.ads

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView

import eu.dranovo.apktools.R

class TemplateNativeAdViewholder(view: View): RecyclerView.ViewHolder(view) {
    /**
     * This is lazy, but init reads it at once, so it is built together with the holder.
     */
    val background: ColorDrawable by lazy {
        ColorDrawable(Color.WHITE)
    }
    val adView: TemplateView

    init {
        val styles = NativeTemplateStyle.Builder().withMainBackgroundColor(background).build()
        adView = view.findViewById(R.id.ad_template_view)
        adView.setStyles(styles)
    }
}
