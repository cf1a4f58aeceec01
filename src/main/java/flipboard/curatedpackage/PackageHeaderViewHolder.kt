/*
 * Binds a PackageHeaderItem to the package_header layout, showing the section image, title, author
 * avatar, attribution line and description. Views are looked up once, at construction. The
 * author-container click listener is attached in init, but it reads the item that bind stores, so
 * it always acts on the most recently bound header. Each image view is hidden when its image is
 * null and otherwise loaded through ImageLoader.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import flipboard.util.FeedItemTextFormatter
import flipboard.toolbox.ColorUtil

internal class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionFeedView.ItemActionHandler)
    : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)) {
    /**
     * Assigned only in bind, and read by the author click listener, so bind must run before an
     * author click is handled.
     */
    private lateinit var packageHeader: PackageHeaderItem
    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val titleView: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_author)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_header_subtitle)

    init {
        authorContainer.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A click does nothing when the cover item has no author link.
                val link = packageHeader.authorLink ?: return
                actionHandler.onSectionLinkClicked(link)
            }
        })
    }

    override fun bind(packageItem: PackageListItem) {
        // The cast throws for any item that is not a PackageHeaderItem, so this holder must only
        // receive header rows.
        packageHeader = packageItem as PackageHeaderItem
        val context = itemView.context

        if (packageHeader.sectionImage == null) {
            imageContainer.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageLoader.with(context).load(packageHeader.sectionImage).into(image)
        }

        titleView.text = packageHeader.title
        val authorImage: Image? = packageHeader.authorImage
        if (authorImage == null) {
            avatar.visibility = View.GONE
        } else {
            avatar.visibility = View.VISIBLE
            ImageLoader.with(context).circleCrop().placeholder(R.drawable.avatar_default).load(authorImage).into(avatar)
        }

        // The attribution line is built from the cover item itself in white, with the app's
        // attribution typeface, rather than from the fields copied into the header item.
        val coverItem = packageHeader.coverItem
        val authorColor = ColorUtil.getColor(context, R.color.white)
        val sequence = FeedItemTextFormatter.attributionText(coverItem, context, authorColor, FlipboardManager.instance.attributionTypeface(), false, null)
        ColorUtil.setTextOrGone(authorView, sequence)
        ColorUtil.setTextOrGone(subtitleView, packageHeader.description)
    }
}
