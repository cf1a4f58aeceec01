// Stand-in for the video player library's player view (called `ui.b` by its callers): a plain
// FrameLayout that holds the player and the controller switch.
package com.google.android.exoplayer2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.SimpleExoPlayer

class b @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var useController: Boolean = true
    private var player: SimpleExoPlayer? = null

    fun setPlayer(player: SimpleExoPlayer?) {
        this.player = player
    }

    fun getPlayer(): SimpleExoPlayer? = player

    /** 0 fits the video in the view, 4 zooms it to fill; the stand-in draws no video, so neither changes anything. */
    fun setResizeMode(mode: Int) {}
}
