/*
 * Builds the screen that shows a Section as a vertical list of package rows. Init inflates a phone
 * or tablet layout, wires the back, share and flip buttons and the RecyclerView, subscribes to
 * app-state, time-spent and section item events, and finally starts a refresh. Item events rebuild
 * the adapter's list: Started clears it unless more is being loaded, each Item appends rows, and
 * Finished stops the spinner and may append an actions row. The actions object routes row
 * callbacks to navigation, sharing and the usage counts in sectionState.
 */
package flipboard.curatedpackage

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.SectionTimeSpentEvent
import flipboard.gui.section.SectionViewState
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetcher
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.ColorUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.ActivityUtil
import flipboard.util.ShareActions
import rx.functions.Action1
import rx.functions.Func1

class SectionFeedView(activity: BaseActivity, val section: Section, var navFrom: String) {

    /**
     * Set to true by the handlers that leave this screen to open an item, follow a section link or
     * share.
     */
    var navigatedAway: Boolean = false
    /**
     * Holds the usage counts that the handlers and subscriptions below update and that are
     * submitted when the app goes to the background.
     */
    val sectionState = SectionViewState()

    /**
     * Passed to the adapter for row callbacks, and also called by the share and flip buttons in
     * init.
     */
    private val actions = object : ItemActionHandler {
        override fun onItemDisplayed(item: FeedItem) {
            sectionState.recordItemDisplayed(section, item, navFrom)
        }

        override fun markEngaged() {
            sectionState.usage.engaged = true
        }

        override fun onItemClicked(item: FeedItem, itemView: View) {
            navigatedAway = true
            // The opened count goes up by one before the item is opened.
            sectionState.setItemsOpened(sectionState.usage.itemsOpened + 1)
            ItemOpener.open(item, section, 0, activity, false, itemView, "layout")
        }

        override fun onSectionLinkClicked(link: FeedSectionLink) {
            navigatedAway = true
            SectionLinkNavigator.fromLink(link, null, null).open(activity, "layout")
        }

        override fun onUrlClicked(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        }

        override fun onOverflowClicked(item: FeedItem, overflowButton: View, itemView: View) {
            // rootView is declared later in the class, but this only runs on a click, after
            // construction has set it.
            FeedItemActions.buildOverflowMenu(activity, overflowButton, item, section, itemView, rootView, R.color.true_black, true)
        }

        override fun onShareClicked() {
            navigatedAway = true
            ShareActions.share(activity, section, "layout")
        }

        override fun onFlipClicked() {
            ShareActions.flip(activity, section, "layout", R.color.true_black)
        }

        override fun onLoadMore() {
            SectionFetcher.fetchMore(section)
        }
    }

    /**
     * Shared by the adapter and the RecyclerView, so both work from the same vertical layout.
     */
    private val layoutManager: LinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    val adapter: FeedAdapter = FeedAdapter(layoutManager, actions)
    @SuppressLint("InflateParams")
    val rootView: View = LayoutInflater.from(activity).inflate(if (FlipboardManager.instance.isTablet()) R.layout.package_feed_tablet else R.layout.package_feed, null)

    init {
        rootView.findViewById<View>(R.id.package_feed_back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Back leaves the screen by finishing the activity directly, without going through
                // actions.
                activity.finish()
            }
        })
        rootView.findViewById<View>(R.id.package_feed_share_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                actions.onShareClicked()
            }
        })
        rootView.findViewById<View>(R.id.package_feed_flip_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                actions.onFlipClicked()
            }
        })

        val wrapper = rootView.findViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper)
        val recyclerView = wrapper.recyclerView
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Visible items are reported once when scrolling stops, not on every frame of a
                // fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.reportVisibleItems()
                }
            }
        })

        // Submits the collected usage when the app goes to the background
        val appStateEvents = AppStateHelper.events.filter(object : Func1<AppStateHelper.State, Boolean> {
            override fun call(state: AppStateHelper.State): Boolean {
                return state is AppStateHelper.State.Background
            }
        }).doOnNext(object : Action1<AppStateHelper.State> {
            override fun call(state: AppStateHelper.State) {
                // Usage is submitted only while tracking is on. navFrom then becomes "background",
                // which is the value passed on the next submission.
                if (sectionState.usage.isTracking) {
                    sectionState.submitUsage(section, navFrom)
                    navFrom = "background"
                }
            }
        })
        // Nothing runs until subscribe is called; the work lives in the doOnNext step, so no
        // observer is given.
        ActivityUtil.bindTo(appStateEvents, recyclerView).subscribe()

        val timeSpentEvents = SectionViewState.events.filter(object : Func1<SectionTimeSpentEvent, Boolean> {
            override fun call(event: SectionTimeSpentEvent): Boolean {
                // Only events for this section's remote id count; for example, events of 30 and 45
                // add 75 to storiesTime.
                return event.sectionId == section.meta.getRemoteid()
            }
        }).doOnNext(object : Action1<SectionTimeSpentEvent> {
            override fun call(event: SectionTimeSpentEvent) {
                sectionState.setStoriesTime(sectionState.usage.storiesTime + event.timeSpent)
            }
        })
        ActivityUtil.bindTo(timeSpentEvents, recyclerView).subscribe()

        val swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.package_feed_swipe_refresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The spinner is turned off later by the Finished or Failed item event, not here.
                SectionFetcher.refresh(section, false)
            }
        })
        // Every branch below edits adapter.items and notifies the adapter in the same step, so the
        // list and the RecyclerView stay in step.
        val itemEvents = ColorUtil.onMainThread(section.itemEventBus.events).doOnNext(object : Action1<Section.ItemEvent> {
            override fun call(event: Section.ItemEvent) {
                if (event is Section.ItemEvent.Started) {
                    // A load-more start keeps the existing rows; any other start empties the list
                    // before new items arrive.
                    if (!event.loadingMore) {
                        adapter.items.clear()
                        adapter.notifyDataSetChanged()
                    }
                } else if (event is Section.ItemEvent.Item) {
                    val feedItem = event.item
                    // Taken before anything is appended, so it is the insert position for the
                    // notify call below.
                    val size = adapter.items.size
                    val items = adapter.items
                    var count = 0
                    if (feedItem.isGroup) {
                        val groupItems = feedItem.items
                        if (groupItems != null) {
                            // Counts every row appended for this group, with the header included.
                            var added = 0
                            if (groupItems.isNotEmpty()) {
                                // A group gets a header row when it has a non-blank title
                                val title: String? = feedItem.customizer?.customizations?.title ?: feedItem.getTitle()

                                // A blank title such as "  " gives no header. The text falls back
                                // to the description only when the customizer supplies none.
                                val header: HeaderItem? = if (title != null && !title.isBlank()) {
                                    val text: String? = feedItem.customizer?.customizations?.text ?: feedItem.getDescription()

                                    HeaderItem(title, text)
                                } else {
                                    null
                                }

                                if (header != null) {
                                    items.add(header)
                                    added = 1
                                }

                                val numbered = feedItem.customizer?.customizations?.itemRenderHints?.numbered == true
                                // Numbers count only the items that produce a row
                                var number = 1
                                for (groupItem in groupItems) {
                                    // For group items A, B and C, where createItem returns null
                                    // for B, A gets 1 and C gets 2. With numbering off, every
                                    // number is null.
                                    val packageListItem = FeedAdapter.createItem(groupItem, feedItem, if (numbered) number else null)
                                    if (packageListItem != null) {
                                        items.add(packageListItem)
                                        number++
                                        added++
                                    }
                                }
                            }
                            // A null group leaves count at 0, and an empty group sets it to 0, so
                            // neither notifies an insert.
                            count = added
                        }
                    } else {
                        val packageListItem = FeedAdapter.createItem(feedItem, null, null)
                        if (packageListItem != null) {
                            items.add(packageListItem)
                            count = 1
                        }
                    }
                    // For example, with 5 rows already present, a group adding a header and 3
                    // items notifies 4 inserts starting at position 5.
                    if (count > 0) {
                        adapter.notifyItemRangeInserted(size, count)
                    }
                } else if (event is Section.ItemEvent.Finished) {
                    swipeRefreshLayout.isRefreshing = false
                    // The actions row is appended only while the section reports more items.
                    if (section.hasMoreItems) {
                        val size = adapter.items.size
                        adapter.items.add(ActionsItem())
                        adapter.notifyItemInserted(size)
                    }
                    // Also reported here because a finished load may add visible rows without any
                    // scroll reaching the idle state.
                    adapter.reportVisibleItems()
                } else if (event is Section.ItemEvent.Failed) {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })
        ActivityUtil.bindTo(itemEvents, rootView).subscribe(ObserverAdapter())

        // The spinner starts in whatever state refresh returns, so it stays off when that call
        // returns false.
        swipeRefreshLayout.isRefreshing = SectionFetcher.refresh(section, false)
    }

    /**
     * Callbacks that rows and header buttons use to act on items, links and the section; the
     * actions object above implements every one.
     */
    interface ItemActionHandler {
        fun onItemDisplayed(item: FeedItem)

        fun markEngaged()

        fun onItemClicked(item: FeedItem, itemView: View)

        fun onSectionLinkClicked(link: FeedSectionLink)

        fun onUrlClicked(url: String)

        fun onOverflowClicked(item: FeedItem, overflowButton: View, itemView: View)

        fun onShareClicked()

        fun onFlipClicked()

        fun onLoadMore()
    }
}
