package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.toolbox.event.Channel

/** A feed of the content server, by remote id: its metadata, its paging state and its load events. */
class Section(val remoteId: String) {
    /** What a load posts on [itemEventBus], from a background thread: Started, one Item per feed item, then Finished or Failed. */
    sealed class ItemEvent {
        class Started(val loadingMore: Boolean) : ItemEvent()
        class Item(val item: FeedItem) : ItemEvent()
        object Finished : ItemEvent()
        class Failed(val error: Throwable) : ItemEvent()
    }

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
    }

    /** The metadata; the remote id alone until the first page arrives. */
    @Volatile
    var meta: FeedSection = FeedSection(remoteId)
        internal set

    fun meta() = meta

    /** The section as it stands in the user's contents. */
    val tocSection: FeedSection get() = meta

    val itemEventBus = Channel<ItemEvent>()

    /** Whether the server has a next page. */
    @Volatile
    var hasMoreItems = false
        internal set

    // Load state, guarded by this section (SectionFetcher).
    internal var nextPage: String? = null
    internal var loading = false
    internal var generation = 0

    fun title(): String? = meta.title
    fun isGroup() = meta.isGroup
    fun isLink() = meta.isLink
    fun canEdit(user: User): Boolean = user.uid?.let { meta.editors?.contains(it) } == true
}
