package flipboard.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object UsageTracker {
    /** A usage event about an item of a section: section id, item id and type, source URL and service filled in. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?, service: String?): UsageEvent {
        val event = UsageEvent.create(action, category)
        section?.let { event.set(UsageEvent.CommonEventData.section_id, it.remoteId) }
        item?.let {
            event.set(UsageEvent.CommonEventData.item_id, it.id)
            event.set(UsageEvent.CommonEventData.item_type, it.type)
            it.sourceURL?.let { url -> event.set(UsageEvent.CommonEventData.url, url) }
        }
        service?.let { event.set(UsageEvent.CommonEventData.service, it) }
        return event
    }
}
