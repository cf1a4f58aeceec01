package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.event.Channel
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/** Time that a story viewer spent on stories of a section, in milliseconds. */
class SectionTimeSpentEvent(val sectionId: String?, val timeSpent: Long)

/**
 * The usage of one view session of a section: how long it was on screen, what it showed and what
 * was opened from it. submitUsage sends the figures gathered so far as one usage event.
 */
class SectionViewState {
    class Usage {
        var engaged = false
        var itemsOpened = 0
        var storiesTime = 0L
        var isTracking = false
        /** The items displayed: their ids, or the items themselves when they have none. */
        val displayed = HashSet<Any>()
    }

    /** Counts on-screen time (SystemClock.elapsedRealtime) while running, not while paused. */
    class Timer {
        private var total = 0L
        private var runningSince = -1L
        var isPaused = false
            private set

        val elapsed: Long get() = total + if (runningSince < 0) 0 else SystemClock.elapsedRealtime() - runningSince

        fun start() {
            total = 0
            runningSince = SystemClock.elapsedRealtime()
            isPaused = false
        }

        fun pause() {
            stop()
            isPaused = true
        }

        fun resume() {
            if (runningSince < 0) runningSince = SystemClock.elapsedRealtime()
            isPaused = false
        }

        fun stop() {
            total = elapsed
            runningSince = -1
            isPaused = false
        }

        fun reset() {
            total = 0
            if (runningSince >= 0) runningSince = SystemClock.elapsedRealtime()
        }
    }

    var usage = Usage()
        private set
    val timer = Timer()

    /** Begins a fresh session. */
    fun start(section: Section, navFrom: String?) {
        usage = Usage().apply { isTracking = true }
        timer.start()
    }

    fun pause() = timer.pause()

    fun resume() = timer.resume()

    /** Ends the session, submitting its usage when it was tracked. */
    fun stop(section: Section, navFrom: String?) {
        timer.stop()
        if (usage.isTracking) submitUsage(section, navFrom)
        usage.isTracking = false
    }

    /** Counts an item as displayed; each item counts once per session. */
    fun recordItemDisplayed(section: Section, item: FeedItem, navFrom: String?) {
        usage.displayed.add(item.id ?: item)
    }

    fun setItemsOpened(count: Int) {
        usage.itemsOpened = count
    }

    fun setStoriesTime(time: Long) {
        usage.storiesTime = time
    }

    /** Sends one usage event with the figures so far, then counts again from zero. */
    fun submitUsage(section: Section, navFrom: String?) {
        val u = usage
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
                .set(CommonEventData.section_id, section.meta.getRemoteid())
                .set(CommonEventData.time_spent, timer.elapsed)
                .set(CommonEventData.number_items, u.displayed.size)
                .set(CommonEventData.items_opened, u.itemsOpened)
                .set(CommonEventData.engaged, if (u.engaged) 1 else 0)
                .set(CommonEventData.stories_time, u.storiesTime)
                .set(CommonEventData.nav_from, navFrom)
                .submit()
        usage = Usage().apply { isTracking = u.isTracking }
        timer.reset()
    }

    companion object {
        /** The process-wide stream that story viewers post SectionTimeSpentEvents to. */
        @JvmStatic
        val events = Channel<SectionTimeSpentEvent>()
    }
}
