package flipboard.toolbox.usage

import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.SubscriberAdapter
import rx.schedulers.Schedulers

/** One usage event: an action in a category with its data, sent to the content server's usage endpoint by [submit]. */
class UsageEvent private constructor(val action: EventAction, val category: EventCategory) {
    @Suppress("EnumEntryName")
    enum class EventAction {
        enter_bar, interact, navigate, receive, viewed, report, show_less, read_later,
        tap_item_overflow, tap_view_on_web, tap_show_less, tap_report
    }

    @Suppress("EnumEntryName")
    enum class EventCategory { item, search, section }

    @Suppress("EnumEntryName")
    enum class CommonEventData {
        section_id, item_id, item_type, item_why, type, service, url, nav_from, method, success, target_id,
        search_term, number_items, top_result_offered, top_result_selected, time_spent, items_opened, engaged, stories_time
    }

    @Suppress("EnumEntryName")
    enum class MethodEventData { overflow_menu }

    /** The data set so far, by key name, in the order set. A null value is kept as null. */
    private val data: MutableMap<String, Any?> = LinkedHashMap()

    fun set(key: CommonEventData, value: Any?): UsageEvent {
        data[key.name] = value
        return this
    }

    /** What is sent: event_action, event_category and the data. */
    fun toMap(): Map<String, Any?> = linkedMapOf<String, Any?>("event_action" to action.name, "event_category" to category.name) +
            data.mapValues { (_, v) -> if (v is Enum<*>) v.name else v }

    /** Sends the event to the content server off the main thread. */
    fun submit() {
        FlipboardManager.instance.flap().client().usage(toMap()).subscribeOn(Schedulers.io()).subscribe(SubscriberAdapter())
    }

    companion object {
        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
