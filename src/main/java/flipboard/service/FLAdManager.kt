package flipboard.service

import android.app.Activity
import android.net.Uri
import flipboard.model.Ad
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.util.ShareHelper
import rx.schedulers.Schedulers

/** Fires ad metric, impression, click and tracking URLs (HTTP GETs off the main thread) and opens ad click-outs. */
object FLAdManager {
    enum class ImpressionEvent { IMPRESSION }

    @JvmStatic
    fun fireTrackingUrls(urls: List<String>) = urls.forEach { fire(it) }

    /** Fires a metric URL with the ad's id and the playback state added to its query. */
    @JvmStatic
    fun fireMetric(url: String?, ad: Ad?, userInitiated: Boolean, isMuted: Boolean, isAutoPlay: Boolean) {
        if (url == null) return
        fire(withQuery(url, "ad_id" to ad?.ad_id, "user_initiated" to flag(userInitiated), "muted" to flag(isMuted), "auto_play" to flag(isAutoPlay)))
    }

    @JvmStatic
    fun fireMetric(url: String?, ad: Ad?, userInitiated: Boolean, isAutoPlay: Boolean) = fireMetric(url, ad, userInitiated, false, isAutoPlay)

    /** Fires the impression value (tagged with the event) and the impression tracking URLs. */
    @JvmStatic
    fun fireImpression(impressionValue: String?, event: ImpressionEvent, urls: List<String>?) {
        impressionValue?.let { fire(withQuery(it, "event" to event.name.lowercase())) }
        urls?.forEach { fire(it) }
    }

    /** Fires the click value and the click tracking URLs. */
    @JvmStatic
    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, userInitiated: Boolean) {
        clickValue?.let { fire(withQuery(it, "ad_id" to ad?.ad_id, "user_initiated" to flag(userInitiated))) }
        clickTrackingUrls?.forEach { fire(it) }
    }

    /** Opens an ad's click-out URL: the app's own links in the app, anything else in a browser. */
    @JvmStatic
    fun openClickUrl(activity: Activity?, section: Section?, ad: Ad?, url: String) {
        val context = activity ?: FlipboardManager.instance.appContext
        if (!FlipboardUrlHandler.handleUri(context, Uri.parse(url), "advertisement", null)) ShareHelper.openUrl(context, url)
    }

    private fun flag(b: Boolean) = if (b) "1" else "0"

    private fun withQuery(url: String, vararg params: Pair<String, String?>): String {
        val builder = Uri.parse(url).buildUpon()
        params.forEach { (k, v) -> if (v != null) builder.appendQueryParameter(k, v) }
        return builder.build().toString()
    }

    private fun fire(url: String) {
        FlipboardManager.instance.flap().client().get(url).subscribeOn(Schedulers.io()).subscribe(SubscriberAdapter())
    }
}
