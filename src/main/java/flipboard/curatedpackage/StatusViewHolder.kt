/*
 * Binds a StatusItem into a status row: optional number, text with section links tinted brand red,
 * timestamp, service icon, avatar, author name and formatted username. Four click targets are
 * wired once in init and use the item from the latest bind: row and overflow go to the item
 * handlers, the service icon opens the source URL and the author container opens the author
 * section link, the last two doing nothing when that value is null.
 */
package flipboard.curatedpackage

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.curatedpackage.SectionFeedView.ItemActionHandler
import flipboard.gui.FLMediaView
import flipboard.toolbox.Format
import flipboard.toolbox.getColor
import flipboard.toolbox.setTextOrHide
import flipboard.util.FeedItemTextFormatter
import flipboard.util.ImageLoader

class StatusViewHolder(
        view: View,
        private val listener: ItemActionHandler
) : PackageViewHolder(view) {
    private val numberView: TextView = view.findViewById(R.id.package_item_status_number)
    private val textView: TextView = view.findViewById(R.id.package_item_status_text)
    private val timestampView: TextView = view.findViewById(R.id.package_item_status_timestamp)
    private val serviceIcon: ImageView = view.findViewById(R.id.package_item_status_service_icon)
    private val authorContainer: View = view.findViewById(R.id.package_item_status_author_container)
    private val avatarView: FLMediaView = view.findViewById(R.id.package_item_status_avatar)
    private val authorView: TextView = view.findViewById(R.id.package_item_status_author)
    private val usernameView: TextView = view.findViewById(R.id.package_item_status_username)
    private val overflowButton: View = view.findViewById(R.id.package_item_status_overflow)

    /**
     * Read by every click lambda, so bind must run before any click is handled.
     */
    private lateinit var statusItem: StatusItem

    init {
        view.setOnClickListener { listener.onItemClicked(statusItem.feedItem, view) }
        serviceIcon.setOnClickListener { statusItem.feedItem.sourceURL?.let { listener.onUrlClicked(it) } }
        authorContainer.setOnClickListener { statusItem.feedItem.authorSectionLink?.let { listener.onSectionLinkClicked(it) } }
        overflowButton.setOnClickListener { v -> listener.onOverflowClicked(statusItem.feedItem, v, view) }
    }

    override fun bind(packageItem: PackageListItem) {
        statusItem = packageItem as StatusItem

        numberView.setTextOrHide(statusItem.numberPrefix)

        val context = itemView.context
        textView.text = FeedItemTextFormatter.formatSectionLinks(statusItem.text,
                statusItem.sectionLinks,
                getColor(context, R.color.brand_red),
                null) { link -> listener.onSectionLinkClicked(link) }
        // A dateCreated of 0 is treated as missing and clears the timestamp text.
        timestampView.text = if (statusItem.dateCreated == 0L) null else FeedItemTextFormatter.formatTimestamp(statusItem.dateCreated, context, true)

        val serviceIconUrl = statusItem.serviceIconUrl
        if (serviceIconUrl == null) {
            serviceIcon.visibility = View.GONE
        } else {
            serviceIcon.visibility = View.VISIBLE
            ImageLoader.with(context)
                    .load(serviceIconUrl)
                    .into(serviceIcon)

            // The icon is tinted gray when there is no source URL, which is the case where its
            // click handler does nothing, and white otherwise.
            serviceIcon.setColorFilter(getColor(context, if (statusItem.feedItem.sourceURL == null) R.color.gray_medium else R.color.white))
        }

        // Unlike the section row, the avatar is always loaded here, with the default avatar as
        // placeholder.
        ImageLoader.with(context)
                .circleCrop()
                .placeholder(R.drawable.avatar_default)
                .load(statusItem.authorImage)
                .into(avatarView)
        authorView.text = statusItem.authorName
        // A null username passes null; otherwise the username is inserted into the username format
        // string.
        usernameView.setTextOrHide(statusItem.authorUsername?.let { username -> Format.format(context.getString(R.string.flipboard_username_format), username) })
    }
}
