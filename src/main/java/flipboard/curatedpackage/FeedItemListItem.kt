package flipboard.curatedpackage

import flipboard.model.FeedItem

/**
 * Items of this type are reported one by one through onItemDisplayed when visible.
 */
abstract class FeedItemListItem(itemType: Int, val feedItem: FeedItem) : PackageListItem(itemType)
