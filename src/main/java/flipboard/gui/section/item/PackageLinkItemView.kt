/*
 * Shows a package link item as a black card. The card has an optional section tile image, a title,
 * an optional circular author avatar, a tappable author line, a description and an inverted action
 * bar. The layout is inflated in init before the view properties look up their children. The
 * container's top padding is set by applyTopInset or setIsFullBleed, and whichever runs last wins.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.core.R.color as ColorRes
import flipboard.core.R.dimen as DimenRes
import flipboard.core.R.drawable as DrawableRes
import flipboard.core.R.id as IdRes
import flipboard.core.R.layout as LayoutRes
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ColorUtil
import flipboard.util.FeedItemTextFormatter
import flipboard.util.ImageLoader

class PackageLinkItemView(context: Context): LinearLayout(context), SectionItem {
    /**
     * init runs before the property initializers below, so findViewById can locate the inflated
     * children.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.package_link_item, this)
        orientation = LinearLayout.VERTICAL
    }

    private val containerView: View = findViewById(IdRes.package_link_item_container)
    private val imageContainer: View = findViewById(IdRes.package_link_item_image_container)
    private val image: FLMediaView = findViewById(IdRes.package_link_item_image)
    private val titleView: TextView = findViewById(IdRes.package_link_item_title)
    private val avatarView: FLMediaView = findViewById(IdRes.package_link_item_avatar)
    private val authorView: TextView = findViewById(IdRes.package_link_item_author)
    private val subtitleView: TextView = findViewById(IdRes.package_link_item_subtitle)
    private val actionBar: ItemActionBar = findViewById(IdRes.package_link_item_action_bar)

    override fun getView() = this

    /**
     * Set only by a bind with non-null arguments; calling getItem before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem

    override fun getItem(): FeedItem = item

    override fun bind(section: Section?, item: FeedItem?) {
        // If either argument is null, the call changes nothing and earlier content stays visible.
        if (section != null && item != null) {
            this.item = item
            setBackgroundColor(ColorUtil.getColor(context, ColorRes.black))
            val tileImage = item.section?.tileImage
            // The image comes from the item's section tile; when there is none, the whole image
            // container is hidden.
            if (tileImage == null) {
                imageContainer.visibility = View.GONE
            } else {
                imageContainer.visibility = View.VISIBLE
                ImageLoader.with(context).load(tileImage).into(image)
            }
            titleView.text = item.title
            val authorImage = item.authorImage
            if (authorImage == null) {
                avatarView.visibility = View.GONE
            } else {
                avatarView.visibility = View.VISIBLE
                // Shows the default avatar drawable while the circular crop loads.
                ImageLoader.with(context).circleCrop().placeholder(DrawableRes.avatar_default).load(authorImage).into(avatarView)
            }
            val white = ColorUtil.getColor(context, ColorRes.white)
            // The author line is built in white with the medium typeface; tapped links open
            // through SectionLinkNavigator with "layout" as the source.
            ColorUtil.setText(authorView, FeedItemTextFormatter.buildAuthorText(item, context, white, FlipboardManager.instance.getMediumTypeface(), true) { link ->
                SectionLinkNavigator.fromLink(link, null, null).open(context, "layout")
            })
            ColorUtil.setText(subtitleView, item.description)
            actionBar.setItem(section, item)
            actionBar.setInverted(true)
        }
    }

    /**
     * Only index 0 is wired to the action bar; other indexes are ignored, and a null action view
     * is skipped.
     */
    override fun setActionClickListener(index: Int, listener: View.OnClickListener?) {
        when (index) {
            0 -> {
                val action = actionBar.getActionView(index)
                action?.setOnClickListener(listener)
            }
            else -> return
        }
    }

    /**
     * Replaces only the top padding and returns true to report that the inset was applied.
     */
    override fun applyTopInset(topInset: Int): Boolean {
        containerView.setPadding(containerView.paddingLeft, topInset, containerView.paddingRight, containerView.paddingBottom)
        return true
    }

    override fun isFullBleed() = true

    fun setIsFullBleed(isFullBleed: Boolean) {
        // Reserves the action bar height only when full bleed is requested and the action bar is
        // shown; otherwise the top padding is zero.
        val topPadding = if (isFullBleed && FlipboardManager.instance.showsActionBar()) resources.getDimensionPixelSize(DimenRes.action_bar_height) else 0
        containerView.setPadding(containerView.paddingLeft, topPadding, containerView.paddingRight, containerView.paddingBottom)
    }
}
