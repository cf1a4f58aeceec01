package flipboard.gui.section

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.android.internal.view.menu.MenuItemImpl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import flipboard.TestServer
import flipboard.core.R
import flipboard.curatedpackage.PackageFeedActivity
import flipboard.idleUntil
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1800dp")
class FeedItemActionsTest {
    @get:Rule val server = TestServer()
    private lateinit var activity: PackageFeedActivity
    private val messages = mutableListOf<User.ItemActionMessage>()

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun open(title: String): PopupMenu {
        activity = Robolectric.buildActivity(PackageFeedActivity::class.java, Intent()
                .putExtra(PackageFeedActivity.EXTRA_SECTION_ID, "pkg-weekend").putExtra(PackageFeedActivity.EXTRA_NAV_FROM, "t")).setup().get()
        FlipboardManager.instance.user().messageBus.subscribe { messages += it.message }
        var button: View? = null
        idleUntil {
            button = views(activity.window.decorView).firstOrNull { it is TextView && it.text.contains(title) }
                    ?.let { t -> generateSequence(t) { it.parent as? View }.mapNotNull { it.findViewById<View>(R.id.package_item_post_overflow) }.firstOrNull() }
            FlipboardManager.instance.user().info != null && button != null
        }
        button!!.performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    private fun PopupMenu.titles() = (0 until menu.size()).map { menu.getItem(it).title.toString() }
    private fun PopupMenu.tap(t: String) { (0 until menu.size()).map { menu.getItem(it) }.first { it.title == t }.let { (it as MenuItemImpl).invoke() } }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun rows() = views(dialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun tapRow(t: String) { views(dialog().window!!.decorView).first { it is TextView && it.text == t }.let { (it.parent as View).performClick() } }
    private fun usage(action: String) = server.requests("POST /usage").map { JsonParser.parseString(it.substringAfter("/usage ")).asJsonObject }.filter { it["event_action"].asString == action }

    @Test
    fun explore() {
        val menu = open("The long wait for good bread")
        println("MENU " + menu.titles())
        idleUntil { usage("tap_item_overflow").isNotEmpty() }
        println(usage("tap_item_overflow"))
        menu.tap("Report")
        println("ROWS " + rows())
        tapRow("Infringement")
        println("ROWS " + rows())
        tapRow("Copyright infringement")
        println("ROWS " + rows())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { server.requests("POST /flag").isNotEmpty() && usage("report").isNotEmpty() }
        println(server.requests("POST /flag"))
        println(usage("report"))
    }
}
