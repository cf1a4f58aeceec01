// Stand-in for the video player library's DefaultBandwidthMeter and DefaultHttpDataSourceFactory.
package com.google.android.exoplayer2.upstream

class DefaultBandwidthMeter

/** Keeps the user agent that the video requests would send. */
class DefaultHttpDataSourceFactory(val userAgent: String)
