/*
 * Turns feed items into typed package list items and shows them in a RecyclerView. createItem maps
 * each FeedItem to a list item by its kind and size hint. The caller fills the items list, from
 * which getItemViewType and onCreateViewHolder pick a holder and layout. onBindViewHolder binds
 * each row and asks for more content near the end. reportVisibleItems reads the layout manager's
 * visible range and reports those items to the action handler. All post holders share one media
 * view reuse pile.
 */
package flipboard.curatedpackage

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.curatedpackage.SectionFeedView.ItemActionHandler
import flipboard.model.CustomizationsRenderHints
import flipboard.model.FeedItem
import flipboard.toolbox.MediaViewConfig

/**
 * Adapter for a package. Requests more content as the user scrolls towards the end.
 *
 * @property layoutManager   The layout manager for the associated RecyclerView.
 * @property actionHandler   The action handler for a package screen. Used to pass along item events to the presenter.
 */
class FeedAdapter(private val layoutManager: LinearLayoutManager,
                  private val actionHandler: ItemActionHandler) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private fun getItemSize(item: FeedItem) = item.customizer?.customizations?.itemRenderHints?.size

        private fun getItemStyle(item: FeedItem) = item.customizer?.customizations?.itemRenderHints?.style

        /** Create a package item from a feed item. */
        fun createItem(item: FeedItem, packageCover: FeedItem?, number: Int?): PackageListItem? {
            // The item's own size hint wins, then the package cover's hint, then Medium. For
            // example, an item with no hint under a cover hinting Large gets Large.
            val size = getItemSize(item) ?: packageCover?.run { getItemSize(this) } ?: CustomizationsRenderHints.Size.Medium
            // Apart from the cover branch, each branch returns null when the title or text it
            // needs is missing or blank, so callers must skip null results.
            when {

                // Package cover
                item.isSectionCover -> return PackageHeaderItem(item)

                // Section
                item.isSection -> return item.title?.takeIf { !it.isBlank() }?.let { title ->
                    val viewType = when (size) {
                        CustomizationsRenderHints.Size.Small -> PackageListItem.TYPE_SECTION_SMALL
                        CustomizationsRenderHints.Size.Medium -> PackageListItem.TYPE_SECTION_MEDIUM
                        CustomizationsRenderHints.Size.Large -> PackageListItem.TYPE_SECTION_LARGE
                    }
                    SectionItem(viewType, item, title)
                }

                // Status
                item.isStatus -> {
                    // Style uses the same fallback as size: the item's style first, then the
                    // cover's. Only the style "intro" yields an IntroItem; any other or absent
                    // style yields a StatusItem.
                    return if ((getItemStyle(item) ?: packageCover?.run { getItemStyle(this) }) == "intro") {
                        item.text?.takeIf { !it.isBlank() }?.let { text ->
                            val authorLink = item.authorSectionLink
                            // The author name and description both come from the author section
                            // link, so both are null when the item has no link.
                            IntroItem(item, text, authorLink?.title, authorLink?.description, authorLink)
                        }
                    } else {
                        item.text?.takeIf { !it.isBlank() }?.let {
                            StatusItem(item, number, it)
                        }
                    }
                }

                // Post
                else -> return item.title?.takeIf { !it.isBlank() }?.let { title ->
                    val viewType = when (size) {
                        CustomizationsRenderHints.Size.Small -> PackageListItem.TYPE_POST_SMALL
                        CustomizationsRenderHints.Size.Medium -> PackageListItem.TYPE_POST_MEDIUM
                        CustomizationsRenderHints.Size.Large -> PackageListItem.TYPE_POST_LARGE
                    }
                    PackageArticleItem(viewType, item, number, title)
                }
            }
        }
    }

    /**
     * Passed to every post view holder created by this adapter.
     */
    private val mediaViewReusePile = MediaViewConfig(20)

    /**
     * Public and mutable. Nothing in this adapter calls the notify methods, so whoever changes
     * this list must notify the adapter.
     */
    val items = mutableListOf<PackageListItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            PackageListItem.TYPE_HEADER -> PackageHeaderViewHolder(parent, actionHandler)

            PackageListItem.TYPE_ACTIONS -> ActionsHolder(parent, actionHandler)

            PackageListItem.TYPE_GROUP_HEADER -> GroupHeaderHolder(parent)

            PackageListItem.TYPE_INTRO -> IntroHolder(parent, actionHandler)

            PackageListItem.TYPE_SECTION_SMALL, PackageListItem.TYPE_SECTION_MEDIUM, PackageListItem.TYPE_SECTION_LARGE -> {
                // Each size maps to its own layout, and all three share SectionViewHolder. The
                // else branch only guards the inner when, since the outer case already limits
                // viewType.
                val layoutId = when (viewType) {
                    PackageListItem.TYPE_SECTION_SMALL -> R.layout.package_item_section_small
                    PackageListItem.TYPE_SECTION_MEDIUM -> R.layout.package_item_section_medium
                    PackageListItem.TYPE_SECTION_LARGE -> R.layout.package_item_section_large
                    else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${SectionViewHolder::class.java.simpleName}!")
                }
                val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                SectionViewHolder(view, actionHandler)
            }

            PackageListItem.TYPE_POST_SMALL, PackageListItem.TYPE_POST_MEDIUM, PackageListItem.TYPE_POST_LARGE -> {
                val layoutId = when (viewType) {
                    PackageListItem.TYPE_POST_SMALL -> R.layout.package_item_post_small
                    PackageListItem.TYPE_POST_MEDIUM -> R.layout.package_item_post_medium
                    PackageListItem.TYPE_POST_LARGE -> R.layout.package_item_post_large
                    else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PostItemViewHolder::class.java.simpleName}!")
                }
                val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                PostItemViewHolder(view, actionHandler, mediaViewReusePile)
            }

            // Status has a single view type, so it always uses the small status layout.
            PackageListItem.TYPE_STATUS -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.package_item_status_small, parent, false)
                StatusViewHolder(view, actionHandler)
            }

            // Handle invalid argument for view type
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder built in onCreateViewHolder extends PackageViewHolder, so this cast holds
        // for holders created there.
        val viewHolder = holder as PackageViewHolder
        viewHolder.bind(items[position])
        // Asks for more content when binding within five of the last index. For example, with 20
        // items (last index 19), binding position 14 or later calls onLoadMore, and it does so on
        // each such bind.
        if (position + 5 >= items.lastIndex) {
            actionHandler.onLoadMore()
        }
    }

    override fun getItemViewType(position: Int) = items[position].itemType

    override fun getItemCount() = items.size

    /**
     * Report any actively visible items to the main presenter.
     *
     * Items backed by a FeedItem are reported individually; an actions item marks the section engaged.
     */
    fun reportVisibleItems() {
        // Check that items exist
        val itemCount = itemCount
        // This guard is needed because coerceIn(0, -1) throws on an empty list.
        if (itemCount == 0) return

        // Report any items that are in the viewport
        val first = layoutManager.findFirstVisibleItemPosition().coerceIn(0, itemCount - 1)
        val last = layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount - 1)
        // The end is last + 1 because subList's end is exclusive. For example, if positions 3 to 6
        // are visible, items 3, 4, 5 and 6 are reported.
        items.subList(first, last + 1).forEach { item ->
            when (item) {
                // Items backed by a FeedItem
                is FeedItemListItem -> actionHandler.onItemDisplayed(item.feedItem)

                is ActionsItem -> actionHandler.markEngaged()

                else -> Unit
            }
        }
    }
}
