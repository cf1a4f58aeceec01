/*
 * Exercises FLMediaView's video playback, its tap-to-load image and sizing, its animation stopping
 * on flips, and the ad tracking calls in AdTrackingEvents. Playback runs on two clocks that each
 * test advances explicitly: the main looper moves the player, while a TestScheduler installed as
 * the RxJava computation scheduler paces the percent polling. The ad tests use a proxy listener
 * that logs method names and whether each call came off the main thread. Fired tracking URLs are
 * read back from the server's request log.
 */
package flipboard.gui

import android.app.Activity
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.View.MeasureSpec.*
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.exoplayer2.ui.b
import com.google.gson.Gson
import flipboard.TestServer
import flipboard.ads.VideoAdListener
import flipboard.app.flipping.FlipUtil
import flipboard.gui.board.AdTrackingEvents
import flipboard.idleUntil
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.MILLISECONDS as MS

@RunWith(RobolectricTestRunner::class)
class FLMediaViewTest {
    @get:Rule val server = TestServer()
    /**
     * The hook is installed as each test instance is constructed and removed in reset(), so later
     * tests get the normal scheduler again.
     */
    val poll = TestScheduler().also { s -> RxJavaHooks.setOnComputationScheduler { s } }
    val looper get() = shadowOf(Looper.getMainLooper())
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = FLMediaView(activity)

    @After fun reset() = RxJavaHooks.reset()

    fun show() = activity.setContentView(view).also { looper.idle() }
    fun detach() = activity.setContentView(View(activity))
    /**
     * Returns the first direct child of type T and throws if there is none.
     */
    inline fun <reified T> child() = (0 until view.childCount).map { view.getChildAt(it) }.first { it is T } as T
    fun url(name: String) = "${server.server.baseUrl}/img/$name"

    @Test fun videoPlaysPausesEndsReplays() {
        val percents = mutableListOf<Int>()
        val buffered = mutableListOf<Int>()
        view.durationCallback = { percents += it }
        view.bufferedListener = { buffered += it }
        view.setVideoUrl(url("clip.mp4"))
        show()
        val player = child<b>().getPlayer()!!
        val spinner = child<ProgressBar>()
        val playIcon = child<ImageView>()
        // The data source gets only the first token of the user agent, and playback starts muted
        // with the spinner showing.
        assertEquals(listOf(FlipboardManager.instance.userAgent.substringBefore(' '), 0f, View.VISIBLE),
                listOf(player.mediaSource!!.dataSourceFactory.userAgent, player.volume, spinner.visibility))
        looper.idleFor(500, MS)
        // After 500 ms of buffering the spinner is gone and the buffered listener has seen 0 and
        // then 100.
        assertEquals(listOf(View.GONE, 0, 100), listOf(spinner.visibility) + buffered)
        val started = SystemClock.elapsedRealtime()
        view.onActiveChanged(true)
        looper.idleFor(3000, MS)
        // Percents reach durationCallback only when the poll scheduler ticks, so it must be
        // advanced along with the looper.
        poll.advanceTimeBy(400, MS)
        view.onActiveChanged(false)
        val watched = SystemClock.elapsedRealtime() - started
        looper.idleFor(1000, MS)
        poll.advanceTimeBy(800, MS)
        // Watch time equals the wall time between activating and deactivating, and a paused video
        // shows the play icon.
        assertEquals(listOf(listOf(25), watched, View.VISIBLE), listOf(percents, view.getTotalWatchedTime(), playIcon.visibility))
        view.onActiveChanged(true)
        // Running on for nine seconds reaches the end, which reports 100 and shows the icon again
        // for replay.
        looper.idleFor(9000, MS)
        assertEquals(listOf(listOf(25, 100), View.VISIBLE), listOf(percents, playIcon.visibility))
        // Tapping the icon replays from the start: the icon hides and the next percent reported is
        // 10.
        playIcon.performClick()
        looper.idleFor(1200, MS)
        poll.advanceTimeBy(400, MS)
        assertEquals(listOf(listOf(25, 100, 10), View.INVISIBLE), listOf(percents, playIcon.visibility))
        detach()
        assertEquals(true, player.released)
    }

    @Test fun replayAndDetachKeepTheWatchTimeAndNoUrlBuildsNoPlayer() {
        view.durationCallback = {}
        view.setVideoUrl(url("clip.mp4"))
        show()
        val player = child<b>().getPlayer()
        looper.idleFor(500, MS)
        val started = SystemClock.elapsedRealtime()
        view.onActiveChanged(true)
        looper.idleFor(12500, MS)
        // The clip has ended after 12.5 seconds, so this tap is a replay, and its second of play
        // is added to the watch time.
        child<ImageView>().performClick()
        looper.idleFor(1000, MS)
        val watched = SystemClock.elapsedRealtime() - started
        detach()
        looper.idleFor(1000, MS)
        view.resetMedia()
        show()
        // The watch time survives detach and resetMedia, and showing the view again leaves the
        // same player object in place instead of building a new one.
        assertEquals(listOf(watched, player), listOf(view.getTotalWatchedTime(), child<b>().getPlayer()))
    }

    @Test fun onDemandImageLoadsOnceAndSizesToMedia() {
        // With data saver on, the image is not fetched until the button is tapped.
        AppPreferences.getSharedPreferences().edit().putBoolean(AppPreferences.KEY_DATA_SAVER, true).commit()
        ImageLoader.with(activity).load(url("post2.png")).into(view)
        show()
        val button = child<FLChameleonImageView>()
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // A second tap while loading must not start a second request, as the request count of one
        // confirms.
        button.performClick()
        assertEquals(View.VISIBLE, child<FLBusyView>().visibility)
        idleUntil { view.getDrawable() != null }
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, 1),
                listOf(button.visibility, child<FLBusyView>().visibility, server.requests("GET /img/post2.png").size))
        view.setMediaSize(1600, 900)
        // A 1600x900 media size at an exact width of 400 gives 400 * 900 / 1600 = 225, which is
        // under the 300 AT_MOST cap, and the inner image gets the same height.
        view.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(300, AT_MOST))
        assertEquals(listOf(400, 225, 225), listOf(view.measuredWidth, view.measuredHeight, child<ImageView>().measuredHeight))
    }

    @Test fun animationStopsOnFlip() {
        val anim = AnimationDrawable().apply { repeat(2) { addFrame(ColorDrawable(), 9) } }
        view.setDrawable(anim)
        show()
        // Restarts the animation, posts the flip message, and reports whether it is still running.
        fun flip(m: FlipUtil.Message) = anim.start().also { FlipUtil.post(m) }.let { anim.isRunning }
        assertEquals(false, flip(FlipUtil.Message.FLIP_STARTED))
        detach()
        // Once detached, the view no longer reacts to flip messages, so the animation keeps
        // running.
        assertEquals(true, flip(FlipUtil.Message.FLIP_STARTED))
    }

    val calls = mutableListOf<String>()
    val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VideoAdListener::class.java)) { _, m, _ ->
        calls += m.name.removePrefix("on") + if (Looper.getMainLooper().isCurrentThread) "" else "@bg"; null } as VideoAdListener
    val item by lazy {
        Gson().fromJson("""{"VAST":{"ad":{"impression":["T/vast"]}},"flintAd":{"ad_id":"a1","ad_type":"video","impressionValue":"T/imp",
            "impression_tracking_urls":["T/flint"],"metricValues":{"impression":"T/q0","first_quartile":"T/q1","midpoint":"T/q2","third_quartile":"T/q3",
            "completion":"T/q4","pause":"T/pause","tap_to_expand":"T/expand","rewind":"T/rew"},"videoTracking":[{"midpoint":["T/mid-a"]},
            {"start":["T/start-b"],"midpoint":["T/mid-b"],"pause":["T/p-b"],"fullscreen":["T/fs-b"]}]}}"""
                .replace("T/", server.server.baseUrl + "/track/"), FeedItem::class.java)
    }
    val ad get() = item.flintAd

    /**
     * Waits for at least n tracking requests and returns their paths as a set, so duplicates and
     * order do not matter.
     */
    fun fired(n: Int): Set<String> {
        idleUntil { server.requests("GET /track/").size >= n }
        return server.requests("GET /track/").map { it.removePrefix("GET /track/") }.toSet()
    }

    /**
     * Passing metrics = false hands null metric values to the call, so only the VAST, flint and
     * videoTracking lists can fire for it.
     */
    fun quartile(percent: Int, marks: BooleanArray, metrics: Boolean = true) = AdTrackingEvents.fireQuartileEvents(item, percent,
            ad.metricValues.takeIf { metrics }, listener, 0f, null, ad.videoTracking, marks, true, false)

    @Test fun quartilesFireDownToTheFirstFiredOnlyWithMetrics() {
        val marks = BooleanArray(5)
        // Runs on a separate thread to show the listener is still called on the main thread: none
        // of the recorded names carry "@bg".
        Thread { listOf(101, -1, 0, 30, 100).forEach { quartile(it, marks, it != 0) } }.apply { start(); join() }
        assertEquals(setOf("q1", "q0?user_initiated=0&muted=1&auto_play=0", "start-b", "imp?event=impression", "flint", "vast", "q4", "q3", "q2", "mid-a"),
                fired(10).map { it.replace(Regex("(q[1-4])\\?.*"), "$1") }.toSet())
        assertEquals(listOf("FirstQuartile", "VideoStarted", "Impression", "Complete", "ThirdQuartile", "Midpoint"), calls)
        // After the 101, -1, 0, 30 and 100 calls, all five quartile marks are set.
        assertEquals(List(5) { true }, marks.toList())
        val event = FlipboardManager.instance.getFirebaseAnalytics().events.single()
        // Exactly one analytics event is logged, a see_ad with content type video.
        assertEquals(listOf("see_ad", "video"), listOf(event.name, event.params!!.getString("content_type")))
    }

    @Test fun pauseFullscreenRewind() {
        AdTrackingEvents.firePauseEvents(ad.metricValues, ad, ad.videoTracking, true)
        AdTrackingEvents.fireFullscreenEvents(ad.metricValues, ad, listener, ad.videoTracking)
        // Of the three calls, only the fullscreen one notifies the listener.
        assertEquals(listOf("Fullscreen"), calls)
        AdTrackingEvents.fireRewindEvents(ad.metricValues, ad, false)
        // The pause URL carries the ad id and the flags passed in, and each videoTracking list
        // adds its own URL for the matching event.
        assertEquals(setOf("pause?ad_id=a1&user_initiated=1&muted=0&auto_play=1", "p-b", "expand", "fs-b", "rew"),
                fired(5).map { it.replace(Regex("(expand|rew)\\?.*"), "$1") }.toSet())
    }
}
