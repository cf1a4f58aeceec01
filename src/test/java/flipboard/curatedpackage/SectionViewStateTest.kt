/*
 * Checks SectionViewState's usage accounting on a controlled clock. Repeated displays of one item
 * count once, and time spent paused is left out. Each submit starts the figures over, so a later
 * stop reports only what came after it, and a repeated stop reports nothing more.
 */
package flipboard.curatedpackage

import android.os.SystemClock
import flipboard.TestServer
import flipboard.gui.section.SectionViewState
import flipboard.idleUntil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionViewStateTest {
    @get:Rule val server = TestServer()
    /**
     * Setting the wall clock ms past uptime moves Robolectric's clock forward by ms.
     */
    private fun tick(ms: Long) = SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ms)

    @Test fun usageFiguresCountOnceAndRestartAfterEachSubmit() {
        val section = FlipboardManager.instance.getSectionStore().getSection("s")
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
        // The second stop must not add a third viewed event.
        state.stop(section, "x")
        val viewed = { server.usage("viewed").filter { it["section_id"] == "s" } }
        idleUntil { viewed().size >= 2 }
        val keys = listOf("nav_from", "time_spent", "number_items", "items_opened", "engaged", "stories_time")
        // The bg submit counts 1000 + 1000 ms active time (the 5000 ms paused span is left out)
        // and two distinct items out of a, a, b; the stop afterwards reports only its last 1000 ms
        // with every counter reset to zero.
        assertEquals(listOf(listOf("bg", "2000", "2", "2", "1", "300"), listOf("x", "1000", "0", "0", "0", "0")),
                viewed().map { e -> keys.map { e[it] } }.sortedBy { it[0] })
    }
}
