// Stand-in for the video player library's value types that the player's listener receives.
package com.google.android.exoplayer2

/** What the player knows of its media: here just the clip's length. */
class Timeline(val durationMs: Long)

class ExoPlaybackException(message: String) : Exception(message)

class PlaybackParameters(val speed: Float)
