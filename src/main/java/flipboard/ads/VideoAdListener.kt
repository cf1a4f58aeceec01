package flipboard.ads

/** Progress of a video ad as its tracking fires it (see AdTrackingEvents). */
interface VideoAdListener {
    /** Playback reached its start; [visibleRatio] is the part of the screen that the window shows. */
    fun onVideoStarted(imagePosition: Float, visibleRatio: Float)
    fun onImpression()
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onComplete()
    fun onFullscreen()
}
