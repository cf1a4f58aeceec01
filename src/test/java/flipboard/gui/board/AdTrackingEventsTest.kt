package flipboard.gui.board

import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics.Param.CONTENT_TYPE
import com.google.gson.Gson
import flipboard.TestServer
import flipboard.ads.VideoAdListener
import flipboard.idleUntil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdTrackingEventsTest {
    @get:Rule val server = TestServer()
    private val calls = mutableListOf<String>()
    private val listener = object : VideoAdListener {
        fun on(c: String) { calls += c + if (Looper.myLooper() == Looper.getMainLooper()) "" else "@bg" }
        override fun onVideoStarted(imagePosition: Float, visibleRatio: Float) = on("start")
        override fun onImpression() = on("imp")
        override fun onFirstQuartile() = on("q1")
        override fun onMidpoint() = on("q2")
        override fun onThirdQuartile() = on("q3")
        override fun onComplete() = on("q4")
        override fun onFullscreen() = on("fs")
    }
    private val item by lazy {
        Gson().fromJson("""{"type":"ad","VAST":{"ad":{"impression":["S/vast"]}},"flintAd":{"ad_id":"a1","ad_type":"video",
            "impressionValue":"S/imp","impression_tracking_urls":["S/flint"],"metricValues":{"impression":"S/q0","first_quartile":"S/q1",
            "midpoint":"S/q2","third_quartile":"S/q3","completion":"S/q4","pause":"S/pause","tap_to_expand":"S/expand","rewind":"S/rew"},
            "videoTracking":[{"midpoint":["S/mid-a"]},{"start":["S/start-b"],"midpoint":["S/mid-b"],"pause":["S/p-b"],"fullscreen":["S/fs-b"]}]}}"""
                .replace("S/", server.server.baseUrl + "/track/"), FeedItem::class.java)
    }
    private val ad get() = item.flintAd

    private fun fired(n: Int): Set<String> {
        idleUntil { server.requests("GET /track/").size >= n }
        return server.requests("GET /track/").map { it.removePrefix("GET /track/") }.toSet()
    }

    private fun quartile(percent: Int, fired: BooleanArray, withMetrics: Boolean = true) = AdTrackingEvents.fireQuartileEvents(item, percent,
            ad.metricValues.takeIf { withMetrics }, listener, 0f, null, ad.videoTracking, fired, true, false)

    @Test fun startFiresMetricTrackingAndImpression() {
        val marks = BooleanArray(5)
        quartile(10, marks)
        assertEquals(setOf("q0?user_initiated=0&muted=1&auto_play=0", "start-b", "imp?event=impression", "flint", "vast"), fired(5))
        assertEquals(listOf(true, false, false, false, false), marks.toList())
        val event = FlipboardManager.instance.getFirebaseAnalytics().events.single()
        assertEquals(listOf("see_ad", "video"), listOf(event.name, event.params!!.getString(CONTENT_TYPE)))
        assertEquals(listOf("start", "imp"), calls)
    }

    @Test fun quartilesFireDownToTheFirstFiredOnlyWithMetrics() {
        val marks = BooleanArray(5)
        Thread {
            quartile(101, marks)
            quartile(-1, marks)
            quartile(60, marks, withMetrics = false)
            quartile(60, marks)
            quartile(100, marks)
        }.apply { start(); join() }
        assertEquals(2, ShadowLog.getLogsForTag("ErrorReporter").size)
        assertEquals(setOf("q2", "mid-a", "q1", "q0", "start-b", "imp?event=impression", "flint", "vast", "q4", "q3"),
                fired(10).map { it.substringBefore("?user") }.toSet())
        assertEquals(listOf("q2", "q1", "start", "imp", "q4", "q3"), calls)
        assertEquals(List(5) { true }, marks.toList())
    }

    @Test fun pauseFullscreenAndRewindFireMetricAndTracking() {
        AdTrackingEvents.firePauseEvents(ad.metricValues, ad, ad.videoTracking, true)
        AdTrackingEvents.fireFullscreenEvents(ad.metricValues, ad, listener, ad.videoTracking)
        assertEquals(listOf("fs"), calls)
        AdTrackingEvents.fireRewindEvents(ad.metricValues, ad, false)
        assertEquals(setOf("pause?ad_id=a1&user_initiated=1&muted=0&auto_play=1", "p-b", "expand?ad_id=a1&user_initiated=1&muted=0&auto_play=0",
                "fs-b", "rew?ad_id=a1&user_initiated=1&muted=0&auto_play=0"), fired(5))
    }
}
