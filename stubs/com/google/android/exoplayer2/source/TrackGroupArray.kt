// Stand-in for the video player library's TrackGroupArray (a listener parameter type only).
package com.google.android.exoplayer2.source

class TrackGroupArray
