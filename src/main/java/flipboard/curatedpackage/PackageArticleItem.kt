/*
 * Holds the display data for one article row in a package list. The images, stripped excerpt,
 * high-quality flag and video flag are all read once from the FeedItem when the row is
 * constructed.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.Image

internal class PackageArticleItem(itemType: Int, item: FeedItem, val number: Int?, val label: String) : FeedItemListItem(itemType, item) {
    val images: List<Image?>
    val excerpt: String?
    val highQuality: Boolean
    val hasVideo: Boolean

    init {
        var croppableImages = item.getCroppableImages(3)
        // Falls back to the author's image when the item has none
        if (croppableImages.isEmpty()) {
            val authorSectionLink = item.authorSectionLink
            // After this fallback, images is never empty. Its single element is null when the item
            // has no author section link or that link has no image.
            croppableImages = listOf(authorSectionLink?.image)
        }
        images = croppableImages
        excerpt = item.strippedExcerptText
        highQuality = "high" == item.contentQuality
        hasVideo = item.isVideo || item.inlineH264OrYoutubeVideoItem != null
    }
}
