// Stand-in for the video player library's DefaultTrackSelector and AdaptiveTrackSelection.Factory.
package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

class AdaptiveTrackSelection {
    class Factory(bandwidthMeter: DefaultBandwidthMeter)
}

class DefaultTrackSelector(trackSelectionFactory: AdaptiveTrackSelection.Factory)
