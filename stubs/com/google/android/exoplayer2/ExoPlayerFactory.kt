// Stand-in for the video player library's ExoPlayerFactory: builds the SimpleExoPlayer stand-in.
package com.google.android.exoplayer2

import android.content.Context
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector): SimpleExoPlayer =
            SimpleExoPlayer(context, trackSelector)
}
