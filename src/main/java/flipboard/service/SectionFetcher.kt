package flipboard.service

import flipboard.model.FeedPage
import rx.Observable
import rx.schedulers.Schedulers

/** Loads section feeds from the content server, a page at a time. */
object SectionFetcher {
    /** Loads the first page unless a load runs; with [force], a running load is dropped for a new one. Says whether a load runs. */
    @JvmStatic
    fun refresh(section: Section, force: Boolean): Boolean {
        synchronized(section) {
            if (!section.loading || force) load(section, null)
        }
        FlipboardManager.instance.user().load()
        return true
    }

    /** Loads the next page when the section has one and no load runs; repeated calls are harmless. */
    @JvmStatic
    fun fetchMore(section: Section) {
        synchronized(section) {
            if (!section.loading && section.hasMoreItems) load(section, section.nextPage)
        }
    }

    private fun load(section: Section, page: String?) {
        val generation = ++section.generation
        section.loading = true
        val more = page != null
        Observable.defer {
            section.itemEventBus.post(Section.ItemEvent.Started(more))
            FlipboardManager.instance.flap().client().feed(section.remoteId, page)
        }.subscribeOn(Schedulers.io()).subscribe({ feed -> deliver(section, generation, more, feed) }, { e ->
            synchronized(section) {
                if (generation != section.generation) return@subscribe
                section.loading = false
            }
            section.itemEventBus.post(Section.ItemEvent.Failed(e))
        })
    }

    private fun deliver(section: Section, generation: Int, more: Boolean, feed: FeedPage) {
        val items = feed.items.orEmpty()
        synchronized(section) {
            if (generation != section.generation) return
            feed.section?.let { section.meta = it.apply { if (remoteid == null) remoteid = section.remoteId } }
            FlipboardManager.instance.addConfigServices(feed.services)
            section.nextPage = feed.nextPage
            section.hasMoreItems = feed.nextPage != null
        }
        items.forEach { section.itemEventBus.post(Section.ItemEvent.Item(it)) }
        synchronized(section) {
            if (generation == section.generation) section.loading = false
        }
        section.itemEventBus.post(Section.ItemEvent.Finished)
    }
}
