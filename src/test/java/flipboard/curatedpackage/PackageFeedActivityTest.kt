/*
 * Drives the package feed screen against a local test server and checks row order, refresh and
 * paging, taps on rows and buttons, usage reporting, and how group items become rows. Each test
 * builds the activity through build() with a section id and a nav-from extra. Most tests then wait
 * in load() until the adapter's last row is an ActionsItem, which marks a rendered first page.
 * Helpers either read the adapter's items directly or scroll a position into view before fetching
 * its row, because only laid-out rows have views. opened() consumes one started intent per call,
 * so the order of calls matters.
 */
package flipboard.curatedpackage

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import flipboard.TestServer
import flipboard.core.R
import flipboard.curatedpackage.PackageFeedActivity.Companion.EXTRA_NAV_FROM
import flipboard.curatedpackage.PackageFeedActivity.Companion.EXTRA_SECTION_ID
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.section.SectionTimeSpentEvent
import flipboard.gui.section.SectionViewState
import flipboard.idleUntil
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class PackageFeedActivityTest {
    /**
     * JUnit 4 creates a new test class instance for each test method, so every test gets its own
     * TestServer instance.
     */
    @get:Rule val server = TestServer()

    /**
     * A null id is put as a null extra, which the finishing test relies on; nav defaults to "test"
     * unless a test needs to tell its usage events apart.
     */
    private fun build(id: String?, nav: String = "test") = Robolectric.buildActivity(PackageFeedActivity::class.java,
            Intent().putExtra(EXTRA_SECTION_ID, id).putExtra(EXTRA_NAV_FROM, nav))

    /**
     * setup() takes the activity through create, start and resume; the wait then loops until the
     * last adapter row is the ActionsItem that the tap test finds at position 11 with its flip
     * action.
     */
    private fun load(nav: String = "test") = build("pkg-weekend", nav).setup().also { c -> idleUntil { items(c.get()).lastOrNull() is ActionsItem } }
    private fun list(a: Activity) = a.requireViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper).recyclerView
    private fun items(a: Activity) = (list(a).adapter as FeedAdapter).items
    /**
     * Rows that are not FeedItemListItem, such as headers, are skipped, so these ids are in feed
     * order with no gaps.
     */
    private fun ids(a: Activity) = items(a).mapNotNull { (it as? FeedItemListItem)?.feedItem?.id }
    private fun refresher(a: Activity) = a.requireViewById<SwipeRefreshLayout>(R.id.package_feed_swipe_refresh)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * scrollToPosition only requests a layout; idling the main looper lets the RecyclerView bind
     * the row, and without it the !! below would throw for an off-screen position.
     */
    private fun row(a: Activity, pos: Int): View {
        list(a).scrollToPosition(pos)
        idle()
        return list(a).findViewHolderForAdapterPosition(pos)!!.itemView
    }
    private fun text(a: Activity, pos: Int, id: Int) = row(a, pos).requireViewById<TextView>(id).text
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * Section screens carry the section id extra while web links carry only a data URI, hence the
     * fallback; each call takes one intent off the started-activity queue.
     */
    private fun opened(a: Activity) = next(a).let { it.getStringExtra(EXTRA_SECTION_ID) ?: it.dataString }

    @Test fun opensSectionRowsInFeedOrder() {
        val a = load().get()
        // Pins the exact item-type sequence of the first twelve rows, so any change in how rows
        // are built or ordered fails here first.
        assertEquals(listOf(0, 3, 2, 7, 8, 9, 2, 4, 5, 6, 10, 1), items(a).take(12).map { it.itemType })
        assertEquals(listOf("intro-1", "post-1", "post-2", "video-1", "sec-1", "sec-2", "sec-3", "status-1"), ids(a).take(8))
        assertEquals("Top stories", text(a, 2, R.id.package_group_header_title).toString())
        // Rows 3 to 5 are the posts under the "Top stories" header at row 2; only their
        // three-character "N. " prefix is compared.
        assertEquals(listOf("1. ", "2. ", "3. "), (3..5).map { text(a, it, R.id.package_item_post_title).substring(0, 3) })
        assertTrue(text(a, 1, R.id.package_item_intro_text).startsWith("Welcome"))
        // Proves the cover image was actually requested from the server, not just referenced.
        assertTrue(server.requests("GET /img/cover.png").isNotEmpty())
    }

    @Test fun aPageOfManyItemsReachesTheListWhileTheMainThreadIsBusy() {
        // Serves a copy of the sample feed with pageSize 30 and the first section's items replaced
        // by twenty copies of status-2, so one page carries many items.
        val data = JsonParser.parseString(File("stubs/contentserver/sample/feed.json").readText()).asJsonObject.apply { addProperty("pageSize", 30) }
        val section = data["sections"].asJsonArray[0].asJsonObject
        val status = section["items"].asJsonArray.single { it.asJsonObject["id"].asString == "status-2" }
        section.add("items", JsonArray().apply { repeat(20) { add(status) } })
        val many = server.serve(data.toString())
        val finished = CountDownLatch(1)
        // Subscribing before the activity is built ensures the Finished event cannot be missed.
        val watch = FlipboardManager.instance.getSectionStore().getSection("pkg-weekend").itemEventBus
                .subscribe { if (it is Section.ItemEvent.Finished) finished.countDown() }
        val a = build("pkg-weekend").setup().get()
        // The latch is awaited on the test thread, which is the main looper's thread, so the items
        // arrive while the main thread is blocked; the wait fails the test after ten seconds.
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        watch.unsubscribe()
        many.stop()
        // Idling afterwards drains whatever the section posted to the main thread while it was
        // busy; all twenty status rows must then be present.
        idle()
        assertEquals(20, items(a).count { it is StatusItem })
    }

    @Test fun finishesWithoutSectionIdAndFailsOnUnknownSection() {
        // create() alone suffices here, because a missing section id makes the activity finish
        // during creation.
        assertTrue(build(null).create().get().isFinishing)
        val a = build("no-such").setup().get()
        // An unknown id still issues the feed request; once refreshing stops, the screen stays
        // open with no rows.
        idleUntil { server.requests("GET /feed").isNotEmpty() && !refresher(a).isRefreshing }
        assertTrue(!a.isFinishing && items(a).isEmpty())
    }

    @Test fun refreshReplacesRowsAndPagingAppendsEachPageOnce() {
        val a = load().get()
        val first = items(a).toList()
        // SwipeRefreshLayout.setRefreshing does not call the refresh listener, so the private
        // listener is read by reflection and invoked to act like a user pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresher(a)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { server.requests("GET /feed").size == 2 && items(a).size == first.size && !refresher(a).isRefreshing }
        assertEquals(first.map { it.itemType }, items(a).map { it.itemType })
        // The identity check shows the refresh built new row objects instead of keeping the old
        // ones, even though the types match.
        assertTrue(first[1] !== items(a)[1])
        // Each pass scrolls to the current last row, which triggers the next page; looping ends
        // once post-7 from the last page has arrived.
        idleUntil { list(a).scrollToPosition(items(a).lastIndex); "post-7" in ids(a) }
        assertEquals(listOf("post-3", "status-2", "post-4", "post-5", "post-6", "post-7"), ids(a).drop(8))
        // Two unpaged loads, the initial one and the refresh, then one request each for page 4 and
        // page 8, so no page is fetched twice.
        assertEquals(listOf("", "", "&page=4", "&page=8"), server.requests("GET /feed").map { it.substringAfter("pkg-weekend") })
    }

    @Test fun tapsOpenItemsSharesFlipsAndGoesBack() {
        val a = load().get()
        row(a, 3).performClick()
        // Row 3 is a post whose tap opens its web URL, while row 7 is a section row that opens by
        // id.
        assertEquals("https://food.example.org/post-1", opened(a))
        row(a, 7).performClick()
        assertEquals("topic-cooking", opened(a))
        a.requireViewById<View>(R.id.package_feed_share_button).performClick()
        val link = server.server.baseUrl + "/section/pkg-weekend"
        // Sharing starts a chooser, so the shared text sits in the wrapped EXTRA_INTENT, and it is
        // the section link built from the server's base URL.
        assertEquals(link, next(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        row(a, 11).requireViewById<View>(R.id.package_actions_flip).performClick()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val found = ArrayList<View>()
        // The flip action shows a magazine picker; the "Ideas" label's parent is the clickable
        // row.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "Ideas", View.FIND_VIEWS_WITH_TEXT)
        (found[0].parent as View).performClick()
        idleUntil { server.requests("POST /flip").isNotEmpty() }
        assertEquals("POST /flip {\"url\":\"$link\",\"magazine\":\"mag-2\"}", server.requests("POST /flip")[0])
        // With the section link cleared, the flip button has nothing to send and shows a "There is
        // no link to share" message instead.
        FlipboardManager.instance.getSectionStore().getSection("pkg-weekend").meta.sectionLink = null
        a.requireViewById<View>(R.id.package_feed_flip_button).performClick()
        idle()
        found.clear()
        a.window.decorView.findViewsWithText(found, "There is no link to share", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, found.size)
        a.requireViewById<View>(R.id.package_feed_back_button).performClick()
        assertTrue(a.isFinishing)
    }

    @Test fun authorsLinksIconAndOverflowOpenTheirTargets() {
        val a = load().get()
        // Calls the first ClickableSpan in the text, as a tap on that span would, with the row as
        // the clicked view.
        fun span(pos: Int, id: Int) = (text(a, pos, id) as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0].onClick(row(a, pos)) }
        row(a, 0).requireViewById<View>(R.id.package_header_author_container).performClick()
        row(a, 1).requireViewById<View>(R.id.package_item_intro_author_name).performClick()
        span(3, R.id.package_item_post_subtitle)
        span(10, R.id.package_item_status_text)
        // The started intents come back newest first, so the four results are reversed to match
        // the click order: three author taps, then the status topic link.
        assertEquals(listOf("author-ana", "author-ana", "author-ana", "topic-travel"), List(4) { opened(a) }.reversed())
        row(a, 10).requireViewById<View>(R.id.package_item_status_service_icon).performClick()
        assertEquals("https://social.example.com/anacurates/status-1", opened(a))
        row(a, 7).requireViewById<View>(R.id.package_item_section_overflow).performClick()
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu())
    }

    @Test fun usageIsSubmittedOnPauseAndInTheBackground() {
        // A distinct nav value lets this screen's viewed event be told apart from the one reported
        // as "background".
        val c = load(nav = "usage")
        val a = c.get()
        list(a).smoothScrollToPosition(11)
        // Three seconds of idle time accumulate visible time before the status row is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        row(a, 10).performClick()
        c.pause().stop()
        // These events are posted while the screen is stopped; only the one for this screen's own
        // section should count.
        SectionViewState.events.post(SectionTimeSpentEvent("pkg-weekend", 5000))
        SectionViewState.events.post(SectionTimeSpentEvent("topic-travel", 7000))
        c.start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        c.pause()
        val viewed = { nav: String -> server.usage("viewed").filter { it["nav_from"] == nav } }
        idleUntil { viewed("usage").isNotEmpty() && viewed("background").isNotEmpty() }
        // single() also asserts that each kind was reported exactly once.
        val (mine, background) = listOf("usage", "background").map { viewed(it).single() }
        // The screen's own event holds the one opened item and the engagement, but no stories
        // time.
        assertEquals(listOf("pkg-weekend", "1", "1", "0"), listOf("section_id", "items_opened", "engaged", "stories_time").map { mine[it] })
        // The background event takes the 5000 ms of the screen's own section; the 7000 ms for
        // topic-travel is not added.
        assertEquals(listOf("0", "5000"), listOf("items_opened", "stories_time").map { background[it] })
        assertTrue(background["time_spent"]!!.toLong() >= 3000)
    }

    @Test fun groupsGetHeaderAndNumbersOnlyAsTheirHintsSay() {
        val a = load().get()
        val n = items(a).size
        // Three groups: a numbered one with a blank-titled post, a status and a post; one whose
        // customized title is blank; and an empty one.
        listOf("""{"type":"group","title":"G","description":"D","customizer":{"customizations":{"itemRenderHints":{"numbered":true}}},
                 "items":[{"type":"post","title":" "},{"type":"status","text":"s"},{"type":"post","title":"p"}]}""",
               """{"type":"group","title":"G","customizer":{"customizations":{"title":" "}},"items":[{"type":"post","title":"q"}]}""",
               """{"type":"group","title":"E","items":[]}""").forEach {
            // Posting straight onto the section's item bus bypasses the server and feeds each
            // group to the activity's row builder.
            FlipboardManager.instance.getSectionStore().getSection("pkg-weekend").itemEventBus.post(Section.ItemEvent.Item(Gson().fromJson(it, FeedItem::class.java)))
        }
        idle()
        // The blank-titled post makes no row, so numbering starts at the status ("1.") and the
        // post "p" is number 2; the blank custom title drops the second group's header and
        // numbering; the empty group adds nothing.
        assertEquals(listOf("G D", "1.", "2 p", "null q"), items(a).drop(n).map {
            when (it) {
                is HeaderItem -> "${it.title} ${it.subtitle}"
                is StatusItem -> it.numberPrefix
                is PackageArticleItem -> "${it.number} ${it.label}"
                else -> "$it"
            }
        })
    }
}
