// Stand-in for the native ad template views: an empty frame, since no ad is ever loaded here.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

class TemplateView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setStyles(styles: NativeTemplateStyle) {
        styles.mainBackgroundColor?.let { background = it }
    }

    /**
     * The ad is ignored and nothing is bound into the frame, unlike the real template.
     */
    fun setNativeAd(ad: NativeAd) {}
}

class NativeTemplateStyle private constructor(val mainBackgroundColor: ColorDrawable?) {
    class Builder {
        private var background: ColorDrawable? = null
        fun withMainBackgroundColor(background: ColorDrawable) = apply { this.background = background }
        fun build() = NativeTemplateStyle(background)
    }
}
