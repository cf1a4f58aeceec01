/*
 * Records search analytics and broadcasts search state changes. Each log method creates a
 * UsageEvent with the search category and a single action, copies its arguments into common event
 * fields, and submits it. The events channel carries SearchEvent values (start, clear, received
 * results) to its subscribers; nothing in this object posts to it.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem
import flipboard.toolbox.event.Channel
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.item_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.item_type
import flipboard.toolbox.usage.UsageEvent.CommonEventData.item_why
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.number_items
import flipboard.toolbox.usage.UsageEvent.CommonEventData.search_term
import flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.time_spent
import flipboard.toolbox.usage.UsageEvent.CommonEventData.top_result_offered
import flipboard.toolbox.usage.UsageEvent.CommonEventData.top_result_selected
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.toolbox.usage.UsageEvent.EventAction.enter_bar
import flipboard.toolbox.usage.UsageEvent.EventAction.interact
import flipboard.toolbox.usage.UsageEvent.EventAction.navigate
import flipboard.toolbox.usage.UsageEvent.EventAction.receive
import flipboard.toolbox.usage.UsageEvent.EventCategory.search

object SearchUsage {
    /**
     * A closed set of messages for events: Start and Clear carry no data, while Results carries
     * the result items along with a query string.
     */
    sealed class SearchEvent {
        class Start : SearchEvent()
        class Clear : SearchEvent()
        class Results(val searchResultItems: List<SearchResultItem>, val query: String) : SearchEvent()
    }

    @JvmStatic
    val events: Channel<SearchEvent> = Channel()

    /** Logs entering the search bar. */
    @JvmStatic
    fun logEnterBar() {
        // Apart from the action and the category, this event carries no fields.
        UsageEvent.create(enter_bar, search).submit()
    }

    /** Logs an interaction with the search field or its items. */
    @JvmStatic
    fun logInteract(
        newText: String?,
        itemText: String?,
        type: String
    ) {
        // run makes the event the receiver, so set and submit act on it. The parameter named type
        // shadows the imported type field, so that field is named in full here, and either text
        // value may be null.
        UsageEvent.create(interact, search).run {
            set(search_term, newText)
            set(item_why, itemText)
            set(UsageEvent.CommonEventData.type, type)
            submit()
        }
    }

    /**
     * Logs navigation to a search result item.
     *
     * @param searchTerm The entire term being searched for.
     */
    @JvmStatic
    fun logNavigate(
        searchTerm: String,
        userInput: String,
        position: Int,
        item: SearchResultItem,
        topResultSelected: Int,
        navFrom: String,
        duration: Long
    ) {
        // userInput goes to item_why, the list position goes to item_id, and the item's remoteid
        // goes to section_id. The type comes from item.feedType, not from an argument.
        UsageEvent.create(navigate, search).run {
            set(search_term, searchTerm)
            set(item_why, userInput)
            set(type, item.feedType)
            set(item_id, position)
            set(section_id, item.remoteid)
            set(top_result_selected, topResultSelected)
            set(nav_from, navFrom)
            set(time_spent, duration)
            submit()
        }
    }

    /**
     * Logs received search results.
     *
     * @param topResults Top results offered for the query.
     * @param success Success flag, for reporting.
     */
    @JvmStatic
    fun logReceive(
        searchTerm: String,
        userInput: String,
        numberResults: Int,
        searchType: String,
        topResults: Int,
        navFrom: String,
        duration: Long,
        success: Int
    ) {
        // This follows the same scheme as logNavigate, but the search type goes to item_type and
        // the result count goes to number_items. The success parameter shadows the imported field
        // name, so that field is written in full.
        UsageEvent.create(receive, search).run {
            set(search_term, searchTerm)
            set(item_why, userInput)
            set(number_items, numberResults)
            set(item_type, searchType)
            set(top_result_offered, topResults)
            set(nav_from, navFrom)
            set(time_spent, duration)
            set(UsageEvent.CommonEventData.success, success)
            submit()
        }
    }
}
