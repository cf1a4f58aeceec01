package flipboard.curatedpackage

import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Package list item for a feed item that links to a section, with its tile image, title and author.
 */
class SectionItem(type: Int, feedItem: FeedItem, title: String) : FeedItemListItem(type, feedItem) {

    /**
     * Null when the feed item has no section.
     */
    val tileImage = feedItem.section?.tileImage
    /**
     * Only topic feeds get their title reformatted. Every other feed type keeps the title as
     * passed in.
     */
    val title = if (feedItem.section?.feedType == Section.FEED_TYPE_TOPIC) ItemDisplayUtil.getFormattedTopicTitle(title) else title
    val authorName = feedItem.authorDisplayName
    val authorImage = feedItem.authorImage
}
