// Stand-in for the native-ad SDK's MediaView: a plain FrameLayout that keeps the ad it shows.
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var ad: NativeAd? = null

    fun setNativeAd(nativeAd: NativeAd?) {
        ad = nativeAd
    }

    fun getNativeAd(): NativeAd? = ad
}
