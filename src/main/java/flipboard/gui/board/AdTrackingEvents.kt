/*
 * Sends tracking for video ads as they play, pause, expand to fullscreen or rewind. Each event
 * fires the ad's metric through FLAdManager, and where Tracking entries are given, also the
 * tracking URL list for that event. Listener callbacks for playback progress are posted to the
 * main thread. Every public method is synchronized on this object, so the caller's
 * firedQuartileMetrics array is changed by one thread at a time.
 */
package flipboard.gui.board

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import flipboard.ads.AdViewUtil
import flipboard.ads.VideoAdListener
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.util.ErrorReporter

object AdTrackingEvents {

    /**
     * A null list is skipped, while an empty list is still passed on to FLAdManager.
     */
    private fun reportTrackingUrls(urls: List<String>?) {
        if (urls != null) {
            FLAdManager.fireTrackingUrls(urls)
        }
    }

    /**
     * Fires the metrics of the quartiles reached by [percent], starting at the highest one
     * and stopping at the first quartile that was already fired.
     */
    @JvmStatic
    @Synchronized
    fun fireQuartileEvents(feedItem: FeedItem?, percent: Int, adMetricValues: AdMetricValues?, adListener: VideoAdListener?,
                           imagePosition: Float, context: Context?, videoTracking: List<Tracking>?,
                           firedQuartileMetrics: BooleanArray, is_muted: Boolean, is_auto_play: Boolean) {
        // Out-of-range progress is reported and nothing is fired, leaving the fired flags
        // untouched.
        if (percent < 0 || percent > 100) {
            ErrorReporter.report(IllegalStateException("Position percentage is wrong " + percent), null)
            return
        }
        // percent / 25 gives the highest quartile reached: 0–24 gives 0, 50 gives 2 and 100 gives
        // 4, so the array needs at least five entries. Stopping at the first fired index means
        // that with 0 and 1 already fired and percent 80, index 3 fires and then index 2.
        for (index in (percent / 25 downTo 0).takeWhile { !firedQuartileMetrics[it] }) {
            // With no metric values nothing is marked as fired, so a later call with values
            // present fires these quartiles then.
            if (adMetricValues != null) {
                // The flag is set before firing, so a later call never repeats this quartile.
                firedQuartileMetrics[index] = true
                FLAdManager.fireMetric(adMetricValues.getImpressionForPosition(index), null, false, is_muted, is_auto_play)
                // Without video tracking only the metric fires, and the listener callbacks and the
                // impression are skipped.
                if (videoTracking != null) {
                    when (index) {
                        0 -> {
                            // Only the first Tracking entry that has start URLs is used, and any
                            // later entries are ignored.
                            val tracking = videoTracking.firstOrNull { it.start != null }
                            reportTrackingUrls(tracking?.start)
                            // Without a context, a visible ratio of 0 is reported.
                            val visibleRatio = if (context != null) AdViewUtil.getVisibleRatio(context) else 0f
                            FlipboardManager.instance.postOnMainThread { adListener?.onVideoStarted(imagePosition, visibleRatio) }
                            // For flint ads the impression fires once, at the start quartile. It
                            // sends the ad's own impression URLs followed by the VAST impression
                            // URLs, and the list is empty when both are absent.
                            feedItem?.flintAd?.let { flintAd ->
                                val impressionUrls: MutableList<String> = mutableListOf()
                                flintAd.impression_tracking_urls?.let {
                                    impressionUrls.addAll(it)
                                }
                                feedItem.VAST?.ad?.impression?.let {
                                    impressionUrls.addAll(it)
                                }
                                FLAdManager.fireImpression(flintAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, impressionUrls)
                                FlipboardManager.instance.postOnMainThread { adListener?.onImpression() }
                                // The analytics event is logged on the calling thread, not posted
                                // like the callbacks.
                                FlipboardManager.instance.getFirebaseAnalytics().logEvent("see_ad", Bundle().apply {
                                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, flintAd.ad_type)
                                })
                            }
                        }
                        1 -> {
                            val tracking = videoTracking.firstOrNull { it.firstQuartile != null }
                            reportTrackingUrls(tracking?.firstQuartile)
                            FlipboardManager.instance.postOnMainThread { adListener?.onFirstQuartile() }
                        }
                        2 -> {
                            val tracking = videoTracking.firstOrNull { it.midpoint != null }
                            reportTrackingUrls(tracking?.midpoint)
                            FlipboardManager.instance.postOnMainThread { adListener?.onMidpoint() }
                        }

                        3 -> {
                            val tracking = videoTracking.firstOrNull { it.thirdQuartile != null }
                            reportTrackingUrls(tracking?.thirdQuartile)
                            FlipboardManager.instance.postOnMainThread { adListener?.onThirdQuartile() }
                        }
                        4 -> {
                            val tracking = videoTracking.firstOrNull { it.complete != null }
                            reportTrackingUrls(tracking?.complete)
                            FlipboardManager.instance.postOnMainThread { adListener?.onComplete() }
                        }
                    }
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun firePauseEvents(adMetricValues: AdMetricValues?, ad: Ad?,  videoTracking: List<Tracking>?, isAutoPlay: Boolean) {
        // A null pause URL or null metric values is still passed to fireMetric as null.
        val url = adMetricValues?.pause
        FLAdManager.fireMetric(url, ad, true, isAutoPlay)
        val tracking = videoTracking?.firstOrNull { it.pause != null }
        reportTrackingUrls(tracking?.pause)
    }

    @JvmStatic
    @Synchronized
    fun fireFullscreenEvents(adMetricValues: AdMetricValues?, ad: Ad?, adListener: VideoAdListener?, videoTracking: List<Tracking>?) {
        // The listener is called directly on the caller's thread, unlike the progress callbacks.
        FLAdManager.fireMetric(adMetricValues?.tap_to_expand, ad, true, false)
        adListener?.onFullscreen()
        val tracking = videoTracking?.firstOrNull { it.fullscreen != null }
        reportTrackingUrls(tracking?.fullscreen)
    }

    @JvmStatic
    @Synchronized
    fun fireRewindEvents(adMetricValues: AdMetricValues?, ad: Ad?, isAutoPlay: Boolean) {
        // Rewind fires only the metric, with no Tracking URLs or listener callback.
        FLAdManager.fireMetric(adMetricValues?.rewind, ad, true, isAutoPlay)
    }
}
