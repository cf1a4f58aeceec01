// Stand-in for the native-ad SDK's NativeAd: remembers the view registered for the ad's clicks
// and impressions.
package com.facebook.ads

import android.content.Context
import android.view.View

class NativeAd(context: Context, placementId: String) {
    /** The view given to registerViewForInteraction, null when none is registered. */
    var registeredView: View? = null
        private set

    fun registerViewForInteraction(view: View) {
        registeredView = view
    }

    fun unregisterView() {
        registeredView = null
    }
}
