// Stand-in for the video player library's SimpleExoPlayer, under the member names its callers use:
// a(Boolean) play-when-ready, a(listener), j() release, n() duration, s() content position,
// q() buffered percent. It decodes nothing: whatever the source, it "plays" a clip of
// CLIP_DURATION_MS on SystemClock.uptimeMillis (so Robolectric's clock drives it) and tells its
// listeners on the main thread.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import java.util.concurrent.CopyOnWriteArrayList

class SimpleExoPlayer(context: Context, trackSelector: DefaultTrackSelector) {
    companion object {
        const val CLIP_DURATION_MS = 12_000L
        /** Time from prepare to READY. */
        const val BUFFERING_MS = 500L
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.EventListener>()
    private val becomeReady = Runnable { synchronized(this) { setState(Player.STATE_READY) } }
    private val reachEnd = Runnable { synchronized(this) { if (s() >= CLIP_DURATION_MS) setState(Player.STATE_ENDED) else scheduleEnd() } }

    @Volatile var volume: Float = 1f
    var mediaSource: ExtractorMediaSource? = null
        private set
    var playbackState: Int = Player.STATE_IDLE
        private set
    var playWhenReady: Boolean = false
        private set
    var released: Boolean = false
        private set
    private var prepareTime = 0L
    /** Position at anchorTime; the position moves on from it only while playing. */
    private var anchorPosition = 0L
    private var anchorTime = 0L

    private val playing get() = playWhenReady && playbackState == Player.STATE_READY

    fun a(listener: Player.EventListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun prepare(source: ExtractorMediaSource) {
        if (released) return
        mediaSource = source
        anchorPosition = 0L
        anchorTime = SystemClock.uptimeMillis()
        handler.removeCallbacks(becomeReady)
        handler.removeCallbacks(reachEnd)
        if (source.uri == null) {
            val error = ExoPlaybackException("No media to play")
            setState(Player.STATE_IDLE)
            notify { it.onPlayerError(error) }
            return
        }
        prepareTime = anchorTime
        setState(Player.STATE_BUFFERING)
        handler.postDelayed(becomeReady, BUFFERING_MS)
    }

    /** Play when ready. */
    @Synchronized
    fun a(playWhenReady: Boolean) {
        if (released || playWhenReady == this.playWhenReady) return
        reanchor()
        this.playWhenReady = playWhenReady
        changed()
    }

    /** Seeking out of the end makes the player ready again. */
    @Synchronized
    fun seekTo(positionMs: Long) {
        if (released || mediaSource == null) return
        anchorPosition = positionMs.coerceIn(0L, CLIP_DURATION_MS)
        anchorTime = SystemClock.uptimeMillis()
        if (playbackState == Player.STATE_ENDED && anchorPosition < CLIP_DURATION_MS) {
            setState(Player.STATE_READY)
        } else {
            scheduleEnd()
        }
    }

    /** Release: stops the clock, drops pending work and listeners. */
    @Synchronized
    fun j() {
        reanchor()
        released = true
        playbackState = Player.STATE_IDLE
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
    }

    /** Duration in ms, -1 until the player is ready the first time. */
    @Synchronized
    fun n(): Long = if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) CLIP_DURATION_MS else -1L

    /** Content position in ms. */
    @Synchronized
    fun s(): Long {
        if (!playing) return anchorPosition
        return (anchorPosition + SystemClock.uptimeMillis() - anchorTime).coerceAtMost(CLIP_DURATION_MS)
    }

    /** Buffered percent: grows while buffering, 100 once ready. */
    @Synchronized
    fun q(): Int = when (playbackState) {
        Player.STATE_READY, Player.STATE_ENDED -> 100
        Player.STATE_BUFFERING -> ((SystemClock.uptimeMillis() - prepareTime) * 100 / BUFFERING_MS).toInt().coerceIn(0, 99)
        else -> 0
    }

    private fun reanchor() {
        anchorPosition = s()
        anchorTime = SystemClock.uptimeMillis()
    }

    private fun setState(state: Int) {
        if (released) return
        reanchor()
        val wasKnown = n() > 0
        playbackState = state
        if (!wasKnown && n() > 0) {
            val timeline = Timeline()
            notify { it.a(timeline) }
        }
        changed()
    }

    private fun changed() {
        scheduleEnd()
        val playWhenReady = playWhenReady
        val state = playbackState
        notify { it.onPlayerStateChanged(playWhenReady, state) }
    }

    private fun scheduleEnd() {
        handler.removeCallbacks(reachEnd)
        if (playing) handler.postDelayed(reachEnd, CLIP_DURATION_MS - s())
    }

    private fun notify(event: (Player.EventListener) -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listeners.forEach(event)
        } else {
            handler.post { if (!released) listeners.forEach(event) }
        }
    }
}
