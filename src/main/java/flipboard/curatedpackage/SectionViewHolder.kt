/*
 * Binds a SectionItem into a row with its tile image, title, an avatar shown only when an author
 * image exists, and the author name. Row and overflow clicks are wired once in init and forward
 * the feedItem of the item stored by the latest bind.
 */
package flipboard.curatedpackage

import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.curatedpackage.SectionFeedView.ItemActionHandler
import flipboard.gui.FLMediaView
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageLoader

class SectionViewHolder(
        view: View,
        listener: ItemActionHandler
) : PackageViewHolder(view) {
    private val sectionImage: FLMediaView = view.findViewById(R.id.package_item_section_image)
    private val overflowButton: View = view.findViewById(R.id.package_item_section_overflow)
    private val titleView: TextView = view.findViewById(R.id.package_item_section_title)
    private val avatarView: FLMediaView = view.findViewById(R.id.package_item_section_avatar)
    private val authorView: TextView = view.findViewById(R.id.package_item_section_author)

    /**
     * Set by bind and read by the click lambdas, so bind must run before any click.
     */
    private lateinit var sectionItem: SectionItem

    init {
        view.setOnClickListener { listener.onItemClicked(sectionItem.feedItem, view) }
        overflowButton.setOnClickListener { v: View -> listener.onOverflowClicked(sectionItem.feedItem, v, view) }
    }

    override fun bind(packageItem: PackageListItem) {
        sectionItem = packageItem as SectionItem

        val context = itemView.context
        ImageLoader.with(context)
                .load(sectionItem.tileImage)
                .into(sectionImage)

        titleView.text = sectionItem.title

        val image = sectionItem.authorImage
        // Both branches set visibility because the holder can be bound again with another item;
        // without VISIBLE, an avatar hidden for an earlier item would stay hidden.
        if (image == null) {
            avatarView.visibility = View.GONE
        } else {
            avatarView.visibility = View.VISIBLE
            ImageLoader.with(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_default)
                    .load(image)
                    .into(avatarView)
        }

        authorView.setTextOrHide(sectionItem.authorName)
    }
}
