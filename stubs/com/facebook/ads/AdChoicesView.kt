// Stand-in for the native-ad SDK's AdChoicesView: a plain view that keeps its ad.
package com.facebook.ads

import android.content.Context
import android.view.View

class AdChoicesView(context: Context, val nativeAd: NativeAd?) : View(context)
