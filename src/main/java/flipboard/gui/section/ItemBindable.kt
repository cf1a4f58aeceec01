package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows one feed item of a section. */
interface ItemBindable {
    fun bind(section: Section, item: FeedItem)
}
