// Stand-in for the video player library's ExtractorMediaSource (and its Factory): the media to play.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

class ExtractorMediaSource(val uri: Uri?, val dataSourceFactory: DefaultHttpDataSourceFactory) {
    class Factory(private val dataSourceFactory: DefaultHttpDataSourceFactory) {
        fun createMediaSource(uri: Uri?): ExtractorMediaSource = ExtractorMediaSource(uri, dataSourceFactory)
    }
}
