/*
 * Holds the values a status row shows, read from the FeedItem once at construction; index 2 gives
 * numberPrefix "2.", and no index gives null.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

class StatusItem(feedItem: FeedItem, private val index: Int?, val text: String) : FeedItemListItem(PackageListItem.TYPE_STATUS, feedItem) {

    val numberPrefix = if (index != null) "$index." else null
    val sectionLinks = feedItem.sectionLinks
    val dateCreated = feedItem.dateCreated
    val serviceIconUrl = FlipboardManager.instance.getConfigService(feedItem.service)?.iconAttributionGrayURL
    val authorImage = feedItem.authorImage
    val authorName = feedItem.authorDisplayName
    val authorUsername = feedItem.authorUsername
}
