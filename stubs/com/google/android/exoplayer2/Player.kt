// Stand-in for the video player library's Player: its playback states and listener interface.
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

interface Player {
    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }

    /** Told on the main thread. Only a(), onPlayerStateChanged and onPlayerError are ever sent. */
    interface EventListener {
        /** The timeline (the clip's length) became known. */
        fun a(timeline: Timeline)
        fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray)
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun c_()
        fun d_()
        fun onPlayerError(error: ExoPlaybackException)
        fun e_()
        fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters)
    }
}
