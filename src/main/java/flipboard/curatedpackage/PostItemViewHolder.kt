/*
 * Binds a PackageArticleItem into a list row: its images (or a gray placeholder), a video play
 * badge, an optionally numbered title, a subtitle joined from author link title, timestamp and
 * author display name, a bolt icon for high-quality items and an optional excerpt. The click
 * listeners are attached once in init and read the item stored by the latest bind, so bind must
 * run before any click is handled.
 */
package flipboard.curatedpackage

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.curatedpackage.SectionFeedView.ItemActionHandler
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.bindColor
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.toolbox.MediaViewConfig
import flipboard.toolbox.getColor
import flipboard.toolbox.getDrawable
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.trim
import flipboard.util.FeedItemTextFormatter

/**
 * View holder for a package list item with title, excerpt, image, video badge, and overflow.
 */
class PostItemViewHolder(
        view: View,
        private val listener: ItemActionHandler,
        private val viewConfig: MediaViewConfig
) : PackageViewHolder(view) {
    private val imageGroup: FLMediaViewGroup = view.findViewById(R.id.package_item_post_image_group)
    private val playIcon: View = view.findViewById(R.id.package_item_post_play_icon)
    private val titleView: TextView = view.findViewById(R.id.package_item_post_title)
    private val subtitleView: TextView = view.findViewById(R.id.package_item_post_subtitle)
    private val overflowButton: View = view.findViewById(R.id.package_item_post_overflow)
    private val excerptView: TextView? = view.findViewById(R.id.package_item_post_excerpt)

    private val numberTextColor by bindColor(R.color.brand_red)
    /**
     * Built on first use, which is the first bind of an item with no images, then reused for every
     * later imageless item.
     */
    private val placeholderImage by lazy { Image().apply { drawable = getDrawable(view.context, R.color.gray_medium) } }

    /**
     * Read by the click lambdas from init, so a click before the first bind would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var postItem: PackageArticleItem

    init {
        view.setOnClickListener { listener.onItemClicked(postItem.feedItem, view) }
        overflowButton.setOnClickListener { v -> listener.onOverflowClicked(postItem.feedItem, v, view) }
    }

    override fun bind(packageItem: PackageListItem) {
        // The cast throws ClassCastException if this holder is given any other PackageListItem
        // type.
        postItem = packageItem as PackageArticleItem

        imageGroup.setImages(if (postItem.images.isNotEmpty()) postItem.images else listOf(placeholderImage), null, null, viewConfig)
        playIcon.visibility = if (postItem.hasVideo) View.VISIBLE else View.GONE
        // With number 3 and label "Tech", the title reads "3. Tech" with only "3. " in brand red;
        // SpannedString makes an immutable copy of the builder.
        titleView.text = if (postItem.number != null) {
                        SpannableStringBuilder().apply {
                            append("${postItem.number}. ", ForegroundColorSpan(numberTextColor), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            append(postItem.label)
                        }.let {
                            SpannedString(it)
                        }
                    } else {
                        postItem.label
                    }

        val context = itemView.context
        val feedItem = postItem.feedItem

        val color = getColor(context, R.color.gray_medium)
        val typeface = FlipboardManager.instance.typeface

        // Author link title / timestamp / author display name
        val authorSectionLink = feedItem.authorSectionLink
        // The author name is used only when both the link and its title are present.
        val authorName = if (authorSectionLink != null && authorSectionLink.title != null) trim(authorSectionLink.title) else null
        val displayName = feedItem.authorDisplayName?.let { trim(it) }
        // A dateCreated of 0 counts as having no timestamp.
        val timestamp = if (feedItem.dateCreated == 0L) null else FeedItemTextFormatter.formatTimestamp(feedItem.dateCreated, context)
        // Missing parts are dropped before joining, so author "Tech" with no timestamp and display
        // name "Desk" gives "Tech", the dot separator, then "Desk"; if all three are null the
        // result is an empty string.
        val subtitleText = listOfNotNull(authorName, timestamp, displayName).joinToString(context.getString(R.string.dot_separator))
                .let {
                    if (authorSectionLink != null) {
                        // Runs over the joined text so the author link title becomes a tappable
                        // span that goes to onSectionLinkClicked.
                        FeedItemTextFormatter.formatSectionLinks(it.toString(), listOf(authorSectionLink), color, typeface) { link -> listener.onSectionLinkClicked(link) }
                    } else {
                        it
                    }
                }
        subtitleView.setTextOrHide(subtitleText)
        // Passing 0 for a side leaves no drawable there, so only high-quality items show the bolt
        // at the start.
        subtitleView.setCompoundDrawablesWithIntrinsicBounds(if (postItem.highQuality) R.drawable.ic_redbolt else 0, 0, 0, 0)

        // The excerpt view is nullable because findViewById may not find it in this layout; the
        // safe call then skips the excerpt.
        excerptView?.setTextOrHide(postItem.excerpt)
    }
}
