/*
 * Intro row data: the feed item, the intro text, and an optional author name, description and
 * link.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink

class IntroItem(item: FeedItem, val text: String, val authorName: String?, val authorDescription: String?, val authorLink: FeedSectionLink?) : FeedItemListItem(PackageListItem.TYPE_INTRO, item)
