// Stand-in for the video player library's TrackSelectionArray (a listener parameter type only).
package com.google.android.exoplayer2.trackselection

class TrackSelectionArray
