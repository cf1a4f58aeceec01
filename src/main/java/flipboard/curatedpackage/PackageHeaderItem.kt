package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image

/**
 * Uses item type 0; every value is copied from coverItem once, at construction.
 */
internal class PackageHeaderItem(val coverItem: FeedItem) : PackageListItem(0) {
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
