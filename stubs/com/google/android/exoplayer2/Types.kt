// Stand-in for the video player library's value types that the player's listener receives.
package com.google.android.exoplayer2

/** What the player knows of its media; the stand-in sends it once the clip's length is known. */
class Timeline

class ExoPlaybackException(message: String) : Exception(message)

class PlaybackParameters
