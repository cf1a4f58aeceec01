package flipboard.curatedpackage

import android.os.SystemClock
import flipboard.gui.section.SectionViewState
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionViewStateTest {
    private fun tick(ms: Long) = SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ms)

    @Test fun usageFiguresCountOnceAndRestartAfterEachSubmit() {
        val sent = mutableListOf<Map<String, Any?>>()
        val subscription = UsageEvent.submitted.subscribe { sent += it.data }
        val section = FlipboardManager.instance.getSection("s")
        val state = SectionViewState()
        state.start(section, "x")
        listOf("a", "a", "b").forEach { state.recordItemDisplayed(section, FeedItem().apply { id = it }, "x") }
        state.usage.engaged = true
        state.setItemsOpened(2)
        state.setStoriesTime(300)
        tick(1000)
        state.pause()
        tick(5000)
        state.resume()
        tick(1000)
        state.submitUsage(section, "bg")
        tick(1000)
        state.stop(section, "x")
        state.stop(section, "x")
        subscription.unsubscribe()
        val keys = listOf("time_spent", "number_items", "items_opened", "engaged", "stories_time", "nav_from")
        assertEquals(listOf(listOf(2000L, 2, 2, 1, 300L, "bg"), listOf(1000L, 0, 0, 0, 0L, "x")), sent.map { e -> keys.map { e[it] } })
    }
}
