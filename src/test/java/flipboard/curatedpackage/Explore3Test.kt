package flipboard.curatedpackage

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.view.MotionEvent
import android.widget.TextView
import flipboard.TestServer
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.idleUntil
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class Explore3Test {
    @get:Rule val server = TestServer()

    private fun open(id: String?) = Robolectric.buildActivity(PackageFeedActivity::class.java,
        Intent().putExtra(PackageFeedActivity.EXTRA_SECTION_ID, id).putExtra(PackageFeedActivity.EXTRA_NAV_FROM, "test"))

    @Test fun explore() {
        val c = open("pkg-weekend").setup()
        val a = c.get()
        val list = a.findViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper).recyclerView
        val adapter = list.adapter as FeedAdapter
        val srl = a.findViewById<SwipeRefreshLayout>(R.id.package_feed_swipe_refresh)
        println("refreshing at start " + srl.isRefreshing)
        idleUntil { adapter.items.any { it is ActionsItem } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("items: " + adapter.items.map { it.javaClass.simpleName + it.itemType + ((it as? FeedItemListItem)?.feedItem?.id ?: "") })
        println("children " + list.childCount + " requests " + server.server.requests().filter { !it.contains("/img/") })
        println("refreshing " + srl.isRefreshing + " state " + a.findViewById<TextView>(R.id.package_feed_back_button).text)
        // gesture
        val reqs = server.requests("GET /feed").size
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, y: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 100f, y, 0).also { srl.dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 100f)
        for (i in 1..30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); ev(MotionEvent.ACTION_MOVE, 100f + i * 30) }
        ev(MotionEvent.ACTION_UP, 1000f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("after gesture refreshing " + srl.isRefreshing)
        idleUntil { server.requests("GET /feed").size > reqs || true }
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idle()
        println("requests " + server.requests("GET /feed"))
        println("items: " + adapter.items.map { it.javaClass.simpleName + it.itemType + ((it as? FeedItemListItem)?.feedItem?.id ?: "") })
        list.scrollToPosition(adapter.items.size - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        list.scrollToPosition(adapter.items.size - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(1500); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("requests " + server.requests("GET /feed"))
        println("items: " + adapter.items.map { it.javaClass.simpleName + it.itemType + ((it as? FeedItemListItem)?.feedItem?.id ?: "") })
        c.pause()
        Thread.sleep(500)
        println("usage " + server.requests("POST /usage"))
    }

    @Test fun failed() {
        val c = open("nope").setup()
        val srl = c.get().findViewById<SwipeRefreshLayout>(R.id.package_feed_swipe_refresh)
        idleUntil { !srl.isRefreshing }
        println("failed ok finishing=" + c.get().isFinishing)
        server.server.stop()
        val c2 = open("pkg-weekend").setup()
        val srl2 = c2.get().findViewById<SwipeRefreshLayout>(R.id.package_feed_swipe_refresh)
        idleUntil { !srl2.isRefreshing }
        println("noserver ok finishing=" + c2.get().isFinishing)
    }

    @Test fun noId() {
        val c = open(null).create()
        println("noid finishing=" + c.get().isFinishing)
        c.start().postCreate(null).resume()
    }
}
