package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image

/**
 * Uses the header item type; every value is copied from coverItem once, at construction.
 */
internal class PackageHeaderItem(val coverItem: FeedItem) : PackageListItem(PackageListItem.TYPE_HEADER) {
    val sectionImage: Image?
    val title: String?
    val description: String?
    val authorLink: FeedSectionLink?
    val authorImage: Image?

    init {
        val section = coverItem.section
        sectionImage = section?.tileImage
        title = coverItem.title
        description = coverItem.description
        authorLink = coverItem.authorSectionLink
        authorImage = coverItem.authorImage
    }
}
