/*
 * Runs the phone search screen against the test server. The term given in the intent extra is
 * searched at start, and results are listed as title and kind. Tapping a result opens the package
 * feed with nav "search", and each edit of the field either searches again or clears the list.
 * SearchUsage events are collected from construction onward, and the server-side usage records are
 * checked field by field.
 */
package flipboard.gui.search

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.TestServer
import flipboard.core.R
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.gui.search.SearchUsage.SearchEvent
import flipboard.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    @get:Rule val server = TestServer()
    /**
     * Subscribing as the test instance is built catches the Start event of the search run at
     * activity start.
     */
    private val events = ArrayList<SearchEvent>().also { l -> SearchUsage.events.subscribe { l.add(it) } }

    private fun start(term: String) =
        Robolectric.buildActivity(SearchPhoneActivity::class.java, Intent().putExtra("search_term", term)).setup().get()

    /**
     * Reads only rows currently attached to the list, as "title/kind".
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.map {
        it.findViewById<TextView>(R.id.search_result_title)!!.text.toString() + "/" + it.findViewById<TextView>(R.id.search_result_kind)!!.text
    }

    private fun usage(action: String) = server.usage(action)

    @Test
    fun searchesListsOpensAndLogs() {
        val activity = start("stories")
        val field = activity.findViewById<EditText>(R.id.search_field)!!
        val list = activity.findViewById<RecyclerView>(R.id.search_results)!!
        assertEquals("stories", field.text.toString())
        idleUntil { list.childCount > 0 }
        assertEquals(listOf("Weekend Reads/package", "Cooking/topic"), rows(list))
        assertEquals(listOf(2, 2), (0..1).map { list.adapter!!.getItemViewType(it) })
        val results = events.filterIsInstance<SearchEvent.Results>().single()
        assertEquals("stories" to listOf("pkg-weekend", "topic-cooking"), results.query to results.searchResultItems.map { it.remoteid })

        list.getChildAt(1).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(PackageFeedActivity::class.java.name, opened.component!!.className)
        assertEquals("topic-cooking", opened.getStringExtra(PackageFeedActivity.EXTRA_SECTION_ID))
        assertEquals("search", opened.getStringExtra(PackageFeedActivity.EXTRA_NAV_FROM))

        field.setText("zzz")
        // "zzz" finds nothing: the test waits for its request and the fourth event (its Results),
        // then expects an empty adapter.
        idleUntil { server.requests("GET /search?q=zzz").isNotEmpty() && events.size == 4 }
        assertEquals(0, list.adapter!!.itemCount)
        field.setText("travel")
        idleUntil { list.childCount > 0 }
        assertEquals(listOf("Travel/topic"), rows(list))
        field.setText("")
        idleUntil { list.childCount == 0 }
        // Clearing the field emits Clear without a new request, so three searches produced three
        // requests.
        assertEquals(listOf("Start", "Results", "Start", "Results", "Start", "Results", "Clear"), events.map { it.javaClass.simpleName })
        assertEquals(3, server.requests("GET /search").size)

        // One navigate for the tapped result and three each of interact and receive, one per
        // search; the receive and navigate checks below drop time_spent because it varies from run
        // to run.
        idleUntil { usage("interact").size == 3 && usage("navigate").size == 1 && usage("receive").size == 3 }
        assertEquals(1, usage("enter_bar").size)
        assertEquals(listOf("travel", ""), usage("interact").drop(1).map { it["search_term"] })
        assertEquals(mapOf("event_action" to "receive", "event_category" to "search", "search_term" to "stories", "item_why" to "stories",
            "number_items" to "2", "item_type" to "initial", "top_result_offered" to "1", "nav_from" to "search", "success" to "1"),
            usage("receive")[0] - "time_spent")
        assertEquals(mapOf("event_action" to "navigate", "event_category" to "search", "search_term" to "stories", "item_why" to "stories",
            "type" to "topic", "item_id" to "1", "section_id" to "topic-cooking", "top_result_selected" to "0", "nav_from" to "search"),
            usage("navigate")[0] - "time_spent")
    }

    @Test
    fun failedSearchLogsReceiveWithSuccess0() {
        // A data file whose sections are no list: the server answers each search with an error.
        val broken = server.serve("""{"sections": 1}""")
        start("travel")
        // The usage post arrives at the broken server, so its request log is the one searched.
        idleUntil { broken.requests().any { it.startsWith("POST /usage") && "receive" in it } }
        broken.stop()
        val receive = JsonParser.parseString(broken.requests().single { "receive" in it }.substringAfter("/usage ")).asJsonObject
        assertEquals(listOf("travel", "0", "0", "0"), listOf("search_term", "number_items", "top_result_offered", "success").map { receive[it].asString })
        // A failed search emits Start but no Results event.
        assertEquals(listOf("Start"), events.map { it.javaClass.simpleName })
        // Starting with an empty term searches nothing and emits no event, so the count stays at
        // one.
        start("")
        assertEquals(1, events.size)
    }
}
