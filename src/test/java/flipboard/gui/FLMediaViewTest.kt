package flipboard.gui

import android.app.Activity
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.exoplayer2.ui.b
import flipboard.TestServer
import flipboard.app.flipping.FlipUtil
import flipboard.idleUntil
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
import java.util.concurrent.TimeUnit.MILLISECONDS as MS

@RunWith(RobolectricTestRunner::class)
class FLMediaViewTest {
    @get:Rule val server = TestServer()
    private val poll = TestScheduler().also { s -> RxJavaHooks.setOnComputationScheduler { s } }
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After fun reset() = RxJavaHooks.reset()

    private fun show(v: View) = activity.setContentView(v).also { looper.idle() }
    private inline fun <reified T> FLMediaView.child() = (0 until childCount).map { getChildAt(it) }.first { it is T } as T
    private fun img(name: String) = "${server.server.baseUrl}/img/$name"

    @Test fun imageLoadsAndSizesToMedia() {
        val view = FLMediaView(activity)
        ImageLoader.with(activity).load(img("post1.png")).into(view)
        show(view)
        idleUntil { view.getDrawable() is BitmapDrawable }
        view.setMediaSize(1600, 900)
        fun size(w: Int, h: Int) = view.measure(w, h).let { listOf(view.measuredWidth, view.measuredHeight) }
        assertEquals(listOf(400, 225), size(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)))
        assertEquals(listOf(400, 225), view.child<ImageView>().let { listOf(it.measuredWidth, it.measuredHeight) })
        assertEquals(listOf(400, 200), size(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(200, AT_MOST)))
        assertEquals(listOf(100, 90), size(makeMeasureSpec(100, AT_MOST), makeMeasureSpec(90, EXACTLY)))
        assertEquals(listOf(1000, 900), size(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(0, UNSPECIFIED)))
    }

    @Test fun videoPlaysReportsPausesEndsAndReplays() {
        val view = FLMediaView(activity)
        val percents = mutableListOf<Int>()
        val buffered = mutableListOf<Int>()
        view.durationCallback = { percents += it }
        view.bufferedListener = { buffered += it }
        view.setVideoUrl(img("clip.mp4"))
        show(view)
        val player = view.child<b>().getPlayer()!!
        assertEquals(FlipboardManager.instance.userAgent.substringBefore(' '), player.mediaSource!!.dataSourceFactory.userAgent)
        assertEquals(0f, player.volume)
        val spinner = view.child<ProgressBar>()
        val playIcon = view.child<ImageView>()
        assertEquals(View.VISIBLE, spinner.visibility)
        looper.idleFor(500, MS)
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(listOf(0, 100), buffered)
        view.onActiveChanged(true)
        looper.idleFor(3000, MS)
        poll.advanceTimeBy(400, MS)
        assertEquals(listOf(25), percents)
        view.onActiveChanged(false)
        assertEquals(View.VISIBLE, playIcon.visibility)
        looper.idleFor(1000, MS)
        poll.advanceTimeBy(800, MS)
        assertEquals(listOf(25), percents)
        assertEquals(3000L, view.getTotalWatchedTime())
        view.onActiveChanged(true)
        looper.idleFor(9000, MS)
        assertEquals(listOf(25, 100), percents)
        assertEquals(View.VISIBLE, playIcon.visibility)
        playIcon.performClick()
        looper.idleFor(1200, MS)
        poll.advanceTimeBy(400, MS)
        assertEquals(listOf(25, 100, 10), percents)
        assertEquals(View.INVISIBLE, playIcon.visibility)
        activity.setContentView(View(activity))
        assertEquals(true, player.released)
    }

    @Test fun downloadProgressAndOnDemandLoad() {
        AppPreferences.getSharedPreferences().edit().putBoolean(AppPreferences.KEY_DATA_SAVER, true).commit()
        val view = FLMediaView(activity)
        ImageLoader.with(activity).load(img("post2.png")).into(view)
        show(view)
        val load = view.child<FLChameleonImageView>()
        assertEquals(View.VISIBLE, load.visibility)
        load.performClick()
        load.performClick()
        idleUntil { view.getDrawable() is BitmapDrawable }
        assertEquals(View.INVISIBLE, load.visibility)
        assertEquals(1, server.requests("GET /img/post2.png").size)
        view.setDownloadProgress(0.5f)
        val busy = view.child<FLBusyView>()
        assertEquals(View.VISIBLE, busy.visibility)
        view.setDownloadProgress(1f)
        assertEquals(View.INVISIBLE, busy.visibility)
    }

    @Test fun animationStopsOnFlipWhileAttached() {
        val anim = object : ColorDrawable(), Animatable {
            var on = false
            override fun start() { on = true }
            override fun stop() { on = false }
            override fun isRunning() = on
        }
        val view = FLMediaView(activity)
        view.setDrawable(anim)
        show(view)
        anim.start()
        FlipUtil.post(FlipUtil.Message.FLIP_FINISHED)
        assertEquals(true, anim.on)
        FlipUtil.post(FlipUtil.Message.FLIP_STARTED)
        assertEquals(false, anim.on)
        activity.setContentView(View(activity))
        anim.start()
        FlipUtil.post(FlipUtil.Message.FLIP_STARTED)
        assertEquals(true, anim.on)
    }
}
