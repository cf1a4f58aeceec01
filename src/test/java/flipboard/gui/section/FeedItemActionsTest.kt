/*
 * Tests the item overflow menu and its dialogs on the package feed screen. It checks which entries
 * appear under which section and item conditions, what each entry posts to the server, which usage
 * events it logs, and which ItemActionMessages reach the user's message bus. open() hands back the
 * menu shown from a real row, while menuOf() builds the menu directly for any item, so conditions
 * can change between calls. Dialog helpers tap rows by visible text and press alert buttons,
 * idling the main looper after each step so requests and dialogs appear.
 */
package flipboard.gui.section

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.android.internal.view.menu.MenuItemImpl
import flipboard.TestServer
import flipboard.core.R
import flipboard.curatedpackage.FeedAdapter
import flipboard.curatedpackage.FeedItemListItem
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.idleUntil
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.User.ItemActionMessage
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class FeedItemActionsTest {
    @get:Rule val server = TestServer()
    private lateinit var activity: PackageFeedActivity
    private val messages = mutableListOf<ItemActionMessage>()
    private val fm get() = FlipboardManager.instance
    private val section get() = fm.getSectionStore().getSection("pkg-weekend")

    /**
     * Depth-first list of a view and all its descendants, root first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Matches the whole text of any TextView exactly and returns the first hit or null.
     */
    private fun text(root: View, t: String) = views(root).firstOrNull { it is TextView && it.text.toString() == t }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the package screen and taps the overflow button of post-1's row. */
    private fun open(): PopupMenu {
        activity = Robolectric.buildActivity(PackageFeedActivity::class.java, Intent()
                .putExtra(PackageFeedActivity.EXTRA_SECTION_ID, "pkg-weekend").putExtra(PackageFeedActivity.EXTRA_NAV_FROM, "t")).setup().get()
        fm.user().messageBus.subscribe { messages += it.message }
        var button: View? = null
        idleUntil {
            // Climbs from the title through its ancestors until one contains the overflow button,
            // which finds the button in that title's own row.
            button = views(activity.window.decorView).firstOrNull { it is TextView && it.text.endsWith("The long wait for good bread") }?.let { t ->
                generateSequence(t) { it.parent as? View }.mapNotNull { it.findViewById<View>(R.id.package_item_post_overflow) }.firstOrNull() }
            // The wait also covers user info, which the menu reads; the conditions test shows that
            // clearing readLaterServiceName removes the reading-list entry.
            fm.user().info != null && button != null
        }
        button!!.performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    /**
     * Returns the live FeedItem held by the adapter, so changes a test makes to it show up in
     * later menus.
     */
    private fun item(id: String) = (activity.requireViewById<ActivePageRecyclerViewWrapper>(R.id.package_feed_recyclerview_wrapper).recyclerView.adapter as FeedAdapter)
            .items.mapNotNull { (it as? FeedItemListItem)?.feedItem }.first { it.id == id }
    private fun menuOf(item: FeedItem, social: Boolean = true): List<String> {
        // With social false the Like and Add entries are left out, as the conditions test shows.
        FeedItemActions.buildOverflowMenu(activity, activity.snackbarContainer(), item, section, null, null, 0, social)
        return ShadowPopupMenu.getLatestPopupMenu().titles()
    }
    private fun PopupMenu.titles() = (0 until menu.size()).map { menu.getItem(it).title.toString() }
    /**
     * MenuItemImpl.invoke runs the entry's click handling as a tap would; idling then lets any
     * dialog or request follow.
     */
    private fun PopupMenu.tap(t: String) { ((0 until menu.size()).map { menu.getItem(it) }.first { it.title == t } as MenuItemImpl).invoke(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun rows() = views(dialog().window!!.decorView).filter { it.id == R.id.dialog_row_title }.map { (it as TextView).text.toString() }
    /**
     * Clicks the parent of the matching text, which is the clickable dialog row.
     */
    private fun tap(t: String) { (text(dialog().window!!.decorView, t)!!.parent as View).performClick(); idle() }
    private fun button(which: Int) { dialog().getButton(which).performClick(); idle() }
    /**
     * Waits until at least n posts to the path exist and returns their bodies in arrival order.
     */
    private fun posted(path: String, n: Int = 1): List<String> { idleUntil { server.requests("POST $path").size >= n }; return server.requests("POST $path").map { it.substringAfter("$path ") } }
    /**
     * Each usage event becomes "success method target_id", with "-" for a missing key, and the
     * list is sorted so arrival order does not matter.
     */
    private fun logged(action: String, n: Int = 1): List<String> { idleUntil { server.usage(action).size >= n }; return server.usage(action).map { e -> listOf("success", "method", "target_id").joinToString(" ") { k -> e[k] ?: "-" } }.sorted() }

    @Test
    fun menuFromTheRowListsTheEntriesAndLikes() {
        val menu = open()
        assertEquals(listOf("Like", "Add", "Share", "View on web", "Save image", "Save to Reading List", "Show less", "Mute domain", "Report", "Remove", "Promote to cover"), menu.titles())
        logged("tap_item_overflow")
        assertEquals("post-1", server.usage("tap_item_overflow").single()["item_id"])
        menu.tap("Like")
        // The like posts an oid that differs from the item id, and the menu then shows "Liked" as
        // its first entry.
        assertEquals("""{"oid":"s-post-1","liked":true}""", posted("/like").single())
        idleUntil { item("post-1").isLiked }
        assertEquals("Liked", menuOf(item("post-1")).first())
    }

    @Test
    fun reportFromTheRowFlagsOnConfirm() {
        open().tap("Report")
        logged("tap_report")
        tap("Offensive")
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(posted("/flag").single().endsWith(""""type":"offensive"}"""))
        assertEquals(listOf("1 - offensive"), logged("report"))
    }

    @Test
    fun showLessFromTheRowTunesTopics() {
        open().tap("Show less")
        // The domain row is labeled with the item's source domain.
        assertEquals(listOf("Not interesting", "Off topic", "Mute food.example.org", "Report"), rows())
        tap("Not interesting")
        assertTrue(posted("/negative").single().startsWith("""{"type":"url","id":"food.example.org","section":"pkg-weekend""""))
        val cooking = text(dialog().window!!.decorView, "Cooking")!!.parent as View
        cooking.findViewById<View>(R.id.topic_select).performClick()
        // Selecting a topic alone sends no message; the disinterest message comes only with
        // confirmation.
        assertTrue(messages.isEmpty())
        button(AlertDialog.BUTTON_POSITIVE)
        assertTrue(posted("/negative", 2)[1].startsWith("""{"type":"topic","id":"topic-cooking""""))
        // The two negative posts produce a single show_less event, for the topic.
        assertEquals(listOf("1 not_interesting Cooking"), logged("show_less"))
        assertEquals(listOf(ItemActionMessage.DISINTEREST), messages)
    }

    @Test
    fun menuEntriesFollowTheirConditions() {
        open()
        val post1 = item("post-1")
        assertEquals(listOf("Share", "View on web", "Save image", "Save to Reading List", "Show less", "Mute domain", "Report", "Remove", "Promote to cover"), menuOf(post1, false))
        // Each change below adds to the previous ones, since the same section and item are mutated
        // between menus.
        section.meta.editors = listOf("someone")
        assertEquals(listOf("Remove"), menuOf(post1).filter { it.startsWith("Remove") || it.startsWith("Promote") })
        // post-2 never shows a Remove entry.
        assertTrue(menuOf(item("post-2")).none { it.startsWith("Remove") })
        section.meta.feedType = "group"
        assertTrue("Remove from group" in menuOf(post1))
        section.meta.feedType = "link"
        post1.image = null
        // After these changes Save image, Show less, Mute domain and Promote to cover are gone.
        assertEquals(listOf("Like", "Add", "Share", "View on web", "Save to Reading List", "Report", "Remove"), menuOf(post1))
        section.meta.feedType = "package"
        fm.settings.EnableShowLess = false
        post1.sourceURL = null
        section.meta.editors = null
        assertEquals(listOf("Like", "View on web", "Save to Reading List", "Report"), menuOf(post1))
        fm.user().info!!.readLaterServiceName = null
        assertEquals(listOf("Like", "View on web", "Report"), menuOf(post1))
    }

    @Test
    fun menuEntriesDoTheirActions() {
        val menu = open()
        val started = { shadowOf(activity).nextStartedActivity }
        menu.tap("Add")
        // Add opens a magazine picker dialog, and choosing "Ideas" flips the item into mag-2.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        tap("Ideas")
        assertEquals("""{"url":"https://food.example.org/post-1","magazine":"mag-2"}""", posted("/flip").single())
        menu.tap("Share")
        assertEquals("https://food.example.org/post-1", started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        FacebookMessengerProxy.enabled = true
        menu.tap("Share")
        // With the messenger proxy enabled, Share starts the messenger package directly from the
        // application.
        assertEquals(FacebookMessengerProxy.MESSENGER_PACKAGE, shadowOf(activity.application).nextStartedActivity.`package`)
        FacebookMessengerProxy.enabled = false
        menu.tap("View on web")
        assertEquals("https://food.example.org/post-1", started().dataString)
        logged("tap_view_on_web")
        menu.tap("Save image")
        // Save image writes post1.png to the public Pictures directory; the wait ends once the
        // file has content.
        idleUntil { File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "post1.png").length() > 0 }
        menu.tap("Save to Reading List")
        assertEquals("""{"url":"https://food.example.org/post-1","service":"readinglist"}""", posted("/readlater").single())
        logged("read_later")
        menu.tap("Mute domain")
        button(AlertDialog.BUTTON_NEGATIVE)
        menu.tap("Mute domain")
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("""{"domain":"food.example.org"}""", posted("/mute").single())
        // The cancelled mute logs success 0 and the confirmed one success 1, but only the
        // confirmed one posts and sends MUTED_ITEM.
        assertEquals(listOf("0 mute_domain -", "1 mute_domain -"), logged("show_less", 2))
        assertEquals(listOf(ItemActionMessage.MUTED_ITEM), messages)
        menu.tap("Remove")
        assertEquals("""{"section":"pkg-weekend","oid":"post-1"}""", posted("/remove").single())
        menu.tap("Promote to cover")
        assertEquals("""{"section":"pkg-weekend","oid":"post-1"}""", posted("/promote").single())
    }

    @Test
    fun reportChoicesFileTheirOwnReport() {
        val menu = open()
        menu.tap("Report")
        tap("Explicit")
        button(AlertDialog.BUTTON_NEGATIVE)
        menu.tap("Report")
        dialog().cancel()
        idle()
        menu.tap("Report")
        tap("Infringement")
        dialog().cancel()
        idle()
        // All three abandoned reports log success 0, and only one of them carries nsfw as target.
        assertEquals(listOf("0 - -", "0 - -", "0 - nsfw"), logged("report", 3))
        for ((n, label) in listOf("Copyright", "Intellectual property").withIndex()) {
            val page = if (n == 0) "copyright" else "trademark"
            menu.tap("Report")
            tap("Infringement")
            tap("$label infringement")
            button(AlertDialog.BUTTON_POSITIVE)
            assertTrue(posted("/flag", n + 1)[n].endsWith(""""type":"infringe/$page"}"""))
            // After confirming, a thank-you message shows at once, but the matching page opens
            // only after five seconds of looper time.
            assertTrue(text(activity.window.decorView, "Thank you for your feedback") != null)
            assertEquals(null, shadowOf(activity).nextStartedActivity)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertEquals("https://about.company.example/$page/", shadowOf(activity).nextStartedActivity.dataString)
        }
        assertEquals(listOf("1 - infringe_copyright", "1 - infringe_ip"), logged("report", 5).drop(3))
    }

    @Test
    fun offTopicListsRootFirstAndFlagsCheckedTopics() {
        open()
        val post1 = item("post-1")
        // Adds two topic links to post-1, so the off-topic dialog has more candidates to list.
        post1.sectionLinks = post1.sectionLinks!! + listOf("topic-cooking", "topic-living").map { FeedSectionLink().apply { remoteid = it; title = it; type = "topic" } }
        val offTopic = { FeedItemActions.showLessLikeThis(activity, post1, section, "t"); tap("Off topic") }
        offTopic()
        // The section's own title comes first, followed by the item's topics.
        assertEquals(listOf("Weekend Reads", "Cooking", "Travel").map { "This story is not about $it" }, rows())
        // Tapping Travel twice unchecks it again, leaving Weekend Reads as the only checked row.
        listOf("Weekend Reads", "Travel", "Travel").forEach { tap("This story is not about $it") }
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("""{"oid":"s-post-1","section":"topic-living","url":"https://food.example.org/post-1","type":"offtopic"}""", posted("/flag").single())
        section.meta.feedType = "group"
        offTopic()
        // In a group feed, confirming with nothing checked posts no flag but logs success 0.
        button(AlertDialog.BUTTON_POSITIVE)
        offTopic()
        tap("This story is not about Cooking")
        button(AlertDialog.BUTTON_POSITIVE)
        // A group feed files the flag as type reportGroupPost.
        assertTrue(posted("/flag", 2)[1].contains(""""section":"topic-cooking","url":"https://food.example.org/post-1","type":"reportGroupPost""""))
        assertEquals(listOf("0 off_topic -", "1 off_topic Cooking", "1 off_topic Weekend Reads"), logged("show_less", 3))
        assertEquals(listOf(ItemActionMessage.OFF_TOPIC, ItemActionMessage.OFF_TOPIC), messages)
    }

    @Test
    fun showLessWithoutTopicsMuteAndCancel() {
        open()
        val video = item("video-1")
        // video-1 gets the show-less dialog too; cancelling it posts and logs nothing.
        FeedItemActions.showLessLikeThis(activity, video, section, "t")
        dialog().cancel()
        FeedItemActions.showLessLikeThis(activity, video, section, "t")
        tap("Not interesting")
        assertTrue(posted("/negative").single().startsWith("""{"type":"url","id":"photo.example.com""""))
        // Not interesting posts the domain negative and closes the dialog without any confirm
        // step.
        assertTrue(!dialog().isShowing)
        FeedItemActions.showLessLikeThis(activity, video, section, "t")
        tap("Mute photo.example.com")
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("""{"domain":"photo.example.com"}""", posted("/mute").single())
        assertEquals(listOf("0 show_less -", "1 mute_domain -"), logged("show_less", 2))
        // Not interesting sends DISINTEREST and the mute sends MUTED_ITEM, in that order.
        assertEquals(listOf(ItemActionMessage.DISINTEREST, ItemActionMessage.MUTED_ITEM), messages)
    }
}
